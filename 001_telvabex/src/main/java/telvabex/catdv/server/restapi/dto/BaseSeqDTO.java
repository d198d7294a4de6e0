/*
 * Plain DTO base carrying an ID and sequence number, filled directly, from a ServerObject, or left
 * empty for subclasses.
 */
package telvabex.catdv.server.restapi.dto;

import telvabex.catdv.shared.ServerObject;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

// Base class for DTOs carrying an ID and a sequence number

public class BaseSeqDTO
{
	public Integer ID;
	@DoNotSerializeIfNull
	public Integer seqNo;
	
	public BaseSeqDTO() {
	}

	public BaseSeqDTO(final Integer ID, final Integer seqNo) {
		this.ID = ID;
		this.seqNo = seqNo;
	}

	public BaseSeqDTO(final ServerObject obj) {
		this.ID = obj.ID;
		this.seqNo = obj.seqNo;
	}

	/**
	 * Returns the first character, or defaultValue for null or empty input; "Yes" gives 'Y'.
	 */
	protected static char converToChar(final String str, final char defaultValue)
	{
		return (str != null && str.length() > 0) ? str.charAt(0) : defaultValue;
	}
}
