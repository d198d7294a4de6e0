/*
 * Base class for catalog attributes: an Attribute specialised to SCatalog rows. It is built either
 * from explicit descriptor values plus a query attribute ID, or from a field definition and the
 * name of what it belongs to.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * An attribute of a catalog.
 */
public abstract class CatalogAttribute extends Attribute<SCatalog> {

	public CatalogAttribute(String attributeID, String name, int flags, String memberOf, String identifier, String jsonType, int length,
			int type, String description, int queryAttributeID) {
		super(attributeID, name, length, memberOf, identifier, jsonType, flags, type, description, queryAttributeID);
	}

	public CatalogAttribute(SFieldDefinition sfd, String memberOf) {
		super(sfd, memberOf);
	}
}
