/*
 * Serves field groups over REST. GET lists the groups returned for the caller's admin groups or
 * fetches one by ID, and pairs each group with the class identifier resolved from its object class
 * ID. PUT applies a JSON update to a stored group and POST builds a new one from JSON; both return
 * the result of FieldData.saveFieldGroup. DELETE removes a group and reports one still in use as
 * an INUSE service error.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.metadata.FieldGroup;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;

public class FieldGroupHandler extends SerializedRequestHandler<CatDVRestRequestContext> 
{
	@Override
	protected Object processGet(final CatDVRestRequestContext context) throws Exception
	{
		String firstSelector = context.getFirstSelector();
				
		if (firstSelector == null)
		{
			List<SFieldGroup>sFieldGroups = FieldData.getFieldGroups(context, context.getAdminGroups());
			List<FieldGroup> fieldGroups = new ArrayList<FieldGroup>();
			for (SFieldGroup sFieldGroup : sFieldGroups) {
				// The class identifier is looked up separately for each group in the list.
				String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldGroup.objectClassID);
				fieldGroups.add(new FieldGroup(sFieldGroup, objectClass));
			}
			return fieldGroups;
		}
	
		// A non-null selector is read as a numeric field group ID.
		int fieldGroupID = context.getFirstSelectorAsInteger();
		
		SFieldGroup sFieldGroup = FieldData.getFieldGroup(context, fieldGroupID);
		if (sFieldGroup == null) {
			throw new NotFoundException(context);
		}
		String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldGroup.objectClassID);
		return new FieldGroup(sFieldGroup, objectClass);
	}
	
	@Override
	protected Object processPut(final CatDVRestRequestContext context, PostData postData) throws Exception 
	{
		Integer fieldGroupId = context.getFirstSelectorAsInteger();
		if (fieldGroupId == null) {
			throw new IllegalArgumentException("Missing 'fieldGroupId' selector");
		}
		
		SFieldGroup sFieldGroup = FieldData.getFieldGroup(context, fieldGroupId);
		if (sFieldGroup == null) {
			throw new NotFoundException(context);
		}

		JSONObject jsonFieldGroup = postData.getJSONObject();
		// applyUpdate changes sFieldGroup in place before it is saved.
		FieldGroup.applyUpdate(context, jsonFieldGroup, sFieldGroup);
		return FieldData.saveFieldGroup(context, sFieldGroup);
	}
	
	@Override
	protected Object processPost(final CatDVRestRequestContext context, PostData postData) throws Exception 
	{
		JSONObject jsonFieldGroup = postData.getJSONObject();
		// Any selector is ignored; the body alone defines the new group.
		SFieldGroup sFieldGroup = FieldGroup.toSFieldGroup(context, jsonFieldGroup);
		return FieldData.saveFieldGroup(context, sFieldGroup);
	}

	@Override
	protected Object processDelete(final CatDVRestRequestContext context) throws Exception 
	{
		Integer fieldGroupId = context.getFirstSelectorAsInteger();
		if (fieldGroupId == null) {
			throw new IllegalArgumentException("Missing 'fieldGroupId' selector");
		}
		
		// Checking existence first turns a missing ID into NotFoundException rather than a delete
		// result.
		SFieldGroup sFieldGroup = FieldData.getFieldGroup(context, fieldGroupId);
		if (sFieldGroup == null) {
			throw new NotFoundException(context);
		}
		
		int result = FieldData.deleteFieldGroup(context, fieldGroupId);
		// A negative result means the group is in use and is reported as INUSE; zero or more is
		// returned to the caller.
		if (result < 0) {
			throw new ServiceException("INUSE", "Cannot delete field group - it is in use", null);
		}
		return result;
	}
}
