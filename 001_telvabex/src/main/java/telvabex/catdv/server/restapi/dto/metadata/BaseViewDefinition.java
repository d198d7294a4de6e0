/*
 * Copies the parts of an SViewDefinition shared by views, panels and forms; subclass constructors
 * call this one and then derive their own type string. Stored options text is parsed into JSON
 * where possible, and visibility rules are attached only on request.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.common.rest.serialization.DoNotSerialize;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONDeserializer;

/**
 * What views, panels and forms have in common. The subclasses add how their type is named.
 */
public class BaseViewDefinition extends BaseDTO
{
	@DoNotSerialize
	public int viewDefType;
	public String objectClass;
	public int viewSetID;
	public String name;
	public String description;
	public int order;
	@DoNotSerializeIfNull
	public Object options;
	@DoNotSerializeIfNull
	public VisibilityRules visibility;
	@DoNotSerializeIfNull
	public ViewField[] fields;

	protected BaseViewDefinition(SViewDefinition viewDefinition, ViewField[] fields, String objectClass, boolean includeVisibility)
	{
		ID = viewDefinition.ID;
		viewDefType = viewDefinition.viewDefType;
		this.objectClass = objectClass;
		viewSetID = viewDefinition.viewSetID;
		name = viewDefinition.name;
		description = viewDefinition.description;
		order = viewDefinition.viewDefOrder;
		// Stored options are JSON text; text that does not parse is passed on as it is
		try
		{
			// Any exception from parsing, not only a syntax error, falls back to the raw text
			// below.
			options = viewDefinition.options != null ? JSONDeserializer.deserialise(viewDefinition.options) : null;
		}
		catch (Exception e)
		{
			options = viewDefinition.options;
		}
		// When requested, null stored rules still produce an empty VisibilityRules object, which
		// reads as visible to all, rather than leaving the field out.
		visibility = includeVisibility ? new VisibilityRules(viewDefinition.visibilityRules) : null;
		this.fields = fields;
	}
}
