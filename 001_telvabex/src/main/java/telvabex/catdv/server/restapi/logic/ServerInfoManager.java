/*
 * Answers server-information requests. getServerInfo builds an Info summary, optionally adding the
 * text from getDetailedServerInfo, and getDatabaseInfo returns repository statistics. Property
 * reads and writes share PROPERTY_WHITE_LIST, which limits which system properties clients can see
 * or change. Some names are answered from computed values before that list is checked.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.settings.Info;
import telvabex.common.data.PermissionException;
import telvabex.util.StringUtils;
import telvabex.util.Timestamp;

/**
 * Handles REST API requests for server info
 */
public class ServerInfoManager {
	/**
	 * Each listed feature is reported as enabled, both in getServerInfo's features map and
	 * comma-joined for the server.features property.
	 */
	private static final String[] SERVER_FEATURES = new String[] {
		"newMetadataModel",
		"simpleSearchForms",
		"uploadForms", 
		"querylimits",
		"clipIdQueries",
		"tricasterPlugin",
		"fcpxPlugin",
		"chat",
		"queryfilters"};
	
	private static final Set<String> PROPERTY_WHITE_LIST = new HashSet<String>(Arrays.asList(
		"catdv.edition", "catdv.fullTextIndexing", "catdv.sharedClipListLinks", "catdv.usePosterProxies", "catdv.useRecycleBin", "catdv.useSAML",
		"catdv.webDownloadOriginals", "catdv.webDownloadProxies", "catdv.webUploads", "catdv.web.notifications", "builtin.dateformat", "ppro.checkin.checkout",
		"anywhere.host", "anywhere.useIngest", "webclient.searchGroup"));	
	
	public static Info getServerInfo(CatDVRestRequestContext context, boolean detailed) {
		Info info = new Info();
		info.version = "CatDV Server " + BuildVersion.getVersion();
		// Both API levels are fixed values, not read from settings.
		info.apiVersion = 8;
		info.minAPIVersion = 2;
		info.time = Timestamp.now().toString();
		info.edition = ServerSettings.getServerEditionName().toLowerCase(); 
		
		// status depends only on whether any web client licences are registered; details is filled
		// only when detailed is true.
		int numWebClientLicenses = RegistrationSupport.numWebLicences();
		if (numWebClientLicenses > 0)
			info.status = "Web Client and Web Services running";
		else
			info.status = "Web Services running";
		
		if (detailed)
			info.details = getDetailedServerInfo(context);
		
		info.features = new HashMap<String, Boolean>();
		for (String feature : SERVER_FEATURES)
			info.features.put(feature, true);
		
		return info;
	}
	
	
	public static String getDetailedServerInfo(CatDVRestRequestContext context) {
		String info = "CatDV Server " + BuildVersion.getVersion() + "\n";
		info += "Copyright (C) 2009-2017 Acme Media Co.\n\n";
			
		// A failure while reading licence, session or schema details is appended as text instead
		// of thrown, so the lines gathered before it are still returned.
		try {
			info += "Licensed To: " + ServerSettings.getRegisteredUser() + "\n";

			Timestamp expires = RegistrationSupport.getExpiryDate();
			if (expires != null)
				info += "Trial Expires: " + expires.toShortString() + "\n";

			info += "Web Client Sessions: " + SessionManager.getWebClientSessionCount() + " of " + RegistrationSupport.numWebLicences() + "\n";
			info += "Server Client Sessions: " + SessionManager.getPremierePluginSessionCount() + " of " + RegistrationSupport.numServerLicences() + "\n";

			info += "DB Schema: " + context.getRepository().getSchemaVersion();
		}
		catch (Exception ex) {
			info += ex;
		}

		return info;
	}

	
	public static String getDatabaseInfo(CatDVRestRequestContext context) throws Exception {
		SQLRepository repository = context.getRepository();

		StringBuffer buff = new StringBuffer();
		repository.appendStats(buff);

		return buff.toString();
	}
	
	
	public static String[] getPropertyValues(CatDVRestRequestContext context, String[] propertyNames) {
		String[] propertyValues = new String[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++)
			propertyValues[i] = getPropertyValue(context, propertyNames[i]);
		
		return propertyValues;
	}
	
	
	/**
	 * Special names are checked before the whitelist, so jsessionid and server.features are
	 * readable though not listed. An unset listed property yields null, and any other name yields
	 * the text "Access denied" rather than an exception. For builtin.dateformat and catdv.edition
	 * the computed value is returned, not the system property.
	 */
	public static String getPropertyValue(CatDVRestRequestContext context, String propertyName) {
		if (propertyName.equals("builtin.dateformat")) 
			return Timestamp.getJavaScriptFormatString();
		else if (propertyName.equals("catdv.edition"))
			return ServerSettings.getServerEditionName().toLowerCase();
		else if (propertyName.equals("jsessionid"))
			return context.getSessionState().getSessionID();
		else if (propertyName.equals("server.features"))
			return StringUtils.join(SERVER_FEATURES, ",");
		else if (PROPERTY_WHITE_LIST.contains(propertyName))
			return System.getProperty(propertyName);
		else
			return "Access denied";
	}

	
	/**	
	 * Set a whitelisted system property (requires sys admin permission)
	 * @param context
	 * @param propertyName
	 * @param value
	 * @throws Exception
	 */
	public static void setPropertyValue(CatDVRestRequestContext context, String propertyName, String value) throws Exception {
		// The permission check runs first, so a caller without sys admin rights changes nothing; a
		// listed name then sets the JVM-wide system property.
		PermissionsData.checkHasSysAdminPermission(context, "edit theme");
		
		if (PROPERTY_WHITE_LIST.contains(propertyName))
			System.setProperty(propertyName, value);
		else
			throw new PermissionException("Cannot update property '" + propertyName + "'");
	}
}
