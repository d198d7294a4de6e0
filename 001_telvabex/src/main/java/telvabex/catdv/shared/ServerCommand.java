/*
 * Describes plug-in commands and their argument forms in plain serializable fields, so they can
 * cross RMI. A ServerCommand lists its Arguments, and an ArgumentForm holds Argument items, each
 * of which may hold children, forming a tree.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A plug-in command as clients see it; id is its position in the session's list, -1 for a chained command. */
public class ServerCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String uid;
	public String name;
	public int menu;
	public String shortcut;
	public int clipmode;
	public Argument[] arguments;

	/** An argument of a command, or an item of an argument form (items may nest). */
	public static class Argument implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public String label;
		public String type;
		public String[] options;
		public String initialValue;
		public String flags;
		public String[][] data;
		/**
		 * The type sets no depth limit on nesting, so code that walks a form must recurse through
		 * children.
		 */
		public Argument[] children;
	}

	/** A form that asks for a command's arguments, or updates to it; errorMessage replaces the form when set. */
	public static class ArgumentForm implements Serializable {
		private static final long serialVersionUID = 1L;

		public String title;
		public String flags;
		public Argument[] items;
		public String errorMessage;
	}

	@Override
	public String toString() {
		return name;
	}
}
