/*
 * Static helpers that read and write clip lists through the repository taken from the supplied
 * DataContext on each call. Reads either filter by the current user's access lists or by explicit
 * user, catalog and group values. Saving inserts or replaces the list row first and only then
 * writes its fields, so a save conflict stops before any field is touched.
 */
package telvabex.catdv.server.data;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SGroup;

public class ClipListData
{
    /**
     * When applyAccessLists is true, the current user's ID and groups are sent so the repository
     * can filter by them; otherwise -1 and null are sent with the first flag false.
     */
    public static SClipList[] getClipLists(DataContext dataContext, boolean applyAccessLists)
    {
        SQLRepository repository = dataContext.getRepository();
        if (applyAccessLists)
        {
            int userId = dataContext.getCurrentUserID();
            SGroup[] userGroups = applyAccessLists ? PermissionsData.getGroupsForUser(dataContext, userId) : null;
            return repository.getClipLists(true, userId, -1, userGroups, true);
        }
        else
        {
            return repository.getClipLists(false, -1, -1, null, true);
        }
    }
    
    /**
     * A non-negative groupId is looked up and wrapped in a one-element array; a negative groupId
     * sends null groups. userId and catalogId are passed through unchanged.
     */
    public static SClipList[] getClipLists(DataContext dataContext, int catalogId, int groupId, int userId)
    {
        SQLRepository repository = dataContext.getRepository();
        SGroup[] groupLists = null;
        if (groupId >= 0)
        {
        	SGroup group = PermissionsData.getGroup(dataContext, groupId);
        	groupLists = new SGroup[] {group};
        }
        return repository.getClipLists(false, userId, catalogId, groupLists, true);    	
    }

    
    /**
     * Fields are loaded only when the list exists, so a missing ID returns null rather than
     * failing on clipList.ID.
     */
    public static SClipList getClipList(DataContext dataContext, int clipListID)
    {
        SQLRepository repository = dataContext.getRepository();
        SClipList clipList = repository.getClipList(clipListID);
        if (clipList != null)
            clipList.fields = repository.getClipListFields(clipList.ID);
        return clipList;
    }

    /**
     * A negative ID means insert: the object's ID is overwritten in place from getNextID, e.g. -1
     * becomes the next ID, and that value is returned. The final field flag is !insert, so it is
     * false for new lists and true for updates. Null fields skip the field write entirely.
     */
    public static int saveClipList(DataContext dataContext, SClipList clipList)
    {
        SQLRepository repository = dataContext.getRepository();
        boolean insert = clipList.ID < 0;
                
        if (insert)
        {
            // A new clip list
            clipList.ID = repository.getNextID();
            repository.insertClipList(clipList);
        }
        else 
        {
            // Update an existing clip list that has previously been saved
            SClipList conflictingClipList  = repository.replaceClipList(clipList);
            // A non-null result from replaceClipList signals a conflicting saved version, and the
            // exception prevents the field update below.
            if (conflictingClipList != null)
                throw new RuntimeException("Failed to update clip list '" + clipList.name + "' due to a save conflict");
        }
        
        // Update fields if supplied
        if (clipList.fields != null)
            repository.replaceClipListFields(clipList.ID, clipList.fields, FieldData.getFieldDefinitionLookupByID(dataContext), !insert);
        
        return clipList.ID;
    }

    public static void deleteClipList(DataContext dataContext, int clipListID)
    {
        SQLRepository repository = dataContext.getRepository();
        repository.deleteClipList(clipListID);
    }
    
}
