/*
 * Static data-access layer for media stores, their paths and path types. Each method takes the
 * SQLRepository from the given DataContext and hands the SQL work to it, and each write calls
 * CacheManager.invalidate(context, 7) afterwards. Media store reads can also check each
 * server-side path on the local file system and record a status code and text on the path objects.
 * Save methods choose insert or update by whether the ID is negative, and path types with IDs up
 * to the built-in limit can't be deleted.
 */
package telvabex.catdv.server.data;

import java.io.File;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.model.MediaStorePath;
import telvabex.catdv.server.rmiapi.RmiRequestContext;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.util.Platform;

public class MediaStoreData {
	
	/**
	 * Path type IDs at or below this value count as built-in and deleteMediaStorePathType refuses
	 * them, so ID 2 returns -1 while ID 3 reaches the repository.
	 */
	public static final int MAX_BUILTIN_MEDIA_STORE_PATH_TYPES_ID = 2;
	
	/*
	 * Media Stores
	 */
  
	public static List<SMediaStore> getMediaStores(DataContext context, boolean includeDetails) {
		SQLRepository repository = context.getRepository();
		List<SMediaStore> mediaStores = repository.getMediaStores();
		
		// Checking path statuses touches the file system for every path, so it runs only when
		// details are requested, and the results are written into the returned path objects.
		if (includeDetails){
			populatePathStatuses(mediaStores);
		}
		
		return mediaStores;	
	}
  
	public static SMediaStore getMediaStore(DataContext context, int mediaStoreID) {
		SQLRepository repository = context.getRepository();
		return repository.getMediaStore(mediaStoreID);	
	}
  
	/** 
	 * Inserts or update the media store object and its paths. Returns saved media store object. 
	 */
	public static SMediaStore saveMediaStore(DataContext context, SMediaStore sMediaStore) {
  	// A negative ID marks an object not yet stored, so it is inserted, and any other ID is
  	// updated. The value returned by the insert or update call is not used; the object passed in
  	// is what this method returns.
  	if (sMediaStore.ID < 0) {
  		insertMediaStore(context, sMediaStore);
  	} else {
  		updateMediaStore(context, sMediaStore);
  	}
  
  	// When paths is null the stored paths are left alone; a non-null list is passed to
  	// replaceMediaStorePaths under the store's ID.
  	if (sMediaStore.paths != null) {
  		SQLRepository repository = context.getRepository();
  		repository.replaceMediaStorePaths(sMediaStore.ID, sMediaStore.paths);
  	}
  
  	CacheManager.invalidate(context, 7);
  
  	return sMediaStore;
  }
  
	/** 
	 * Inserts the media store object into the repository. Returns saved media store object. 
	 */
	public static SMediaStore insertMediaStore(DataContext context, SMediaStore sMediaStore) {
		SQLRepository repository = context.getRepository();
		sMediaStore = repository.insertMediaStore(sMediaStore);
		
		CacheManager.invalidate(context, 7);
		
		return sMediaStore;
	}

	public static SMediaStore updateMediaStore(DataContext context, SMediaStore sMediaStore) {
		SQLRepository repository = context.getRepository();
		sMediaStore = repository.updateMediaStore(sMediaStore);
		
		CacheManager.invalidate(context, 7);
		
		return sMediaStore;
	}

  public static int deleteMediaStore(DataContext context, Integer mediaStoreID)
  {
    SQLRepository repository = context.getRepository();
    // The repository's result is returned unchanged, and the cache is invalidated whether or not
    // anything was removed.
    int result = repository.deleteMediaStore(mediaStoreID);

    CacheManager.invalidate(context, 7);
    
    return result;
  }
  
  
  /*
   * Media Paths
   */ 

  public static List<SMediaStorePath> getMediaStorePaths(DataContext context)
  {
    SQLRepository repository = context.getRepository();
    return repository.getMediaStorePaths();
  }

  public static SMediaStorePath getMediaStorePath(DataContext context, int mediaPathID)
  {
    SQLRepository repository = context.getRepository();
    return repository.getMediaStorePath(mediaPathID);
  }
  
	public static SMediaStorePath insertMediaStorePath(DataContext context, SMediaStorePath sMediaPath) {
		SQLRepository repository = context.getRepository();
		sMediaPath = repository.insertMediaStorePath(sMediaPath);
		
		CacheManager.invalidate(context, 7);
		
		return sMediaPath;
	}
  
	public static SMediaStorePath updateMediaStorePath(DataContext context, SMediaStorePath sMediaPath) {
		SQLRepository repository = context.getRepository();
		sMediaPath = repository.updateMediaStorePath(sMediaPath);
		
		CacheManager.invalidate(context, 7);
		
		return sMediaPath;
	}
	
