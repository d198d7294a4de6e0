package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ByRef;

/**
 * Every public method is synchronized on this repository and runs its statements inside one
 * DbConnection transaction object.
 */
public abstract class SQLRepository extends SQLRepositorySearch
{

	public synchronized SClip getClipNoMetadata(final String clipref)
	{
		DbConnection.Transaction<SClip> tx = new DbConnection.Transaction<SClip>("getClipNoMetadata")
		{
			@Override
			protected SClip transaction() throws Exception
			{
				SClip clip = null;
				PreparedStatement stmt = prepareStatement("SELECT * FROM clip WHERE clipref=?");
				writeString(stmt, 1, clipref);
				ResultSet rs = stmt.executeQuery();
				// Returns null when no clip has this clipref. Only the clip row is read; fields
				// and markers come from getClipFields and getClipMarkers.
				if (rs.next())
					clip = readClip(rs);
				stmt.close();
				return clip;
			}
		};
		return tx.execute();
	}

	public synchronized SField[] getClipFields(final int clipID)
	{
		DbConnection.Transaction<SField[]> tx = new DbConnection.Transaction<SField[]>("getClipFields")
		{
			@Override
			protected SField[] transaction() throws Exception
			{
				ByRef<Integer> offset = new ByRef<Integer>(0);
				ResultSet rs = execQuery("SELECT clipField.*, fieldDefinition.* " + //
						" FROM clipField " + //
						" INNER JOIN fieldDefinition ON (clipField.fieldDefID = fieldDefinition.id)" + //
						" WHERE clipField.clipID = " + clipID + " AND clipField.arrayIndex = 0");
				List<SField> clipFields = new ArrayList<SField>();
				while (rs.next())
				{
					// The offset is reset per row because readField and readFromResultSet advance
					// it through the clip field columns and then the definition columns.
					offset.value = 0;
					SField clipField = readField(rs, offset);
					clipField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
					clipFields.add(clipField);
				}
				rs.close();
				return clipFields.toArray(new SField[clipFields.size()]);
			}
		};
		return tx.execute();
	}

	public synchronized int[] getAllClipIDs()
	{
		DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getAllClipIDs")
		{
			@Override
			protected int[] transaction() throws Exception
			{
				// The array grows in steps of 65535 and is trimmed to the real count at the end.
				// For example, 70000 clips grow it to 131070 slots and then copy it down to 70000.
				final int ALLOC_SIZE = 65535;
				int[] clipIds = new int[ALLOC_SIZE];
				int numClips = 0;

				ResultSet rs = execQuery("SELECT id FROM clip");
				while (rs.next())
				{
					if (numClips >= clipIds.length)
						clipIds = Arrays.copyOf(clipIds, clipIds.length + ALLOC_SIZE);
					clipIds[numClips++] = rs.getInt(1);
				}
				rs.close();

				clipIds = Arrays.copyOf(clipIds, numClips);

				return clipIds;
			}
		};
		return tx.execute();
	}

