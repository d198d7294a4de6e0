/*
 * Static helpers that read and write settings records through the context's repository, check who
 * may change them, and keep caches and listeners in step. Every save goes through saveSettings:
 * the caller's object gets its final ID, it is inserted or replaced, the cache is invalidated for
 * types 0 and 2, and a notification is sent. The typed save helpers first look for an existing
 * record, so that a save with a negative ID replaces that record instead of adding a duplicate.
 * createGroupSettings seeds a new group with a type 0 record and a type 2 "*" record, plus the ID
 * 0 field set if none exists yet. Marker colours are read from the group's field set.
 */
package telvabex.catdv.server.data;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.LegacyFieldSetManager;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;
import telvabex.util.caching.CachedMap;

/** Data access operations for managing Settings */
public class SettingsData {

	/**
	 * Initial value of a new group's type 0 (preferences) record, stored as UTF-8 bytes by
	 * createGroupSettings.
	 */
	private static final String EMPTY_PREFS_XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>"
			+ "<PREFERENCES> <CATDV VERSION='11.0.0' CREATEDBY='10.0.0' CREATEDON='1374659605596' SAVEDBY='catdv' SAVEDON='1415120483008'/>"
			+ " <GENERAL FIELDSET='All Fields'/> <DETAILDEFS/><VIEWS/></PREFERENCES>";
	/**
	 * Initial value of a new group's type 2 "*" field set record; if no ID 0 record exists, it is
	 * also copied into the primary field set.
	 */
	private static final String EMPTY_FIELDSET_XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>"
			+ "<COLUMNSET> <USERCOLUMNS/> <ATTRIBUTES/> <PICKLISTS/> <FCPFIELDS/> <MARKERCATEGORIES/> </COLUMNSET>";

	/**
	 * saveSettings checks this set before any write, so a user who is not a system admin cannot
	 * insert or replace settings of these types.
	 */
	private static final Set<Short> ADMIN_ONLY_SETTINGS = new HashSet<Short>()
	{{
		// Settings types that only admin users can set
		add((short) 3);
		add((short) 5);
		add((short) 10);
		add((short) 12);
		add((short) 13);
		add((short) 14);
		add((short) 16);
		add((short) 17);
	}};

	/**
	 * Read by getMarkerCategoryColor with the group ID as key; on a miss, the lookup is built from
	 * that group's field set.
	 */
	private static CachedMap<Integer, Map<String, String>> markerColorLookupByGroup = new CachedMap<Integer, Map<String, String>>(3);

	/**
	 * A negative ID normally means a new record; e.g. ID -1 for group 7, when group 7 already has
	 * type 0 record 42, becomes 42, and saveSettings then replaces record 42.
	 */
	public static int savePreferenceSettings(DataContext context, SSettings settings) {
		if (settings.ID < 0) {
			// if settings for the current group already exist then replace them rather than adding a new record
			SSettings exisingSettings = getGroupSettings(context, settings.groupID);
			if (exisingSettings != null) {
				settings.ID = exisingSettings.ID;
			}
		}
		return saveSettings(context, settings);
	}

	/**
	 * Changes the caller's object in place, so after this call it carries ID 0, name "All Fields"
	 * and group -1; saveSettings then inserts it only if no ID 0 record exists.
	 */
	public static void saveAsPrimaryFieldSetSettings(DataContext context, SSettings settings) {
		settings.ID = 0;
		settings.name = "All Fields";
		settings.groupID = -1;
		saveSettings(context, settings);
	}

	/**
	 * The existing record is found by getFieldSetSettings, so an empty or "*" name matches the
	 * group's default record, and any other name matches across group -1.
	 */
	public static int saveFieldSetSettings(DataContext context, SSettings settings) {
		if (settings.ID < 0) {
			SSettings fieldSetSettings = getFieldSetSettings(context, settings.name, settings.groupID);
			if (fieldSetSettings != null) {
				settings.ID = fieldSetSettings.ID;
			}
		}
		return saveSettings(context, settings);
	}

	/**
	 * An ID below 0 gets a new repository ID and is inserted; ID 0 is inserted only if no ID 0
	 * record exists yet, and is replaced otherwise; a positive ID is always replaced. Returns the
	 * final ID, which is also written back into the caller's object.
	 */
	public static int saveSettings(DataContext context, SSettings settings) {
		SQLRepository repository = context.getRepository();

		// Only admin can update settings of these types
		if (ADMIN_ONLY_SETTINGS.contains(settings.type) && !context.getCurrentUser().isSystemAdmin()) {
			throw new RuntimeException("You don't have permission to update these settings (type:" + settings.type + ")");
		}

		boolean isNew = false;
		// Setting the ID here, before the insert, lets the notification and the return value carry
		// the stored ID.
		if (settings.ID < 0) {
			settings.ID = repository.getNextID();
			isNew = true;
		}
		else if (settings.ID == 0) {
			// check to see if the default fieldset settings exists (should only ever be one matching record)
			SSettings existingPrimaryFieldSetSettings = getSettings(context, 0);
			isNew = (existingPrimaryFieldSetSettings == null);
		}

		if (isNew) {
			repository.insertSettings(settings);

		}
		else {
			// A non-null result from replaceSettings means the update did not apply; the exception
			// stops the cache invalidation and the notification.
			SSettings failed = repository.replaceSettings(settings);
			if (failed != null) {
				throw new RuntimeException("Failed to update settings '" + settings.name + "' due to a save conflict");
			}
		}

		// Only preference and field set saves invalidate cache 2; other types leave cached data
		// alone.
		if (settings.type == 2 || settings.type == 0) {
			CacheManager.invalidate(context, 2);
		}

		// Listeners get the same message shape for inserts and updates, told apart by the "type"
		// value.
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", isNew ? "settings.insert" : "settings.update");
		jsonNotification.put("settingsID", settings.ID);
		jsonNotification.put("groupID", settings.groupID);
		jsonNotification.put("name", settings.name);
		jsonNotification.put("settingsType", settings.type);
		NotificationService.sendNotification(context, jsonNotification);

		return settings.ID;
	}

