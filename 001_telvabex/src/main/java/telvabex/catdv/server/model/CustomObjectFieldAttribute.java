/*
 * Reads a custom object's value for one field definition through the shared fieldValue lookup in
 * ClipFieldAttribute, using the object's own field list.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * A field definition seen as a custom object attribute.
 */
public class CustomObjectFieldAttribute extends CustomObjectAttribute {

	public CustomObjectFieldAttribute(SFieldDefinition sfd, String memberOf) {
		super(sfd, memberOf);
	}

	@Override
	public Object getValue(SCustomObject object) {
		return ClipFieldAttribute.fieldValue(object.fields, fieldDefinition.ID);
	}
}
