/*
 * Derives a clip view's REST type from its predefined flag and stored layout number, and writes a
 * requested type back. VIEW_TYPES holds the layout names by index, so both directions use the same
 * mapping.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.shared.SViewDefinition;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A clip view. Its type is "builtin" for a predefined view, otherwise the layout: "list",
 * "grid" or "filmstrip" (view types 0, 1, 2), or the number of any other stored type.
 */
public class ViewDefinition extends BaseViewDefinition
{
	private static final String[] VIEW_TYPES = { "list", "grid", "filmstrip" };

	public String type;

	public ViewDefinition(SViewDefinition viewDefinition, ViewField[] fields, String objectClass, boolean includeVisibility)
	{
		super(viewDefinition, fields, objectClass, includeVisibility);
		// The predefined flag wins over the layout. Otherwise viewType 1 gives "grid", 5 gives "5"
		// and -1 gives "-1".
		type = viewDefinition.isPredefined ? "builtin"
				: viewDefinition.viewType >= 0 && viewDefinition.viewType < VIEW_TYPES.length ? VIEW_TYPES[viewDefinition.viewType]
				: Integer.toString(viewDefinition.viewType);
	}

	/**
	 * A null type leaves the definition as it is. The layout options are stored by the caller;
	 * a "builtin" view may name its layout in options.layout.
	 */
	public static void applyViewTypeUpdate(SViewDefinition viewDefinition, String jsonViewType, JSONObject options)
	{
		if (jsonViewType == null)
			return;
		// The flag is set before the layout is checked, so it keeps the new value even if an
		// unknown layout then throws.
		viewDefinition.isPredefined = jsonViewType.equals("builtin");
		String layout = viewDefinition.isPredefined ? (options != null ? options.getString("layout") : null) : jsonViewType;
		if (layout == null)
			return;
		for (int i = 0; i < VIEW_TYPES.length; i++)
		{
			if (VIEW_TYPES[i].equals(layout))
			{
				viewDefinition.viewType = i;
				return;
			}
		}
		try
		{
			// A numeric layout such as "7" is stored as 7; any other text throws.
			viewDefinition.viewType = Integer.parseInt(layout);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Unknown view type '" + layout + "'");
		}
	}
}
