/*
 * Static helpers for source media, clip thumbnails and download auditing. Permission-aware reads
 * follow a fixed order: when applyPermissions is set and access control lists are enabled, the
 * repository is first prepared with the catalog access query for the context's user, then the
 * fetch is run with applyPermissions. Reads can attach field values by converting the repository's
 * list to an array. Inserts and replaces write the media row before its fields, and a replace with
 * a conflict leaves the fields unwritten.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.serialization.JSONObject;

public class MediaData 
{
	/**
	 * The preparation step is skipped when access control lists are off, but applyPermissions is
	 * still forwarded to getSourceMedia.
	 */
	public static SSourceMedia getSourceMedia(DataContext dataContext, int sourceMediaID, boolean applyPermissions)
	{
		SQLRepository repository = dataContext.getRepository();
        if (applyPermissions && ServerSettings.useAccessControlLists())
        {
            // Must run before the fetch so the repository has the catalog access query in place
            // when it filters.
            repository.preparePermissions(PermissionManager.getCatalogAccessQuery(dataContext));
        }
        return repository.getSourceMedia(sourceMediaID, applyPermissions);
	}

    public static SSourceMedia getSourceMediaWithMetadata(DataContext dataContext, int sourceMediaID, boolean applyPermissions)
    {
        SQLRepository repository = dataContext.getRepository();
        if (applyPermissions && ServerSettings.useAccessControlLists())
        {
            repository.preparePermissions(PermissionManager.getCatalogAccessQuery(dataContext));
        }
        
        SSourceMedia sSourceMedia = repository.getSourceMedia(sourceMediaID, applyPermissions);
        // Fields are fetched only for found media; a missing or filtered-out ID returns null.
        if (sSourceMedia != null)
        {
            List<SField> sourceMediaFields = repository.getSourceMediaFields(sourceMediaID);
            sSourceMedia.fields = sourceMediaFields.toArray(new SField[sourceMediaFields.size()]);
        }
        return sSourceMedia;
    }

    /**
     * Permissions are prepared once for the whole path lookup. With getMetadata, each returned
     * media costs one extra field query, so n matches make n further calls.
     */
    public static List<SSourceMedia> getSourceMediaByPath(CatDVRestRequestContext requestContext, String filePath, boolean getMetadata, boolean applyPermissions)
    {
        SQLRepository repository = requestContext.getRepository();
        if (applyPermissions && ServerSettings.useAccessControlLists())
        {
            repository.preparePermissions(PermissionManager.getCatalogAccessQuery(requestContext));
        }
        
        List<SSourceMedia> sSourceMediaList = repository.getSourceMediaByPath(filePath, applyPermissions);
        
        if (getMetadata)
        {
            // Fetch media metadata
            for (SSourceMedia sSourceMedia : sSourceMediaList)
            {
                List<SField> sourceMediaFields = repository.getSourceMediaFields(sSourceMedia.ID);
                sSourceMedia.fields = sourceMediaFields.toArray(new SField[sourceMediaFields.size()]);
            }
        }
        
        return sSourceMediaList;
    }
    
    /**
     * Same rule as import sources: only ID -1 receives a new ID and current mtime, and fields are
     * written with the final flag false only when updateFields is set and fields is non-null.
     */
    public static void insertSourceMedia(DataContext dataContext, SSourceMedia sSourceMedia, boolean updateFields)
    {
        SQLRepository repository = dataContext.getRepository();
        if (sSourceMedia.ID == -1)
        {
        	sSourceMedia.ID = repository.getNextID();
        	sSourceMedia.mtime = System.currentTimeMillis();
        }
        
        repository.insertSourceMedia(sSourceMedia);
        if (updateFields && sSourceMedia.fields != null)
        {
            repository.replaceSourceMediaFields(sSourceMedia.ID, sSourceMedia.fields, 
            		FieldData.getFieldDefinitionLookupByID(dataContext), false);
        }
    }

    /**
     * Returns the conflicting media from the repository, or null on success. Fields are replaced
     * with the final flag true only when there was no conflict, so a caller that sees non-null
     * knows nothing was written to the fields.
     */
    public static SSourceMedia replaceSourceMedia(CatDVRestRequestContext requestContext, SSourceMedia sSourceMedia)
    {
        SQLRepository repository = requestContext.getRepository();
        SSourceMedia conflictingSourceMedia = repository.replaceSourceMedia(sSourceMedia);
        if (conflictingSourceMedia == null && sSourceMedia.fields != null)
        {
            repository.replaceSourceMediaFields(sSourceMedia.ID, sSourceMedia.fields, 
                    FieldData.getFieldDefinitionLookupByID(requestContext), true);
        }
        
        return conflictingSourceMedia; 
    }
    
    /**
     * Null fields make this a no-op; nuke is forwarded as the final flag.
     */
    public static void replaceSourceMediaFields(DataContext dataContext, int sourceMediaID, SField[] fields, boolean nuke)
    {
        SQLRepository repository = dataContext.getRepository();
        if (fields != null)
        {
        	repository.replaceSourceMediaFields(sourceMediaID, fields, 
        			FieldData.getFieldDefinitionLookupByID(dataContext), nuke);
        }
    }    
        
    /**
     * Both roots must be at least 3 characters, so "/" or "C:" is rejected with a RuntimeException
     * while "/Vol" passes. The repository's int result is returned unchanged.
     */
    public static int bulkUpdateMediaLocation(CatDVRestRequestContext requestContext, String fromRoot, String toRoot)
    {
        SQLRepository repository = requestContext.getRepository();
        
        // Refuse very short paths, which would make the update too broad
        if (fromRoot.length() < 3 || toRoot.length() < 3)
            throw new RuntimeException("Unsafe update");
            
        return repository.bulkUpdateMediaLocation(fromRoot, toRoot);
    }

    /**
     * Goes through getSourceMedia, so the same permission preparation applies, and a missing or
     * filtered media gives a null path.
     */
    public static String getMediaPath(DataContext dataContext, int sourceMediaID, boolean applyPermissions)
	{
        SSourceMedia sSourceMedia = MediaData.getSourceMedia(dataContext, sourceMediaID, applyPermissions);
        return (sSourceMedia != null) ? sSourceMedia.file: null;
	}

    /**
     * Clip frames are offsets on the clip's timeline and are rebased to the source media by
     * subtracting its start, e.g. inFrame 1100 with start 1000 becomes 100. The clip's posterID is
     * passed along and the first argument is null.
     */
    public static List<SThumbnail> getClipThumbnails(CatDVRestRequestContext requestContext, SClip sClip, SSourceMedia sSourceMedia)
    {
        SQLRepository repository = requestContext.getRepository();
        // need to convert clip adjusted in/out frames back to source media...
        return repository.getAllThumbnails(null, 
        		sClip.sourceMediaID, sClip.inFrame - sSourceMedia.start, sClip.outFrame - sSourceMedia.start,
        		sClip.posterID);
    }

    public static void insertThumbnail(DataContext dataContext, SThumbnail thumbnail)
    {
        SQLRepository repository = dataContext.getRepository();
        repository.insertThumbnail(thumbnail);
    }

    /**
     * Writes nothing unless extended logging is enabled. The flags are stored as the strings
     * "true" or "false" in the JSON details, which are logged with the path and the source media
     * ID.
     */
    public static void logMediaDownload(DataContext dataContext, int sourceMediaID, boolean isProxy, boolean isDownload, String mediaPath)
    {
        if (ServerSettings.useExtendedLogging())
        {
            JSONObject mediaData = new JSONObject();
            mediaData.put("MediaPath", mediaPath);
            mediaData.put("Proxy", Boolean.toString(isProxy));
            mediaData.put("Download", Boolean.toString(isDownload));
            AuditLog.log(dataContext, 12, "Media Downloaded", mediaPath, 1, 10, sourceMediaID, mediaData);
        }
    }
}
