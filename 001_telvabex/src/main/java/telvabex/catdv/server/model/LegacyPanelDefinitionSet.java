/*
 * Plain data holder that links a group's panel definitions to a field set by that field set's
 * name.
 */
package telvabex.catdv.server.model;

import java.util.List;

/**
 * The details panels of a group's legacy preferences, and the field set they refer to.
 */
public class LegacyPanelDefinitionSet {

	public String name;
	public String fieldSetName;
	public int groupId;
	/** Null when the preferences hold no panel definitions. */
	public List<LegacyPanelDefinition> panelDefinitions;
}
