/*
 * Holds one shared link row, which names a clip or a clip list through two nullable IDs. It
 * records the creator, the dates, and the status, progress and data reported by an external
 * provider.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the sharedLink table: a link that shares a clip or a clip list, possibly through an external provider. */
public class SSharedLink extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String uid;
	@DbColumn public Integer clipID;
	@DbColumn public Integer clipListID;
	@DbColumn public String mediaType;
	@DbColumn public String createdBy;
	@DbColumn public long createdDate;
	/** Null for a permanent link. */
	@DbColumn public Long expiryDate;
	@DbColumn public String externalProvider;
	@DbColumn public int providerStatus;
	@DbColumn public int providerProgress;
	@DbColumn public String providerMessage;
	@DbColumn public String providerData;

	public String downloadUrl;
	public String viewUrl;

	public SSharedLink() {
		super(-1);
	}
}
