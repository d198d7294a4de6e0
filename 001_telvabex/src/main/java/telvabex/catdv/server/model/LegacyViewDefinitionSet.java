/*
 * Carries a group's list views together with an id and a sequence number. The constructor stores
 * the list it is given, so later changes to that list show here.
 */
package telvabex.catdv.server.model;

import java.util.List;

/**
 * The list views of a group's legacy preferences. It is returned as REST JSON as it is, so its
 * public fields are part of the API.
 */
public class LegacyViewDefinitionSet {

	public int id;
	public int seqNo;
	public String name;
	public int groupId;
	public List<LegacyViewDefinition> viewDefinitions;

	public LegacyViewDefinitionSet(int id, int seqNo, String name, int groupId, List<LegacyViewDefinition> viewDefinitions) {
		this.id = id;
		this.seqNo = seqNo;
		this.name = name;
		this.groupId = groupId;
		this.viewDefinitions = viewDefinitions;
	}
}
