/*
 * Reads, saves and resolves the per-user web client settings ("workspaces") and the colour themes
 * that go with them. Workspaces come from the SQL repository as a packed visibility string and
 * packed JSON settings. unpackSettings merges the saved JSON with schema defaults, using the
 * workgroup defaults when the server is not an enterprise server. getWebSettingsForSession picks
 * the first workspace whose visibility rules match the session's role, groups and client, falls
 * back to plain defaults, and caches the result under those three inputs. Themes are settings
 * records of type 10, cached by name, and every save or delete calls CacheManager.invalidate with
 * 8.
 */
package telvabex.catdv.server.data;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.catdv.shared.SWebTheme;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.caching.CachedMap;

/**
 * Holds only static members and static caches, so all sessions share its state.
 */
public class WebWorkspaceData {
	/**
	 * Kept as a constant because it is the default for the initialMessage schema entry below.
	 */
	private static final String DEFAULT_INITIAL_MESSAGE = "Select a catalog or perform a search to start";
	/**
	 * Describes one editable setting: section groups entries in an editor, name is the key in the
	 * unpacked settings map, and values holds the options for "select" inputs as {value, label}
	 * pairs.
	 */
	public static class SWebWorkspaceSchemaItem {
		public String section;
		public String name;
		public String description;
		public String inputType;
		public Object values;
		public Object defaultValue;
		public Object defaultWorkgroupValue;
		/**
		 * Uses one default for both server kinds by passing defaultValue again as the workgroup
		 * default.
		 */
		public SWebWorkspaceSchemaItem(String section, String name, String description, String inputType, Object values, Object defaultValue) {
			this(section, name, description, inputType, values, defaultValue, defaultValue);
		}
		/**
		 * defaultWorkgroupValue is chosen instead of defaultValue whenever ServerSettings reports
		 * a non-enterprise server.
		 */
		public SWebWorkspaceSchemaItem(String section, String name, String description, String inputType, Object values, Object defaultValue, Object defaultWorkgroupValue) {
			this.section = section;
			this.name = name;
			this.description = description;
			this.inputType = inputType;
			this.values = values;
			this.defaultValue = defaultValue;
			this.defaultWorkgroupValue = defaultWorkgroupValue;
		}
	}
	/**
	 * Order matters: getWebWorkspaceSchema overwrites the values of element 0, so the uiTheme
	 * entry must stay first. Entries with seven arguments differ by server kind; for example,
	 * canBrowseSmartFolders defaults to true on an enterprise server and false on a workgroup
	 * server.
	 */
	private static final SWebWorkspaceSchemaItem[] WEB_WORKSPACE_SCHEMA = {
		new SWebWorkspaceSchemaItem("UI Theme", "uiTheme", "CSS Theme to use", "select", null, null, null),
		new SWebWorkspaceSchemaItem("UI Theme", "logonPageLogo", "Logo on Login Page", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Simple Search Field", "simpleSearchField", "Which field should the simple search facility search.", "select", 
				new String[][]{{"text", "Name/Notes"}, {"anyfield", "Any Built-in Field"}, {"logtext", "Any Logging Field"}, {"anytext", "Any Logging or Media Field"}}, "logtext", "logtext"),
		new SWebWorkspaceSchemaItem("Searching", "canSearch", "Enable simple textual searches", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Searching", "canSearchAdvanced", "Enable complex searches", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Searching", "canSearchMetadata", "Enable searching on metadata fields", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Browsing", "canBrowseByCatalog", "Enable browsing by Catalog", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Browsing", "canBrowseByMediaPath", "Enable browsing by Media Path", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Browsing", "canBrowseSmartFolders", "Enable browsing using Smart Folders", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Browsing", "canBrowseClipLists", "Enable browsing by Clip List", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Browsing", "canFilterResults", "Enable browsing using Filters", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Browsing", "canViewHiddenClips", "Can view 'hidden' clips", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Chat", "canChat", "Enable chat functionality", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Chat", "useEnterInChatMsg", "Enter inserts a newline (normally shift-Enter)", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Catalogs", "canEditCatalogs", "User can edit catalogs", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Operations", "canDeleteClips", "User can delete clips (pending permissions)", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations", "canEditSequences", "User can create/edit sequences", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations", "canEditMultipleClips", "User can edit multiple clips", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations", "canUserLiveLogger", "User can use the Live Logger", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Editing", "useClipEditMode", "Use 'edit mode' when editing clips", "checkbox", null, false, false),
		new SWebWorkspaceSchemaItem("Clip Lists", "canEditClipLists", "User can edit clip lists", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Lists", "canCreatePublicClipLists", "User can create clip lists visible to other users", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Subclips", "openNewSubclipsInTab", "New subclips open in a new tab", "checkbox", null, false, false),
		new SWebWorkspaceSchemaItem("Smart Folders", "canEditSmartFolders", "Enable editing Smart Folders", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Shared Links", "canShareClips", "User can share public links to clips", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Shared Links", "canShareClipLists", "User can share links to clip lists", "checkbox", null, false, false),
		new SWebWorkspaceSchemaItem("Shared Links", "showSendSharedLinkEmail", "Show a 'Send Email' button for shared links", "checkbox", null, true, true),
		new SWebWorkspaceSchemaItem("Uploading", "canUploadMedia", "Allow user to upload assets to the server" , "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Uploading", "useAdvancedUploader", "Use the advanced upload UI", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Pre-upload Message", "preUploadMessage", "Message to display in upload screen", "textarea", null, ""),
		new SWebWorkspaceSchemaItem("Post-upload Message", "postUploadMessage", "Message to display after upload complete", "textarea", null, ""),
		new SWebWorkspaceSchemaItem("Downloading", "canDownloadOriginals", "Enable downloading of orignal media", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Downloading", "canDownloadProxies", "Enable downloading of proxy media", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Downloading", "canExportAsXML", "Enable exporting assets as XML", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Downloading", "displayPathsAsLinks", "Display media paths as links to view media", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Clip Basket", "canAddToClipBasket", "Enable clip basket", "checkbox", null, false, false),
		new SWebWorkspaceSchemaItem("Clip Basket", "canSaveClipBasket", "User can save basket as clip list", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket", "canPlayClipBasket", "User can play all clips in basket end to end", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket", "canReorderClipBasket", "User can reorder clips in basket (mainly useful for playback)", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket", "canDownloadClipBasket", "User can download all clips in basket as a ZIP file", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Default View Type", "defaultClipViewType", "Type of clip view", "select", 
				new String[][]{{"list", "List View"}, {"grid", "Grid View"}, {"filmstrip", "Filmstrip View"}}, "grid"),
		new SWebWorkspaceSchemaItem("Clips Page Size", "clipsPageSize", "Number of clips on each page of results", "text", null, "100"),
		new SWebWorkspaceSchemaItem("Default View Name", "defaultClipView", "Default view name", "text", null, "Normal"),
		new SWebWorkspaceSchemaItem("Login", "hideLoginMenu", "Hide the login menu", "checkbox", null, false, true),
		new SWebWorkspaceSchemaItem("Login", "hideChangePassword", "Hide the change password menu", "checkbox", null, false, true),
		new SWebWorkspaceSchemaItem("Login", "showCurrentGroupMenu", "Show 'Current Group' menu", "checkbox", null, false, false),
		new SWebWorkspaceSchemaItem("Login Prompt", "customLoginPrompt", "Custom login prompt", "text", null, "", ""),
		new SWebWorkspaceSchemaItem("Server Commands", "canRunServerCommands", "User can access server commands if installed", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Search Alias", "searchAlias", "Alternative label for search", "text", null, "Search"),
		new SWebWorkspaceSchemaItem("Catalog Alias (singular)", "catalogAlias", "Alternative label for catalogs (singular)", "text", null, "Catalog"),
		new SWebWorkspaceSchemaItem("Catalog Alias (plural)", "catalogsAlias", "Alternative label for catalogs (plural)", "text", null, "Catalogs"),
		new SWebWorkspaceSchemaItem("SmartFolder Alias (singular)", "smartFolderAlias", "Alternative label for smart folders (singular)", "text", null, "Smart Folder", ""),
		new SWebWorkspaceSchemaItem("SmartFolders Alias (plural)", "smartFoldersAlias", "Alternative label for smart folders (plural)", "text", null, "Smart Folders", ""),
		new SWebWorkspaceSchemaItem("Clip Basket Alias (long)", "clipBasketLongAlias", "Alternative label for clip basket (long form)", "text", null, "Clip Basket", ""),
		new SWebWorkspaceSchemaItem("Clip Baskets Alias (short)", "clipBasketShortAlias", "Alternative label for clip basket (short form)", "text", null, "Basket", ""),
		new SWebWorkspaceSchemaItem("Clip List Alias (singular", "clipListAlias", "Alternative label for clip lists (singular)", "text", null, "Clip List", ""),
		new SWebWorkspaceSchemaItem("Clip Lists Alias (plural)", "clipListsAlias", "Alternative label for clip lists (plural)", "text", null, "Clip Lists", ""),
		new SWebWorkspaceSchemaItem("Filters Alias (plural)", "filtersAlias", "Alternative label for filters section", "text", null, "Filters"),
		new SWebWorkspaceSchemaItem("Parent Site URL", "parentSiteUrl", "Optional URL for main logo", "text", null, ""),
		new SWebWorkspaceSchemaItem("Info Message (HTML)", "infoMessage", "Optional HTML for main screen sidbar", "textarea", null, ""),
		new SWebWorkspaceSchemaItem("Extra Toolbar Actions (HTML)", "topNavLinks", "Optional HTML for additional menu items", "textarea", null, ""),
		new SWebWorkspaceSchemaItem("On first visit", "showRecentClips", "Show recent clips", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Initial Message (HTML)", "initialMessage", "Initial message to display on front page", "textarea", null, DEFAULT_INITIAL_MESSAGE),
		new SWebWorkspaceSchemaItem("No Results Message", "noResultsMessage", "Optional HTML for additional menu items", "text", null, "No Clips Found"),
	};
	/**
	 * Theme entries whose default is null stay null in the unpacked map unless a non-blank value
	 * was saved for them.
	 */
	private static final SWebWorkspaceSchemaItem[] WEB_THEME_SCHEMA = {
		new SWebWorkspaceSchemaItem("Images", "image-dir", "Path to images folder", "path", null, ""),
		new SWebWorkspaceSchemaItem("Stylesheet", "custom-stylesheet", "Name of custom stylesheet", "stylesheet", null, ""),
		new SWebWorkspaceSchemaItem("Branding", "brand-primary", "Brand Color", "color", null, "#3698CF"),
		new SWebWorkspaceSchemaItem("Branding", "override-brand-danger", "Alert Color", "color", null, null),
		new SWebWorkspaceSchemaItem("Branding", "override-btn-primary-color", "Button Text", "color", null, null),
		new SWebWorkspaceSchemaItem("Content", "content-bg", "Content Background", "color", null, "#FFFFFF"),
		new SWebWorkspaceSchemaItem("Content", "override-content-color", "Content Foreground", "color", null, null),
		new SWebWorkspaceSchemaItem("Content", "grid-cell-bg", "Grid Cell Background", "color", null, "#FFFFFF"),
		new SWebWorkspaceSchemaItem("Content", "override-grid-cell-shadow", "Grid shadow", "color", null, null),
		new SWebWorkspaceSchemaItem("Player", "player-bg", "Player Background", "color", null, "#000000"),
		new SWebWorkspaceSchemaItem("Player", "player-controls-bg", "Player Controls Background", "color", null, "#000000"),
		new SWebWorkspaceSchemaItem("Player", "override-player-controls", "Player Controls", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "nav-header-bg", "Header/Footer Background", "color", null, "#E5E5E5"),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-header-color", "Header/Footer Foreground", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-header-selected", "Header/Footer Selected", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-header-heading", "Header/Footer Heading", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "nav-sidebar-bg", "Sidebar Background", "color", null, "#F4F4F4"),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-sidebar-color", "Sidebar Foreground", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "nav-panel-bg-color", "Pop-out Panel Background", "color", null, "#7AC0E8"),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-panel-color", "Pop-out Panel Foreground", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-panel-heading", "Pop-out Panel Headings", "color", null, null),
		new SWebWorkspaceSchemaItem("Navigation", "override-nav-panel-link-color", "Pop-out Panel Links", "color", null, null),
	};
	/**
	 * Maps a key built from role, groups and client to the already merged settings map, so
	 * repeated requests from the same kind of session skip the repository scan.
	 */
	private static CachedMap<String,Map<String,Object>> webWorkspaceCache = new CachedMap<String,Map<String,Object>>(8);
	/**
	 * Keyed by theme name; only themes that were found are stored.
	 */
	private static CachedMap<String,SWebTheme> webThemeCache = new CachedMap<String,SWebTheme>(8);
	/**
	 * Fetches every workspace on each call and rebuilds its visibility rules and settings;
	 * settings end up null when the stored JSON is missing or cannot be parsed.
	 */
	public static List<SWebWorkspace> getWebWorkspaces(DataContext context) {		
		SQLRepository repository = context.getRepository();
		List<SWebWorkspace> workspacesList = repository.getWebWorkspaces();
		for(SWebWorkspace sWebWorkspace : workspacesList) {
			sWebWorkspace.visibilityRules = new SVisibilityRules(sWebWorkspace.visibility);
			// The schema is fetched inside the loop, so the theme list is rebuilt once per
			// workspace.
			sWebWorkspace.settings = unpackSettings(sWebWorkspace.packedSettings, getWebWorkspaceSchema(context));
		}
		return workspacesList;
	}
	/**
	 * Returns null when the repository has no workspace with this ID; only a found workspace is
	 * unpacked.
	 */
	public static SWebWorkspace getWebWorkspace(DataContext context, int webWorkspaceID) {		
		SQLRepository repository = context.getRepository();
		SWebWorkspace sWebWorkspace = repository.getWebWorkspace(webWorkspaceID);
		if(sWebWorkspace != null) {
			sWebWorkspace.visibilityRules = new SVisibilityRules(sWebWorkspace.visibility);
			sWebWorkspace.settings = unpackSettings(sWebWorkspace.packedSettings, getWebWorkspaceSchema(context));
		}
		return sWebWorkspace;
	}
	/**
	 * The request context is passed where a DataContext is expected, so it resolves settings the
	 * same way as any other session.
	 */
	public static boolean canViewHiddenClips(CatDVRestRequestContext context) throws Exception {
		Map<String, Object> webSettings = getWebSettingsForSession(context);
		if(webSettings != null) {
			Object canViewHiddenClips = webSettings.get("canViewHiddenClips");
			// Permission defaults to true: a missing setting, a non-Boolean value such as the
			// string "false", or a null settings map all lead to the final return.
			if(canViewHiddenClips != null && canViewHiddenClips instanceof Boolean) {
				return (Boolean)canViewHiddenClips;
			}
		}
		return true;
	}
	public static Map<String, Object> getWebSettingsForSession(DataContext context) throws Exception {
		Integer roleID = context.getCurrentUsersRoleID();
		Set<Integer> groupIDs = PermissionsData.getCurrentGroups(context);
		String client = context.getCurrentClient();
		// Example: role 3, a group set printing as [1, 2], and client "web" give the key "r3_g[1,
		// 2]_cweb"; a null role prints as "rnull".
		String cacheKey = "r" + roleID + "_g" + groupIDs.toString() + "_c" + client;
		Map<String, Object> webWorkspaceSettings = webWorkspaceCache.get(cacheKey);
		if(webWorkspaceSettings == null) {
			SQLRepository repository = context.getRepository();
			List<SWebWorkspace> webWorkspaceList = repository.getWebWorkspaces();
			// The first matching workspace in repository order wins; if its settings fail to
			// unpack, the loop moves on to the next match.
			for(SWebWorkspace sWebWorkspace : webWorkspaceList) {
				sWebWorkspace.visibilityRules = new SVisibilityRules(sWebWorkspace.visibility);
				// The rules are rebuilt from the packed string here because the repository objects
				// arrive without them.
				if(sWebWorkspace.visibilityRules.matches(groupIDs, client, roleID, true)) {
					webWorkspaceSettings = unpackSettings(sWebWorkspace.packedSettings, getWebWorkspaceSchema(context));
					if(webWorkspaceSettings != null) {
						webWorkspaceCache.put(cacheKey, webWorkspaceSettings);
						return webWorkspaceSettings;
					}
				}
			}
			// When nothing matches, schema defaults are cached under the same key, so the
			// repository is not scanned again for this combination while the entry lasts.
			webWorkspaceSettings = getDefaultSettings(getWebWorkspaceSchema(context));
			webWorkspaceCache.put(cacheKey, webWorkspaceSettings);
		}
		return webWorkspaceSettings;
	}
	public static int saveWebWorkspace(DataContext context, SWebWorkspace sWebWorkspace) throws Exception {
		SQLRepository repository = context.getRepository();
		// Packs the rules back into the visibility string only when the caller supplied them;
		// otherwise the existing visibility string is saved unchanged.
		if(sWebWorkspace.visibilityRules != null) {
			sWebWorkspace.visibility = sWebWorkspace.visibilityRules.toPackedString();
		}
		// Likewise, packedSettings is replaced only when a settings map was supplied.
		if(sWebWorkspace.settings != null) {
			sWebWorkspace.packedSettings = JSONSerializer.serialise(sWebWorkspace.settings);
		}
		// A negative ID marks a new workspace, which gets a fresh ID from the repository and an
		// insert; any other ID updates in place.
		if(sWebWorkspace.ID < 0) {
			sWebWorkspace.ID = repository.getNextID();
			sWebWorkspace.pos = sWebWorkspace.ID; // initial position
			repository.insertWebWorkspace(sWebWorkspace);
		} else {
			repository.updateWebWorkspace(sWebWorkspace);
		}
		// Runs only after the insert or update returns; if the repository throws, no invalidation
		// happens.
		CacheManager.invalidate(context, 8);
		// For a new workspace this is the newly assigned ID, so callers learn what was created.
		return sWebWorkspace.ID;
	}
	/**
	 * Passes the repository result through unchanged and invalidates even when nothing was
	 * deleted.
	 */
	public static int deleteWebWorkspace(DataContext context, int webWorkspaceID) {
		SQLRepository repository = context.getRepository();
		int result = repository.deleteWebWorkspace(webWorkspaceID);
		CacheManager.invalidate(context, 8);
		return result;
	}
	/**
	 * Returns the shared static array itself after changing the values of its first entry in
	 * place, so every caller sees the latest theme list and none should modify the array.
	 */
	public static SWebWorkspaceSchemaItem[] getWebWorkspaceSchema(DataContext context) {
		SWebWorkspaceSchemaItem[] webWorkspaceSchema = WEB_WORKSPACE_SCHEMA;
		// fill in the themes:
		SWebWorkspaceSchemaItem themeSchemaItem = webWorkspaceSchema[0];
		List<String[]> themeNames = new ArrayList<String[]>();
		// The two built-in themes are always offered first, whether or not customisation is
		// allowed.
		themeNames.add(new String[]{"default","Default"});
		themeNames.add(new String[]{"dark","Dark"});
		// Stored custom themes are offered only when ServerSettings allows UI customisation, each
		// using its name as both the value and the label.
		if(ServerSettings.allowUICustomisation()) {
			List<SWebTheme> themes = getWebThemes(context);
			for(SWebTheme theme : themes) {
				themeNames.add(new String[]{ theme.name, theme.name });
			}
		}
		themeSchemaItem.values = themeNames.toArray(new String[themeNames.size()][]);
		return webWorkspaceSchema;
	}
	/**
	 * Reads every theme record on each call without using the theme cache, decoding each stored
	 * byte value against the theme schema.
	 */
	public static List<SWebTheme> getWebThemes(DataContext context) {
		List<SWebTheme> webThemes = new ArrayList<SWebTheme>();
		// Type 10 is the same type that saveWebTheme writes; unlike getWebTheme, no name is passed
		// here.
		List<SSettings> sSettingsList = SettingsData.findSettings(context, (short) 10, null, -1);
		for(SSettings sSettings : sSettingsList) {
			webThemes.add(new SWebTheme(sSettings, unpackSettings(sSettings.value, WEB_THEME_SCHEMA)));
		}
		return webThemes;
	}
	/**
	 * Returns null when no theme has this name; such misses are not cached, so each later lookup
	 * of an unknown name queries the settings again.
	 */
	public static SWebTheme getWebTheme(DataContext context, String themeName) {
		SWebTheme webTheme = webThemeCache.get(themeName);
		if(webTheme == null) {
			List<SSettings> sSettingsList = SettingsData.findSettings(context, (short) 10, themeName, -1);
			if(!sSettingsList.isEmpty()) {
				// If several records share the name, only the first returned is used.
				webTheme = new SWebTheme(sSettingsList.get(0), unpackSettings(sSettingsList.get(0).value, WEB_THEME_SCHEMA));
				webThemeCache.put(themeName, webTheme);
			}
		}
		return webTheme;
	}
	public static int saveWebTheme(DataContext context, SWebTheme sWebTheme) throws Exception {
		// The permission check runs before any record is built or written.
		PermissionsData.checkHasSysAdminPermission(context, "edit theme");
		// The theme's ID and seqNo are carried into the settings record so that an existing record
		// can be matched by SettingsData.
		SSettings sThemeSettings = new SSettings(sWebTheme.ID);
		sThemeSettings.seqNo = sWebTheme.seqNo;
		sThemeSettings.type = 10;
		sThemeSettings.name = sWebTheme.name;
		// Stored as UTF-8 JSON bytes, which is the form the byte[] overload of unpackSettings
		// reads back.
		sThemeSettings.value = JSONSerializer.serialise(sWebTheme.settings).getBytes("UTF-8");
		sThemeSettings.modified = System.currentTimeMillis();
		int result = SettingsData.saveSettings(context, sThemeSettings);
		// As with workspaces, invalidation follows only a save that returned without throwing.
		CacheManager.invalidate(context, 8);
		return result;
	}
	public static void deleteWebTheme(DataContext context, int webThemeID) throws Exception {
		PermissionsData.checkHasSysAdminPermission(context, "edit theme");
		// Deletes by settings record ID after the same sysadmin check that saving uses.
		SettingsData.deleteSettings(context, webThemeID);
		CacheManager.invalidate(context, 8);
	}
	/**
	 * Returns the static array itself, not a copy.
	 */
	public static SWebWorkspaceSchemaItem[] getWebThemeSchema() {
		return WEB_THEME_SCHEMA;
	}
	/**
	 * Builds a map with one entry per schema item, keyed by name. For example, canEditCatalogs
	 * maps to true on an enterprise server and false on a workgroup server, while uiTheme maps to
	 * null on both.
	 */
	private static Map<String,Object> getDefaultSettings(SWebWorkspaceSchemaItem[] settingsSchema) {
		boolean workgroupServer = !ServerSettings.isEnterpriseServer();
		Map<String,Object> defaultSettings = new HashMap<String,Object>();
		for(SWebWorkspaceSchemaItem schemaItem : settingsSchema) {			
			Object defaultValue = workgroupServer ? schemaItem.defaultWorkgroupValue : schemaItem.defaultValue;
			defaultSettings.put(schemaItem.name, defaultValue);
		}
		return defaultSettings;
	}
	/**
	 * Decodes the stored bytes as UTF-8 and hands them to the String overload; the Java platform
	 * always supports UTF-8, so the catch branch is not expected to run.
	 */
	private static Map<String,Object> unpackSettings(byte[] packedSettings, SWebWorkspaceSchemaItem[] settingsSchema) {
		try {
			return unpackSettings(new String(packedSettings, "UTF-8"), settingsSchema);
		} catch(UnsupportedEncodingException e) {
			// if we get an error it can only be one thing
			return getDefaultSettings(settingsSchema);
		} 
	}
	/**
	 * Returns null when the input is null or when parsing fails in any way, including JSON that is
	 * not an object; callers treat null as "no usable settings".
	 */
	private static Map<String,Object> unpackSettings(String packedSettings, SWebWorkspaceSchemaItem[] settingsSchema) {
		if(packedSettings != null) {
			try {
				boolean workgroupServer = !ServerSettings.isEnterpriseServer();
				JSONObject savedSettings = (JSONObject)JSONDeserializer.deserialise(packedSettings);
				Map<String,Object> webSettings = new HashMap<String,Object>();
				// Only schema keys are copied, so any extra keys in the saved JSON are dropped and
				// every schema key is present in the result.
				for(SWebWorkspaceSchemaItem schemaItem : settingsSchema) {
					Object savedValue = savedSettings.get(schemaItem.name);
					Object defaultValue = workgroupServer ? schemaItem.defaultWorkgroupValue : schemaItem.defaultValue;
					// A saved value that is null or blank after trimming falls back to the
					// default. For example, a saved initialMessage of "" yields
					// DEFAULT_INITIAL_MESSAGE, while a saved Boolean false prints as "false" and
					// is kept.
					webSettings.put(schemaItem.name, (savedValue != null && savedValue.toString().trim().length()!=0) ? savedValue : defaultValue);
				}
				return webSettings;
			} catch(Exception e) {
				// The error is printed and swallowed, and control reaches the null return below.
				e.printStackTrace();
			}
		}
		return null;
	}
}
