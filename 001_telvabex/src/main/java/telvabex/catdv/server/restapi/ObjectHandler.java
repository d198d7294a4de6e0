/*
 * Serves custom objects over REST through CustomObjectData. The list can be narrowed by object
 * class and by a query. An objectClass parameter is resolved by ObjectClassData to a numeric class
 * ID. Each returned record is paired with the class identifier found from its own objectClassID.
 * POST and PUT stamp timestamps from System.currentTimeMillis() before saving, and both go through
 * saveCustomObject. PUT and DELETE load the object first, so an unknown ID yields
 * NotFoundException.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.CustomObjectData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.assets.CustomObject;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCustomObject;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class ObjectHandler extends SerializedRequestHandler<CatDVRestRequestContext> {


	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		StdQueryParams params = new StdQueryParams(context);

		String firstSelector = context.getFirstSelector();

		if(firstSelector == null) {

			// GET the list

			String objectClass = context.getParameter("objectClass");
			// With no objectClass parameter, null is passed as the class ID to both the query and
			// the plain listing.
			Integer objectClassID = (objectClass != null ? ObjectClassData.getClassIDFromClassIdentifier(context, objectClass) : null);

			List<SCustomObject> sCustomObjects;

			// When StdQueryParams holds a query, it is parsed together with the fetchRelated
			// parameter and run through queryCustomObjects. Otherwise all objects for the class ID
			// are fetched.
			if(params.query != null) {

				String fetchRelated = context.getParameter("fetchRelated");

				QueryDefinition query = QueryParser.parse(context, params.query, fetchRelated);

				sCustomObjects = CustomObjectData.queryCustomObjects(context, objectClassID, query);
			}
			else {
				sCustomObjects = CustomObjectData.getCustomObjects(context, objectClassID);
			}

			List<CustomObject> customObjects = new ArrayList<>();

			for(SCustomObject sCustomObject: sCustomObjects) {
				// The class identifier is looked up separately for every object, so a list of n
				// objects makes n lookups.
				customObjects.add(new CustomObject(sCustomObject,
						ObjectClassData.getClassIdentifierFromClassID(context, sCustomObject.objectClassID)));
			}

			return customObjects;
		}
		else {

			// GET the Object

			int customObjectID = context.getFirstSelectorAsInteger();

			// A missing object yields NotFoundException before any class identifier lookup.
			SCustomObject sCustomObject = CustomObjectData.getCustomObject(context, customObjectID);
			if(sCustomObject == null) throw new NotFoundException(context);

			return new CustomObject(sCustomObject,
					ObjectClassData.getClassIdentifierFromClassID(context, sCustomObject.objectClassID));
		}
	}




	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonCustomObject = postData.getJSONObject();

		SCustomObject sCustomObject= CustomObject.toSCustomObject(context, jsonCustomObject);

		// Both timestamps get the same value, so a new object starts with its last-modified time
		// equal to its creation time.
		sCustomObject.createdDate = System.currentTimeMillis();
		sCustomObject.lastModifiedDate = sCustomObject.createdDate;

		return CustomObjectData.saveCustomObject(context, sCustomObject);
	}



	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {

		Integer customObjectId = context.getFirstSelectorAsInteger();
		if(customObjectId == null) throw new IllegalArgumentException("Missing 'customObjectId' selector");

		SCustomObject sCustomObject = CustomObjectData.getCustomObject(context, customObjectId);
		if(sCustomObject == null) throw new NotFoundException(context);


		JSONObject jsonCustomObject = postData.getJSONObject();

		// applyUpdate changes the loaded record in place, so fields the JSON leaves out keep their
		// stored values.
		CustomObject.applyUpdate(context, jsonCustomObject, sCustomObject);

		// Only lastModifiedDate is refreshed, and createdDate keeps the loaded value.
		sCustomObject.lastModifiedDate = System.currentTimeMillis();

		return CustomObjectData.saveCustomObject(context, sCustomObject);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		Integer customObjectId = context.getFirstSelectorAsInteger();
		if(customObjectId == null) throw new IllegalArgumentException("Missing 'customObjectId' selector");

		SCustomObject sCustomObject = CustomObjectData.getCustomObject(context, customObjectId);
		// The existence check comes before the delete so an unknown ID yields NotFoundException.
		if(sCustomObject == null) throw new NotFoundException(context);

		return CustomObjectData.deleteCustomObject(context, customObjectId);
	}
}