  public static int deleteMediaStorePath(DataContext context, int mediaPathID)
  {
    SQLRepository repository = context.getRepository();
    int result = repository.deleteMediaStorePath(mediaPathID);
    
    CacheManager.invalidate(context, 7);
    
    return result;
  }
  
  
  /*
   * Media Path Types
   */  
  
  public static List<SMediaStorePathType> getMediaStorePathTypes(DataContext context)
  {
    SQLRepository repository = context.getRepository();
    return repository.getMediaStorePathTypes();
  }
  
  public static SMediaStorePathType getMediaStorePathType(DataContext context, int mediaStorePathTypeID)
  {
    SQLRepository repository = context.getRepository();
    return repository.getMediaStorePathType(mediaStorePathTypeID);
  }

  /** 
	 * Inserts or update the media path type object. Returns saved media path type object. 
	 */
  public static SMediaStorePathType saveMediaStorePathType(RmiRequestContext context, SMediaStorePathType sMediaStorePathType){
  	// Same rule as for media stores: a negative ID inserts and any other ID updates. Each branch
  	// does its own cache invalidation.
  	if (sMediaStorePathType.ID < 0) {
  		insertMediaStorePathType(context, sMediaStorePathType);
  	} else {
  		updateMediaStorePathType(context, sMediaStorePathType);
  	}
  
  	return sMediaStorePathType;
  }
  
  public static SMediaStorePathType insertMediaStorePathType(DataContext context, SMediaStorePathType sMediaStorePathType){
	  	SQLRepository repository = context.getRepository();
		sMediaStorePathType = repository.insertMediaPathType(sMediaStorePathType);
	
		CacheManager.invalidate(context, 7);
		
		return sMediaStorePathType;
  }
  
  public static SMediaStorePathType updateMediaStorePathType(DataContext context, SMediaStorePathType sMediaStorePathType){
	  	SQLRepository repository = context.getRepository();
		sMediaStorePathType = repository.updateMediaPathType(sMediaStorePathType);
	
		CacheManager.invalidate(context, 7);
		
		return sMediaStorePathType;
 }
  
  public static int deleteMediaStorePathType(DataContext context, int mediaStorePathTypeID)
  {
  	// Built-in types are rejected with -1 before the repository is touched, and the cache is left
  	// alone.
  	if (mediaStorePathTypeID <= MAX_BUILTIN_MEDIA_STORE_PATH_TYPES_ID){
  		return -1;
  	}
  	SQLRepository repository = context.getRepository();
    int result = repository.deleteMediaPathType(mediaStorePathTypeID);
    
    CacheManager.invalidate(context, 7);
    
    return result;
  }
  
  /**
   * Sets status and statusDetails in place on every path of every store. Stores whose paths list
   * is null are skipped.
   */
  private static void populatePathStatuses(List<SMediaStore> mediaStores)
  {
    for (SMediaStore mediaStore: mediaStores)
    {
      if (mediaStore.paths != null)
      {
        for (SMediaStorePath mediaStorePath: mediaStore.paths)
        {
          MediaStorePath path = new MediaStorePath(mediaStorePath);
          
          // A path is checked on disk only when it matches the "file" scheme and also the scheme
          // for the server's platform: "file.win" on Windows and "file.mac" on any other platform.
          // All other paths get status 2.
          if (path.matchesPathScheme("file") && (Platform.isWindows() && path.matchesPathScheme("file.win") || !Platform.isWindows() && path.matchesPathScheme("file.mac"))){
           
            File f = new File(mediaStorePath.path);

            // File.exists also returns false when the path can't be accessed, which is why the
            // message covers both cases.
            if(!f.exists()){
              mediaStorePath.status = -2;
              mediaStorePath.statusDetails = "Doesn't exist or not readable";
            } else if (!f.isDirectory()){
              mediaStorePath.status = -1;
              mediaStorePath.statusDetails = "Not a directory";              
            } else {         
              // File.list returns null when the directory can't be read, which gives status -3.
              // Otherwise the status is 1 and the entry count is shown, so 12 entries give "(12
              // files/folders)".
              String[] files = f.list();
              if (files == null) {
                mediaStorePath.status = -3;
                mediaStorePath.statusDetails = "Can't list contents";
              } else{              
                mediaStorePath.status = 1;
                mediaStorePath.statusDetails = "(" + files.length + " files/folders)";          
              }
            }            
          } else {
            mediaStorePath.status = 2;
            mediaStorePath.statusDetails = "N/A - not a server path";
          }          
        }
      }      
    }
  }
}
