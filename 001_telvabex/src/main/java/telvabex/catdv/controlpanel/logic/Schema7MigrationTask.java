/*
 * Converts legacy per-object user data into field rows and marks the schema as 3.95, reporting
 * progress through onProgressUpdate, which subclasses supply. run first loads lookup tables: field
 * definitions by class and identifier, field set positions, group to field set, and catalog to
 * group. It then rewrites clip fields, source media fields and import source fields in turn, each
 * through one reused prepared insert statement. getFieldDefID caches every definition it finds or
 * creates in fieldDefIDs, so a repeated identifier always maps to one definition. The DAL opened
 * in the constructor is closed in run's finally block whether the migration succeeds or throws.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Frame;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.data.DAL;
import telvabex.catdv.controlpanel.data.DAO;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;

/**
 * Moves the legacy user data into field rows and then sets the schema to 3.95; subclasses report
 * progress. Clip user fields (userData) become clipField rows, using the field set of the clip's
 * group, then the primary field set, then a "U<n>" field of the misc user fields group. The
 * "key = value" user data of source media and import sources becomes field rows of the misc
 * media and source file groups. The DAL opened here is closed when run ends.
 */
public abstract class Schema7MigrationTask implements Runnable {
	private DAL dal;
	/**
	 * May be null, in which case clip fields fall back directly from the group's field set to
	 * "U<n>" fields and no field sets are deleted.
	 */
	private Integer primaryFieldSetID;
	private Set<String> activeFieldSets;

	/** Field definition ids by "objectClassID:identifier". */
	private Map<String, Integer> fieldDefIDs = new HashMap<String, Integer>();
	/** Per field set: user field index to field definition id. */
	private Map<Integer, Map<Integer, Integer>> fieldSetPositions = new HashMap<Integer, Map<Integer, Integer>>();

	public Schema7MigrationTask(DbConnectionInfo dbInfo, Integer primaryFieldSetID, Set<String> activeFieldSets) {
		this.primaryFieldSetID = primaryFieldSetID;
		this.activeFieldSets = activeFieldSets;
		dal = new DAL(dbInfo);
	}

	/** The same choice of primary field set as the 4.18 update, which runs after this one. */
	public static boolean checkServer7Readiness(Frame parent, DbConnectionInfo dbConnectionInfo, ByRef<Integer> primaryFieldSetID, Set<String> activeFieldSets) {
		return Schema71MigrationTask.checkServer71Readiness(parent, dbConnectionInfo, primaryFieldSetID, activeFieldSets);
	}

	/** Deletes the field sets that are neither the primary one nor used by name, then the settings of group 0. */
	public static void cleanupFieldSets(DAL dal, Integer primaryFieldSetID, Set<String> activeFieldSets) throws Exception {
		// The primary set is kept by ID and the others by name, so a set whose name is in
		// activeFieldSets survives whatever its ID. primaryFieldSetID must be non-null here; run
		// only calls this when it is set.
		for (DAO.LSettings fieldSet : dal.getFieldSets()) {
			if (fieldSet.ID != primaryFieldSetID.intValue() && !activeFieldSets.contains(fieldSet.name)) {
				dal.deleteSettings(fieldSet.ID);
			}
		}
		dal.cleanupFieldSets();
	}

