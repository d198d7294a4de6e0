/*
 * Static operations on tape records, all going through the data context's SQL repository. Every
 * change first checks permission 128 for the given group and throws PermissionException without
 * it, while reads need no check. Updates use replaceTapeInfo, which returns null on success and
 * the stored copy on a conflict. New tapes are marked by a negative ID and get a fresh one from
 * getNextID before the insert, and names identify tapes for lookups, deletes, renames and bulk
 * saves.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.PermissionException;

/**
 * Tape records. Changing them needs the tape permission (128) in the current group, as when a
 * catalog brings tapes with it.
 */
public class TapeData
{
	private static final int TAPE_PERMISSION = 128;

	public static List<STapeInfo> getTapeInfos(DataContext dataContext)
	{
		return dataContext.getRepository().getTapeInfos();
	}

	/**
	 * An ID of -1 looks the tape up by name. Returns null when there is no such tape.
	 */
	public static STapeInfo getTapeInfo(DataContext dataContext, int id, String tapeName)
	{
		SQLRepository repository = dataContext.getRepository();
		// Only exactly -1 selects the name lookup; any other negative ID is passed to the ID
		// lookup.
		return id == -1 ? repository.getTapeInfo(tapeName) : repository.getTapeInfo(id);
	}

	public static List<STapeInfo> findTapeInfos(DataContext dataContext, TapeQuery query)
	{
		return dataContext.getRepository().findTapeInfos(query);
	}

	/**
	 * An ID below zero marks a new tape: it gets a fresh ID and the group. An existing tape is
	 * updated only if nobody saved it since it was read, otherwise this throws.
	 */
	public static void saveTapeInfo(DataContext dataContext, STapeInfo tapeInfo, int groupID)
	{
		checkTapePermission(dataContext, groupID);
		// Any negative ID means insert, so a copy with ID -5 is inserted with a fresh ID and the
		// given group.
		if (tapeInfo.ID < 0)
		{
			insertTapeInfo(dataContext, tapeInfo, groupID);
		}
		else if (replaceTapeInfo(dataContext, tapeInfo) != null)
		{
			// A non-null result is the newer stored copy, meaning this copy was read before
			// someone else saved it.
			throw new RuntimeException("Failed to update tape '" + tapeInfo.tapeName + "' due to a save conflict");
		}
	}

	/**
	 * Tapes whose name is new are inserted, and those that match the stored tape's ID and
	 * sequence number update it. Any other tape of an existing name is left alone and named in the
	 * returned summary.
	 */
	public static String saveTapeInfos(DataContext dataContext, STapeInfo[] tapeInfos, int groupID)
	{
		checkTapePermission(dataContext, groupID);
		int inserted = 0, updated = 0;
		List<String> existing = new ArrayList<String>();
		// A null array is treated as empty and returns "0 tapes inserted, 0 updated".
		for (int i = 0; tapeInfos != null && i < tapeInfos.length; i++)
		{
			STapeInfo tapeInfo = tapeInfos[i];
			// Matching is by name: a tape whose name is unknown is always inserted, whatever ID it
			// carried.
			STapeInfo stored = getTapeInfo(dataContext, -1, tapeInfo.tapeName);
			if (stored == null)
			{
				// Forced negative so the insert assigns a fresh ID instead of reusing the incoming
				// one.
				tapeInfo.ID = -1;
				insertTapeInfo(dataContext, tapeInfo, groupID);
				inserted++;
			}
			else if (stored.ID == tapeInfo.ID && replaceTapeInfo(dataContext, tapeInfo) == null)
			{
				updated++;
			}
			else
			{
				// Reached both when the IDs differ and when the replace hit a save conflict, so
				// both count as existing, giving e.g. "1 tapes inserted, 0 updated, 2 already
				// exist: A, B".
				existing.add(tapeInfo.tapeName);
			}
		}
		String msg = inserted + " tapes inserted, " + updated + " updated";
		if (existing.size() > 0)
			msg += ", " + existing.size() + " already exist: " + String.join(", ", existing);
		return msg;
	}

	/**
	 * Unless forced, a tape that clips still refer to is not deleted.
	 */
	public static void deleteTapeInfo(DataContext dataContext, String tapeName, int groupID, boolean force)
	{
		checkTapePermission(dataContext, groupID);
		STapeInfo tapeInfo = getTapeInfo(dataContext, -1, tapeName);
		if (tapeInfo == null)
			throw new RuntimeException("No such tape '" + tapeName + "'");
		// numClips comes from the stored record, so a tape that clips still use can only be
		// deleted with force set.
		if (!force && tapeInfo.numClips > 0)
			throw new RuntimeException("Tape '" + tapeName + "' is used by " + tapeInfo.numClips + " clips");
		dataContext.getRepository().deleteTapeInfo(tapeInfo.ID);
	}

	/**
	 * Renames the tape record, if there is one, and moves the clips of the old tape to the new
	 * name. A name that another tape already has is refused.
	 */
	public static String renameTapeInfo(DataContext dataContext, String oldName, String newName, int groupID)
	{
		checkTapePermission(dataContext, groupID);
		SQLRepository repository = dataContext.getRepository();
		// Checked first so two tape records never share a name; renaming a tape to its own name
		// also fails here when its record exists.
		if (repository.getTapeInfo(newName) != null)
			throw new RuntimeException("Tape '" + newName + "' already exists");
		STapeInfo tapeInfo = repository.getTapeInfo(oldName);
		if (tapeInfo != null)
		{
			tapeInfo.tapeName = newName;
			if (repository.replaceTapeInfo(tapeInfo) != null)
				throw new RuntimeException("Failed to rename tape '" + oldName + "' due to a save conflict");
		}
		// Runs even when there is no tape record, so clips naming a tape that has no record still
		// move to the new name.
		int numClips = repository.assignClipsToTape(null, oldName, newName);
		return "Renamed tape '" + oldName + "' to '" + newName + "' (" + numClips + " clips)";
	}

	/**
	 * Returns null when saved, or the stored tape when it changed since this copy was read.
	 */
	public static STapeInfo replaceTapeInfo(DataContext dataContext, STapeInfo tapeInfo)
	{
		return dataContext.getRepository().replaceTapeInfo(tapeInfo);
	}

	/**
	 * An ID below zero marks a new tape, which is given a fresh ID first.
	 */
	public static void insertTapeInfo(DataContext dataContext, STapeInfo tapeInfo)
	{
		SQLRepository repository = dataContext.getRepository();
		if (tapeInfo.ID < 0)
			tapeInfo.ID = repository.getNextID();
		repository.insertTapeInfo(tapeInfo);
	}

	private static void insertTapeInfo(DataContext dataContext, STapeInfo tapeInfo, int groupID)
	{
		// Negative groups are stored as 0, so -1 becomes 0.
		tapeInfo.groupID = groupID < 0 ? 0 : groupID;
		insertTapeInfo(dataContext, tapeInfo);
	}

	private static void checkTapePermission(DataContext dataContext, int groupID)
	{
		if (!PermissionsData.hasPermission(dataContext, TAPE_PERMISSION, groupID))
			throw new PermissionException("You don't have permission to edit tapes");
	}
}
