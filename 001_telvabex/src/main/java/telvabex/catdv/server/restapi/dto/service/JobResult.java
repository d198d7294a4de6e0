/*
 * Converts job results between SJobResult and the REST form: the constructor copies a stored
 * result, and toSJobResult creates a new one and fills it through applyUpdate, which also updates
 * existing results from whatever keys the JSON holds.
 */
package telvabex.catdv.server.restapi.dto.service;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.SJobResult;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONLiteral;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Something a job produced or reported, with its data as stored JSON.
 */
public class JobResult
{
	public Integer ID;
	public int jobID;
	public String name;
	@DoNotSerializeIfNull
	public JSONLiteral data;
	public long createdDate;

	public JobResult(SJobResult result)
	{
		ID = result.ID;
		jobID = result.jobID;
		name = result.name;
		data = result.data != null ? new JSONLiteral(result.data) : null;
		createdDate = result.createdDate;
	}

	/**
	 * A new result (ID -1); the caller sets the job and the date.
	 */
	public static SJobResult toSJobResult(DataContext context, JSONObject jsonJobResult)
	{
		SJobResult result = new SJobResult();
		result.ID = -1;
		// No key is mandatory, and jobID and createdDate are never read from the JSON.
		applyUpdate(context, jsonJobResult, result);
		return result;
	}

	public static void applyUpdate(DataContext context, JSONObject jsonJobResult, SJobResult result)
	{
		result.name = jsonJobResult.getString("name", result.name);
		result.data = jsonJobResult.getJSONLiteral("data", result.data);
	}
}
