/*
 * Replaces numbered placeholders by plain text substitution. A null argument shows as "null", and
 * a $n with no matching argument stays as written.
 */
package telvabex.util;

/**
 * Formats user messages. A message is its own key: "$1", "$2"... in it are replaced by the
 * arguments.
 */
public class I18N {

	public static String format(String message, Object... args) {
		// Highest numbers first, so "$1" does not eat the start of "$10".
		for (int i = args.length; i >= 1; i--)
			message = message.replace("$" + i, String.valueOf(args[i - 1]));
		return message;
	}
}
