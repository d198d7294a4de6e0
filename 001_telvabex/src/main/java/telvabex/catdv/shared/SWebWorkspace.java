/*
 * Carries one web workspace row. Only the @DbColumn fields (name, pos, visibility, packedSettings)
 * are columns for DataObjectReflector, so visibilityRules and settings are never stored unless
 * they are packed back into visibility and packedSettings.
 */
package telvabex.catdv.shared;

import java.util.Map;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the webWorkspace table: web client settings for the users its visibility rules match. */
public class SWebWorkspace extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String name;
	@DbColumn public int pos;
	/** Packed visibility rules. */
	@DbColumn public String visibility;
	/** The settings as JSON. */
	@DbColumn public String packedSettings;

	public SVisibilityRules visibilityRules;
	public Map<String, Object> settings;

	public SWebWorkspace() {
		super(-1);
	}

	public SWebWorkspace(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
