/*
 * Copies an SPicklist's settings into its REST form. Values are included only when requested;
 * otherwise they stay null so the JSON leaves them out.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.shared.SPicklist;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class Picklist
{
	@DoNotSerializeIfNull
	public Integer fieldDefID;
	@DoNotSerializeIfNull
	public String attributeID;
	public boolean isExtensible;
	public boolean isKeptSorted;
	public boolean isLocked;
	public boolean savesValues;
	@DoNotSerializeIfNull
	public String linkedField;
	@DoNotSerializeIfNull
	public String[] values;

	public Picklist(SPicklist picklist, boolean includeValues)
	{
		// A null fieldDefID or attributeID is left out of the JSON.
		fieldDefID = picklist.fieldDefID;
		attributeID = picklist.attributeID;
		isExtensible = picklist.isExtensible;
		isKeptSorted = picklist.isKeptSorted;
		isLocked = picklist.isLocked;
		savesValues = picklist.savesValues;
		linkedField = picklist.linkedField;
		values = includeValues ? picklist.values : null;
	}
}
