/*
 * Carries one change to an argument form back from processEvent; every constructor sets name and
 * value, and the two longer ones also set either options or data, leaving the other null.
 */
package telvabex.catdv.plugin;

/**
 * New value, and optionally new options or table rows, for the form item called name.
 */
public class ArgumentFormItemUpdate {

	public String name;
	public String value;
	public String[] options;
	public String[][] data;

	public ArgumentFormItemUpdate(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public ArgumentFormItemUpdate(String name, String value, String[] options) {
		this(name, value);
		this.options = options;
	}

	public ArgumentFormItemUpdate(String name, String value, String[][] data) {
		this(name, value);
		this.data = data;
	}

}
