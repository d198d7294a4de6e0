/*
 * Converts a plug-in ArgumentForm into its REST form, turning each argument item into the REST
 * Argument type.
 */
package telvabex.catdv.server.restapi.dto.plugins;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The form a plug-in command shows to collect its arguments, or an update to it after an event.
 */
public class ArgumentForm
{
	@DoNotSerializeIfNull
	public String title;
	@DoNotSerializeIfNull
	public String flags;
	@DoNotSerializeIfNull
	public ServerCommand.Argument[] items;
	@DoNotSerializeIfNull
	public String errorMessage;

	public ArgumentForm(telvabex.catdv.shared.ServerCommand.ArgumentForm form)
	{
		title = form.title;
		flags = form.flags;
		// A null item array stays null and is left out of the JSON.
		items = ServerCommand.Argument.convert(form.items);
		errorMessage = form.errorMessage;
	}
}
