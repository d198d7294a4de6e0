/*
 * Static custom-object operations for REST requests, each delegating to the request's repository.
 * Every call, except delete, builds a field-definition lookup through FieldData and passes it
 * along so the repository can map field values to their definitions. Saving chooses insert or
 * update from the sign of the object's ID.
 */
package telvabex.catdv.server.data;

import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SFieldDefinition;

public class CustomObjectData 
{
    /**
     * objectClassID is passed to the repository unchanged, including when it is null.
     */
    public static List<SCustomObject> getCustomObjects(CatDVRestRequestContext requestContext, Integer objectClassID)
    {
        SQLRepository repository = requestContext.getRepository();
        return repository.getCustomObjects(objectClassID, FieldData.getFieldDefinitionLookupByID(requestContext));
    }

    public static SCustomObject getCustomObject(CatDVRestRequestContext requestContext,	int customObjectID)
    {
        SQLRepository repository = requestContext.getRepository();
        return repository.getCustomObject(customObjectID, true, FieldData.getFieldDefinitionLookupByID(requestContext));
    }

	public static List<SCustomObject> queryCustomObjects(CatDVRestRequestContext requestContext, Integer objectClassID, QueryDefinition query)
    {
        SQLRepository repository = requestContext.getRepository();
        return repository.queryCustomObjects(objectClassID, query, FieldData.getFieldDefinitionLookupByID(requestContext));
    }

    /**
     * The lookup is built once before branching and shared by both the insert and update paths. A
     * negative ID is replaced in place by getNextID before insert, and the stored ID is returned
     * in both cases. No conflict result is checked on update.
     */
    public static int saveCustomObject(CatDVRestRequestContext requestContext, SCustomObject sCustomObject)
    {
        SQLRepository repository = requestContext.getRepository();
        Map<Integer, SFieldDefinition> fieldDefLookup = FieldData.getFieldDefinitionLookupByID(requestContext);
        if (sCustomObject.ID < 0)
        {
            // A new custom object
            sCustomObject.ID = repository.getNextID();
            repository.insertCustomObject(sCustomObject, fieldDefLookup);
        }
        else 
        {
            // Update an existing custom object that has previously been saved
            repository.updateCustomObject(sCustomObject, fieldDefLookup);
        }

        return sCustomObject.ID;
    }

    /**
     * Returns the repository's int result unchanged.
     */
    public static int deleteCustomObject(CatDVRestRequestContext requestContext, Integer customObjectId)
    {
        SQLRepository repository = requestContext.getRepository();
        return repository.deleteCustomObject(customObjectId);
    }
}
