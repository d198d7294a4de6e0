/*
 * Holds server-wide configuration in static fields, all built from Java system properties. load()
 * or load(ServletContext) runs once, guarded by isInited. It finds a properties file, copies its
 * entries into system properties through loadPropertyFile, and then configureServer reads those
 * properties into the fields, sets the Timestamp and Timecode formats, and initialises
 * RegistrationSupport and SessionManager. The edition checks ask RegistrationSupport for a valid
 * server licence on every call, so they depend on configureServer having run first. reload()
 * repeats the file load and configuration using the path chosen earlier.
 */
package telvabex.catdv.server.logic;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.SortedEnumeration;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

public class ServerSettings 
{
	public static final Timestamp EXPIRY = null;
	
	
	/**
	 * Public and reassigned from the catdv.debug system property on every configureServer run, so
	 * it reads false until a load has run.
	 */
	public static boolean DEBUG = false;

	/**
	 * Edition codes compared against ServerLicence.edition; isEnterpriseServer also counts PEGASUS
	 * as enterprise.
	 */
	public static final int SERVER_EDITION_WORKGROUP = 1;
	public static final int SERVER_EDITION_ENTERPRISE = 2;
	public static final int SERVER_EDITION_PEGASUS = 3;

	/**
	 * Path chosen by the last load call and reused by reload; it is set before the file is read,
	 * so it is kept even when reading then fails.
	 */
	private static String propertyFilePath;
	/**
	 * Set as the last step of configureServer, so if configuration throws, a later load call runs
	 * the whole sequence again.
	 */
	private static boolean isInited;

	private static DbConnectionInfo dbConnInfo;
	private static boolean fullTextIndexing;
	private static boolean fulltextMatchWholeWords;
	private static boolean accessControlLists;
	private static boolean enhancedLogging;
	/**
	 * Unlike propertyFilePath, this is set only after a file has been read and copied into system
	 * properties without error; getPropertyFilePath returns this one.
	 */
	private static String propertiesFilePath;
	private static boolean allowAnonymous;
	private static boolean allowCrossDomainRestCalls;
	private static boolean webDownloadOriginals;
	private static boolean webDownloadProxies;
	private static boolean webUploads;
	private static int dateTimeFormat;
	private static boolean debugMediaRequests;
	private static boolean debugSessions;
	private static boolean developmentMode;
	private static String previewDir;
	private static String previewUrl;
	private static String mediaDir;
	private static String mediaUrl;
	private static String mediaEquiv;
	private static boolean mediaIsFlat;
	private static boolean ignoreTape;
	private static int maxThumbnails;
	
	
	public static DbConnectionInfo getDbConnectionInfo()		{ return dbConnInfo; }
	public static boolean useFullTextIndexing()				{ return fullTextIndexing; }
	public static boolean fulltextMatchWholeWords()			{ return fulltextMatchWholeWords; }
	public static boolean useAccessControlLists()			{ return accessControlLists; }
	public static boolean useExtendedLogging()				{ return enhancedLogging; }
	

