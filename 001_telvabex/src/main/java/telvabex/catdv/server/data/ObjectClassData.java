/*
 * Caches all object classes from the repository and serves lookups by numeric ID and by string
 * identifier, along with filtered lists, and also saves and deletes classes.
 * maybeLoadObjectClasses loads the list and both lookup maps together whenever any of them is
 * missing. Each read method calls it first once past its null check, so callers need no separate
 * load step. Save and delete write to the repository and then call
 * CacheManager.invalidate(context, 5).
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SObjectClass;
import telvabex.util.caching.CachedValue;

public class ObjectClassData
{
	/**
	 * Holds the full class list. It and the two maps below are rebuilt together whenever any of
	 * the three is null.
	 */
	private static CachedValue<List<SObjectClass>> allObjectClasses = new CachedValue<List<SObjectClass>>(5);

	private static volatile Map<Integer, SObjectClass> classLookupByID = null;
	private static volatile Map<String, SObjectClass> classLookupByIdentifier = null;

	/**
	 * Synchronized so that concurrent callers trigger only one load. The maps are filled in locals
	 * and assigned to the volatile fields only once complete, so unsynchronized readers never see
	 * a half-built map. When two classes share an ID or identifier, the later one in the list
	 * wins.
	 */
	private static synchronized void maybeLoadObjectClasses(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		if (allObjectClasses.getValue() == null || classLookupByID == null || classLookupByIdentifier == null)
		{
			Map<Integer, SObjectClass> byID = new HashMap<Integer, SObjectClass>();
			Map<String, SObjectClass> byIdentifier = new HashMap<String, SObjectClass>();

			List<SObjectClass> classes = repository.getAllObjectClasses();

			for (SObjectClass objectClass: classes)
			{
				byID.put(objectClass.ID, objectClass);
				byIdentifier.put(objectClass.identifier, objectClass);
			}

			// Map "importSource" to the "source" class when no "importSource" class exists
			if (byIdentifier.get("importSource") == null)
				byIdentifier.put("importSource", byIdentifier.get("source"));

			classLookupByID = byID;
			classLookupByIdentifier = byIdentifier;
			allObjectClasses.setValue(classes);
		}
	}

	public static List<SObjectClass> getAllObjectClasses(DataContext context, Set<String> include)
	{
		maybeLoadObjectClasses(context);

		// A null filter returns the whole cached list.
		if (include == null)
			return allObjectClasses.getValue();


		List<SObjectClass> filteredClasses = new ArrayList<SObjectClass>();

		for (SObjectClass objectClass: allObjectClasses.getValue())
		{
			// A class is kept if include holds "builtin" and the class is built in, or "custom"
			// and it is not, or the class's own identifier. For example, {"custom", "source"}
			// yields every custom class plus the source class.
			if (include.contains("builtin") && objectClass.isBuiltIn
			|| include.contains("custom") && !objectClass.isBuiltIn
			|| include.contains(objectClass.identifier))
				filteredClasses.add(objectClass);
		}

		return filteredClasses;
	}

	public static SObjectClass getObjectClass(DataContext context, int objectClassID)
	{
		maybeLoadObjectClasses(context);
		// Returns null for an unknown ID.
		return classLookupByID.get(objectClassID);
	}

	public static synchronized IDNamePair[] getObjectClassList(DataContext context, Set<String> include)
	{
		List<IDNamePair> objectClasseTuples = new ArrayList<IDNamePair>();
		List<SObjectClass> objectClasses = getAllObjectClasses(context, include);

		for (SObjectClass objectClass: objectClasses)
			objectClasseTuples.add(new IDNamePair(objectClass.identifier, objectClass.name));

		// Each pair holds the class identifier and its display name.
		return objectClasseTuples.toArray(new IDNamePair[objectClasseTuples.size()]);
	}

	public static synchronized String getClassIdentifierFromClassID(DataContext context, Integer ojectClassID)
	{
		if (ojectClassID == null)
			return null;

		maybeLoadObjectClasses(context);
		SObjectClass objectClass = classLookupByID.get(ojectClassID);
		return (objectClass != null ? objectClass.identifier : null);
	}

	public static Integer getClassIDFromClassIdentifier(DataContext context, String className)
	{
		if (className == null)
			return null;

		maybeLoadObjectClasses(context);
		SObjectClass objectClass = classLookupByIdentifier.get(className);
		// Unlike the lookup by ID, an unknown identifier throws instead of returning null.
		// "importSource" resolves to the source class when no class of that name exists, and it
		// also throws if neither exists.
		if (objectClass == null)
			throw new IllegalArgumentException("Object class '" + className + "' - not found");
		
		return objectClass.ID;
	}

	public static int saveObjectClass(CatDVRestRequestContext context, SObjectClass sObjectClass){
		SQLRepository repository = context.getRepository();
	    
	    // A new class gets the repository's next ID plus 100, so 40 becomes 140. The ID is set on
	    // the passed object before the insert and is returned for both insert and update.
	    if (sObjectClass.ID < 0){
	    	sObjectClass.ID = repository.getNextID() + 100;
	    	repository.insertObjectClass(sObjectClass);
	    }else{
	    	repository.updateObjectClass(sObjectClass);
	    }
	    
	    CacheManager.invalidate(context, 5);
	    
	    return sObjectClass.ID;
	}
	
	public static int deleteObjectClass(CatDVRestRequestContext context, Integer objectClassId){
		SQLRepository repository = context.getRepository();
		// The repository's result is returned as is, and the cache is invalidated even if nothing
		// was deleted.
		int result = repository.deleteObjectClass(objectClassId);
		
		CacheManager.invalidate(context, 5);
		
		return result;
	}
}
