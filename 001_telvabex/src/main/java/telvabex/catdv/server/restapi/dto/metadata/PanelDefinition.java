/*
 * Derives a panel's REST type from its stored view type and predefined flag, and maps a requested
 * type back to a view type. Reading and writing are not symmetric: "custom" is accepted on input,
 * but output reports such a panel as "panel".
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.shared.SViewDefinition;
import telvabex.util.ByRef;

/**
 * A clip details panel: type "panel" (view type 100) or "html" (101); a predefined panel is
 * "builtin".
 */
public class PanelDefinition extends BaseViewDefinition
{
	public String type;

	public PanelDefinition(SViewDefinition viewDefinition, ViewField[] fields, String objectClass, boolean includeVisibility)
	{
		super(viewDefinition, fields, objectClass, includeVisibility);
		// The html check comes first, so a predefined panel of view type 101 still reports "html".
		type = viewDefinition.viewType == 101 ? "html" : viewDefinition.isPredefined ? "builtin" : "panel";
	}

	/**
	 * "builtin" marks the panel predefined and "custom" (a standard panel) not predefined; "panel"
	 * and "html" leave the flag as it was.
	 */
	public static int getPanelType(String jsonPanelType, ByRef<Boolean> isPredefined)
	{
		String panelType = jsonPanelType != null ? jsonPanelType : "panel";
		switch (panelType)
		{
			case "html":
				return 101;
			case "builtin":
				isPredefined.value = true;
				return 100;
			case "custom":
				isPredefined.value = false;
				return 100;
			case "panel":
				return 100;
			default:
				throw new IllegalArgumentException("Unknown panel type '" + jsonPanelType + "'");
		}
	}
}
