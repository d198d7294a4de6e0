/*
 * Serves object class definitions over REST, converting between ObjectClass DTOs and SObjectClass
 * records through ObjectClassData. GET lists every class or returns one by its numeric selector.
 * POST builds a new record from JSON, and PUT loads an existing record, merges the JSON into it
 * and saves it. Both go through saveObjectClass. DELETE checks that the class exists before
 * removing it, so an unknown ID yields NotFoundException.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.metadata.ObjectClass;
import telvabex.catdv.shared.SObjectClass;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class ObjectClassHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		// StdQueryParams supplies the include options that control what getAllObjectClasses loads
		// for each class.
		StdQueryParams params = new StdQueryParams(context);

		String firstSelector = context.getFirstSelector();

		if(firstSelector == null) {

			context.getBooleanParameter("builtin");

			List<SObjectClass> sObjectClasss = ObjectClassData.getAllObjectClasses(
					context, params.getIncludeOptions());

			List<ObjectClass> objectClasss = new ArrayList<>();

			for(SObjectClass sObjectClass: sObjectClasss) {
				objectClasss.add(new ObjectClass(sObjectClass));
			}

			return objectClasss;
		}
		else {

			// Single object

			int objectClassID = context.getFirstSelectorAsInteger();

			// A missing class yields NotFoundException, which stops a null being wrapped in a DTO.
			SObjectClass sObjectClass = ObjectClassData.getObjectClass(context, objectClassID);
			if(sObjectClass == null) throw new NotFoundException(context);

			return new ObjectClass(sObjectClass);
		}
	}


	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonObjectClass = postData.getJSONObject();

		// The context is passed into the conversion along with the JSON.
		SObjectClass sObjectClass = ObjectClass.toSObjectClass(context, jsonObjectClass);

		return ObjectClassData.saveObjectClass(context, sObjectClass);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {

		Integer objectClassId = context.getFirstSelectorAsInteger();
		if(objectClassId == null) throw new IllegalArgumentException("Missing 'objectClassId' selector");

		SObjectClass sObjectClass = ObjectClassData.getObjectClass(context, objectClassId);
		if(sObjectClass == null) throw new NotFoundException(context);


		JSONObject jsonObjectClass = postData.getJSONObject();

		// applyUpdate changes the loaded record in place, so fields the JSON leaves out keep their
		// stored values when saved.
		ObjectClass.applyUpdate(context, jsonObjectClass, sObjectClass);

		return ObjectClassData.saveObjectClass(context, sObjectClass);
	}


	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		Integer objectClassId = context.getFirstSelectorAsInteger();
		if(objectClassId == null) throw new IllegalArgumentException("Missing 'objectClassId' selector");

		SObjectClass sObjectClass = ObjectClassData.getObjectClass(context, objectClassId);
		// The existence check comes before the delete so an unknown ID yields NotFoundException
		// rather than whatever deleteObjectClass returns.
		if(sObjectClass == null) throw new NotFoundException(context);

		return ObjectClassData.deleteObjectClass(context, objectClassId);
	}
}
