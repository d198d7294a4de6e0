/*
 * Reads the server properties file into public fields that a control-panel editor changes, then
 * writes them back. load visits each key and routes known keys into fields. It puts recognised but
 * unedited keys in keptProperties, pairs LDAP group keys with their role keys in
 * ldapGroupMappings, and joins every other key into the otherProperties text. save checks one
 * rule, calls writePreferences to build a temporary file, then swaps that file over the live one
 * and keeps a ".old" copy. Call load before save, because writePreferences iterates
 * ldapGroupMappings and splits otherProperties, and only load sets them.
 */
package telvabex.catdv.controlpanel;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.model.UserMessageException;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.SortedEnumeration;
import telvabex.util.Timestamp;

/**
 * The server preferences as displayed in the Server Info Panel,
 * loaded from the server properties file.
 */
public class ServerPreferences {

	/**
	 * Set true when the live properties file is missing and sample.properties is read instead;
	 * load never sets it back to false.
	 */
	public boolean isSample;
	public String  registeredUser;
	public String  registrationCode;
	public String  webRegisteredUser;
	public String  webRegistrationCode;
	/**
	 * Each field keeps its initial value when its key is absent from the file, because load
	 * assigns a field only when it meets the matching key.
	 */
	public String  rmiHost    = "";
	public String  rmiPort    = "1099";
	/**
	 * Seeded by the constructor from the configured default database URL, then replaced by
	 * catdv.database if the file has it.
	 */
	public String  database;
	public boolean allowAnonymous = false;
	public boolean useRecycleBin;
	public boolean extraDetails;
	public boolean performHousekeeping = true;
	public boolean useRoles;
	public boolean enableWebDownloadProxies = true;  // default to true
	public boolean enableWebDownloadOriginals = true;  // default to true
	public boolean enableWebUploads = false;  // default to false
	public String  webDocumentRoot;
	public boolean webServerEnabled = true;		// default to true
	public int     webServerPort = 8080;
	public String  webServerWorkingDir;
	public boolean ajp13Enabled = false;		// default to false
	public int     ajp13Port = 8009;
	public String  webUploadPath;
	public String  webProxyPath;
	public String  ffmpegPath;
	public String  sharedLinkUrl;
	public boolean useFullTextIndexing = false;
	public boolean fullTextMatchWholeWords = false;
	public boolean useAccessControlLists = false;
	public boolean useEnhancedLogging = false;
	public String  ldapUrl;
	public boolean ldapUseFirstRoot;
	public String  ldapRootDN;
	public String  ldapServerType;
	public String  ldapRequiredGroup;
	/**
	 * Rebuilt on each load, in the order the enumeration yields the ldap.map.group keys.
	 */
	public List<LDAPMapEntry> ldapGroupMappings;
	public int     timestampFormat;
	/**
	 * One "key = value" line for each unrecognised key; writePreferences parses it back, splitting
	 * each line at its first '='.
	 */
	public String  otherProperties;
	public String  clientRegUser;
	public String  clientRegCode;
	/** Keys loaded but not edited here, written back as they were */
	private final Properties keptProperties = new Properties();

	/** Entry for LDAP user group mapping */
	public static class LDAPMapEntry {

		public String ldapGroups;		// LDAP groups (ldap.map.group)
		/**
		 * May be null when a group key has no role key with the same suffix.
		 */
		public String catdvRole;		// CatDV role name (ldap.map.catdvrole)

		/** Constructor */
		public LDAPMapEntry(final String ldapGroups, final String catdvRole) {
			this.ldapGroups = ldapGroups;
			this.catdvRole  = catdvRole;
		}

		/** Convert to a string for display */
		public String toString() {
			// Joins the two parts with a double-arrow character; a missing role shows as the text
			// "null".
			return ldapGroups + " \u21D2 " + catdvRole;
		}
	}

	/**
	 * One shared instance for every caller, created on the first getInstance call.
	 */
	private static ServerPreferences theServerPreferences = null;

