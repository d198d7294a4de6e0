/*
 * Describes one metadata field for REST clients, built either from a stored SFieldDefinition or
 * from a built-in Attribute. The stored-definition path can add a picklist and inline values,
 * depending on the request flags and the API version. The attribute path marks the field built-in
 * and leaves ID, group and index null. getUID and getMemberOfAttributeID give the names a query
 * uses to refer to the field.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.common.rest.serialization.DoNotSerialize;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A metadata field: either a user-defined field definition or a built-in attribute (which has no
 * ID but an attributeID such as "NM1").
 */
public class FieldDefinition
{
	@DoNotSerializeIfNull
	public Integer ID;
	@DoNotSerializeIfNull
	public String attributeID;
	public String memberOf;
	/**
	 * Read by getMemberOfAttributeID but not written to JSON.
	 */
	@DoNotSerialize
	public int memberOfClassID;
	public String identifier;
	public String name;
	public String description;
	public String fieldType;
	@DoNotSerializeIfNull
	public String valueClass;
	public boolean isBuiltin;
	public boolean isEditable;
	public boolean isMandatory;
	public boolean isSearchable;
	public boolean isList;
	public boolean isMultiValue;
	@DoNotSerializeIfNull
	public Integer fieldGroupID;
	@DoNotSerializeIfNull
	public String fieldGroupName;
	@DoNotSerializeIfNull
	public Integer userFieldIndex;
	public int pos;
	@DoNotSerializeIfNull
	public String data;
	@DoNotSerializeIfNull
	public String origin;
	@DoNotSerializeIfNull
	public Picklist picklist;
	@DoNotSerializeIfNull
	public String[] values;

	public FieldDefinition(SFieldDefinition sfd, String memberOf, String fieldType, String valueClass)
	{
		ID = sfd.ID;
		this.memberOf = memberOf;
		memberOfClassID = sfd.memberOfClassID;
		identifier = sfd.identifier;
		name = sfd.name;
		description = sfd.description;
		this.fieldType = fieldType;
		this.valueClass = valueClass;
		isEditable = sfd.isEditable;
		isMandatory = sfd.isMandatory;
		isSearchable = sfd.isSearchable;
		isList = sfd.isList;
		isMultiValue = sfd.isMultivalue;
		fieldGroupID = sfd.fieldGroupID;
		fieldGroupName = sfd.fieldGroup != null ? sfd.fieldGroup.name : null;
		userFieldIndex = sfd.userFieldIndex;
		pos = sfd.pos;
		data = sfd.data;
		origin = sfd.origin;
	}

	/**
	 * Adds the picklist the definition was loaded with. Clients before API version 8 also get its
	 * values inline when they ask for values.
	 */
	public FieldDefinition(SFieldDefinition sfd, String memberOf, String fieldType, String valueClass, boolean includePicklists, boolean includeValues, int apiVersion)
	{
		this(sfd, memberOf, fieldType, valueClass);
		// Without a loaded picklist neither picklist nor values is set, whatever the flags.
		if (sfd.picklist != null)
		{
			if (includePicklists)
				picklist = new Picklist(sfd.picklist, includeValues);
			// Values go inline when picklists are not requested, or for clients below version 8 in
			// addition to the picklist. With both flags set, version 8 puts them only in
			// picklist.values and version 7 puts them in both places.
			if (includeValues && (!includePicklists || apiVersion < 8))
				values = sfd.picklist.values;
		}
	}

	public FieldDefinition(Attribute<?> attribute)
	{
		attributeID = attribute.attributeID;
		memberOf = attribute.memberOf;
		identifier = attribute.identifier;
		name = attribute.name;
		description = attribute.description;
		fieldType = attribute.jsonType;
		// Fields this constructor does not set keep Java defaults: ID, fieldGroupID and
		// userFieldIndex stay null, isMandatory false, pos 0 and memberOfClassID 0.
		isBuiltin = true;
		isEditable = attribute.isEditable;
		isSearchable = attribute.canQuery;
		isList = attribute.isList;
		isMultiValue = attribute.isMultiValue;
	}

	/**
	 * How queries name the field: "clip.bin" for a built-in, "clip[identifier]" for a user field.
	 */
	public String getUID()
	{
		return isBuiltin ? memberOf + "." + identifier : memberOf + "[" + identifier + "]";
	}

	/**
	 * The query attribute that holds the values of user fields of the owning class.
	 */
	public int getMemberOfAttributeID()
	{
		// A definition built from an Attribute never sets memberOfClassID, so it stays 0 and falls
		// to the default case.
		switch (memberOfClassID)
		{
			case 1: return 504;	// catalog
			case 2: return 501;	// clip
			case 3: return 505;	// marker
			case 4: return 502;	// source media
			case 5: return 503;	// import source
			case 6: return 506;	// user
			case 7: return 507;	// clip list
			default: return 510;	// custom objects
		}
	}
}
