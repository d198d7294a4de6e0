/*
 * Checks a registration code against the comma separated reg.killed system property, comparing
 * both after removing every character that is not a letter or digit and upper-casing, so "ab-12
 * cd" matches "AB12CD". A null code or an unset property is never killed.
 */
package telvabex.catdv.global;

/**
 * Registration codes that have been revoked. The list is the comma separated property
 * reg.killed (e.g. from catdv.properties); codes compare ignoring case, spaces and dashes. It can
 * only refuse a code: a code that is not on it is still checked in full by the caller.
 */
public class KillList {

	public static boolean isKilledServerLicense(String regCode) {
		String killed = System.getProperty("reg.killed");
		if (regCode == null || killed == null) {
			return false;
		}
		String code = normalise(regCode);
		for (String k : killed.split(",")) {
			// A code that normalises to empty never matches, not even the empty entries a trailing
			// comma produces.
			if (normalise(k).equals(code) && code.length() > 0) {
				return true;
			}
		}
		return false;
	}

	private static String normalise(String code) {
		return code.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
	}
}
