/*
 * Maps SSharedLink records to their REST form and creates or edits them from JSON. toSSharedLink
 * checks that a target is named and reads the external provider once. It then runs applyUpdate, so
 * creation and later edits read the media type and expiry date the same way.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SSharedLink;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A link that lets anyone holding its UID view (and download) a clip or clip list.
 */
public class SharedLink extends BaseDTO
{
	public String uid;
	@DoNotSerializeIfNull
	public Integer clipID;
	@DoNotSerializeIfNull
	public Integer clipListID;
	@DoNotSerializeIfNull
	public String mediaType;
	public String createdBy;
	public long createdDate;
	@DoNotSerializeIfNull
	public Long expiryDate;
	@DoNotSerializeIfNull
	public String externalProvider;
	public int providerStatus;
	@DoNotSerializeIfNull
	public String providerMessage;
	@DoNotSerializeIfNull
	public String downloadUrl;
	@DoNotSerializeIfNull
	public String viewUrl;

	public SharedLink(SSharedLink sharedLink)
	{
		ID = sharedLink.ID;
		uid = sharedLink.uid;
		clipID = sharedLink.clipID;
		clipListID = sharedLink.clipListID;
		mediaType = sharedLink.mediaType;
		createdBy = sharedLink.createdBy;
		// createdDate is a primitive long, so it is always written, while the nullable expiryDate
		// can be left out.
		createdDate = sharedLink.createdDate;
		expiryDate = sharedLink.expiryDate;
		externalProvider = sharedLink.externalProvider;
		providerStatus = sharedLink.providerStatus;
		providerMessage = sharedLink.providerMessage;
		downloadUrl = sharedLink.downloadUrl;
		viewUrl = sharedLink.viewUrl;
	}

	/**
	 * A new link (ID -1) to the clip or clip list named in the JSON; the caller sets its UID and
	 * creator.
	 */
	public static SSharedLink toSSharedLink(DataContext context, JSONObject jsonSharedLink)
	{
		SSharedLink sharedLink = new SSharedLink();
		sharedLink.ID = -1;
		sharedLink.clipID = jsonSharedLink.getInteger("clipID");
		sharedLink.clipListID = jsonSharedLink.getInteger("clipListID");
		// Both IDs may be given; only a request with neither is refused, and this happens before
		// any other key is read.
		if (sharedLink.clipID == null && sharedLink.clipListID == null)
			throw new IllegalArgumentException("Missing 'clipID' or 'clipListID'");
		// The provider is read only at creation; applyUpdate never changes it.
		sharedLink.externalProvider = jsonSharedLink.getString("externalProvider");
		applyUpdate(context, jsonSharedLink, sharedLink);
		return sharedLink;
	}

	/**
	 * Only the media type and the expiry date (epoch milliseconds) can change.
	 */
	public static void applyUpdate(DataContext context, JSONObject jsonSharedLink, SSharedLink sharedLink)
	{
		// An absent mediaType keeps the current one.
		sharedLink.mediaType = jsonSharedLink.getString("mediaType", sharedLink.mediaType);
		// expiryDate is read only when the key is present, so leaving it out keeps the stored
		// expiry.
		if (jsonSharedLink.containsKey("expiryDate"))
			sharedLink.expiryDate = jsonSharedLink.getLong("expiryDate");
	}
}
