/*
 * Builds the REST view of a web workspace from an SWebWorkspace, sharing its settings map and
 * wrapping its visibility rules as VisibilityRules.
 */
package telvabex.catdv.server.restapi.dto.settings;

import java.util.Map;

import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.shared.SWebWorkspace;

/**
 * A set of web client settings (see the schema), applied to the users its visibility covers.
 */
public class WebWorkspace
{
	public Integer ID;
	public String name;
	public int pos;
	public Map<String, Object> settings;
	public VisibilityRules visibility;

	public WebWorkspace(SWebWorkspace workspace)
	{
		ID = workspace.ID;
		name = workspace.name;
		pos = workspace.pos;
		settings = workspace.settings;
		// visibility is always assigned a new object here, whatever the workspace holds.
		visibility = new VisibilityRules(workspace.visibilityRules);
	}
}