	/**
	 * Touches every type 2 record and then invalidates cache 2, unlike touchPreferenceSettings,
	 * which leaves the cache alone.
	 */
	public static void touchFieldSetSettings(DataContext context) {
		SQLRepository repository = context.getRepository();
		repository.touchSettings((short) 2);

		CacheManager.invalidate(context, 2);
	}

	public static void touchPreferenceSettings(DataContext context) {
		SQLRepository repository = context.getRepository();
		repository.touchSettings((short) 0);
	}

	public static List<SSettings> findSettings(DataContext context, short type, String name, int groupID) {
		// A negative type means no type filter, passed on as a null array.
		return findSettings(context, type >= 0 ? new short[] {type} : null, name, groupID);
	}

	public static List<SSettings> findSettings(DataContext context, short[] types, String name, int groupID) {
		SQLRepository repository = context.getRepository();
		return repository.findSettings(types, name, groupID);
	}

	public static SSettings getGroupSettings(DataContext context, int groupID) {
		SQLRepository repository = context.getRepository();

		// Returns the first type 0 match for the group, or null if there is none.
		List<SSettings> preferenceSettings = repository.findSettings(new short[] {0}, null, groupID);
		return (preferenceSettings.size() > 0 ? preferenceSettings.get(0) : null);
	}

	public static SSettings getFieldSetSettings(DataContext context, String fieldSetName, int groupID) {
		SQLRepository repository = context.getRepository();

		List<SSettings> fieldSetSettings;
		// A null, empty or "*" name looks up the group's default field set; a named field set is
		// looked up with group -1, and the groupID argument is not used.
		if (StringUtils.isNullOrEmpty(fieldSetName) || fieldSetName.equals("*")) {
			fieldSetSettings = repository.findSettings(new short[] {2}, "*", groupID);
		}
		else {
			fieldSetSettings = repository.findSettings(new short[] {2}, fieldSetName, -1);
		}
		return (fieldSetSettings.size() > 0 ? fieldSetSettings.get(0) : null);
	}

	public static SSettings getSettings(DataContext context, int id) {
		SQLRepository repository = context.getRepository();
		return repository.getSettings(id);
	}

	public static SSettings getSettingsBrief(DataContext context, int settingsId) {
		SQLRepository repository = context.getRepository();
		return repository.getSettingsBrief(settingsId);
	}

	/**
	 * Cache 2 is invalidated whatever type the deleted record had.
	 */
	public static void deleteSettings(DataContext context, int id) {
		SQLRepository repository = context.getRepository();
		repository.deleteSettings(id);
		CacheManager.invalidate(context, 2);
	}

	/**
	 * Inserts two records, each with its own new ID. If no ID 0 record exists, the field set
	 * object is then passed to saveAsPrimaryFieldSetSettings, which changes it in place to ID 0
	 * and saves it again through saveSettings; that save also sends a notification.
	 */
	public static void createGroupSettings(DataContext context, SGroup group) {
		try {
			SQLRepository repository = context.getRepository();

			// group preferences settings
			SSettings groupSettings = new SSettings(repository.getNextID());
			groupSettings.type = 0;
			groupSettings.groupID = group.ID;
			groupSettings.name = group.name;
			groupSettings.value = EMPTY_PREFS_XML.getBytes("UTF-8");
			groupSettings.modified = System.currentTimeMillis();
			repository.insertSettings(groupSettings);

			// group field set settings
			SSettings fieldSetSettings = new SSettings(repository.getNextID());
			fieldSetSettings.type = 2;
			fieldSetSettings.groupID = group.ID;
			fieldSetSettings.name = "*";
			fieldSetSettings.value = EMPTY_FIELDSET_XML.getBytes("UTF-8");
			fieldSetSettings.modified = System.currentTimeMillis();
			repository.insertSettings(fieldSetSettings);

			// create primary field set settings if it doesn't exist
			SSettings primaryFieldSet = repository.getSettings(0);
			if (primaryFieldSet == null) {
				saveAsPrimaryFieldSetSettings(context, fieldSetSettings);
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Maps each marker category name to its CSS colour; with duplicate names, the later category
	 * wins. Returns "white" when the category is unknown or the group has no field set or no
	 * categories.
	 */
	public static String getMarkerCategoryColor(DataContext context, int groupID, String category) {
		Map<String,String> markerColorLookup = markerColorLookupByGroup.get(groupID);
		if (markerColorLookup == null) {
			markerColorLookup = new HashMap<String,String>();
			LegacyFieldSet fieldSet = LegacyFieldSetManager.getFieldSet(context, true, groupID);
			if (fieldSet != null && fieldSet.markerCategories != null) {
				for (MarkerCategory markerCategory : fieldSet.markerCategories) {
					markerColorLookup.put(markerCategory.name, markerCategory.getCssColor());
				}
			}
		}

		String color = markerColorLookup.get(category);
		return (color != null ? color : "white");
	}

	/**
	 * Searches across group -1 and decodes the first match as UTF-8; returns null when nothing
	 * matches.
	 */
	public static String getSettingsByTypeAndName(DataContext context, short settingsType, String name) {
		List<SSettings> settings = findSettings(context, settingsType, name, -1);
		try {
			return (settings.size() > 0 ? new String(settings.get(0).value, "UTF-8") : null);
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * settings.value must not be null, since the String constructor throws on a null array.
	 */
	public static String getSettingsValue(SSettings settings) {
		try {
			return new String(settings.value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
