/*
 * Converts services between SService and the REST form. The constructor copies a stored service
 * for output; toSService requires the type and unique ID for a new record and fills the rest
 * through applyUpdate, which also serves updates to existing services.
 */
package telvabex.catdv.server.restapi.dto.service;

import telvabex.catdv.shared.SService;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONLiteral;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A service that runs jobs of its serviceType. jobDataDesc is the HTML template that shows a
 * job's data.
 */
public class Service
{
	public Integer ID;
	public String serviceType;
	public String serviceUID;
	public String name;
	@DoNotSerializeIfNull
	public String jobDataDesc;
	@DoNotSerializeIfNull
	public JSONLiteral data;

	public Service(SService service)
	{
		ID = service.ID;
		serviceType = service.serviceType;
		serviceUID = service.serviceUID;
		name = service.name;
		jobDataDesc = service.jobDataDesc;
		// data is wrapped only when present, so a service without data omits the key.
		data = service.data != null ? new JSONLiteral(service.data) : null;
	}

	/**
	 * A new service (ID -1); serviceType and serviceUID are required.
	 */
	public static SService toSService(JSONObject jsonService) throws Exception
	{
		SService service = new SService();
		service.ID = -1;
		service.serviceType = jsonService.getMandatoryString("serviceType");
		// serviceType and serviceUID are set only on creation; applyUpdate never changes them.
		service.serviceUID = jsonService.getMandatoryString("serviceUID");
		applyUpdate(jsonService, service);
		return service;
	}

	/**
	 * Partial update; "data" may be any JSON value and is stored as JSON text.
	 */
	public static void applyUpdate(JSONObject jsonService, SService service)
	{
		service.name = jsonService.getString("name", service.name);
		service.jobDataDesc = jsonService.getString("jobDataDesc", service.jobDataDesc);
		service.data = jsonService.getJSONLiteral("data", service.data);
	}
}
