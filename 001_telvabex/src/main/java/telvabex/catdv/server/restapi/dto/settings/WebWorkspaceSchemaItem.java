/*
 * Builds the REST view of one schema entry from WebWorkspaceData.SWebWorkspaceSchemaItem, copying
 * it as it is except for the default value.
 */
package telvabex.catdv.server.restapi.dto.settings;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.logic.ServerSettings;

/**
 * One setting of the web workspace or theme schema. The default is the one for this kind of
 * server (workgroup or not).
 */
public class WebWorkspaceSchemaItem
{
	public String section;
	public String name;
	public String description;
	public String inputType;
	public Object values;
	public Object defaultValue;

	public WebWorkspaceSchemaItem(WebWorkspaceData.SWebWorkspaceSchemaItem item)
	{
		section = item.section;
		name = item.name;
		description = item.description;
		inputType = item.inputType;
		values = item.values;
		// The server kind is checked on each construction: a workgroup server sends
		// defaultWorkgroupValue, any other server sends defaultValue.
		defaultValue = ServerSettings.isWorkgroupServer() ? item.defaultWorkgroupValue : item.defaultValue;
	}
}
