/*
 * Turns a LegacyPanelDefinitionSet into JSON-ready panel objects, one per panel definition in
 * stored order. Each panel object carries its name, flags and field list. How each field is
 * written depends on the client's API version.
 */
package telvabex.catdv.server.restapi.dto.legacy;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.common.rest.serialization.JSONObject;

/**
 * The panels of a legacy panel set. From API version 7 each panel field is an object
 * {"attributeID"}; older clients get the attribute IDs alone.
 */
public class LegacyPanelDefnSet
{
	public String name;
	public Integer groupID;
	public String fieldSetName;
	public List<JSONObject> panels = new ArrayList<JSONObject>();

	public LegacyPanelDefnSet(LegacyPanelDefinitionSet panelDefinitionSet, int apiVersion)
	{
		name = panelDefinitionSet.name;
		groupID = panelDefinitionSet.groupId;
		fieldSetName = panelDefinitionSet.fieldSetName;
		for (LegacyPanelDefinition panelDefinition : panelDefinitionSet.panelDefinitions)
		{
			JSONObject panel = new JSONObject();
			panel.put("name", panelDefinition.name);
			panel.put("isHTML", panelDefinition.isHTML);
			panel.put("isCustomised", panelDefinition.isCustomised);
			panel.put("isVisible", panelDefinition.isVisible);
			List<Object> fields = new ArrayList<Object>();
			// A panel with no field array still gets an empty "fields" list rather than none.
			if (panelDefinition.fields != null)
			{
				for (LegacyPanelDefinition.Field field : panelDefinition.fields)
				{
					// Version 7 and above writes {"attributeID": id} for each field, while version
					// 6 and below put the id alone into the same list.
					if (apiVersion >= 7)
					{
						JSONObject jsonField = new JSONObject();
						jsonField.put("attributeID", field.attributeID);
						fields.add(jsonField);
					}
					else
						fields.add(field.attributeID);
				}
			}
			panel.put("fields", fields);
			panels.add(panel);
		}
	}
}
