/*
 * Serves the REST endpoint for job services by moving data between the request context,
 * ServiceData storage and the Service DTO. GET without a selector returns a filtered list. GET,
 * PUT and DELETE with a selector all resolve it through getService, so a missing or unknown ID
 * fails the same way in each. POST and PUT both build or change an SService and pass it to
 * ServiceData.saveService; PUT returns the updated DTO and POST returns only the ID.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.ServiceData;
import telvabex.catdv.server.restapi.dto.service.Service;
import telvabex.catdv.shared.SService;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;

/**
 * REST handler for the services that run jobs. GET lists them (filtered by serviceType and
 * serviceUID) or returns one; POST creates one and returns its ID; PUT {id} updates; DELETE {id}
 * deletes.
 */
public class ServiceHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		// With no selector the request addresses the collection; any selector is treated as a
		// service ID.
		if (context.getFirstSelector() == null)
		{
			List<Service> services = new ArrayList<Service>();
			// The serviceType and serviceUID query parameters are passed on as given, null when
			// absent, and each returned SService is wrapped in a Service DTO in the order
			// ServiceData returns them.
			for (SService sService : ServiceData.getServices(context, context.getParameter("serviceType"), context.getParameter("serviceUID")))
				services.add(new Service(sService));
			return services;
		}
		return new Service(getService(context));
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		SService sService = Service.toSService(postData.getJSONObject());
		ServiceData.saveService(context, sService);
		// The ID is read after saveService, so the response carries whatever ID the object holds
		// once saved.
		return sService.ID;
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// Loading the stored service first makes an unknown ID fail with NotFoundException before
		// any JSON is applied; applyUpdate then changes the loaded object in place.
		SService sService = getService(context);
		Service.applyUpdate(postData.getJSONObject(), sService);
		ServiceData.saveService(context, sService);
		return new Service(sService);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		// Resolving the service first means an unknown ID raises NotFoundException instead of
		// reaching deleteService.
		return ServiceData.deleteService(context, getService(context).ID);
	}

	private SService getService(CatDVRestRequestContext context) throws Exception
	{
		Integer serviceID = context.getFirstSelectorAsInteger();
		// A missing selector is a client error, kept apart from a selector that names no stored
		// service, which gives NotFoundException below.
		if (serviceID == null)
			throw new IllegalArgumentException("Missing 'serviceId' selector");
		SService sService = ServiceData.getService(context, serviceID);
		if (sService == null)
			throw new NotFoundException(context);
		return sService;
	}
}
