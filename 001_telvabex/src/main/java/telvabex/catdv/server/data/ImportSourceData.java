/*
 * Static helpers for import sources and their field values, each using the repository from the
 * given context. Reads can attach fields by converting the repository's field list into the array
 * held on the source. Inserts and replaces write the source row first and then, when fields are
 * present, replace its field values with a field-definition lookup from FieldData.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SImportSource;

public class ImportSourceData 
{
    /**
     * Returns only the source row; fields stay unset, so use getImportSourceWithMetadata when they
     * are needed.
     */
    public static SImportSource getImportSource(DataContext dataContext, int importSourceID, boolean applyPermissions)
    {
        SQLRepository repository = dataContext.getRepository();
        return repository.getImportSource(importSourceID);
    }

    public static SImportSource getImportSourceWithMetadata(DataContext dataContext, int importSourceID, boolean applyPermissions)
    {
        SQLRepository repository = dataContext.getRepository();
        SImportSource sImportSource = repository.getImportSource(importSourceID);
        // A missing source returns null without a field query.
        if (sImportSource != null)
        {
            List<SField> importSourceFields = repository.getImportSourceFields(importSourceID);
            sImportSource.fields = importSourceFields.toArray(new SField[importSourceFields.size()]);
        }
        return sImportSource;
    }
    
    /**
     * Returns an array sized exactly to the repository list, so an empty list gives a zero-length
     * array.
     */
    public static SField[] getImportSourceFields(DataContext dataContext, int importSourceID)
    {
    	SQLRepository repository = dataContext.getRepository();
        List<SField> importSourceFields = repository.getImportSourceFields(importSourceID);
        return importSourceFields.toArray(new SField[importSourceFields.size()]);
    }
    
    /**
     * Only an ID of exactly -1 gets a new ID and a fresh mtime; any other ID, including other
     * negatives, is inserted as given with its existing mtime. Fields are written only when
     * updateFields is true and fields is non-null, with the final flag false.
     */
    public static void insertImportSource(DataContext dataContext, SImportSource importSource, boolean updateFields)
    {
        SQLRepository repository = dataContext.getRepository();
        if (importSource.ID == -1)
        {
            importSource.ID = repository.getNextID();
            importSource.mtime = System.currentTimeMillis();
        }
        
        repository.insertImportSource(importSource);
        if (updateFields && importSource.fields != null)
        {
            repository.replaceImportSourceFields(importSource.ID, importSource.fields, 
                    FieldData.getFieldDefinitionLookupByID(dataContext), false);
        }
    }

    /**
     * The row is replaced without checking a conflict result, then non-null fields are written
     * with the final flag true.
     */
    public static void replaceImportSource(CatDVRestRequestContext requestContext, SImportSource sImportSource)
    {
        SQLRepository repository = requestContext.getRepository();
        repository.replaceImportSource(sImportSource);
        if (sImportSource.fields != null)
        {
            repository.replaceImportSourceFields(sImportSource.ID, sImportSource.fields, 
                    FieldData.getFieldDefinitionLookupByID(requestContext), true);
        }
    }
    
    /**
     * The nuke flag is forwarded as the repository's final flag; null fields make the call a
     * no-op.
     */
    public static void replaceImportSourceFields(DataContext dataContext, int importSourceID, SField[] fields, boolean nuke)
    {
        SQLRepository repository = dataContext.getRepository();
        if (fields != null)
        {
        	repository.replaceImportSourceFields(importSourceID, fields, 
        			FieldData.getFieldDefinitionLookupByID(dataContext), nuke);
        }
    }    

}