	/**
	 * Returns -1 when there is no valid server licence, a value outside the three edition
	 * constants.
	 */
	public static int getServerEdition() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null ? serverLicense.edition : -1;
	}

	public static String getServerEditionName() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null ? serverLicense.getEditionName() : "Unregistered";
	}

	public static boolean isWorkgroupServer() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null && serverLicense.edition == SERVER_EDITION_WORKGROUP; 
	}

	public static boolean isEnterpriseServer() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null && (serverLicense.edition == SERVER_EDITION_ENTERPRISE ||
											serverLicense.edition == SERVER_EDITION_PEGASUS); 
	}

	public static boolean isPegasusServer() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null && serverLicense.edition == SERVER_EDITION_PEGASUS; 
	}

	public static int getDateTimeFormat()					{ return dateTimeFormat; }
	
	/**
	 * Returns defaultValue only when catdv.useRecycleBin is unset; once it is set, only the text
	 * true in any case gives true, so an empty or misspelt value gives false rather than the
	 * default.
	 */
	public static boolean useRecyleBin(boolean defaultValue) {
		String s = System.getProperty("catdv.useRecycleBin");
		return (s == null ? defaultValue : Boolean.getBoolean("catdv.useRecycleBin"));
		}

	public static boolean allowWebDownloads()				{ return webDownloadOriginals || webDownloadProxies; }
	public static boolean allowWebProxyDownloads()			{ return webDownloadProxies; }
	public static boolean allowWebOriginalsDownloads()		{ return webDownloadOriginals; }
	public static boolean allowWebUploads()					{ return webUploads; }
	public static boolean isMediaRequestDebugging()			{ return debugMediaRequests; }
	public static boolean isSessionDebugging()				{ return debugSessions; }
	public static boolean isDevelopmentMode()				{ return developmentMode; }

	public static String getPropertyFilePath() 				{ return propertiesFilePath; }
		

	public static String getRegisteredUser() {
		return RegistrationSupport.getRegisteredUser();
	}
	
	
	/**
	 * A PEGASUS server licence grants customisation outright; otherwise the web licence's
	 * customisation option decides, and the result is false when there is no valid web licence.
	 */
	public static boolean allowUICustomisation() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		if (serverLicense != null) {
			if (serverLicense.isPegasus())
			return true;
		}

		RegistrationSupport.WebLicence webLicense = RegistrationSupport.getValidWebLicence();
		return webLicense != null ? webLicense.hasWebCustomisationOption() : false;
	}

	public static boolean allowCrossDomainRESTCalls()		{ return allowCrossDomainRestCalls; }
	/**
	 * A workgroup licence allows anonymous access even when catdv.allowAnonymous is off.
	 */
	public static boolean isAnonymousAllowed()				{ return allowAnonymous || isWorkgroupServer(); }

	public static boolean ignoreTape() 						{ return ignoreTape; }
	public static String getPreviewDir()					{ return previewDir; }
	public static String getPreviewUrl()					{ return previewUrl; }
	public static String getMediaEquiv()					{ return mediaEquiv; }
	public static String getMediaDir()						{ return mediaDir; }
	public static String getMediaUrl()						{ return mediaUrl; }
	public static boolean getMediaIsFlat()					{ return mediaIsFlat;}
	/**
	 * These two read system properties on each call rather than cached fields, so they see later
	 * System.setProperty calls without a reload.
	 */
	public static String getLiveHtmlUserName()				{ return System.getProperty("web.user"); }
	public static String getWebPlayer() 					{ return System.getProperty("web.player"); }
	public static int getMaxThumbnails() 					{ return maxThumbnails; }

	
	/**
	 * Any lookup failure falls back to the literal name localhost.
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {}
		
		return "localhost";
	}
	
	
	/**
	 * A feature is on when a system property of exactly that name equals true, ignoring case; an
	 * unset property gives false.
	 */
	public static boolean hasFeature(String featureCode) {
		return Boolean.getBoolean(featureCode);
	}
		
	
	public static synchronized void load() {
		if (isInited)
			return;

		// Without the catdv.properties system property, the file name is resolved against the
		// working directory; a missing file is only printed by loadPropertyFile, and configuration
		// still proceeds from the existing system properties.
		propertyFilePath = System.getProperty("catdv.properties", "catdv.properties");
		loadPropertyFile(propertyFilePath);
		configureServer();
		}

	
	public static synchronized void load(ServletContext context) {
		
		if (isInited)
			return;
			
		System.out.println("CatDV Web Client 7.4.3 GlobalContext");

		// load init parameters first
		Enumeration<String> initParameterNames = context.getInitParameterNames();
		while (initParameterNames.hasMoreElements()) {
			String key = initParameterNames.nextElement();
			String value = context.getInitParameter(key);
			
			// Values already present as system properties, for example from the command line, win
			// over servlet init parameters.
			if (System.getProperty(key) != null)
				System.out.println("Ignoring init parameter " + key);
				else {
				System.out.println("Set " + key + " = " + value);
				System.setProperty(key, value);
				}
			}
		
		
		// Search order is the webapp's WEB-INF first, then the fixed install locations; the first
		// file that exists is used.
		String[] defaultPath = {
			context.getRealPath("/") + "WEB-INF/catdv.properties",
			"/usr/local/catdvServer/catdv.properties",
			"C:\\Program Files\\Square Box\\CatDV Server\\catdv.properties",
			"C:\\Program Files (x86)\\Square Box\\CatDV Server\\catdv.properties",
			"/Library/CatDVServer/catdv.properties"
			};
			
		
		// allow override from given system property
		String path = System.getProperty("catdv.properties");
		File propertyFile = path == null ? null : new File(path);
		// A catdv.properties path that does not exist is passed over without a message, and the
		// default list is searched instead.
		if (propertyFile == null || propertyFile.exists() == false) {
			propertyFile = null;
			for (int i = 0; i< defaultPath.length; i++) {
				File file = new File(defaultPath[i]);
				if (file.exists()) {
					propertyFile = file;
					break;
					}
				}
			}

		// Startup fails only when there is neither a properties file nor a reg.webcode property.
		if (System.getProperty("reg.webcode") == null && propertyFile == null)
			throw new RuntimeException("License file not found (" + propertyFile + ")");

		// a web licence given without a properties file needs no file to load
		if (propertyFile != null) {
			propertyFilePath = propertyFile.getAbsolutePath();
			loadPropertyFile(propertyFilePath);
			}
		configureServer();
		}


	/**
	 * Not synchronized and ignores isInited, so it always reconfigures; if no load call has set
	 * propertyFilePath, the file read fails and is only printed, and configureServer still runs on
	 * the current system properties.
	 */
	public static void reload() {
		loadPropertyFile(propertyFilePath);
		configureServer();
		}

		
	/**
	 * The whole file is parsed before any system property is touched, so a read error leaves them
	 * unchanged; entries are then printed and applied in sorted key order.
	 */
	private static synchronized void loadPropertyFile(String propertyFilePath) {
		Properties newProps;
		try {
			newProps = new Properties();
	
				System.out.println("Loading catdv.properties file : " + propertyFilePath);
				
				FileInputStream is = null; 
				
				try {
					is = new FileInputStream(propertyFilePath); 
					newProps.load(is);
					} 
				finally {
					if (is != null)
						is.close();
					}

			
			for (Enumeration<?> e = new SortedEnumeration<>(newProps.propertyNames()); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = newProps.getProperty(key);
				System.out.println(key + " = " + value);
	
				// add all the properties as System properties unless they
				// already have the same value
				String oldValue = System.getProperty(key);
				// Here the file wins: a differing existing value is overwritten, the reverse of
				// the init-parameter rule in load(ServletContext), and the Ignoring message
				// appears only when the values are already equal.
				if (oldValue == null || oldValue.equals(value) == false) 
					System.setProperty(key, value);

				else 
					System.out.println("Ignoring value of " + key + " in catdv.properties (already set to " + oldValue + ")");

				}

			ServerSettings.propertiesFilePath = propertyFilePath;
			} 
		catch (Exception e) {
			System.out.println("Failed to load properties file: " + e); 
			e.printStackTrace();
			}
	
		}

	
	/**
	 * Every setting is read from system properties, so this must run after the file and init
	 * parameters have been applied.
	 */
	private static void configureServer() {
		DEBUG = Boolean.getBoolean("catdv.debug");

		dbConnInfo = new DbConnectionInfo(System.getProperty("catdv.database"));
		
		allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");
		// CORS is on unless catdv.enableCors is set to something other than exactly true.
		allowCrossDomainRestCalls = System.getProperty("catdv.enableCors", "true").equals("true");
		debugMediaRequests = Boolean.getBoolean("catdv.mediaDebug");
		debugSessions = Boolean.getBoolean("catdv.sessionDebug");
		developmentMode = Boolean.getBoolean("catdv.developmentMode");
		
		dateTimeFormat = 4; 
		
		try {
			// An absent timestamp.format makes parseInt throw, as does a non-numeric value, so
			// either case prints a stack trace and uses 18.
			dateTimeFormat = Integer.parseInt(System.getProperty("timestamp.format"));
			} 
		catch (Exception e) {
			e.printStackTrace();
			dateTimeFormat = 18;
			}
			
		System.out.println("Setting Timestamp format to " + dateTimeFormat);
		Timestamp.setFormat(dateTimeFormat);
		
		Timecode.DefaultNonDropFormat = 25;
		Timecode.DefaultFormat = 25;
		Timecode.showLeadingZero = false;
		Timecode.noApostrophes = Boolean.getBoolean("timecode.noapostrophe");

		//	Get the license keys from the system properties
		String regUser = System.getProperty("reg.user");
		String regCode = System.getProperty("reg.code");
		String regWebUser = System.getProperty("reg.webuser");
		String regWebCode = System.getProperty("reg.webcode");
		// Registration must be initialised before the isPegasusServer checks below, since those
		// ask RegistrationSupport for a valid licence.
		RegistrationSupport.initialise(regUser, regCode, dbConnInfo != null ? dbConnInfo.getShortType() : '?', regWebUser, regWebCode);
		
		SessionManager.initialise();
		
		
		// These four options need the property set to exactly true and a PEGASUS licence; the
		// download and upload options below need only the property.
		fullTextIndexing = System.getProperty("catdv.fullTextIndexing", "false").equals("true") && isPegasusServer();
		fulltextMatchWholeWords = System.getProperty("catdv.fullTextMatchWholeWords", "false").equals("true") && isPegasusServer();  
		accessControlLists = System.getProperty("catdv.accessControlLists", "false").equals("true") && isPegasusServer();
		enhancedLogging = System.getProperty("catdv.enhancedLogging", "false").equals("true") && isPegasusServer();
		webDownloadOriginals = System.getProperty("catdv.webDownloadOriginals", "false").equals("true");
		webDownloadProxies = System.getProperty("catdv.webDownloadProxies", "false").equals("true");
		webUploads = System.getProperty("catdv.webUploads", "false").equals("true");
		
		// Preview paths get forward slashes and a trailing slash, e.g. C:\previews becomes
		// C:/previews/.
		previewDir = normalisePath(System.getProperty("preview.dir"), true);
		previewUrl = normalisePath(System.getProperty("preview.url"), true);
		
		// media.dir keeps platform separators and only gains a trailing File.separator, e.g.
		// /srv/media becomes /srv/media/ on Unix.
		mediaDir = System.getProperty("media.dir");
		if (mediaDir != null && mediaDir.endsWith(File.separator) == false)
			mediaDir += File.separator;
		
		mediaUrl = normalisePath(System.getProperty("media.url"), true);
		
		mediaEquiv = System.getProperty("media.equiv");
		if (mediaEquiv != null && mediaEquiv.endsWith(File.separator) == false)
			mediaEquiv += File.separator;
		
		mediaIsFlat = System.getProperty("media.flat", "false").equalsIgnoreCase("true");

		ignoreTape = System.getProperty("ignore.tape", "false").equalsIgnoreCase("true");

		// The default URL prefixes apply only when a directory is configured but no URL is.
		if (mediaUrl == null && mediaDir != null)
			mediaUrl = "/media/";
		
		if (previewUrl == null && previewDir != null)
			previewUrl = "/preview/";

		// Defaults to 3; a non-numeric thumbnail.limit throws NumberFormatException out of
		// configureServer before isInited is set.
		maxThumbnails = System.getProperty("thumbnail.limit") != null ? Integer.parseInt(System.getProperty("thumbnail.limit")) : 3;
		
		isInited = true;
		}
	
	
	/**
	 * Returns null for null input; otherwise turns backslashes into forward slashes and, when
	 * terminate is true, ensures a trailing slash.
	 */
	private static String normalisePath(String orig, boolean terminate) {
		if (orig == null)
			return null;

		String path = orig.replace('\\', '/');
		
		if (terminate && path.endsWith("/") == false)
			path += "/";
		
		return path;
		}
}
