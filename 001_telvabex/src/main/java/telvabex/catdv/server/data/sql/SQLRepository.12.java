package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SCacheSet;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SIndexedText;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SService;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbNull;
import telvabex.util.ByRef;

/**
 * Repository methods for custom objects, cache sets, the word index, web workspaces, shared links,
 * services and jobs. Every public method is synchronized on this repository, so calls on one
 * instance run one at a time. Each builds a DbConnection transaction and returns what its
 * execute() yields.
 */
public abstract class SQLRepository extends SQLRepositorySearch
{

    /*********************************************************************************************
             Custom object methods
     *********************************************************************************************/

    public synchronized List<SCustomObject> getCustomObjects(final Integer objectClassID, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        DbConnection.Transaction<List<SCustomObject>> tx = new DbConnection.Transaction<List<SCustomObject>>("getCustomObjects")
        {
            protected List<SCustomObject> transaction() throws Exception
            {
                List<SCustomObject> sCustomObjects = new ArrayList<SCustomObject>();

                // The ORDER BY keeps all joined rows of one object next to each other, so
                // readFields can gather an object's fields before the next object starts. The LEFT
                // JOIN still returns an object with no fields, as one row with null field columns.
                // Only fields at arrayIndex 0 are joined.
                String sql = "SELECT customObject.*, customObjectField.* "
                        + " FROM customObject "
                        + " LEFT JOIN customObjectField ON (customObjectField.customObjectID = customObject.id AND customObjectField.arrayIndex = 0)"
                        + (objectClassID != null ? " WHERE customObject.objectClassID = " + objectClassID : "")
                        + " ORDER BY customObject.ID";

                ResultSet rs = execQuery(sql);
                ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
                // The loop never calls rs.next() itself. readFields must consume every row of the
                // current object, leave the cursor on the next object's first row, and set
                // hasMore.value to false after the last row, or this loop never ends.
                while (hasMore.value)
                {
                    // Each object gets a fresh offset. The same ByRef is handed to both reads
                    // because each row holds the customObject columns followed by the
                    // customObjectField columns.
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SCustomObject customObject = readFromResultSet(rs, new SCustomObject(), offset);
                    customObject.fields = readFields(rs, offset, hasMore, fieldDefLookup);
                    sCustomObjects.add(customObject);
                }
                rs.close();
                return sCustomObjects;
            }
        };
        return tx.execute();
    }


    public synchronized SCustomObject getCustomObject(final int customObjectID, final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        DbConnection.Transaction<SCustomObject> tx = new DbConnection.Transaction<SCustomObject>("getCustomObject")
        {
            protected SCustomObject transaction() throws Exception
            {
                SCustomObject customObject = loadObject(new SCustomObject(), customObjectID);
                if (includeFields)
                {
                    List<SField> customObjectFields = new ArrayList<SField>();
                    // Only fields at arrayIndex 0 are loaded, matching getCustomObjects.
                    ResultSet rs = execQuery(
                            "SELECT * FROM customObjectField "
                                    + " WHERE customObjectID = " + customObjectID
                                    + " AND arrayIndex = 0");
                    while (rs.next())
                    {
                        SField field = readField(rs);
                        // A field whose definition id is missing from fieldDefLookup gets a null
                        // fieldDefinition. fieldDefLookup is read only when includeFields is true.
                        field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
                        customObjectFields.add(field);
                    }
                    customObject.fields = customObjectFields.toArray(new SField[customObjectFields.size()]);
                }
                return customObject;
            }
        };
        return tx.execute();
    }


