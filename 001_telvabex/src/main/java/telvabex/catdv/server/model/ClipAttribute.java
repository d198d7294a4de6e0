/*
 * Base class for clip attributes. Subclasses read a value from an SClip row, and getValue(Clip)
 * passes the model clip's row to that method. getDisplayValue reads the same attribute out of a
 * REST clip object by reflection on its public fields.
 */
package telvabex.catdv.server.model;

import java.lang.reflect.Field;
import java.util.Map;

import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * An attribute of a clip, read from (and for some written to) its SClip row.
 */
public abstract class ClipAttribute extends Attribute<SClip> {

	public ClipAttribute(String attributeID, String name, int flags, String memberOf, String identifier, String jsonType, int length,
			int type, String description) {
		super(attributeID, name, length, memberOf, identifier, jsonType, flags, type, description);
	}

	public ClipAttribute(String attributeID, String name, int flags, String memberOf, String identifier, String jsonType, int length,
			int type, String description, int queryAttributeID) {
		super(attributeID, name, length, memberOf, identifier, jsonType, flags, type, description, queryAttributeID);
	}

	public ClipAttribute(SFieldDefinition sfd, String memberOf) {
		super(sfd, memberOf);
	}

	/** Null for a model clip without a row, such as a stand-in clip. */
	public Object getValue(Clip clip) {
		return clip.getSClip() == null ? null : getValue(clip.getSClip());
	}

	/**
	 * The value in a REST clip: the public field named by the identifier, taken from the clip
	 * itself for "clip" attributes or from the clip's member of that name (such as "media"), and
	 * for user fields from that object's "fields" map.
	 */
	public Object getDisplayValue(telvabex.catdv.server.restapi.dto.assets.Clip clip) {
		// Example: memberOf "media" reads clip.media; for a user field it then reads
		// media.fields.get(identifier). A null owner or a missing field gives null at each step.
		Object owner = memberOf.equals("clip") ? clip : readField(clip, memberOf);
		if (!isBuiltIn) {
			Object fields = readField(owner, "fields");
			// Anything other than a Map in the "fields" member yields null.
			return fields instanceof Map ? ((Map<?, ?>)fields).get(identifier) : null;
		}
		return readField(owner, identifier);
	}

	private static Object readField(Object owner, String name) {
		if (owner == null) {
			return null;
		}
		try {
			// getField finds only public fields, including inherited ones. A private or absent
			// field raises NoSuchFieldException and so gives null.
			Field f = owner.getClass().getField(name);
			return f.get(owner);
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			return null;
		}
	}
}
