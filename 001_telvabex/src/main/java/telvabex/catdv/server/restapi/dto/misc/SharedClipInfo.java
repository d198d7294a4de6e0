/*
 * Describes a shared clip link: the clip, catalog and media it points to, optional view and
 * download URLs, creation time and an optional expiry time, with a check for expiry.
 */
package telvabex.catdv.server.restapi.dto.misc;

import java.util.Date;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class SharedClipInfo {
	public String uid;
	public int clipID; 
	public int catalogID;
	public int sourceMediaID;
	public String mediaType;
	public Long expiryDate;

	@DoNotSerializeIfNull 
	public String viewUrl;
	
	@DoNotSerializeIfNull 
	public String downloadUrl;
	
	public long creationTime;
	
	/**
	 * A null expiryDate never expires. Otherwise, with expiryDate 1000 the link counts as expired
	 * at time 1001 but not at exactly 1000.
	 */
	public boolean hasExpired() {
		return expiryDate != null && (new Date().getTime() > expiryDate);
	}
	
}