	/** Return the singleton ServerPreferences */
	public static ServerPreferences getInstance() {

		if (theServerPreferences==null) {
			theServerPreferences = new ServerPreferences();
		}
		return theServerPreferences;
	}

	/** Constructor */
	private ServerPreferences() {

		// Gives database a value even when the file has no catdv.database key.
		ServerConfiguration config = ServerConfiguration.getInstance();
		final DbConnectionInfo dbInfo = new DbConnectionInfo(config.getDefaultDbUrl());
		this.database = dbInfo.getPrefsString();
	}

	/** Load the preferences */
	public void load() throws Exception {

		final ServerConfiguration serverConfig = ServerConfiguration.getInstance();
		File propsFile = serverConfig.getPropertiesFile();
		if (!propsFile.exists()) {
			// Falls back to a sample file in the install folder and flags the preferences as a
			// sample.
			propsFile = new File(serverConfig.getInstallPath(), "sample.properties");
			isSample = true;
		}

		final Properties props = new Properties();
		// If neither file exists, props stays empty and every field keeps its default.
		if (propsFile.exists()) {
			final FileInputStream fis = new FileInputStream(propsFile);
			props.load(fis);
			fis.close();
		}

		// Read the preferences
		this.ldapGroupMappings = new ArrayList<LDAPMapEntry>();
		// Only keys that match no branch and are not in the ignore list collect here. Ignored keys
		// such as "webclient.title" or "reg.expires" have no field; they are kept as loaded and
		// written back unchanged.
		StringBuffer otherBuff = new StringBuffer();
		keptProperties.clear();
		// Mapping order and the line order of otherProperties both follow the order this
		// enumeration returns.
		final Enumeration<String> iter = new SortedEnumeration<>(props.propertyNames());
		while (iter.hasMoreElements()) {
			final String  key   = iter.nextElement();
			// Never null here, since the key came from propertyNames.
			final String  value = props.getProperty(key);

			if (key.equals("reg.user")) {
				registeredUser = value;

			} else if (key.equals("reg.code")) {
				registrationCode = value;

			} else if (key.equals("reg.webuser")) {
				webRegisteredUser = value;

			} else if (key.equals("reg.webcode")) {
				webRegistrationCode = value;

			} else if (key.equals("client.reguser")) {
				clientRegUser = value;

			} else if (key.equals("client.regcode")) {
				clientRegCode = value;

			} else if (key.equals("catdv.rmiport")) {
				rmiPort = value;

			} else if (key.equals("java.rmi.server.hostname")) {
				rmiHost = value;

			} else if (key.equals("catdv.database")) {
				database = value;

			} else if (key.equals("catdv.allowAnonymous")) {
				// Only "true" in any letter case gives true; any other text, such as "yes" or "1",
				// gives false.
				allowAnonymous = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.useRecycleBin")) {
				useRecycleBin = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.extraDetails")) {
				extraDetails = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.housekeeping")) {
				performHousekeeping = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.useRoles")) {
				useRoles = value.equalsIgnoreCase("true");

			} else if (key.equals("timestamp.format")) {
				try {
					// A value that does not parse, such as "abc", falls back to format 0 in the
					// catch below.
					this.timestampFormat = Integer.parseInt(value);
				} catch (final Exception ex) {
					ex.printStackTrace();
					this.timestampFormat = 0;
				}

			} else if (key.equals("web.documentroot")) {
				this.webDocumentRoot = value;

			} else if (key.equals("web.enabled")) {
				try {
					// parseBoolean gives true only for "true" in any case, so a value of "on"
					// turns the web server off.
					this.webServerEnabled = Boolean.parseBoolean(value);
				} catch (final Exception ex) {
					ex.printStackTrace();
					this.webServerEnabled = true;
				}

			} else if (key.equals("web.port")) {
				try {
					// A bad port such as "80a" falls back to 8080.
					this.webServerPort = Integer.parseInt(value);
				} catch (final Exception ex) {
					ex.printStackTrace();
					this.webServerPort = 8080;
				}

			} else if (key.equals("web.workingdir")) {
				this.webServerWorkingDir = value;

			} else if (key.equals("web.ajp13")) {
				try {
					this.ajp13Enabled = Boolean.parseBoolean(value);
				} catch (final Exception ex) {
					ex.printStackTrace();
					this.ajp13Enabled = false;
				}

			} else if (key.equals("web.ajp13.port")) {
				try {
					this.ajp13Port = Integer.parseInt(value);
				} catch (final Exception ex) {
					ex.printStackTrace();
					this.ajp13Port = 8009;
				}

			} else if (key.equals("catdv.webDownloadProxies") || key.equals("catdv.webDownloads")) {
				// Two key names feed one field; if both appear, the one met later wins. save
				// writes only catdv.webDownloadProxies, so the other name is dropped from the
				// file.
				this.enableWebDownloadProxies = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.webDownloadOriginals")) {
				this.enableWebDownloadOriginals = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.webUploads")) {
				this.enableWebUploads = value.equalsIgnoreCase("true");

			} else if (key.equals("web.uploadPath")) {
				this.webUploadPath = value;

			} else if (key.equals("web.proxyPath")) {
				this.webProxyPath = value;

			} else if (key.equals("catdv.ffmpegPath") || key.equals("ffmpeg.path")) {
				// Either name is read, but save writes only catdv.ffmpegPath.
				this.ffmpegPath = value;

			} else if (key.equals("share.serverUrl")) {
				this.sharedLinkUrl = value;

			} else if (key.equals("catdv.fullTextIndexing")) {
				this.useFullTextIndexing = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.fullTextMatchWholeWords")) {
				this.fullTextMatchWholeWords = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.accessControlLists")) {
				this.useAccessControlLists = value.equalsIgnoreCase("true");

			} else if (key.equals("catdv.enhancedLogging")) {
				this.useEnhancedLogging = value.equalsIgnoreCase("true");

			} else if (key.equals("ldap.url")) {
				this.ldapUrl = value;

			} else if (key.equals("ldap.useRoots")) {
				this.ldapUseFirstRoot = value.equalsIgnoreCase("true");

			} else if (key.equals("ldap.rootDN")) {
				this.ldapRootDN = value;

			} else if (key.equals("ldap.servertype")) {
				this.ldapServerType = value;

			} else if (key.equals("ldap.requiredgroup")) {
				this.ldapRequiredGroup = value;

			} else if (key.startsWith("ldap.map.group")) {

				// Find the corresponding CatDV role name (same suffix after "ldap.map.group")
				final String ldapGroup = value;
				// "ldap.map.group" is 14 characters, so the suffix is the rest of the key. For
				// example, "ldap.map.group.2" gives ".2" and looks up "ldap.map.catdvrole.2".
				final String catdvRole = props.getProperty("ldap.map.catdvrole" + key.substring(14));
				final LDAPMapEntry mapEntry = new LDAPMapEntry(ldapGroup, catdvRole);
				this.ldapGroupMappings.add(mapEntry);

			} else if (key.startsWith("ldap.map.catdvrole") ||
						key.equals("timestamp.format") ||
						key.equals("webclient.showCatalogs") ||
						key.equals("webclient.showSmartFolders") ||
						key.equals("webclient.loadUIFromGroup") ||
						key.equals("webclient.maxRows") ||
						key.equals("webclient.title") ||
						key.equals("web.proxyUrl") ||
						key.equals("reg.info") ||
						key.equals("reg.expires") ||
						key.startsWith("proxyPath.target") ||
						key.startsWith("proxyPath.orig") ) {
				// Not shown on the General tab, but kept (the role keys are rebuilt from the mappings)
				if (!key.startsWith("ldap.map.catdvrole")) keptProperties.setProperty(key, value);

			} else {

				// Group other properties together
				otherBuff.append(key).append(" = ").append(value).append("\n");
			}
		}
		// trim drops the final newline, so with no other keys the text is empty.
		this.otherProperties = otherBuff.toString().trim();
	}

