/*
 * Holds the converted user fields together with the ID and sequence number of the settings record
 * they came from, as passed in by the caller.
 */
package telvabex.catdv.server.restapi.dto.legacy;

import java.util.List;

/**
 * The user fields of a legacy field set, with the ID and sequence number of its settings record.
 */
public class LegacyFieldDefnSet
{
	public int ID;
	public int seqNo;
	public List<LegacyFieldDefn> fields;

	public LegacyFieldDefnSet(int settingsID, int settingsSeqNo, List<LegacyFieldDefn> fields)
	{
		ID = settingsID;
		seqNo = settingsSeqNo;
		this.fields = fields;
	}
}
