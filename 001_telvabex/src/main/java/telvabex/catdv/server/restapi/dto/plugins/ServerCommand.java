/*
 * Converts a shared plug-in command and its argument tree into REST form. Argument.convert is the
 * single entry point for argument arrays: a command's arguments, nested children and ArgumentForm
 * items all go through it. It recurses through the Argument constructor until an argument has no
 * children.
 */
package telvabex.catdv.server.restapi.dto.plugins;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A plug-in command as offered to REST clients; id is its position in the session's command list
 * (-1 for a chained command).
 */
public class ServerCommand
{
	public static class Argument
	{
		@DoNotSerializeIfNull
		public String name;
		public String label;
		public String type;
		@DoNotSerializeIfNull
		public String[] options;
		@DoNotSerializeIfNull
		public String initialValue;
		@DoNotSerializeIfNull
		public String flags;
		@DoNotSerializeIfNull
		public String[][] data;
		@DoNotSerializeIfNull
		public Argument[] children;

		public Argument(telvabex.catdv.shared.ServerCommand.Argument argument)
		{
			name = argument.name;
			label = argument.label;
			type = argument.type;
			options = argument.options;
			initialValue = argument.initialValue;
			flags = argument.flags;
			data = argument.data;
			children = convert(argument.children);
		}

		/**
		 * A null array returns null, and a null entry stays null at the same index, so positions
		 * match the source array.
		 */
		static Argument[] convert(telvabex.catdv.shared.ServerCommand.Argument[] arguments)
		{
			if (arguments == null)
				return null;
			Argument[] result = new Argument[arguments.length];
			for (int i = 0; i < arguments.length; i++)
				result[i] = arguments[i] != null ? new Argument(arguments[i]) : null;
			return result;
		}
	}

	public int id;
	public String uid;
	public String name;
	public int menu;
	@DoNotSerializeIfNull
	public String shortcut;
	public int clipmode;
	public Argument[] arguments;

	public ServerCommand(telvabex.catdv.shared.ServerCommand command)
	{
		// The id is copied as given, so the -1 of a chained command passes through unchanged.
		id = command.id;
		uid = command.uid;
		name = command.name;
		menu = command.menu;
		shortcut = command.shortcut;
		clipmode = command.clipmode;
		arguments = Argument.convert(command.arguments);
	}
}
