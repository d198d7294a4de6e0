package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import telvabex.catdv.shared.SField;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.Tuple;

/**
 * Clip deletion and housekeeping. The public methods are synchronized, so on one instance two of
 * them never fill or read the temporary clip table at the same time.
 */
public abstract class SQLRepository extends SQLRepositorySearch {

	// UPDATE CLIPS
	// ------------
	
	public synchronized int deleteClips(final int[] clipIDs, final boolean allowDeleteFromTrash, final Map<Integer, String[]> deletedClipInfo) {
		// -- Select clips to be deleted
		
		// If recycle bin is enabled, clips already in the recycle bin (catalog ID = 0)
		//  are only deleted when allowDeleteFromTrash is set
		
		// Recycled clips - set catalogID = 0, increase seq and update modifyDate,
		//  keep all other information
		
		// Temporary clips table will store IDs of clips that will be fully deleted
		createTmpClipsTable();

		// Split clips into those to be moved to recycle bin and those to be deleted
		DbConnection.Transaction<int[]> tx1 = new DbConnection.Transaction<int[]>("deleteClips") {
			@Override
			protected int[] transaction() throws Exception {
				List<Integer> toDelete = new ArrayList<Integer>();
				List<Integer> toRecycle = new ArrayList<Integer>();
				int numFailed = 0, numClipsFound = 0;

				// An empty ID list returns {0, 0} without a query, since an empty IN () list is
				// not valid SQL.
				if (clipIDs.length > 0) {
					ResultSet rs = execQuery("SELECT clip.id, clip.name, clip.catalogID, catalog.name,"+sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName")+
							"\tFROM clip "+
							" LEFT JOIN catalog ON (clip.catalogID = catalog.id) "+
							" LEFT JOIN sourceMedia ON (clip.sourceMediaID = sourceMedia.id) "+
							" WHERE clip.id IN (" + SQLRepositoryCommon.idList(clipIDs) + ")");
					while (rs.next()) {
						int clipID = readInt(rs, 1);
						String clipName = readString(rs, 2);
						int catalogID = readInt(rs, 3);
						String catalogName = readString(rs, 4);
						String mediaPath = readString(rs, 5);
						++numClipsFound;
						// A clip already in the recycle bin, deleted without permission, counts as
						// failed and gets no entry in deletedClipInfo.
						if (useRecycleBin && catalogID == 0 && !allowDeleteFromTrash) {
							++numFailed;
							continue;
						}
						if (useRecycleBin && catalogID != 0) {
							toRecycle.add(clipID);
						}
						else {
							toDelete.add(clipID);
						}
						// Both recycled and fully deleted clips are reported. A missing media path
						// becomes "".
						deletedClipInfo.put(clipID, new String[] { clipName, catalogName, mediaPath != null ? mediaPath : "" });						
					}
					// IDs that matched no row count as failed. IN matches each row once, so
					// duplicates count too: [5, 5, 7] with both clips present gives 3 - 2 = 1
					// failure.
					numFailed += clipIDs.length - numClipsFound;
					if (toRecycle.size() > 0) {
						String clipList = SQLRepositoryCommon.idList(toRecycle);
						long now = System.currentTimeMillis();
						// modifyDate is reset to now so that housekeeping removes the clip only 14
						// days after it was recycled.
						int numClips = execUpdate("UPDATE clip SET catalogID=0, seq=seq+1, modifyDate="+now+" WHERE id IN ("+clipList+")");
						int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE metaclipID IN ("+clipList+")");
						int numClipUsages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE seqID IN ("+clipList+")");
						System.out.println("deleteClips: moved "+numClips+" clips, "+numClipUsages+" usages and "+metaclipMembers+" metaclip members to recycle bin");
					}
					
					if (toDelete.size() > 0) {
						// Store list of clip IDs to be deleted, with sourceMediaID and importSourceID
						clearTmpClipsTable();
						execUpdate("INSERT INTO "+tempClipsTable+" (clipID, sourceMediaID, importSourceID) "+				   
								" SELECT id, sourceMediaID, importSourceID "+
								" FROM clip WHERE id IN ("+SQLRepositoryCommon.idList(toDelete)+")");
					}
				}
				// Result is {number of clips to fully delete, number that failed}.
				return new int[] { toDelete.size(), numFailed };
			}			
		};
		int[] txResult = tx1.execute(); 
		int numToDelete = txResult[0];
		int numFailed = txResult[1];
		
		// Second part of the operation
		if (numToDelete > 0) {
			// This must run after tx1 has finished, because deleteSelectedClips asserts it is not
			// inside a transaction. With both flags false it removes only the clips and their
			// dependent rows, never sources or thumbnails.
			String result = deleteSelectedClips(false, false, null);
			System.out.println("deleteClips: "+result);
		}

		return numFailed;
	}
	
