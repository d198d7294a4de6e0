/*
 * Describes one item of an ArgumentForm on top of CommandArgument, adding a name, flags, table
 * data and child items. Every public constructor fills a subset of these and passes null for the
 * rest to one private constructor. That constructor hands label, the type's code and options to
 * the superclass and sets the other fields itself.
 */
package telvabex.catdv.plugin;

import telvabex.catdv.plugin.ArgumentForm.ArgumentType;

/**
 * An item of an ArgumentForm. name identifies it in events and submitted parameters; flags are
 * layout and behaviour options such as "span:2" or "events". A data table keeps its column titles
 * in options, its rows in data and the selected row in initialValue. Tabs, rows and panels hold
 * children.
 */
public class ArgumentFormItem extends CommandArgument {

	public String name;
	public String flags;
	public String[][] data;
	public ArgumentFormItem[] children;

	/**
	 * label and options go to CommandArgument. The type is stored as its type code, not as the
	 * enum value.
	 */
	private ArgumentFormItem(String name, String label, ArgumentType type, String flags, String initialValue, String[] options, String[][] data, ArgumentFormItem[] children) {
		super(label, type.type, options);
		this.name = name;
		this.flags = flags;
		// initialValue is inherited from CommandArgument, so it is assigned here rather than
		// passed to super.
		this.initialValue = initialValue;
		this.data = data;
		this.children = children;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type) {
		this(name, label, type, null, null, null, null, null);
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags) {
		this(name, label, type, flags, null, null, null, null);
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String initialValue) {
		this(name, label, type, flags, initialValue, null, null, null);
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String[] options) {
		this(name, label, type, null, null, options, null, null);
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String[] options) {
		this(name, label, type, flags, null, options, null, null);
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, ArgumentFormItem[] children) {
		this(name, label, type, null, null, null, null, children);
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, ArgumentFormItem[] children) {
		this(name, label, type, flags, null, null, null, children);
	}

	public ArgumentFormItem(String name, ArgumentType type, String[] options) {
		this(name, null, type, null, null, options, null, null);
	}

	/**
	 * When the label is left out, a lone String after the type is the initial value, but with a
	 * label it is the flags. A bare null literal there is ambiguous against the String[] overload
	 * and won't compile without a cast.
	 */
	public ArgumentFormItem(String name, ArgumentType type, String initialValue) {
		this(name, null, type, null, initialValue, null, null, null);
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String initialValue) {
		this(name, null, type, flags, initialValue, null, null, null);
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String[] options) {
		this(name, null, type, flags, null, options, null, null);
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, ArgumentFormItem[] children) {
		this(name, null, type, flags, null, null, null, children);
	}

	/**
	 * The column titles are stored in the inherited options and the rows in data.
	 */
	public ArgumentFormItem(String name, ArgumentType type, String flags, String initialValue, String[] columns, String[][] rows) {
		this(name, null, type, flags, initialValue, columns, rows, null);
	}

}
