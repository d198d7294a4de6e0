/*
 * Converts visibility rules between the stored SVisibilityRules, request JSON and the REST output.
 * Both constructors start from empty lists and fill in only what the source provides.
 * toSVisibilityRules rebuilds a stored rule set from the lists, so JSON input reaches storage
 * through the JSON constructor followed by that method.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Who sees a view, panel, form, set or workspace: the clients, groups and roles it is visible
 * to (none listed means all), and whether it is hidden altogether.
 */
public class VisibilityRules
{
	public List<String> clients = new ArrayList<String>();
	public List<Integer> groups = new ArrayList<Integer>();
	public List<Integer> roles = new ArrayList<Integer>();
	@DoNotSerializeIfNull
	public Boolean notDisplayed;

	/**
	 * Null rules give an empty (visible to all) set.
	 */
	public VisibilityRules(SVisibilityRules rules)
	{
		if (rules != null)
		{
			// The three stored collections are added without a null check, so they must be
			// non-null whenever rules is.
			clients.addAll(rules.visibleToClients);
			groups.addAll(rules.visibleToGroups);
			roles.addAll(rules.visibleToRoles);
			notDisplayed = rules.notDisplayed;
		}
	}

	public VisibilityRules(JSONObject jsonRules)
	{
		JSONArray jsonClients = jsonRules.getJSONArray("clients");
		if (jsonClients != null)
			clients.addAll(List.of(jsonClients.toStringArray()));
		JSONArray jsonGroups = jsonRules.getJSONArray("groups");
		if (jsonGroups != null)
			for (int groupID : jsonGroups.toIntArray())
				groups.add(groupID);
		JSONArray jsonRoles = jsonRules.getJSONArray("roles");
		if (jsonRoles != null)
			for (int roleID : jsonRoles.toIntArray())
				roles.add(roleID);
		// An absent key gives null, which is left out on output and passed on as null by
		// toSVisibilityRules.
		notDisplayed = jsonRules.containsKey("notDisplayed") ? jsonRules.getBoolean("notDisplayed") : null;
	}

	public SVisibilityRules toSVisibilityRules()
	{
		SVisibilityRules rules = new SVisibilityRules();
		for (String client : clients)
			rules.addVisibleToClient(client);
		for (int groupID : groups)
			rules.addVisibleToGroup(groupID);
		for (int roleID : roles)
			rules.addVisibleToRole(roleID);
		rules.notDisplayed = notDisplayed;
		return rules;
	}
}
