/*
 * Builds shared-link URLs, expiry times and period choices from system properties with built-in
 * defaults, and passes shared-link reads and writes through to the repository. A link with no clip
 * list gets single-clip view and download URLs, while a link with a clip list gets the clip-list
 * page and no download URL. Requests made through a shared link can be switched to the anonymous
 * user's identity.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SSharedLink;

public class SharedLinkData {

	/**
	 * Used when share.periods is unset; the first entry, "1 day", is also the fallback for a null
	 * period in convertPeriodToDate.
	 */
	private static String[] defaultPeriods = {"1 day", "3 days", "1 week", "2 weeks", "1 month", "3 months", "Permanent"};

	public static IDNamePair[] getSharedLinkPeriods() {
		String periodList = System.getProperty("share.periods");
		// The property is split on commas without trimming, and each entry is used as both ID and
		// name of a pair.
		String[] periods = (periodList != null ? periodList.split(",") : defaultPeriods);

		List<IDNamePair> sharedLinkPeriods = new ArrayList<>();
		for (String period : periods) {
			sharedLinkPeriods.add(new IDNamePair(period, period));
		}

		return sharedLinkPeriods.toArray(new IDNamePair[sharedLinkPeriods.size()]);
	}

	public static String getDownloadAssetUrl(DataContext context, SSharedLink sharedLink) {
		// Only single-clip links can be downloaded; clip-list links yield null.
		return (sharedLink.clipListID == null ? getDownloadAssetUrl(context, sharedLink.uid, sharedLink.mediaType) : null);
	}

	public static String getDownloadAssetUrl(DataContext context, String sharedLinkUID, String mediaType) {
		String host = System.getProperty("java.rmi.server.hostname", "localhost");
		String serverUrl = System.getProperty("share.serverUrl", "http://" + host + ":" + System.getProperty("web.port", "8080"));
		// With UID "AB12" and the default pattern, the result is
		// "/catdv/api/7/clips/AB12/media?download=true"; a media type is then appended with "&".
		String downloadUrl = System.getProperty("share.downloadUrl", "/catdv/api/7/clips/${uid}/media").replace("${uid}", sharedLinkUID) + "?download=true";
		if (mediaType != null) {
			downloadUrl += "&mediaType=" + mediaType;
		}
		return serverUrl + downloadUrl;
	}

	public static String getViewAssetUrl(DataContext context, SSharedLink sharedLink) {
		// Clip-list links go to the clip-list page; all others go to the single-clip page.
		if (sharedLink.clipListID == null) {
			return getViewAssetUrl(context, sharedLink.uid);
		}
		return getViewSharedClipListUrl(context, sharedLink.uid);
	}

	public static String getViewAssetUrl(DataContext context, String sharedLinkUID) {
		String host = System.getProperty("java.rmi.server.hostname", "localhost");
		String serverUrl = System.getProperty("share.serverUrl", "http://" + host + ":" + System.getProperty("web.port", "8080"));
		String viewAssetUrl = System.getProperty("share.viewClipUrl", "/catdv/sharing/view-shared-clip.jsp?uid=");
		return serverUrl + viewAssetUrl + sharedLinkUID;
	}

	private static String getViewSharedClipListUrl(DataContext context, String sharedLinkUID) {
		String host = System.getProperty("java.rmi.server.hostname", "localhost");
		String serverUrl = System.getProperty("share.serverUrl", "http://" + host + ":" + System.getProperty("web.port", "8080"));
		String viewAssetUrl = System.getProperty("share.viewClipListUrl", "/catdv/sharing/view-shared-cliplist.jsp?uid=");
		return serverUrl + viewAssetUrl + sharedLinkUID;
	}

	public static List<SSharedLink> getSharedLinks(DataContext context, boolean currentUserOnly) {
		SQLRepository repository = context.getRepository();
		// A null user name asks the repository for every user's links.
		return repository.getSharedLinks(currentUserOnly ? context.getCurrentUserName() : null);
	}

	public static SSharedLink getSharedLink(DataContext context, int sharedLinkID) {
		SQLRepository repository = context.getRepository();
		return repository.getSharedLink(sharedLinkID);
	}

	public static SSharedLink getSharedLink(DataContext context, String uid) {
		SQLRepository repository = context.getRepository();
		return repository.getSharedLinkByUID(uid);
	}

	public static int saveSharedLink(DataContext context, SSharedLink sSharedLink) {
		SQLRepository repository = context.getRepository();
		// Only ID -1 marks a new link, which then gets a repository ID before insert; any other ID
		// is an update.
		if (sSharedLink.ID == -1) {
			sSharedLink.ID = repository.getNextID();
			return repository.insertSharedLink(sSharedLink);
		}
		else {
			return repository.updateSharedLink(sSharedLink);
		}
	}

	public static int deleteSharedLink(DataContext context, int sharedLinkId) {
		SQLRepository repository = context.getRepository();
		return repository.deleteSharedLink(sharedLinkId);
	}

	/**
	 * If no anonymous user is found, the request keeps its current identity and cookie.
	 */
	public static void setSharedLinkRequestIdentity(CatDVRestRequestContext context) {
		LoginUser anonymousUser = PermissionsData.getAnonymousLoginUser(context);
		if (anonymousUser != null) {
			context.setCurrentUser(anonymousUser, false);
			context.setAutheticationCookie(null);
		}
	}

	/**
	 * Two forms are accepted. The first is eight groups of four uppercase letters or digits, each
	 * group optionally led by a hyphen, and this match is case-sensitive. The second is the
	 * 8-4-4-4-12 pattern, checked after upper-casing, so lowercase input also matches it.
	 */
	public static boolean isSharedLinkUID(String potentialUID) {
		return (potentialUID != null &&
				(potentialUID.matches("(-?([0-9A-Z]{4})){8}") ||
					potentialUID.toUpperCase().matches("[0-9A-Z]{8}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{12}")));

	}

	public static boolean hasExpired(SSharedLink sharedLink) {
		// A null expiry never expires; otherwise the current epoch milliseconds are compared with
		// the stored value.
		return (sharedLink.expiryDate != null && (new Date().getTime() > sharedLink.expiryDate));
	}

	/**
	 * "permanent" or "unlimited", in any case, return null, which hasExpired treats as never
	 * expiring. Any other period must be a number, a single space and a unit; e.g. "2 weeks" adds
	 * 2 to WEEK_OF_YEAR from now. A null period uses "1 day".
	 */
	public static Long convertPeriodToDate(String period) {
		Calendar cal = Calendar.getInstance();
		if (period == null || (!period.equalsIgnoreCase("permanent") && !period.equalsIgnoreCase("unlimited"))) {
			String[] periodFields = (period != null ? period.split(" ") : defaultPeriods[0].split(" "));
			int n = Integer.parseInt(periodFields[0].trim());
			String units = periodFields[1];
			cal.add(getDateField(units), n);
			return cal.getTime().getTime();
		}
		return null;
	}

	/**
	 * Units are matched by prefix, so "day" and "days" both map to DAY_OF_YEAR; any other unit,
	 * such as "years", adds years.
	 */
	private static int getDateField(String units) {
		if (units.startsWith("hour"))
			return Calendar.HOUR;
		if (units.startsWith("day"))
			return Calendar.DAY_OF_YEAR;
		if (units.startsWith("week"))
			return Calendar.WEEK_OF_YEAR;
		if (units.startsWith("month"))
			return Calendar.MONTH;
		return Calendar.YEAR;
	}

}