	/** Save the preferences
	 * @return true if saved, false it not
	 */
	public boolean save(final Component parent) throws Exception {

		final ServerConfiguration serverConfig = ServerConfiguration.getInstance();
	
		// Checked before any file is created, so a failed check leaves the files as they were.
		if (enableWebUploads && (webUploadPath==null || webUploadPath.trim().length()==0)) {
			throw new UserMessageException("You need to set an upload folder when allowing web client uploads");
		}

		// Create a temp file
		File tempPrefs = File.createTempFile("catdv", ".props");
		writePreferences(tempPrefs);

		// Create an old file
		File stdPrefs = serverConfig.getPropertiesFile();
		File oldPrefs = new File(stdPrefs.getPath() + ".old");
		// The previous backup is discarded so the rename below can succeed; movedToOld records
		// whether the live file must be restored on failure.
		oldPrefs.delete();
		final boolean movedToOld = stdPrefs.renameTo(oldPrefs);

		// Create a new file using move command
		boolean success = tempPrefs.renameTo(stdPrefs);
		if (!success && Platform.isMacOS()) {
			// If the live file was not moved earlier, it is moved to ".old" with authorisation,
			// and then the temporary file is copied into place, keeping its attributes.
			success = movedToOld || ProcessUtils.authExec(new String[] { "/bin/mv", "-f", stdPrefs.getPath(), oldPrefs.getPath()}, parent);
			if (success) {
				success = ProcessUtils.authExec(new String[] { "/bin/cp", "-fp", tempPrefs.getPath(), stdPrefs.getPath()}, parent);
			}
		} else if (!success && Platform.isLinux()) {
			// On Linux the temporary file is copied over the live path without first moving the
			// live file aside.
			success = ProcessUtils.exec(new String[] { "/bin/cp", "-fp", tempPrefs.getPath(), stdPrefs.getPath()}, true, parent);
		}
		if (!success) {
			if (movedToOld) {
				// Puts the backed-up file back so the server still finds a properties file.
				oldPrefs.renameTo(stdPrefs);
			}
			MessageBox.showMessage(parent, "Error", "Failed to copy \n'" + tempPrefs + "'\n  to\n'" + stdPrefs + "'");
		}
		return success;
	}

