/*
 * Flattens a UserFieldDefinition into the legacy field shape, turning its zero-based index into an
 * attribute ID and reporting grouping fields as lists.
 */
package telvabex.catdv.server.restapi.dto.legacy;

import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A user field of a legacy field set; ID is its attribute ID, "U1" for the first.
 */
public class LegacyFieldDefn
{
	public String ID;
	public String name;
	public int type;
	public boolean isEditable;
	public boolean isMandatory;
	public boolean isMultiValue;
	public boolean isList;
	@DoNotSerializeIfNull
	public String[] values;

	public LegacyFieldDefn(UserFieldDefinition userFieldDefinition)
	{
		// Index 4 gives "U5": the +1 turns the zero-based index into a one-based suffix.
		ID = "U" + (userFieldDefinition.index + 1);
		name = userFieldDefinition.name;
		type = userFieldDefinition.type;
		isEditable = userFieldDefinition.isEditable;
		isMandatory = userFieldDefinition.isMandatory;
		isMultiValue = userFieldDefinition.isMultivalue;
		isList = userFieldDefinition.isGrouping;
		values = userFieldDefinition.values;
	}
}