	@Override
	public void run() {
		try {
			onProgressUpdate(0, "Analysing Database..");
			// Called before the lookup maps are built, so they are read from the database as
			// cleanDatabase leaves it.
			dal.cleanDatabase();

			for (DAO.LFieldDefinition fieldDef : dal.getAllFieldDefinitions()) {
				fieldDefIDs.put(fieldDef.memberOfClassID + ":" + fieldDef.identifier, fieldDef.ID);
			}
			for (DAO.FieldSetField fieldSetField : dal.getFieldSetFields()) {
				Map<Integer, Integer> positions = fieldSetPositions.get(fieldSetField.fieldSetID);
				// Creates the inner map the first time a field set is seen; a later row with the
				// same user field index in that set overwrites the earlier one.
				if (positions == null) fieldSetPositions.put(fieldSetField.fieldSetID, positions = new HashMap<Integer, Integer>());
				positions.put(fieldSetField.userFieldIdx, fieldSetField.fieldDefID);
			}
			// Group settings rows name the field set their group uses
			Map<Integer, Integer> groupFieldSets = new HashMap<Integer, Integer>();
			for (DAO.LSettings settings : dal.findSettings((short)0)) {
				// Rows without a group or without a field set are skipped; when several rows name
				// the same group, the last one read wins.
				if (settings.groupID != null && settings.fieldSetID != null) groupFieldSets.put(settings.groupID, settings.fieldSetID);
			}
			// Maps catalog ID to group ID; a clip whose catalog has no group skips the group
			// lookup and goes straight to the primary field set.
			Map<Integer, Integer> catalogGroups = dal.getCatalogGroupMap();

			System.out.println("Starting data migration...");

			dal.clearClipFields();
			PreparedStatement stmt = dal.prepareInsertFieldStatment("clipField", "clipID");
			int[] clipIDs = dal.getAllClipIDs();
			for (int i = 0; i < clipIDs.length; i++) {
				DAO.ClipInfo clip = dal.getClip(clipIDs[i]);
				// Clips that cannot be read or have no user fields are skipped but still count
				// toward progress.
				if (clip != null && clip.userFields != null) {
					Integer groupID = catalogGroups.get(clip.catalogID);
					Integer fieldSetID = groupID != null ? groupFieldSets.get(groupID) : null;
					Map<Integer, Integer> positions = fieldSetID != null ? fieldSetPositions.get(fieldSetID) : null;
					for (int idx = 0; idx < clip.userFields.length; idx++) {
						String value = clip.userFields[idx];
						// Null and empty values produce no row, but idx still advances, so each
						// value keeps its legacy slot number.
						if (value != null && value.length() > 0) {
							dal.insertField(stmt, clip.ID, new DAO.LField(getClipFieldDefID(idx, positions), value));
						}
					}
				}
				// Reports on every 100th clip, scaling the index into 0 to 60: clip 500 of 1000
				// reports 30. With no clips the loop body never runs, so the division by a zero
				// length never happens.
				if (i % 100 == 0) onProgressUpdate(i * 60 / clipIDs.length, "Migrating clip user fields");
			}
			stmt.close();

			dal.clearSourceMediaFields();
			// Source media take progress 60 to 80 and import sources 80 to 95, continuing from the
			// clip phase's 0 to 60.
			migrateUserData(4, dal.getSourceMediaIDs(), 60, 80);
			dal.clearImportSourceFields();
			migrateUserData(5, dal.getImportSourceIDs(), 80, 95);

			// Without a primary field set nothing is deleted, since cleanupFieldSets needs it to
			// decide which set to keep.
			if (primaryFieldSetID != null) {
				cleanupFieldSets(dal, primaryFieldSetID, activeFieldSets);
			}
			dal.removeEmptyFieldGroups();

			System.out.println("Data migration complete");

			// The schema version is set last, after every phase has succeeded; an exception
			// anywhere above skips it.
			dal.updateSchema("3.95");

		} catch (Exception ex) {
			ex.printStackTrace();
			// Printed and rethrown unchecked because Runnable.run cannot throw checked exceptions;
			// the finally block still closes the DAL.
			throw new RuntimeException(ex);
		} finally {
			dal.close();
		}
	}

	/** The clip field at a user field index: from the group's field set, the primary one, or a new "U<n>" field. */
	private int getClipFieldDefID(int idx, Map<Integer, Integer> positions) throws Exception {
		// Lookup order for idx 2: position 2 of the group's field set, then position 2 of the
		// primary set, then field "U3" of class 2 in the misc user fields group, which is created
		// with userFieldIndex 2 if absent.
		Integer fieldDefID = positions != null ? positions.get(idx) : null;
		if (fieldDefID == null && primaryFieldSetID != null && fieldSetPositions.get(primaryFieldSetID) != null) {
			fieldDefID = fieldSetPositions.get(primaryFieldSetID).get(idx);
		}
		if (fieldDefID == null) {
			fieldDefID = getFieldDefID(2, "U" + (idx + 1), "Legacy user field", dal.getMiscUserFieldGroupID(), idx);
		}
		return fieldDefID;
	}

