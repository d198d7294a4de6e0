/*
 * Normalises the word to upper-case A–Z, then walks it letter by letter and builds two keys side
 * by side through add, which takes one string for both keys or one string for each. Each case
 * chooses what to append and sets skip to the number of letters it used, so clusters such as SCH
 * or doubled consonants count as a single sound. Scanning stops when the word ends or both keys
 * reach MAX, and trim cuts any excess.
 */
package telvabex.util;

/**
 * A compact Double Metaphone: a phonetic key of up to four characters for a word, plus an
 * alternate key where the word may be pronounced another way (for example "Thomas": "TMS" and
 * "0MS", '0' standing for "th").
 */
public class Metaphone {

	private static final int MAX = 4;

	/**
	 * @return the primary key, and the alternate key when it differs; null when the word has no
	 *         sounding letters
	 */
	public static String[] calculateDoubleMetaphone(String word) {
		if (word == null)
			return null;
		// Ç and Ñ are mapped before all other non-letters are dropped, so "O'NEIL" is read as
		// "ONEIL" and a word of digits gives null.
		String w = word.toUpperCase().replace('Ç', 'S').replace('Ñ', 'N').replaceAll("[^A-Z]", "");
		if (w.length() == 0)
			return null;
		StringBuilder p = new StringBuilder(), a = new StringBuilder();
		int i = 0;
		// The first letter of these pairs is silent, so "KNOT" starts scanning at N.
		if (w.matches("^(GN|KN|PN|WR|PS).*"))
			i = 1;
		if (w.charAt(0) == 'X') {
			add(p, a, "S");
			i = 1;
		}
		// Scanning continues while either key is short, since the two keys can grow at different
		// rates.
		for (int n = w.length(); i < n && (p.length() < MAX || a.length() < MAX); ) {
			char c = w.charAt(i);
			int skip = 1;
			switch (c) {
				case 'A': case 'E': case 'I': case 'O': case 'U': case 'Y':
					// Vowels count only as the first letter, always as A: "ADAM" gives "ATM".
					if (i == 0)
						add(p, a, "A");
					break;
				case 'B':
					add(p, a, "P");
					skip = at(w, i + 1, "B") ? 2 : 1;
					break;
				case 'C':
					if (at(w, i, "CH")) {
						// At the start, CH before R, L, OR or EM is K in both keys, so "CHROME"
						// begins with K. Any other initial CH is X in the primary and K in the
						// alternate.
						boolean greek = i == 0 && (at(w, 2, "R") || at(w, 2, "L") || at(w, 2, "OR") || at(w, 2, "EM"));
						add(p, a, greek ? "K" : "X", i == 0 || greek ? "K" : "X");
						skip = 2;
					} else if (at(w, i + 1, "I") || at(w, i + 1, "E") || at(w, i + 1, "Y")) {
						add(p, a, at(w, i + 1, "IA") ? "X" : "S", "S");
						skip = 2;
					} else {
						add(p, a, "K");
						skip = at(w, i + 1, "K") || at(w, i + 1, "Q") || at(w, i + 1, "C") ? 2 : 1;
					}
					break;
				case 'D':
					if (at(w, i, "DG") && (at(w, i + 2, "I") || at(w, i + 2, "E") || at(w, i + 2, "Y"))) {
						add(p, a, "J");
						skip = 3;
					} else {
						add(p, a, "T");
						skip = at(w, i + 1, "T") || at(w, i + 1, "D") ? 2 : 1;
					}
					break;
				case 'G':
					// Example: for "LAUGH", GH sits at i = 3 with i + 2 == n == 5 and AU before
					// it, so F goes only into the primary.
					if (at(w, i, "GH")) {
						// initial "gh" is hard; "-ough"/"-augh" at the end may sound as F; otherwise silent
						if (i == 0)
							add(p, a, "K");
						else if (i + 2 == n && i >= 2 && (at(w, i - 2, "OU") || at(w, i - 2, "AU")))
							add(p, a, "F", "");
						skip = 2;
					} else if (at(w, i, "GN")) {
						add(p, a, "N", "KN");
						skip = 2;
					} else if (at(w, i + 1, "I") || at(w, i + 1, "E") || at(w, i + 1, "Y")) {
						// G before I, E or Y: "GEORGE" gives "JRJ" in the primary and "KRK" in the
						// alternate.
						add(p, a, "J", "K");
					} else {
						add(p, a, "K");
						skip = at(w, i + 1, "G") ? 2 : 1;
					}
					break;
				case 'H':
					if ((i == 0 || isVowel(w, i - 1)) && isVowel(w, i + 1))
						add(p, a, "H");
					break;
				case 'J':
					// An initial J outside JOSE is J in the primary and A in the alternate: "JUMP"
					// gives "JMP" and "AMP".
					add(p, a, at(w, i, "JOSE") ? "H" : "J", at(w, i, "JOSE") ? "J" : i == 0 ? "A" : "J");
					skip = at(w, i + 1, "J") ? 2 : 1;
					break;
				case 'M':
					add(p, a, "M");
					// A final MB counts as one M: "LAMB" gives "LM".
					skip = at(w, i + 1, "M") || (at(w, i + 1, "B") && i + 2 == n) ? 2 : 1;
					break;
				case 'P':
					add(p, a, at(w, i + 1, "H") ? "F" : "P");
					skip = at(w, i + 1, "H") || at(w, i + 1, "P") || at(w, i + 1, "B") ? 2 : 1;
					break;
				case 'Q':
					add(p, a, "K");
					skip = at(w, i + 1, "Q") ? 2 : 1;
					break;
				case 'S':
					if (at(w, i, "SCH")) {
						add(p, a, "SK", "X");
						skip = 3;
					} else if (at(w, i, "SH")) {
						add(p, a, "X");
						skip = 2;
					} else if (at(w, i, "SIO") || at(w, i, "SIA")) {
						add(p, a, "X", "S");
						skip = 3;
					} else if (at(w, i, "SC") && (at(w, i + 2, "I") || at(w, i + 2, "E") || at(w, i + 2, "Y"))) {
						add(p, a, "S");
						skip = 3;
					} else {
						add(p, a, "S");
						skip = at(w, i + 1, "S") || at(w, i + 1, "Z") ? 2 : 1;
					}
					break;
				case 'T':
					if (at(w, i, "TIO") || at(w, i, "TIA") || at(w, i, "TCH")) {
						add(p, a, "X");
						skip = 3;
					} else if (at(w, i, "TH")) {
						// "BATH" gives "P0" in the primary and "PT" in the alternate.
						add(p, a, "0", "T");
						skip = 2;
					} else {
						add(p, a, "T");
						skip = at(w, i + 1, "T") || at(w, i + 1, "D") ? 2 : 1;
					}
					break;
				case 'V':
					add(p, a, "F");
					skip = at(w, i + 1, "V") ? 2 : 1;
					break;
				case 'W':
					if (i == 0 && isVowel(w, 1))
						add(p, a, "A", "F");
					break;
				case 'X':
					add(p, a, "KS");
					skip = at(w, i + 1, "X") ? 2 : 1;
					break;
				case 'Z':
					add(p, a, at(w, i + 1, "H") ? "J" : "S");
					skip = at(w, i + 1, "Z") || at(w, i + 1, "H") ? 2 : 1;
					break;
				default: // F K L N R: sound as written; doubled letters count once
					add(p, a, String.valueOf(c));
					skip = at(w, i + 1, String.valueOf(c)) ? 2 : 1;
			}
			i += skip;
		}
		String primary = trim(p), alternate = trim(a);
		// Only silent letters were read, as in "WH", so there is no key at all.
		if (primary.length() == 0)
			return null;
		return alternate.equals(primary) ? new String[] { primary } : new String[] { primary, alternate };
	}

	private static boolean at(String w, int i, String s) {
		// i >= 0 guards look-behinds near the start; startsWith returns false past the end, so
		// look-aheads need no bound check.
		return i >= 0 && w.startsWith(s, i);
	}

	private static boolean isVowel(String w, int i) {
		return i < w.length() && "AEIOUY".indexOf(w.charAt(i)) >= 0;
	}

	private static void add(StringBuilder p, StringBuilder a, String both) {
		add(p, a, both, both);
	}

	private static void add(StringBuilder p, StringBuilder a, String primary, String alternate) {
		p.append(primary);
		a.append(alternate);
	}

	private static String trim(StringBuilder sb) {
		return sb.length() > MAX ? sb.substring(0, MAX) : sb.toString();
	}
}