    public synchronized int insertCustomObject(final SCustomObject sCustomObject, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertCustomObject")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                // The object row goes in first. Its fields are then written under
                // sCustomObject.ID, so that ID must name the stored object by this point.
                insertObject(sCustomObject);
                return replaceFields("customObjectField", "customObjectID", sCustomObject.ID, sCustomObject.fields, fieldDefLookup);
            }
        };
        return tx.execute();
    }


    public synchronized int updateCustomObject(final SCustomObject sCustomObject, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateCustomObject")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                updateObject(sCustomObject);
                // All field rows of the object are deleted, every arrayIndex included, before the
                // fields array is written again. The return value counts only what replaceFields
                // reports.
                SQLRepository.this.execUpdate("DELETE FROM customObjectField WHERE customObjectID=" + sCustomObject.ID);
                return replaceFields("customObjectField", "customObjectID", sCustomObject.ID, sCustomObject.fields,fieldDefLookup);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteCustomObject(final int customObjectId)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteCustomObject")
        {
            protected Integer transaction() throws Exception
            {
                // Field rows are removed before the object row, so none is left referring to a
                // deleted object. Only the count from the object delete is returned.
                SQLRepository.this.execUpdate("DELETE FROM customObjectField WHERE customObjectID = " + customObjectId);
                return SQLRepository.this.execUpdate("DELETE FROM customObject WHERE id = " + customObjectId);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
              Cache set methods
     *********************************************************************************************/


    public synchronized List<SCacheSet> getCacheSets()
    {
        DbConnection.Transaction<List<SCacheSet>> tx = new DbConnection.Transaction<List<SCacheSet>>("getCacheSetVersion")
        {
            protected List<SCacheSet> transaction() throws Exception
            {
                List<SCacheSet> cacheSets = new ArrayList<SCacheSet>();
                ResultSet rs = execQuery("SELECT * FROM cacheSet");
                while (rs.next())
                {
                    cacheSets.add(readFromResultSet(rs, new SCacheSet()));
                }
                rs.close();
                return cacheSets;
            }
        };
        return tx.execute();
    }


    public synchronized void incrementCacheSetVersion(final int cacheSetId)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("incrementCacheSetVersion")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                // The result is the row count of whichever statement ran. A new id starts at
                // version 1, the same value one increment from 0 would give.
                int rows = SQLRepository.this.execUpdate("UPDATE cacheSet SET version = version + 1 WHERE id = " + cacheSetId);
                if (rows == 0)
                {
                    // Create cache set if it doesn't exist
                    rows = SQLRepository.this.execUpdate("INSERT INTO cacheSet (id, version) VALUES (" + cacheSetId + ",1)");
                }
                return rows;
            }
        };
        tx.execute();
    }



    /*********************************************************************************************
              Indexed word methods
     *********************************************************************************************/


    /** Empty the index tables. */
    public synchronized int clearIndexTables()
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("clearIndexTables")
        {
            protected Integer transaction() throws Exception
            {
                SQLRepository.this.execUpdate("TRUNCATE TABLE indexedClip");
                SQLRepository.this.execUpdate("TRUNCATE TABLE indexedText");
                // Always returns 1; no row counts are reported.
                return 1;
            }
        };
        return tx.execute();
    }


    public synchronized SIndexedText getIndexedText(final String text)
    {
        DbConnection.Transaction<SIndexedText> tx = new DbConnection.Transaction<SIndexedText>("getIndexedText")
        {
            protected SIndexedText transaction() throws Exception
            {
                SIndexedText indexedText = null;
                // Exact match; returns null when no row has this text.
                ResultSet rs = execQuery("SELECT * FROM indexedText WHERE text = '" + sqlEscape(text, false) + "'");
                if (rs.next())
                {
                    indexedText= readFromResultSet(rs, new SIndexedText());
                }
                rs.close();
                return indexedText;
            }
        };
        return tx.execute();
    }


    /** Find all words beginning with given letters */
    public synchronized List<String> findIndexedText(final String search)
    {
        DbConnection.Transaction<List<String>> tx = new DbConnection.Transaction<List<String>>("findIndexedText")
        {
            protected List<String> transaction() throws Exception
            {
                List<String> words = new ArrayList<String>();
                // The trailing % makes this a prefix match, so an empty search matches every word.
                // The escape flag is true only here, where the value is placed in a LIKE pattern.
                ResultSet rs = execQuery("SELECT text FROM indexedText WHERE text LIKE '" + sqlEscape(search,true) + "%'");
                while (rs.next())
                {
                    words.add(rs.getString(1));
                }
                rs.close();
                return words;
            }
        };
        return tx.execute();
    }


    public synchronized int insertIndexedText(final SIndexedText indexedText)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertIndexedText")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                try
                {
                    return insertObject(indexedText);
                }
                catch (SQLException ex)
                {
                    // Probably duplicate
                    ex.printStackTrace();
                    // This branch runs on any SQLException, not only a duplicate. It looks up the
                    // existing row with the same text and returns its ID. If no such row exists,
                    // getIndexedText returns null and reading ID throws a NullPointerException.
                    return getIndexedText(indexedText.text).ID;
                }
            }
        };
        return tx.execute();
    }


    public synchronized int replaceClipIndexEntries(final int clipID, final SIndexedClip[] indexEntries, final boolean update)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertIndexedClip")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                if (update)
                {
                    // With update set, every existing entry for the clip is removed first, so the
                    // array replaces the old set. An empty array then leaves the clip with no
                    // entries. With update false, entries are only added.
                    SQLRepository.this.execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
                }
                int numRows = 0;
                PreparedStatement stmt = SQLRepository.this.prepareStatement("INSERT INTO indexedClip (indexedTextID, indexedAttribute, clipID) VALUES (?,?,?)");
                for (SIndexedClip indexEntry: indexEntries)
                {
                    // Rows take clipID from each entry, not from the clipID argument. The argument
                    // is used only by the delete above, so an entry naming another clip is stored
                    // under that clip.
                    stmt.setInt(1, indexEntry.indexedTextID);
                    stmt.setInt(2, indexEntry.indexedAttribute);
                    stmt.setInt(3, indexEntry.clipID);
                    try
                    {
                        // Each entry is inserted on its own, so one failing row, such as a
                        // duplicate, is skipped while the rest are still written. numRows counts
                        // only the rows that went in.
                        numRows += stmt.executeUpdate();
                    }
                    catch (SQLException ex)
                    {
                        // Probably duplicate
                        ex.printStackTrace();
                    }
                }
                stmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }


    public synchronized int deleteIndexEntriesForClip(final int clipID)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteIndexEntriesForClip")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return SQLRepository.this.execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
              WebWorkspace methods
     *********************************************************************************************/

    public synchronized List<SWebWorkspace> getWebWorkspaces()
    {
        DbConnection.Transaction<List<SWebWorkspace>> tx = new DbConnection.Transaction<List<SWebWorkspace>>("getAllWebWorkspace")
        {
            protected List<SWebWorkspace> transaction() throws Exception
            {
                List<SWebWorkspace> webWorkspace = new ArrayList<SWebWorkspace>();
                // Workspaces come back in ascending pos; the cache set and job lists have no fixed
                // order.
                String sql = "SELECT * FROM webWorkspace ORDER BY pos ASC";

                ResultSet rs = execQuery(sql);
                while (rs.next())
                {
                    webWorkspace.add(readFromResultSet(rs, new SWebWorkspace()));
                }
                rs.close();
                return webWorkspace;
            }
        };
        return tx.execute();
    }


    public synchronized SWebWorkspace getWebWorkspace(final Integer webWorkspaceID)
    {
        DbConnection.Transaction<SWebWorkspace> tx = new DbConnection.Transaction<SWebWorkspace>("getWebWorkspace")
        {
            protected SWebWorkspace transaction() throws Exception
            {
                return loadObject(new SWebWorkspace(), webWorkspaceID);
            }
        };
        return tx.execute();
    }


    public synchronized int insertWebWorkspace(final SWebWorkspace sWebWorkspace)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertWebWorkspace")
        {
            protected Integer transaction() throws Exception
            {
                return insertObject(sWebWorkspace);
            }
        };
        return tx.execute();
    }


    public synchronized int updateWebWorkspace(final SWebWorkspace sWebWorkspace)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateWebWorkspace")
        {
            protected Integer transaction() throws Exception
            {
                return updateObject(sWebWorkspace);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteWebWorkspace(final int webWorkspaceID)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteWebWorkspace")
        {
            protected Integer transaction() throws Exception
            {
                return SQLRepository.this.execUpdate("DELETE FROM webWorkspace WHERE id = " + webWorkspaceID);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
              SharedLink methods
     *********************************************************************************************/

    public synchronized List<SSharedLink> getSharedLinks(final String forUser)
    {
        DbConnection.Transaction<List<SSharedLink>> tx = new DbConnection.Transaction<List<SSharedLink>>("getSharedLinks")
        {
            protected List<SSharedLink> transaction() throws Exception
            {
                List<SSharedLink> sharedLink = new ArrayList<SSharedLink>();
                PreparedStatement stmt;
                // A null forUser returns links from every creator. Both forms list the newest
                // first.
                if (forUser != null)
                {
                    stmt = SQLRepository.this.prepareStatement("SELECT * FROM sharedLink WHERE createdBy = ? ORDER BY createdDate DESC");
                    stmt.setString(1, forUser);
                }
                else
                {
                    stmt = SQLRepository.this.prepareStatement("SELECT * FROM sharedLink ORDER BY createdDate DESC");
                }

                ResultSet rs = stmt.executeQuery();
                while (rs.next())
                {
                    sharedLink.add(readFromResultSet(rs, new SSharedLink()));
                }
                rs.close();
                stmt.close();
                return sharedLink;
            }
        };
        return tx.execute();
    }


    public synchronized SSharedLink getSharedLink(final int sharedLinkID)
    {
        DbConnection.Transaction<SSharedLink> tx = new DbConnection.Transaction<SSharedLink>("getSharedLink")
        {
            protected SSharedLink transaction() throws Exception
            {
                return loadObject(new SSharedLink(), sharedLinkID);
            }
        };
        return tx.execute();
    }


    public synchronized SSharedLink getSharedLinkByUID(final String uid)
    {
        DbConnection.Transaction<SSharedLink> tx = new DbConnection.Transaction<SSharedLink>("getSharedLink")
        {
            protected SSharedLink transaction() throws Exception
            {
                PreparedStatement stmt = SQLRepository.this.prepareStatement("SELECT * FROM sharedLink WHERE uid = ?");
                stmt.setString(1, uid);
                ResultSet rs = stmt.executeQuery();
                SSharedLink sSharedLink = null;
                // Returns null when no link has this uid. If several do, only the first row
                // returned is used.
                if (rs.next())
                {
                    sSharedLink = readFromResultSet(rs, new SSharedLink());
                }
                rs.close();
                stmt.close();
                return sSharedLink;
            }
        };
        return tx.execute();
    }


    public synchronized int insertSharedLink(final SSharedLink sSharedLink)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertSharedLink")
        {
            protected Integer transaction() throws Exception
            {
                // Unlike the other inserts here, the ID comes from getNextID() before the row is
                // written. This overwrites any ID already on the object.
                sSharedLink.ID = getNextID();
                return insertObject(sSharedLink);
            }
        };
        return tx.execute();
    }


    public synchronized int updateSharedLink(final SSharedLink sSharedLink)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateSharedLink")
        {
            protected Integer transaction() throws Exception
            {
                return updateObject(sSharedLink);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteSharedLink(final int sharedLinkID)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteSharedLink")
        {
            protected Integer transaction() throws Exception
            {
                return deleteObject(SSharedLink.class, sharedLinkID);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
             Service methods
     *********************************************************************************************/

    public synchronized List<SService> getServices(final String serviceType, final String serviceUID)
    {
        DbConnection.Transaction<List<SService>> tx = new DbConnection.Transaction<List<SService>>("getServices")
        {
            protected List<SService> transaction() throws Exception
            {
                // Put together a list of where clauses
                List<String> whereClauses = new ArrayList<String>();
                // A filter left null adds no clause.
                if (serviceType != null)
                {
                    whereClauses.add(" serviceType = '" + sqlEscape(serviceType, false) + "' ");
                }
                if (serviceUID != null)
                {
                    whereClauses.add(" serviceUID = '" + sqlEscape(serviceUID, false) + "' ");
                }

                List<SService> sServices = new ArrayList<SService>();
                ResultSet rs = execQuery("SELECT * FROM service " + buildWhereClause(whereClauses));
                while (rs.next())
                {
                    sServices.add(readFromResultSet(rs, new SService()));
                }
                rs.close();
                return sServices;
            }
        };
        return tx.execute();
    }


    public synchronized SService getService(final int serviceID)
    {
        DbConnection.Transaction<SService> tx = new DbConnection.Transaction<SService>("getService")
        {
            protected SService transaction() throws Exception
            {
                return loadObject(new SService(), serviceID);
            }
        };
        return tx.execute();
    }


    public synchronized int insertService(final SService service)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertService")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return insertObject(service);
            }
        };
        return tx.execute();
    }


    public synchronized int updateService(final SService service)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateService")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return updateObject(service);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteService(final int serviceId)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteService")
        {
            protected Integer transaction() throws Exception
            {
                return SQLRepository.this.execUpdate("DELETE FROM service WHERE id = " + serviceId);
            }
        };
        return tx.execute();
    }


    /*********************************************************************************************
              Job methods
     *********************************************************************************************/

    public synchronized List<SJob> getJobs()
    {
        DbConnection.Transaction<List<SJob>> tx = new DbConnection.Transaction<List<SJob>>("getJobs")
        {
            protected List<SJob> transaction() throws Exception
            {
                List<SJob> sJobs = new ArrayList<SJob>();
                ResultSet rs = execQuery("SELECT * FROM job");
                while (rs.next())
                {
                    sJobs.add(readFromResultSet(rs, new SJob()));
                }
                rs.close();
                return sJobs;
            }
        };
        return tx.execute();
    }


    /** Find jobs, optionally filtering by status.
     * @param statusFilters An array of allowed statuses - prefix with "!" to exclude */
    public synchronized List<SJob> findJobs(final String jobType, final String serviceType, final Integer parentJobID, final Integer clipID,
        final Integer statusCode, final Long newerThan, final Long olderThan, final String[] statusFilters, final String[] sortByFields, final String[] sortDirs)
    {

        DbConnection.Transaction<List<SJob>> tx = new DbConnection.Transaction<List<SJob>>("getJobs")
        {
            protected List<SJob> transaction() throws Exception
            {
                // Put together a list of where clauses
                List<String> whereClauses = new ArrayList<String>();
                if (jobType != null)
                {
                    whereClauses.add(" jobType = '" + sqlEscape(jobType, false) + "' ");
                }
                if (serviceType != null)
                {
                    whereClauses.add(" serviceType = '" + sqlEscape(serviceType, false) + "' ");
                }
                if (parentJobID != null)
                {
                    // Passing DbNull.Integer asks for rows where the column is NULL. The test is
                    // by reference (==), so any other Integer is matched as a value.
                    whereClauses.add(" parentJobID" + (parentJobID == DbNull.Integer ? " IS NULL " : " = " + parentJobID + " "));
                }
                if (clipID != null)
                {
                    whereClauses.add(" clipID" + (clipID == DbNull.Integer ? " IS NULL " : " = " + clipID + " "));
                }
                if (statusCode != null)
                {
                    whereClauses.add(" statusCode = " + statusCode);
                }
                if (statusFilters != null)
                {
                    // Build list of clauses for each status to include or exclude
                    List<String> statusClauses = new ArrayList<String>();
                    // Entries starting with "!" become exclusions with the "!" stripped. All
                    // status clauses are joined with OR into one clause, which then sits alongside
                    // the other filters.
                    for (String status : statusFilters)
                    {
                        if (status.startsWith("!"))
                        {
                            statusClauses.add(" status <> '" + sqlEscape(status.substring(1), false) + "' ");
                        }
                        else
                        {
                            statusClauses.add(" status = '" + sqlEscape(status, false) + "' ");
                        }
                    }
                    // Add these clauses OR'ed together
                    whereClauses.add(buildWhereClause(statusClauses, "OR", true));
                }
                if (newerThan != null)
                {
                    // newerThan and olderThan are ages in milliseconds counted back from now. For
                    // example, newerThan = 60000 gives lastModifiedDate > now - 60000, i.e. jobs
                    // modified in the last minute. olderThan = 86400000 keeps jobs last modified
                    // more than a day ago. Both bounds are strict.
                    whereClauses.add(" lastModifiedDate > " + (System.currentTimeMillis() - newerThan) + " ");
                }
                if (olderThan != null)
                {
                    whereClauses.add(" lastModifiedDate < " + (System.currentTimeMillis() - olderThan) + " ");
                }

                // Execute query and return results
                List<SJob> sJobs = new ArrayList<SJob>();
                String sql = "SELECT * FROM job " + buildWhereClause(whereClauses);

                sql += " ORDER BY ";
                if (sortByFields != null)
                {
                    for (int i=0; i<sortByFields.length; i++)
                    {
                        if (i > 0)
                        {
                            sql += ", ";
                        }
                        String sortBy = sortByFields[i];
                        // When sortDirs is null or shorter than sortByFields, the remaining fields
                        // sort ASC. For sortByFields {"status","id"} and sortDirs {"DESC"}, status
                        // sorts descending and id ascending.
                        String sortDir = sortDirs != null && i < sortDirs.length ? sortDirs[i] : "ASC";
                        sql += safeIdentifier(sortBy) + safeSortDir(sortDir);
                    }
                }
                else
                {
                    // Without sort fields, the highest ids come first.
                    sql += "id DESC";
                }

                ResultSet rs = execQuery(sql);
                while (rs.next())
                {
                    sJobs.add(readFromResultSet(rs, new SJob()));
                }
                rs.close();
                return sJobs;
            }
        };
        return tx.execute();
    }


    public synchronized SJob getJob(final int jobID)
    {
        DbConnection.Transaction<SJob> tx = new DbConnection.Transaction<SJob>("getJob")
        {
            protected SJob transaction() throws Exception
            {
                return loadObject(new SJob(), jobID);
            }
        };
        return tx.execute();
    }


    public synchronized int insertJob(final SJob job)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertJob")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return insertObject(job);
            }
        };
        return tx.execute();
    }


    public synchronized int updateJob(final SJob job)
    {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateJob")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return updateObject(job);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteJob(final int jobId)
    {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteJob")
        {
            protected Integer transaction() throws Exception
            {
                // Job results are deleted before the job itself. The count covers both, so a job
                // with 3 results returns 4.
                int numRows = SQLRepository.this.execUpdate("DELETE FROM jobResult WHERE jobID = " + jobId);
                numRows += SQLRepository.this.execUpdate("DELETE FROM job WHERE id = " + jobId);
                return numRows;
            }
        };
        return tx.execute();
    }



}
