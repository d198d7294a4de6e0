/*
 * Reads a catalog's value for one field definition by passing the catalog's field list and the
 * definition's ID to the shared lookup in ClipFieldAttribute.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * A field definition seen as a catalog attribute.
 */
public class CatalogFieldAttribute extends CatalogAttribute {

	public CatalogFieldAttribute(SFieldDefinition sfd, String memberOf) {
		super(sfd, memberOf);
	}

	@Override
	public Object getValue(SCatalog catalog) {
		return ClipFieldAttribute.fieldValue(catalog.fields, fieldDefinition.ID);
	}
}
