/*
 * Converts group permission bitmaps to the names in PERMISSION_NAMES and back, matching bit number
 * to array position. From bitmap to names, bits without a name are dropped. From names to bitmap,
 * which the JSON array path also uses, any unknown name throws. createGroup fills a new SGroup
 * with ID -1 and returns the ID that PermissionsData.saveGroup gives back.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.LinkedHashSet;
import java.util.Set;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.serialization.JSONArray;

/**
 * Translates group permission bitmaps to and from the permission names used in the REST API.
 */
public class PermissionManager
{
	/**
	 * The name of each bit, from bit 0 up. For example 0x104 is {"editOwnCatalogs","groupAdmin"}.
	 */
	private static final String[] PERMISSION_NAMES = {
		"viewCatalogs",			// 0x001
		"publishCatalogs",		// 0x002
		"editOwnCatalogs",		// 0x004
		"editOthersCatalogs",	// 0x008
		"deleteCatalogs",		// 0x010
		"deleteClips",			// 0x020
		"addClips",				// 0x040
		"editTapes",			// 0x080
		"groupAdmin",			// 0x100
		"exportMedia",			// 0x200
		"editLockedFields",		// 0x400
		"editGroupCatalogs",	// 0x800
	};

	/**
	 * Null gives null. Bits without a name are left out.
	 */
	public static Set<String> convertBitmapToPermissionSet(Integer permissions)
	{
		if (permissions == null)
			return null;
		// LinkedHashSet keeps the names in bit order, lowest bit first: 0x1005 gives viewCatalogs
		// then editOwnCatalogs, and bit 12 is dropped because it has no name.
		Set<String> permissionSet = new LinkedHashSet<String>();
		for (int i = 0; i < PERMISSION_NAMES.length; i++)
		{
			// Only bits 0 to 11 are tested, because the loop stops at the length of the table.
			if ((permissions & (1 << i)) != 0)
				permissionSet.add(PERMISSION_NAMES[i]);
		}
		return permissionSet;
	}

	/**
	 * An unknown name is refused rather than dropped.
	 */
	public static int convertPermissionSetToBitmap(Set<String> permissionSet)
	{
		int permissions = 0;
		// An empty set gives 0. Names must match exactly, case included, so
		// {"viewCatalogs","groupAdmin"} gives 0x101 but "GroupAdmin" throws.
		for (String permission : permissionSet)
		{
			int bit = indexOf(permission);
			if (bit < 0)
				throw new IllegalArgumentException("Unknown permission '" + permission + "'");
			permissions |= 1 << bit;
		}
		return permissions;
	}

	/**
	 * A missing array gives no permissions.
	 */
	public static int convertJsonPermissionsToToBitmap(JSONArray jsonPermissions)
	{
		Set<String> permissionSet = new LinkedHashSet<String>();
		if (jsonPermissions != null)
		{
			for (Object permission : jsonPermissions)
				permissionSet.add((String)permission);
		}
		return convertPermissionSetToBitmap(permissionSet);
	}

	/**
	 * Returns the new group's ID.
	 */
	public static int createGroup(DataContext context, String name, String notes, int defaultPermissions) throws Exception
	{
		// A null, empty or whitespace-only name is refused before anything is saved; a name that
		// passes is stored untrimmed.
		if (name == null || name.trim().length() == 0)
			throw new IllegalArgumentException("Missing group name");
		SGroup group = new SGroup(-1);
		group.name = name;
		group.notes = notes;
		group.defaultPerms = defaultPermissions;
		return PermissionsData.saveGroup(context, group);
	}

	/**
	 * Linear search that returns the bit number, or -1 when no name matches.
	 */
	private static int indexOf(String permission)
	{
		for (int i = 0; i < PERMISSION_NAMES.length; i++)
		{
			if (PERMISSION_NAMES[i].equals(permission))
				return i;
		}
		return -1;
	}
}
