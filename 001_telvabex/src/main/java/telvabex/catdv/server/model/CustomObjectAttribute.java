/*
 * Base class for custom object attributes: an Attribute specialised to SCustomObject rows. It is
 * built from explicit descriptor values plus a query attribute ID, or from a field definition and
 * the name of what it belongs to.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * An attribute of a custom object.
 */
public abstract class CustomObjectAttribute extends Attribute<SCustomObject> {

	public CustomObjectAttribute(String attributeID, String name, int flags, String memberOf, String identifier, String jsonType, int length,
			int type, String description, int queryAttributeID) {
		super(attributeID, name, length, memberOf, identifier, jsonType, flags, type, description, queryAttributeID);
	}

	public CustomObjectAttribute(SFieldDefinition sfd, String memberOf) {
		super(sfd, memberOf);
	}
}