	/** Turns each "key = value" line of the user data into a field row (object class 4 source media, 5 import source). */
	private void migrateUserData(int objectClassID, int[] ids, int progressFrom, int progressTo) throws Exception {
		// Any value other than 4 is handled as an import source.
		boolean isMedia = objectClassID == 4;
		int fieldGroupID = isMedia ? dal.getMiscSourceMediaFieldGroupID() : dal.getMiscImportSourceFieldGroupID();
		String origin = isMedia ? "Legacy source media user data" : "Legacy import source user data";
		PreparedStatement stmt = isMedia ? dal.prepareInsertFieldStatment("sourceMediaField", "sourceMediaID")
				: dal.prepareInsertFieldStatment("importSourceField", "importSourceID");

		for (int i = 0; i < ids.length; i++) {
			String userData = isMedia ? dal.getSourceMediaUserdata(ids[i]) : dal.getImportSourceUserData(ids[i]);
			if (userData != null) {
				for (String line : userData.split("\n")) {
					int p = line.indexOf(" = ");
					// A line needs " = " after at least one key character and a non-empty value:
					// "Codec = H264" gives key "Codec" and value "H264", while " = x" and "Codec =
					// " are skipped.
					if (p > 0 && line.length() > p + 3) {
						// Keys become identifiers exactly as written, so keys differing in case or
						// spacing make separate definitions, while the same key on different
						// objects reuses one definition through fieldDefIDs.
						int fieldDefID = getFieldDefID(objectClassID, line.substring(0, p), origin, fieldGroupID, null);
						// Newlines inside values are stored as carriage returns
						dal.insertField(stmt, ids[i], new DAO.LField(fieldDefID, line.substring(p + 3).replace('\r', '\n')));
					}
				}
			}
			// Maps i into progressFrom..progressTo: with 60 to 80 and 200 media, item 100 reports
			// 60 + 100 * 20 / 200 = 70.
			if (i % 100 == 0) onProgressUpdate(progressFrom + i * (progressTo - progressFrom) / ids.length, isMedia ? "Migrating media metadata" : "Migrating source file metadata");
		}
		stmt.close();
	}

	/** Finds the field definition of a class by identifier, creating it in the given field group. */
	private int getFieldDefID(int objectClassID, String identifier, String origin, int fieldGroupID, Integer userFieldIndex) throws Exception {
		String key = objectClassID + ":" + identifier;
		Integer fieldDefID = fieldDefIDs.get(key);
		// A definition is only created on a cache miss; its ID is read back from fieldDef.ID after
		// insertOrUpdateFieldDefinition, so that call has to fill it in.
		if (fieldDefID == null) {
			DAO.LFieldDefinition fieldDef = new DAO.LFieldDefinition();
			fieldDef.memberOfClassID = objectClassID;
			fieldDef.identifier = identifier;
			fieldDef.name = identifier;
			fieldDef.origin = origin;
			fieldDef.fieldGroupID = fieldGroupID;
			// Null for source media and import source fields; for clip fields it is the legacy
			// slot index.
			fieldDef.userFieldIndex = userFieldIndex;
			// Media and source file metadata is read-only, as when the server creates it
			fieldDef.isEditable = fieldDef.isSearchable = objectClassID != 4 && objectClassID != 5;
			dal.insertOrUpdateFieldDefinition(fieldDef);
			fieldDefIDs.put(key, fieldDefID = fieldDef.ID);
		}
		return fieldDefID;
	}

	/**
	 * Called on run's thread with a value from 0 up to below 95 and a description of the current
	 * phase.
	 */
	protected abstract void onProgressUpdate(int progress, String message);
}