	public synchronized SMarker[] getClipMarkers(final int clipID)
	{
		DbConnection.Transaction<SMarker[]> tx = new DbConnection.Transaction<SMarker[]>("getClipMarkers")
		{
			@Override
			protected SMarker[] transaction() throws Exception
			{
				List<SMarker> markers = new ArrayList<SMarker>();

				ResultSet rs = execQuery("SELECT marker.*, markerField.*, fieldDefinition.* " + //
						" FROM marker " + //
						" LEFT JOIN markerField ON (markerField.markerID = marker.id AND markerField.arrayIndex = 0)" + //
						" LEFT JOIN fieldDefinition ON (markerField.fieldDefID = fieldDefinition.id)" + //
						" WHERE marker.clipID = " + clipID);
				SMarker currentMarker = null;
				List<SField> currentMarkerFields = null;
				while (rs.next())
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SMarker marker = (SMarker) readFromResultSet(rs, new SMarker(), offset);
					// Each row is read as marker columns, then field columns, then definition
					// columns, all sharing one running offset.
					SField field = readMarkerFieldOrNull(rs, offset);
					SFieldDefinition fieldDefinition = (SFieldDefinition) readFromResultSetOrNull(rs, new SFieldDefinition(), offset);

					// Rows for one marker are merged while consecutive rows share a marker ID, so
					// all rows of a marker must arrive adjacent. A marker with no fields still
					// yields one row from the LEFT JOIN, with null field columns, and its fields
					// stay unset rather than becoming an empty array.
					if (currentMarker == null || marker.ID != currentMarker.ID)
					{
						if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0)
							currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);

						currentMarker = marker;
						currentMarkerFields = new ArrayList<SField>();
						markers.add(currentMarker);
					}

					if (field != null)
					{
						field.fieldDefinition = fieldDefinition;
						currentMarkerFields.add(field);
					}
				}
				// Flush the last marker's fields, because the loop only flushes a marker when the
				// next one begins.
				if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0)
					currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
				rs.close();

				return markers.toArray(new SMarker[markers.size()]);
			}
		};
		return tx.execute();
	}

	public synchronized String[] getClipNames(final int catalogID, final String baseClipName)
	{
		DbConnection.Transaction<String[]> tx = new DbConnection.Transaction<String[]>("getClipNames")
		{
			@Override
			protected String[] transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT name FROM clip WHERE catalogID = " + catalogID //
						+ " AND (name LIKE '" + sqlEscape(baseClipName, true) + "%' " //
						+ "OR name LIKE '(" + sqlEscape(baseClipName, true) + "%')");
				List<String> names = new ArrayList<String>();
				while (rs.next())
					names.add(rs.getString(1));
				rs.close();

				return names.toArray(new String[names.size()]);
			}
		};
		return tx.execute();
	}

	public synchronized int insertClipUsage(final SClipUsage usage)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertClipField")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				PreparedStatement insertStmt = prepareStatement("INSERT INTO clipUsage " + //
						"VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
				writeClipUsage(insertStmt, usage);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();

				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int deleteClipUsages(final int seqID)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteClipUsages")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				return execUpdate("DELETE FROM clipUsage WHERE seqID=" + seqID);
			}
		};
		return tx.execute();
	}

	public synchronized int insertClip(final SClip clip, final int pos)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertClip")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (SQLRepositoryCommon.DEBUG)
					System.out.println("insert " + clip);

				int insertPosition = pos;
				// With pos -1 the clip is appended after the highest position in its catalog. In
				// an empty catalog MAX(pos) is SQL NULL, getInt reads it as 0, and the clip gets
				// position 1.
				if (pos == -1)
				{
					// Find out what position we are inserting the clip at...
					ResultSet rs = execQuery("SELECT MAX(pos) FROM clip WHERE catalogID=" + clip.catalogID);
					rs.next();
					insertPosition = rs.getInt(1) + 1;
					rs.close();
				}

				PreparedStatement insertStmt = prepareStatement("INSERT INTO clip " + //
						"VALUES "//
						+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				insertStmt.setInt(1, clip.ID);

				int numRows = writeClip(insertStmt, clip, 2, insertPosition);
				insertStmt.executeUpdate();
				insertStmt.close();

				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized SClip replaceClip(final SClip clip)
	{
		DbConnection.Transaction<SClip> tx = new DbConnection.Transaction<SClip>("replaceClip")
		{
			@Override
			protected SClip transaction() throws Exception
			{
				PreparedStatement replaceStmt = prepareStatement("UPDATE clip SET "//
						+ "seq=?,catalogID=?,userID=?,clipref=?,name=?,tape=?,tapeInfo=?,bin=?,inFrame=?,outFrame=?,in2Frame=?,out2Frame=?,fps=?,importSourceID=?,type=?,seqNum=?,"
						+ "transition=?,modifyDate=?,notes=?,recDate=?," //
						+ "error=?,dvInfo=?,dvRecdate=?,dvtc=?,sourceMediaID=?,posterID=?,mark=?,hidden=?,orientation=?,good=?,clockAdjust=?," //
						+ "gmtDate=?,format=?,status=?,history=?,bigNotes=?,eventID=?,rating=?,protection=?," //
						+ "createdDate=?,accessedDate=?" //
						+ " WHERE id=? AND seq=?");

				int pos = writeClip(replaceStmt, clip, 1, null);
				// writeClip filled parameter 1 with the clip's values, so it is overwritten here
				// with seqNo + 1. Paired with "seq=?" in the WHERE clause, the update only
				// succeeds if the stored seq still equals the caller's seqNo, and each successful
				// write bumps seq by one.
				replaceStmt.setInt(1, clip.seqNo + 1);
				replaceStmt.setInt(pos++, clip.ID);
				replaceStmt.setInt(pos++, clip.seqNo);

				int result = replaceStmt.executeUpdate();
				replaceStmt.close();

				// Result null means the update applied. If the row is gone, the caller's clip is
				// returned. If another writer bumped seq first, the stored clip is returned so the
				// caller can see the newer state. Any other mismatch throws.
				if (result != 1)
				{
					new Throwable("replaceClip failed (update failed - result:" + result + ")").printStackTrace();

					// figure out why
					ResultSet rs = execQuery("SELECT * FROM clip WHERE id=" + clip.ID);
					if (!rs.next())
					{
						System.out.println("Clip id " + clip.ID + "." + clip.seqNo + " has been deleted");
						rs.close();
						return clip;
					}
					SClip oldClip = readClip(rs);
					rs.close();

					if (oldClip.seqNo != clip.seqNo)
					{
						System.out.println("Clip id " + clip.ID + "." + clip.seqNo + " has been modified, new seqno " + oldClip.seqNo);
						return oldClip;
					}

					System.out.println("Old Clip: " + JSONSerializer.serialise(oldClip));
					System.out.println("New Clip: " + JSONSerializer.serialise(clip));
					throw new SQLException("unexpected error updating clip!");
				}

				return null;
			}
		};
		return tx.execute();
	}

	public synchronized int replaceClipFields(final int clipID, final SField[] fields, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceClipFields")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM clipField WHERE clipID=" + clipID);

				return replaceFields("clipField", "clipID", clipID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}

	public synchronized int replaceMarkers(final int clipID, final SMarker[] markers, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceMarkers")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
				{
					// Marker fields are deleted before the markers they belong to.
					execUpdate("DELETE FROM markerField WHERE clipID=" + clipID);
					execUpdate("DELETE FROM marker WHERE clipID=" + clipID);
				}

				int numRows = 0;
				if (markers != null)
				{
					PreparedStatement insertMarkerStmt = prepareInsertObject(SMarker.class);

					String sql = "INSERT INTO markerField";
					// The column list and the placeholder count must change together. The extra
					// valueIdx column appears only when hasPartialIndexes is false.
					sql += " (clipID, markerID, fieldDefID, arrayIndex, value" + (hasPartialIndexes ? "" : ",valueIdx") + ")";
					sql += " VALUES (?,?,?,?,?" + (hasPartialIndexes ? "" : ",?") + ")";
					PreparedStatement insertMarkerFieldStmt = prepareStatement(sql);

					for (SMarker marker : markers)
					{
						if (marker == null)
							continue;

						// Every marker gets a fresh ID and is bound to clipID, whatever the caller
						// set. numRows counts only markerField rows, not marker rows.
						marker.ID = getNextID();
						marker.clipID = clipID;
						insertObject(insertMarkerStmt, marker);

						if (marker.fields != null)
						{
							for (SField field : marker.fields)
							{
								if (field == null || field.value == null)
									continue;

								SFieldDefinition fieldDef = fieldDefLookup.get(field.fieldDefID);
								// If no definition is found for the field, it is treated as
								// single-valued.
								boolean multivalue = fieldDef != null && fieldDef.isMultivalue;

								writeMarkerField(insertMarkerFieldStmt, clipID, marker.ID, field.fieldDefID, 0, field.value);
								insertMarkerFieldStmt.executeUpdate();
								numRows++;

								// A multivalue field is stored twice. Index 0 holds the whole
								// value and indexes 1..n hold its newline-separated parts. For
								// example, "a\nb" writes "a\nb" at 0, "a" at 1 and "b" at 2,
								// adding 3 to numRows.
								if (multivalue)
								{
									String[] valueArray = field.value.split("\n");
									for (int arrayIndex = 0; arrayIndex < valueArray.length; arrayIndex++)
									{
										writeMarkerField(insertMarkerFieldStmt, clipID, marker.ID, field.fieldDefID, arrayIndex + 1, valueArray[arrayIndex]);
										insertMarkerFieldStmt.executeUpdate();
										numRows++;
									}
								}
							}
						}
					}
					insertMarkerFieldStmt.close();
					insertMarkerStmt.close();
				}

				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int replaceSourceMediaFields(final int sourceMediaID, final SField[] fields, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceSourceMediaFields")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM sourceMediaField WHERE sourceMediaID=" + sourceMediaID);

				return replaceFields("sourceMediaField", "sourceMediaID", sourceMediaID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}

	public synchronized int replaceImportSourceFields(final int importSourceID, final SField[] fields, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceImportSourceFields")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM importSourceField WHERE importSourceID=" + importSourceID);

				return replaceFields("importSourceField", "importSourceID", importSourceID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}

	public synchronized int touchClip(final int clipID)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("touchClip")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				int count;
				PreparedStatement stmt = prepareStatement("UPDATE clip SET accessedDate=? WHERE id=?");
				// The access time is stored as epoch milliseconds.
				stmt.setLong(1, System.currentTimeMillis());
				stmt.setInt(2, clipID);
				count = stmt.executeUpdate();
				stmt.close();
				return count;
			}
		};
		return tx.execute();
	}

	// ===============================================================================================
	// Clip positioning
	// ===============================================================================================

	public synchronized int setClipPositions(int catalogID, int[] clipIDs)
	{
		// Each clip takes its array index as its position, and each one is updated in its own
		// transaction.
		int count = 0;
		for (int i = 0; i < clipIDs.length; i++)
			count += setClipPosition(catalogID, clipIDs[i], i);
		return count;
	}

	private synchronized int setClipPosition(final int catalogID, final int clipID, final int pos)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("setClipPosition")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				// "pos IS NULL" is needed because "pos<>x" is never true for a NULL pos. Rows that
				// already hold the wanted position are skipped, so the count only covers clips
				// that actually moved.
				return execUpdate("UPDATE clip SET pos=" + pos + " WHERE id=" + clipID + " AND catalogID=" + catalogID + " AND (pos<>" + pos + " OR pos IS NULL)");
			}
		};
		return tx.execute();
	}

	public synchronized int insertMetaclipMember(final SMetaclipMember member)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertMetaclipMember")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				PreparedStatement insertStmt = prepareStatement("INSERT INTO metaclip VALUES (?,?,?,?)");

				insertStmt.setInt(1, member.metaclipID);
				insertStmt.setInt(2, member.subclipID);
				// A negative sequence is shifted up by 65536, so -1 is stored as 65535.
				insertStmt.setInt(3, member.sequence < 0 ? member.sequence + 65536 : member.sequence);
				insertStmt.setInt(4, member.catalogID);

				int numRows = insertStmt.executeUpdate();
				insertStmt.close();

				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int updateMetaclipMembersCatalog(final int metaclipID, final int newCatalogID)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateMetaclipMembersCatalog")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				int result = execUpdate("UPDATE metaclip SET catalogID = " + newCatalogID + " WHERE metaclipID = " + metaclipID);
				// Only the member subclips are moved to the new catalog, not the metaclip row
				// itself. The result adds the row counts of both updates.
				result += execUpdate("UPDATE clip SET catalogID = " + newCatalogID + " WHERE id IN (SELECT subclipID FROM metaclip WHERE metaclipID = " + metaclipID + ")");
				return result;
			}
		};
		return tx.execute();
	}

	// ===============================================================================================
	// Catalog Retrieval
	// ===============================================================================================

	@SuppressWarnings("hiding")
	public synchronized List<SCatalog> getCatalogs(final boolean checkPermissions, final boolean extraDetails, //
			final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup)
	{
		DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("getCatalogs")
		{
			@Override
			protected List<SCatalog> transaction() throws Exception
			{
				String query = "SELECT catalog.* ";
				if (includeFields)
					query += ", catalogField.*";

				query += " FROM catalog";
				if (includeFields)
					query += " LEFT JOIN catalogField ON (catalogField.arrayIndex=0 AND catalogField.catalogID = catalog.id)";

				if (checkPermissions)
				{
					if (useAccessControlLists)
					{
						// The system user skips the join and sees every catalog. Other users only
						// see catalogs listed in their temporary ID table.
						if (currentUserID != SUser.SYSTEM_USER.ID)
							query += " INNER JOIN " + tempCatalogIDTable + " TC ON (catalog.id = TC.catalogID)";
					}
					else
					{
						String where = getAccessWhereClause(1, true);
						if (where != null)
							query += " WHERE " + where;
					}
				}

				// Ordering by catalog keeps each catalog's joined field rows adjacent. The loop
				// never calls rs.next() itself: readFieldsOptional consumes the rows of one
				// catalog and updates hasMore.
				if (includeFields)
					query += " ORDER BY catalog.id";

				// Execute query, collect field values from resultset if required
				ArrayList<SCatalog> sCatalogs = new ArrayList<SCatalog>();
				ResultSet rs = execQuery(query);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value.booleanValue())
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SCatalog catalog = readCatalog(rs, offset);
					catalog.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);

					sCatalogs.add(catalog);
				}
				rs.close();

				if (extraDetails)
					extraCatalogDetails(sCatalogs, false);

				return sCatalogs;
			}
		};
		return tx.execute();
	}

	@SuppressWarnings("hiding")
	public synchronized List<SCatalog> getCatalogs(final QueryDefinition query, final boolean checkPermissions, final boolean includeFields,
			final Map<Integer, SFieldDefinition> fieldDefLookup)
	{
		DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("getCatalogs")
		{
			@Override
			protected List<SCatalog> transaction() throws Exception
			{
				String sql = "SELECT catalog.* ";
				if (includeFields)
					sql += ", catalogField.*";

				sql += " FROM catalog";
				if (includeFields)
					sql += " LEFT JOIN catalogField ON (catalogField.arrayIndex=0 AND catalogField.catalogID = catalog.id)";

				List<String> whereClauses = new ArrayList<String>();

				// Add access controls
				if (checkPermissions)
				{
					if (useAccessControlLists)
					{
						if (currentUserID != SUser.SYSTEM_USER.ID)
							sql += " INNER JOIN " + tempCatalogIDTable + " TC ON (catalog.id = TC.catalogID)";
					}
					else
					{
						String accessWhereClasuse = getAccessWhereClause(1, true);
						if (accessWhereClasuse != null)
							whereClauses.add(accessWhereClasuse);
					}
				}

				// Add the query's where clause
				if (query.catalogName != null)
				{
					// Names longer than 255 characters are rejected before they reach the SQL.
					if (query.catalogName.length() > 255)
						throw new RuntimeException("Bad catalog name");

					whereClauses.add("catalog.name='" + sqlEscape(query.catalogName, false) + "'");
					// The group filter applies only to name lookups, and a negative group means
					// any group. Without a name the catalog is chosen by ID alone.
					if (query.catalogGroup >= 0)
						whereClauses.add("catalog.groupID=" + query.catalogGroup);
				}
				else
				{
					whereClauses.add("catalog.id=" + query.catalogID);
				}

				sql += buildWhereClause(whereClauses);

				if (includeFields)
					sql += " ORDER BY catalog.id";

				ResultSet rs = execQuery(sql);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				List<SCatalog> sCatalogs = new ArrayList<SCatalog>();
				while (hasMore.value.booleanValue())
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SCatalog catalog = readCatalog(rs, offset);
					catalog.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);

					sCatalogs.add(catalog);
				}
				rs.close();

				return sCatalogs;
			}
		};
		return tx.execute();
	}

}