	public synchronized int deleteMetaclipMembers(final int metaclipID) {
		DbConnection.Transaction<Integer> tx1 = new DbConnection.Transaction<Integer>("deleteMetaclipMembers") {
			@Override
			protected Integer transaction() throws Exception {
				int deleted = execUpdate("DELETE FROM metaclip WHERE metaclipID="+metaclipID);
				return deleted; 
			}			
		};
		return tx1.execute();
	}
	
	
	// HOUSEKEEPING
	// ------------	

	/**
	 * Maintenance (housekeeping)
	 * 1. Mark clips for removal
	 *    - clips from recycle bin (catalogID 0) older than 14 days
	 *    - clips with catalogID that does not exist
	 * 2. Delete marked clips, sources, metadata, usages, cliplist entries and all related items 
	 * 3. Remove unused text indexes
	 * 4. Clean up multi-value field values
	 */	
	public synchronized String performHousekeeping() {
		
		// 86,400,000 ms, so the 14-day cutoff is now minus 1,209,600,000 ms.
		final long ONEDAY = 24*60*60*1000L;
		
		System.out.println("Performing housekeeping...");
		
		createTmpClipsTable();
		
		// 1. Mark clips that need to be removed
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				
				clearTmpClipsTable();
				
				int marked = 0;
				// Marks recycled clips older than 14 days, plus clips whose catalog no longer
				// exists.
				marked += execUpdate("INSERT INTO "+tempClipsTable+ " (clipID, sourceMediaID, importSourceID) "+
						"SELECT id, sourceMediaID, importSourceID FROM clip WHERE (catalogID = 0 "+
						" AND modifyDate < "+(System.currentTimeMillis() - 14*ONEDAY)+") "+
						" OR catalogID NOT IN (SELECT id FROM catalog)");
				System.out.println("Marked "+marked+" clips for removal");
				return marked;
			}
		};
		tx.execute();
			
		// 2. Delete marked clips, sources, metadata, usages, cliplist entries and all related items
		ByRef<Integer> numClips = new ByRef<Integer>(0);
		// Both flags true: besides the marked clips, every unreferenced thumbnail, source media
		// and import source in the database is swept, not only those of the marked clips.
		String msg = deleteSelectedClips(true, true, numClips);
		
		DbConnection.UpdateTransaction tx2 = new DbConnection.UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				// Remove orphaned text indexes (no clips pointing to them)
				return execUpdate("DELETE FROM indexedText WHERE id NOT IN (SELECT indexedTextID FROM indexedClip)");
			}
		};
		int numUnusedTextIndexes = tx2.execute();
		if (numUnusedTextIndexes > 0) {
			msg += ", removed "+numUnusedTextIndexes+" unused text indexes";
		}

		performFieldHousekeeping();

		logAction(1, "Housekeeping", msg, numClips.value, -1, -1);

		return msg;
	}

	/**
	 * Each field table is paired with the column that links its rows to their owner. The rebuild
	 * query joins on it.
	 */
	private void performFieldHousekeeping() {
		cleanMultiValueFields("catalogField", "catalogID");
		cleanMultiValueFields("clipField", "clipID");
		cleanMultiValueFields("markerField", "markerID");
		cleanMultiValueFields("customObjectField", "customObjectID");
		cleanMultiValueFields("c_userField", "userID");
		cleanMultiValueFields("sourceMediaField", "sourceMediaID");
		cleanMultiValueFields("importSourceField", "importSourceID");
	}

	private void cleanMultiValueFields(final String fieldTable, final String parentIDColumn) {
		
		// ensure that
		// - non multi-value fields have no array values (arrayIndex > 0)
		// - each multi-value field has its array values

		// Remove array values of fields that are not multi-value
		DbConnection.UpdateTransaction tx1 = new DbConnection.UpdateTransaction("cleanMultiValueFields - 1") {
			@Override
			protected int updateTransaction() throws Exception {
				// arrayIndex 0 holds the whole value. Higher indexes are allowed only for
				// multi-value fields.
				return execUpdate("DELETE FROM "+fieldTable+" WHERE arrayIndex > 0 AND fieldDefID NOT IN (SELECT id FROM fieldDefinition WHERE isMultivalue = 1)");
			}
		};
		
		int numValues = tx1.execute();
		System.out.println("Removed "  + numValues + " redundant array values from '" + fieldTable + "'");
		
		DbConnection.Transaction<List<Tuple<Integer, SField>>> tx2 = new DbConnection.Transaction<List<Tuple<Integer, SField>>>("cleanMultiValueFields - 2") {
			@Override
			protected List<Tuple<Integer, SField>> transaction() throws Exception {
				
				// for each multi-value field with arrayIndex = 0, get the rows where arrayIndex = 1 does not exist
				String sql = 
						"SELECT DISTINCT F1.* FROM "+fieldTable+" F1 "
								+ " INNER JOIN fieldDefinition FD ON (F1.fieldDefID = FD.id AND FD.isMultivalue = 1)"
								+ " LEFT JOIN "+fieldTable+" F2 ON (F1."+parentIDColumn+" = F2."+parentIDColumn+" AND F1.fieldDefID = F2.fieldDefID AND F2.arrayIndex = 1)"
								+ " WHERE F1.arrayIndex = 0 "
								+ " AND F2."+parentIDColumn+" IS NULL";
				
				// Finds multi-value fields that have an index-0 row but no index-1 row. A field
				// with index 1 present but later entries missing is not picked up.
				ResultSet rs = execQuery(sql);
				
				List<Tuple<Integer, SField>> fieldsToRebuild = new ArrayList<Tuple<Integer, SField>>();
				
				while (rs.next()) {
					
					ByRef<Integer> parentID = new ByRef<Integer>();
					// readField reads the F1.* columns starting at offset 0 and returns the owner
					// ID through parentID.
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SField field = readField(rs, offset, parentID);
					fieldsToRebuild.add(new Tuple<Integer, SField>(parentID.value, field));	
				}

				rs.close();
				
				return fieldsToRebuild;
			}
		};
		
		List<Tuple<Integer, SField>> fieldsToRebuild = tx2.execute();
		
		// Progress is logged only for very large rebuilds: once up front, then every 100,000
		// fields.
		if (fieldsToRebuild.size() > 100*1000) {
			System.out.println("Rebulding missing array values on " + fieldsToRebuild.size() +" fields from '" + fieldTable + "'");
		}
		int i = 0;
		numValues = 0;
		for (Tuple<Integer, SField> fieldToRebuild : fieldsToRebuild) {
			
			final int parentID = fieldToRebuild.t1;
			final SField field = fieldToRebuild.t2;
			// Fields with a null or empty value get no array rows.
			if (field != null && field.value != null && field.value.length() > 0) {
				// Each field is rebuilt in its own transaction, so fields already done stay
				// written if a later one fails.
				DbConnection.UpdateTransaction tx3 = new DbConnection.UpdateTransaction("cleanMultiValueFields - 3") {
					@Override
					protected int updateTransaction() throws Exception {
						PreparedStatement insertfieldStmt = prepareInsertFieldStmt(fieldTable, parentIDColumn);
						String[] valueArray = field.value.split("\n");
						for (int arrayIndex = 0; arrayIndex < valueArray.length; arrayIndex++) {
							// Lines go to indexes 1..n, after the index-0 row. The value "a\n b"
							// becomes 1:"a" and 2:"b".
							writeField(insertfieldStmt, parentID, field.fieldDefID, arrayIndex+1, valueArray[arrayIndex].trim());
							insertfieldStmt.executeUpdate();
						}
						insertfieldStmt.close();
						return valueArray.length;
					}
				};
				numValues += tx3.execute();
			}
			i++;
			if (i % (100*1000) == 0) {
				System.out.println("Rebuilt " + i + " of " + fieldsToRebuild.size() + " fields from '" + fieldTable + "'");
			}
		}
		
		System.out.println("Added " + numValues + " array values to '" + fieldTable + "'"); 
	}
	
	private String deleteSelectedClips(final boolean deleteMedia, final boolean performCleanup, final ByRef<Integer> refNumClips) {
		assertNotInATransaction();
		
		
		// Progress is printed only on the media or cleanup paths.
		final boolean verbose = deleteMedia || performCleanup;
		
		// 1a. Remove selected clip fields
		int numClipFields = deleteMatchingRows("clipField", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numClipFields + " clip fields");

		// 1b. Remove selected clip usages
		int numClipUsages = deleteMatchingRows("clipUsage", "seqID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numClipUsages + " clip usages");
			
		// 1b2. Detach clips from usages where the clips are effects or source usages
		DbConnection.UpdateTransaction tx1b2 = new DbConnection.UpdateTransaction("clearClipUsages") {
			@Override
			protected int updateTransaction() throws Exception {
				// Usages owned by deleted clips are already gone. Usages elsewhere that use a
				// deleted clip as their source are kept, with the link cleared.
				return execUpdate("UPDATE clipUsage SET srcClipID = NULL WHERE srcClipID IN (SELECT clipID FROM " + tempClipsTable + ")");
			}
		};
		int numClipUsagesDetached = tx1b2.execute();
		if (verbose) 
			System.out.println("Detached " + numClipUsagesDetached + " clip usages");
			
		// 1c. Remove selected meta-clip entries (first as metaclip, second as subclip)
		int numMetaClipMembers = deleteMatchingRows("metaclip", "metaclipID", tempClipsTable, "clipID");
		// A deleted clip is removed both as a metaclip and as a member of other metaclips.
		numMetaClipMembers += deleteMatchingRows("metaclip", "subclipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numMetaClipMembers + " meta-clip members");

		// 1d. Remove marker fields
		final int numMarkerFields = deleteMatchingRows("markerField", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numMarkerFields + " marker fields");
		
		// 1e. Remove selected clip markers
		final int numMarkers = deleteMatchingRows("marker", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numMarkers + " markers");

		// 1f. Remove selected cliplist entries
		int check = deleteMatchingRows("clipListMember", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + check + " cliplist members");

		// 1g. Remove text index entries of removed clips
		final int numIndexEntries = deleteMatchingRows("indexedClip", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numIndexEntries + " index entries");
			
		// 1h. Remove clips
		final int numClips = deleteMatchingRows("clip", "id", tempClipsTable, "clipID");			
		if (verbose) 
			System.out.println("Removed " + numClips + " clips");
		
		// 1i. Remove unreferenced thumbnails, media sources and import sources
		// (only for media deletion or cleanup)

		if (!deleteMedia && !performCleanup) {
			
			if (numClips == 0) {
				return "Nothing to remove";
			}
			return "Removed "+numClips+" clips, "+numClipFields+" clip fields, "+numMetaClipMembers+" metaclip members, "+numClipUsages+" clip usages";
		}
		
		int numThumbnails, numSourceMedia, numImportSources;
		
		// Two strategies. This one checks references in memory and deletes row by row. The other
		// deletes with set-based queries.
		if (useMySQLDeleteClips && !useInnoDBDelete) {
			
			DbConnection.Transaction<int[]> tx2 = new DbConnection.Transaction<int[]>("deleteSelectedClips/useMySQLdelete") {
				@Override
				protected int[] transaction() throws Exception {
					
					// Get lists of items still referenced by other clips - whether they will be deleted or not
					Set<Integer> referencedSourceMedia = new HashSet<Integer>();
					Set<Integer> referencedImportSources = new HashSet<Integer>();

					// Runs after the clips are deleted, so only surviving clips keep their
					// sources, import sources and poster sources. A value of -1 is not added as a
					// reference.
					ResultSet rs = execQuery("SELECT C.sourceMediaID,C.importSourceID, T.sourceMediaID "+
							" FROM clip C "+
							" LEFT JOIN thumbnail T ON (C.posterID = T.id)"); // get referenced poster clip sources
					while (rs.next()) {
						int sourceMediaID = readInt(rs, 1);
						if (sourceMediaID != -1) {
							referencedSourceMedia.add(sourceMediaID);
						}
						int importSourceID = readInt(rs, 2);
						if (importSourceID != -1) {
							referencedImportSources.add(importSourceID);
						}
						sourceMediaID = readInt(rs, 3);
						if (sourceMediaID != -1) {
							referencedSourceMedia.add(sourceMediaID);
						}
					}
					rs.close();

					// -- First delete thumbnails associated with sources that will be deleted
					int numThumbnails = 0;
					PreparedStatement deleteThumbnailStmt = prepareStatement("DELETE FROM thumbnail WHERE ID =?");
					// In cleanup mode every thumbnail is checked. Otherwise only those sharing
					// source media with the deleted clips are.
					rs = execQuery("SELECT id, sourceMediaID FROM thumbnail"+(performCleanup ? "" : ","+tempClipsTable+" WHERE thumbnail.sourceMediaID = "+tempClipsTable+".sourceMediaID"));
					while (rs.next()) {
						int thumbnailID = readInt(rs, 1);
						Integer sourceMediaID = readInteger(rs, 2);
						boolean referenced = referencedSourceMedia.contains(sourceMediaID);
						if (!referenced) {
							deleteThumbnailStmt.setInt(1, thumbnailID);
							deleteThumbnailStmt.executeUpdate();
							++numThumbnails;
							// Commits every 1000 deletions. A failure part way leaves the earlier
							// batches deleted.
							if (numThumbnails % 1000 == 0) commit();
						}
					}
					rs.close();
					deleteThumbnailStmt.close();
					commit();
					if (verbose) System.out.println("Removed "+numThumbnails+" thumbnails");

					// -- Then delete source media connected to clips
					// The media is considered for removal if neither clip references it, nor poster frame references it
					int numSourceMedia = 0, numSourceMediaFields = 0;

					PreparedStatement deleteSourceMedia = prepareStatement("DELETE FROM sourceMedia WHERE id=?");
					PreparedStatement deleteSourceMediaFields = prepareStatement("DELETE FROM sourceMediaField WHERE sourceMediaID=?");
					rs = execQuery("SELECT sourceMedia.id FROM sourceMedia "+(performCleanup ? "" : ","+tempClipsTable+" WHERE sourceMedia.id = "+tempClipsTable+".sourceMediaID"));
					while (rs.next()) {
						Integer sourceMediaID = readInteger(rs, 1);
						boolean referenced = referencedSourceMedia.contains(sourceMediaID);
						if (!referenced) {
							deleteSourceMedia.setInt(1, sourceMediaID);
							numSourceMedia += deleteSourceMedia.executeUpdate();
							deleteSourceMediaFields.setInt(1, sourceMediaID);
							numSourceMediaFields += deleteSourceMediaFields.executeUpdate();
							if (numSourceMedia % 1000 == 0) commit();
						}
					}
					rs.close();
					deleteSourceMedia.close();
					deleteSourceMediaFields.close();
					commit();
					if (verbose) System.out.println("Removed "+numSourceMediaFields+" source media fields");
					if (verbose) System.out.println("Removed "+numSourceMedia+" source media");

					// Finally remove import sources
					// The source is considered for removal if neither clip references it
					int numImportSources = 0, numImportSourceFields = 0;
					PreparedStatement deleteImportSource = prepareStatement("DELETE FROM importSource WHERE id=?");
					PreparedStatement deleteImportSourceFields = prepareStatement("DELETE FROM importSourceField WHERE importSourceID=?");
					rs = execQuery("SELECT importSource.id FROM importSource "+(performCleanup ? "" : ","+tempClipsTable+" WHERE importSource.id = "+tempClipsTable+".importSourceID"));
					while (rs.next()) {
						Integer importSourceID = readInteger(rs, 1);
						boolean referenced = referencedImportSources.contains(importSourceID);
						if (!referenced) {
							deleteImportSource.setInt(1, importSourceID);
							numImportSources += deleteImportSource.executeUpdate();
							deleteImportSourceFields.setInt(1, importSourceID);
							numImportSourceFields += deleteImportSourceFields.executeUpdate();
							if (numImportSources % 1000 == 0) commit();
						}
					}
					rs.close();
					deleteImportSource.close();
					deleteImportSourceFields.close();
					commit();
					if (verbose) System.out.println("Removed "+numImportSourceFields+" import source fields");
					if (verbose) System.out.println("Removed "+numImportSources+" import sources");
					return new int[] { numThumbnails, numSourceMedia, numSourceMediaFields, numImportSources, numImportSourceFields };
				}			
			};
			int[] nums = tx2.execute();
			numThumbnails = nums[0];
			numSourceMedia = nums[1];
			int numSourceMediaFields = nums[2];
			numImportSources = nums[3];
			int numImportSourceFields = nums[4];
			
		}
		else {
				
			// An import source is selected only if no remaining clip refers to it. Without
			// cleanup, only import sources of the deleted clips are considered.
			String sql = "SELECT id FROM importSource ";
			if (!performCleanup) {
				sql += "INNER JOIN  " + tempClipsTable + " ON (importSource.id = " + tempClipsTable + ".importSourceID)";
			}
			sql += "WHERE NOT EXISTS (SELECT 1 FROM clip WHERE importSource.id=clip.importSourceID)";
			
			final int numImportSourceFields = deleteMatchingRowsForQuery("importSourceField", "importSourceID", sql);
			if (verbose) 
				System.out.println("Removed " + numImportSourceFields + " import source fields");

			 // Relies on tempIDs2Table still holding the IDs selected for the field deletion just
			 // above. Nothing may refill it in between.
			 numImportSources = deleteMatchingRows("importSource", "id", tempIDs2Table, "ID");
			if (verbose) 
				System.out.println("Removed " + numImportSources + " import sources");

			 // A thumbnail is kept if a clip uses its source media, a clip uses it as poster, or a
			 // usage refers to its source media.
			 sql = "SELECT thumbnail.id FROM thumbnail ";
			if (!performCleanup) {
				sql += "INNER JOIN  " + tempClipsTable + " ON (thumbnail.sourceMediaID = " + tempClipsTable + ".sourceMediaID)";
			}
			sql += " WHERE NOT EXISTS (SELECT 1 FROM clip WHERE thumbnail.sourceMediaID=clip.sourceMediaID)"
					+ " AND NOT EXISTS (SELECT 1 FROM clip WHERE clip.posterID=thumbnail.id)"
					+ " AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE thumbnail.sourceMediaID = clipUsage.srcMediaID) ";

			numThumbnails = deleteMatchingRowsForQuery("thumbnail", "id", sql);
				if (verbose) 
					System.out.println("Removed " + numThumbnails + " thumbnails");

			 // Source media is kept if a clip uses it, a clip's poster thumbnail belongs to it, or
			 // a usage refers to it. Thumbnails are already pruned by now.
			 sql = "SELECT sourceMedia.id FROM sourceMedia ";
			if (!performCleanup) {
				sql += "INNER JOIN  " + tempClipsTable + " ON (sourceMedia.ID = " + tempClipsTable + ".sourceMediaID)";
			}
			sql +=	" WHERE NOT EXISTS (SELECT 1 FROM clip WHERE sourceMedia.id=clip.sourceMediaID)"
					+ " AND NOT EXISTS (SELECT 1 FROM clip,thumbnail WHERE sourceMedia.id=thumbnail.sourceMediaID AND clip.posterID=thumbnail.id)"
					+ " AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE sourceMedia.id=clipUsage.srcMediaID) ";

			final int numSourceMediaFields = deleteMatchingRowsForQuery("sourceMediaField", "sourceMediaID", sql);
				System.out.println("Removed " + numSourceMediaFields + " source media fields");

			// Same reliance on tempIDs2Table as for import sources: it still holds the IDs chosen
			// for the field deletion above.
			numSourceMedia = deleteMatchingRows("sourceMedia", "id", tempIDs2Table, "ID");
			if (verbose) 
				System.out.println("Removed " + numSourceMedia + " source media");

		}
			
		
		// The caller may pass null when it does not need the clip count.
		if (refNumClips != null) {
			refNumClips.value = numClips;
		}
		if (numClips != 0 || 
			numClipFields != 0 ||
			numImportSources != 0 || 
			numClipUsages != 0 || 
			numSourceMedia != 0 || 
			numThumbnails != 0 ||
			numMetaClipMembers != 0) {
			return "Removed "+numClips+" clips, "+numImportSources+" import sources, "+numSourceMedia+" media, "+
					numThumbnails+" thumbnails, "+numClipUsages+" usages, "+numMetaClipMembers+" metaclip members";
		}
		else {
			return "Nothing to remove";
		}
	}
	
	/**
	 * Leaves the selected IDs in tempIDs2Table after returning, so the caller can delete the
	 * parent rows with the same set.
	 */
	private int deleteMatchingRowsForQuery(final String table, final String foreignKey, final String selectQuery) {
		// select matching IDs into the temporary IDs table first, then delete the rows matching it
		createTmpIDs2Table();
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMatchingRows."+table) {
			@Override
			protected Integer transaction() throws Exception {
				clearTmpIDs2Table();
				execUpdate("INSERT INTO " + tempIDs2Table +" (ID) " + selectQuery);
				return deleteMatchingRows(table, foreignKey, tempIDs2Table, "ID");
			}	
		};
		return tx.execute();

	}

}
