/*
 * Converts generic settings records between SSettings and the REST form. Types travel as names
 * from the TYPES table: getSettingsType turns a name or number into the stored short and
 * getSettingsTypeName turns it back, so every type round-trips even without a name. Values are
 * stored as UTF-8 bytes and read back as text through SettingsData. New records come from
 * toSSettings, which fixes type and owner and then calls the same applyUpdate used for updates.
 */
package telvabex.catdv.server.restapi.dto.settings;

import java.nio.charset.StandardCharsets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A stored settings record. Its value is text (XML, JSON, script or CSS, depending on the type).
 */
public class Settings
{
	/** Settings type names and numbers; other types are named by their number */
	private static final Object[][] TYPES = {
		{ "preferences", (short)0 }, { "fieldset", (short)2 }, { "uiscript", (short)5 }, { "webtheme", (short)10 },
		{ "page", (short)12 }, { "pagescript", (short)13 }, { "pagecss", (short)14 }, { "loginmessage", (short)15 },
		{ "report", (short)16 }, { "aspera", (short)17 }, { "plugin", (short)18 },
	};

	public Integer ID;
	public String type;
	public String name;
	@DoNotSerializeIfNull
	public String value;
	public int userID;
	public int groupID;
	public long modified;

	public Settings(SSettings settings)
	{
		ID = settings.ID;
		type = getSettingsTypeName(settings.type);
		name = settings.name;
		value = settings.value != null ? SettingsData.getSettingsValue(settings) : null;
		userID = settings.userID;
		groupID = settings.groupID;
		modified = settings.modified;
	}

	/**
	 * A type name ("report") or number ("16"); matching ignores case.
	 */
	public static short getSettingsType(String typeName)
	{
		// Names are checked before numbers, so "report" and "16" both give 16.
		for (Object[] type : TYPES)
		{
			if (((String)type[0]).equalsIgnoreCase(typeName))
				return (Short)type[1];
		}
		try
		{
			// Any number in short range is accepted even when no name is listed, so "7" gives 7;
			// "foo" or "70000" makes parseShort fail and is reported as an unknown type.
			return Short.parseShort(typeName);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Unknown settings type '" + typeName + "'");
		}
	}

	private static String getSettingsTypeName(short settingsType)
	{
		for (Object[] type : TYPES)
		{
			// The reverse of getSettingsType: 16 gives "report", and an unlisted 7 gives "7",
			// which getSettingsType accepts again.
			if ((Short)type[1] == settingsType)
				return (String)type[0];
		}
		return Short.toString(settingsType);
	}

	/**
	 * A new record (ID -1) of the type named, owned by the current user, for all groups unless
	 * "groupID" says otherwise.
	 */
	public static SSettings toSSettings(DataContext context, JSONObject jsonSettings, String typeName)
	{
		SSettings settings = new SSettings(-1);
		// An unknown type name throws IllegalArgumentException before any of the JSON is read.
		settings.type = getSettingsType(typeName);
		settings.userID = context.getCurrentUserID();
		applyUpdate(jsonSettings, settings);
		return settings;
	}

	/**
	 * Partial update. A value that is not a string (a JSON object, say) is stored as JSON text.
	 */
	public static void applyUpdate(JSONObject jsonSettings, SSettings settings)
	{
		settings.name = jsonSettings.getString("name", settings.name);
		settings.groupID = jsonSettings.getInt("groupID", settings.groupID);
		// containsKey separates an absent value, which keeps the stored bytes, from an explicit
		// JSON null, which clears them.
		if (jsonSettings.containsKey("value"))
		{
			Object value = jsonSettings.get("value");
			// Strings are stored as they are; anything else, such as {"a":1}, is read again as
			// JSON text and that text is stored.
			String text = value == null || value instanceof String ? (String)value : jsonSettings.getJSONLiteral("value", null);
			settings.value = text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
		}
		// Reset on every update, including one that changes nothing.
		settings.modified = System.currentTimeMillis();
	}
}