	/** Write the preferences to a properties file */
	private void writePreferences(final File prefsFile) throws IOException {

		final Properties props = new Properties();
		// Kept keys go in first, so any field or otherProperties line with the same key replaces
		// them.
		props.putAll(keptProperties);

		// Strings that are null or empty are skipped, so clearing a text field removes its key
		// from the file.
		setProperty(props, "reg.user", 			this.registeredUser);
		setProperty(props, "reg.code", 			this.registrationCode);
		setProperty(props, "reg.webuser", 		this.webRegisteredUser);
		setProperty(props, "reg.webcode", 		this.webRegistrationCode);
		setProperty(props, "client.reguser", 	this.clientRegUser);
		setProperty(props, "client.regcode", 	this.clientRegCode);

		setProperty(props, "catdv.database", 			this.database);
		setProperty(props, "catdv.rmiport", 			this.rmiPort);
		setProperty(props, "java.rmi.server.hostname", 	this.rmiHost);
		// Booleans are always written, as "true" or "false".
		setProperty(props, "catdv.allowAnonymous", 		this.allowAnonymous ? "true" : "false");

		setProperty(props, "catdv.useRecycleBin", 		this.useRecycleBin ? "true" : "false");
		setProperty(props, "catdv.extraDetails", 		this.extraDetails ? "true" : "false");
		setProperty(props, "catdv.housekeeping", 		this.performHousekeeping ? "true" : "false");
		setProperty(props, "catdv.useRoles", 			this.useRoles ? "true" : "false");

		setProperty(props, "web.enabled",                Boolean.toString(this.webServerEnabled));
		setProperty(props, "web.port",                   Integer.toString(this.webServerPort));
		setProperty(props, "web.documentroot",           this.webDocumentRoot);
		setProperty(props, "web.workingdir",             this.webServerWorkingDir);
		setProperty(props, "web.ajp13",                  Boolean.toString(this.ajp13Enabled));
		setProperty(props, "web.ajp13.port",             Integer.toString(this.ajp13Port));
		setProperty(props, "web.uploadPath",             this.webUploadPath);
		setProperty(props, "web.proxyPath",              this.webProxyPath);
		setProperty(props, "catdv.ffmpegPath",           this.ffmpegPath);
		setProperty(props, "share.serverUrl",            this.sharedLinkUrl);
		setProperty(props, "catdv.webDownloadProxies",   this.enableWebDownloadProxies ? "true" : "false");
		setProperty(props, "catdv.webDownloadOriginals", this.enableWebDownloadOriginals ? "true" : "false");
		setProperty(props, "catdv.webUploads",           this.enableWebUploads ? "true" : "false");

		// Always written, even when the format is 0.
		setProperty(props, "timestamp.format",           Integer.toString(this.timestampFormat));

		setProperty(props, "catdv.fullTextIndexing",        this.useFullTextIndexing ? "true" : "false");
		setProperty(props, "catdv.fullTextMatchWholeWords", this.fullTextMatchWholeWords ? "true" : "false");
		setProperty(props, "catdv.accessControlLists",      this.useAccessControlLists ? "true" : "false");
		setProperty(props, "catdv.enhancedLogging",         this.useEnhancedLogging ? "true" : "false");

		setProperty(props, "ldap.url",                this.ldapUrl);
		setProperty(props, "ldap.useRoots",           this.ldapUseFirstRoot ? "true" : "false");
		setProperty(props, "ldap.rootDN",             this.ldapRootDN);
		setProperty(props, "ldap.servertype",         this.ldapServerType);
		setProperty(props, "ldap.requiredgroup",      this.ldapRequiredGroup);

		// individual entries
		for (int i=0; i<this.ldapGroupMappings.size(); i++) {
			final LDAPMapEntry entry = this.ldapGroupMappings.get(i);
			// The first entry has no suffix and later ones are numbered. For three entries the
			// suffixes are "", ".1" and ".2", so a file that used ".5" gets renumbered.
			final String suffix = (i==0) ? "" : ("." + i);
			setProperty(props, "ldap.map.group" + suffix,     entry.ldapGroups);
			setProperty(props, "ldap.map.catdvrole" + suffix, entry.catdvRole);
		}

		// Add the other properties
		final String[] otherPropertyArray = this.otherProperties.split("\n");
		for (String otherProperty : otherPropertyArray) {
			final int equalsIndex = otherProperty.indexOf('=');
			if (equalsIndex != -1) {
				final String name  = otherProperty.substring(0, equalsIndex).trim();
				final String value = otherProperty.substring(equalsIndex + 1).trim();
				setProperty(props, name, value);
			}
		}

		final PrintStream out = new PrintStream(new FileOutputStream(prefsFile));
		// The header records the user name, build version and current time; Properties.store
		// writes it as a comment line and escapes keys and values.
		final String comment = "Edited by " + System.getProperty("user.name") + " using " + BuildVersion.getVersion() +  " on " + Timestamp.now();
		props.store(out, comment);
		out.close();
	}

	/** Set a property, skipping null or empty values */
	private static void setProperty(final Properties props, final String key, final String value) {

		// Returning early means an empty string never reaches the file as an empty value.
		if (value==null || value.length()==0) {
			return;
		}
		props.put(key, value);
	}

	/** Set a property, potentially including nulls */
	private static void setPropertyAllowNulls(final Properties props, final String key, final String value) {
		props.put(key, value);
	}
}
