/*
 * Describes one field of the simple form that a plain Command returns from getArguments; options
 * may be null for types that offer no choices.
 */
package telvabex.catdv.plugin;

/**
 * One argument of a simple command form. type is one of radio, list, combo, text, label, password,
 * checkbox, submit (last only), multiline, multilist, multiselect, autolist or html.
 */
public class CommandArgument {

	public String label;
	public String type;
	public String[] options;
	/**
	 * No constructor sets this value, so assign it directly to prefill the field.
	 */
	public String initialValue;

	public CommandArgument(String label, String type) {
		this(label, type, null);
	}

	public CommandArgument(String label, String type, String[] options) {
		this.label = label;
		this.type = type;
		this.options = options;
	}

}
