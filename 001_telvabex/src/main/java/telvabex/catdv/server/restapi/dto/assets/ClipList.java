/*
 * Maps SClipList, a named list of clip IDs with an owner, a group, a catalog and custom fields, to
 * the ClipList DTO and back. The constructor copies the stored values for output. toSClipList sets
 * defaults for a new list, and applyUpdate merges the JSON both at creation and on edits, so
 * creating and updating read the same keys.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseSeqDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SClipList;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

public class ClipList extends BaseSeqDTO
{
	public String name;
	public String notes;
	public int userID;
	public int groupID;
	@DoNotSerializeIfNull
	public String groupName;
	public int catalogID;
	public int[] clipIDs;
	@DoNotSerializeIfNull
	public Clip[] clips;
	@DoNotSerializeIfNull
	public MetadataFields fields;

	public ClipList(SClipList clipList)
	{
		super(clipList.ID, clipList.seqNo);
		name = clipList.name;
		notes = clipList.notes;
		userID = clipList.userID;
		groupID = clipList.groupID;
		groupName = clipList.groupName;
		catalogID = clipList.catalogID;
		// A stored null list is sent as an empty array, so clients always receive clipIDs.
		clipIDs = clipList.clipIDs != null ? clipList.clipIDs : new int[0];
		// Fields are always converted in the version 8 form, unlike Clip, where the form depends
		// on the API version.
		fields = clipList.fields != null ? FieldManager.convertFieldsToMetadataFields(clipList.fields, true) : null;
	}

	/**
	 * A new list (ID -1) owned by the current user, in the current group unless the JSON names
	 * one.
	 */
	public static SClipList toSClipList(DataContext context, JSONObject jsonClipList)
	{
		SClipList clipList = new SClipList();
		clipList.ID = -1;
		clipList.userID = context.getCurrentUserID();
		Integer currentGroupID = context.getCurrentGroupID();
		// Without a current group the list falls into group 0.
		clipList.groupID = currentGroupID != null ? currentGroupID : 0;
		// Until the JSON names a catalog, -1 marks the list as tied to none.
		clipList.catalogID = -1;
		clipList.name = "Untitled";
		clipList.clipIDs = new int[0];
		applyUpdate(context, jsonClipList, clipList);
		return clipList;
	}

	/**
	 * Partial update; "clipIDs" replaces the whole list of clips.
	 */
	public static void applyUpdate(DataContext context, JSONObject jsonClipList, SClipList clipList)
	{
		clipList.name = jsonClipList.getString("name", clipList.name);
		clipList.notes = jsonClipList.getString("notes", clipList.notes);
		clipList.groupID = jsonClipList.getInt("groupID", clipList.groupID);
		clipList.catalogID = jsonClipList.getInt("catalogID", clipList.catalogID);
		int[] clipIDs = jsonClipList.getIntArray("clipIDs");
		// An absent "clipIDs" key leaves the stored IDs untouched.
		if (clipIDs != null)
			clipList.clipIDs = clipIDs;
		clipList.fields = FieldManager.applyUpdatesToFields(context, clipList.fields, jsonClipList.getJSONObject("fields"), 7);
	}
}
