/*
 * Merges field sets into one numbered list of user fields while updating the database schema to
 * 4.18. The static check runs first: it picks the primary field set, asking the user through a
 * dialog when there are several, and adds the names of the other sets to the active set. run then
 * uses that choice. The primary set's fields keep their own user field index. Fields from other
 * sets, followed by field definitions that have no index yet, get the next free indexes in turn.
 * Picklists and field sets are then cleaned up and the schema version is set. Subclasses receive
 * progress through onProgressUpdate.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.PrimaryFieldSetDialog;
import telvabex.catdv.controlpanel.data.DAL;
import telvabex.catdv.controlpanel.data.DAO;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.MessageBox;
import telvabex.util.StringUtils;
import telvabex.util.Util;

public abstract class Schema71MigrationTask implements Runnable {
    /**
     * Opened in the constructor and closed when run ends, so each instance performs one migration.
     */
    private DAL dal;
    private Integer primaryFieldSetID;
    /**
     * The same set the readiness check filled in, passed on to the field-set cleanup.
     */
    private Set<String> activeFieldSets;

    public Schema71MigrationTask(DbConnectionInfo dbInfo, Integer primaryFieldSetID, Set<String> activeFieldSets) {
        this.primaryFieldSetID = primaryFieldSetID;
        this.activeFieldSets = activeFieldSets;
        dal = new DAL(dbInfo);
    }

	public static boolean checkServer71Readiness(Frame parent, DbConnectionInfo dbConnectionInfo, ByRef<Integer> primaryFieldSetID, Set<String> activeFieldSets) {
		DAL dal = null;
		try {
			dal = new DAL(dbConnectionInfo);

			Map<String, Integer> fieldSetLookup = new HashMap<String, Integer>();
			List<String> fieldSetNames = new ArrayList<String>();
			DAO.FieldSetAndGroup[] fieldSets = dal.getFieldSetsAndGroups();
			// With no field sets the primary ID is left unset, and run then maps every field as
			// non-primary.
			if (fieldSets.length == 0) {
				return true;
			} else if (fieldSets.length == 1) {
				primaryFieldSetID.value = fieldSets[0].fieldSetID;
				return true;
			} else {
				for (DAO.FieldSetAndGroup fieldSet : fieldSets) {
					// Entries with no set name, or "*", stand for groups and are listed as
					// "<group> (Group)"; they are not added to activeFieldSets.
					if (StringUtils.isNullOrEmpty(fieldSet.fieldSetName) || fieldSet.fieldSetName.equals("*")) {
						String fieldSetName = fieldSet.groupName + " (Group)";
						fieldSetNames.add(fieldSetName);
						fieldSetLookup.put(fieldSetName, fieldSet.fieldSetID);
						continue;
					} else if (activeFieldSets.contains(fieldSet.fieldSetName)) {
						continue;
					}

					fieldSetNames.add(fieldSet.fieldSetName);
					// If two entries share a name, the later ID replaces the earlier one in the
					// lookup, while the list shows the name twice.
					fieldSetLookup.put(fieldSet.fieldSetName, fieldSet.fieldSetID);
					activeFieldSets.add(fieldSet.fieldSetName);
				}

				PrimaryFieldSetDialog getPrimaryFieldSetDialog = new PrimaryFieldSetDialog(parent, fieldSetNames.toArray(new String[fieldSetNames.size()]));
				Util.showDialog(parent, getPrimaryFieldSetDialog);

				String primaryFieldSetName = getPrimaryFieldSetDialog.getPrimaryFieldSet();
				if (primaryFieldSetName != null) {
					primaryFieldSetID.value = fieldSetLookup.get(primaryFieldSetName);
					return true;
				}
				// No name was chosen in the dialog, so the caller should not start the migration.
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageBox.reportError(parent, "Unexpected Error", ex);
			return false;
		} finally {
			if (dal != null)
				dal.close();
		}
    }

    @Override
    public void run() {

        try {

            onProgressUpdate(0, "Analysing Database..");

            DAO.FieldSetField[] fieldSetFields = dal.getFieldSetFields();

            System.out.println("Starting data migration...");

            int i = 0;
            int nextUserFieldIndex = 0;

            Set<Integer> mappedFieldDefinitions = new HashSet<Integer>();

            /* Find any fields from the primaryFieldSetID and map to U1, U2, */
            for (DAO.FieldSetField fieldSetField : fieldSetFields) {
                // First pass: each field of the primary set keeps its existing index. A primary
                // field at index 2 gets the origin "<identifier>.U3".
                if (primaryFieldSetID != null && fieldSetField.fieldSetID == primaryFieldSetID) {
                    // mappedFieldDefinitions gives each field definition exactly one index, across
                    // both passes, even when it appears in several sets.
                    if (mappedFieldDefinitions.contains(fieldSetField.fieldDefID)) {
                        continue;
                    }

                    if (fieldSetField.fieldDefinition == null) {
                        continue;
                    }

                    String origin = fieldSetField.fieldDefinition.identifier + ".U" + (fieldSetField.userFieldIdx + 1);
                    dal.setFieldOriginaAndUserFieldIndex(fieldSetField.fieldDefID, origin, fieldSetField.userFieldIdx);

                    // Later indexes continue after the most recently mapped primary field.
                    nextUserFieldIndex = fieldSetField.userFieldIdx + 1;
                    mappedFieldDefinitions.add(fieldSetField.fieldDefID);

                    // Both passes share counter i, so together they fill the 0 to 75 part of the
                    // progress bar.
                    onProgressUpdate(i++ * 75 / fieldSetFields.length, "Merging Field Sets");
                }
            }

            /* Map any other Fields and Field Sets to U1, U2, U3, .. */
            for (DAO.FieldSetField fieldSetField : fieldSetFields) {
                if (primaryFieldSetID != null && fieldSetField.fieldSetID == primaryFieldSetID) {
                    continue;
                }

                if (mappedFieldDefinitions.contains(fieldSetField.fieldDefID)) {
                    continue;
                }

                if (fieldSetField.fieldDefinition == null) {
                    continue;
                }

                // The origin label keeps the field's index from its old set, but the stored index
                // is the next free one. A field at old index 0 after primary index 2 gets the
                // origin ".U1" and index 3.
                String origin = fieldSetField.fieldDefinition.identifier + ".U" + (fieldSetField.userFieldIdx + 1);
                dal.setFieldOriginaAndUserFieldIndex(fieldSetField.fieldDefID, origin, nextUserFieldIndex++);
                mappedFieldDefinitions.add(fieldSetField.fieldDefID);

                onProgressUpdate(i++ * 75 / fieldSetFields.length, "Merging Field Sets");
            }

            i = 0;

            /* Map any Fields which have no user field index yet to U1, U2, U3 ... */
            DAO.LFieldDefinition[] unmappedFieldDefinitions = dal.getFieldDefinitionsWithNoUserFieldIndex();

            for (DAO.LFieldDefinition unmappedFieldDefinition : unmappedFieldDefinitions) {
                // Definitions that were in no field set get the bare identifier as their origin
                // and continue the numbering. They fill progress from 75 to 95.
                dal.setFieldOriginaAndUserFieldIndex(unmappedFieldDefinition.ID, unmappedFieldDefinition.identifier, nextUserFieldIndex++);
                onProgressUpdate(75 + i++ * 20 / unmappedFieldDefinitions.length, "Mapping Field Definitions");
            }

            // Called even when no primary set was chosen, in which case a null ID is passed.
            dal.cleanupPicklistEntries(primaryFieldSetID);

            if (primaryFieldSetID != null) {
                Schema7MigrationTask.cleanupFieldSets(dal, primaryFieldSetID, activeFieldSets);
            }

            System.out.println("Data migration complete");

            // The version is written only after all mapping and cleanup succeeded. Any failure is
            // rethrown unchecked before this point.
            dal.updateSchema("4.18");

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            dal.close();
        }
    }

    protected abstract void onProgressUpdate(int progress, String message);
}
