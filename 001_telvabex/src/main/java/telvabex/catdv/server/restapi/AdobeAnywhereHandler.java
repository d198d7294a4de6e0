/*
 * Accepts only POST: reads the JSON body, checks the clip list and hands the request to
 * AnywhereManager, returning whatever that returns.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.logic.AnywhereManager;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST handler for remote-editing ingest: POST {loginToken, productionID, sessionID, clipIDs}
 * starts a job importing the clips' media into the production and returns the job.
 */
public class AdobeAnywhereHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		JSONObject jsonParams = postData.getJSONObject();
		int[] clipIDs = jsonParams.getIntArray("clipIDs");
		// The clip list is checked before the other parameters are read, so an empty list fails
		// with this message even when the token is missing too.
		if (clipIDs == null || clipIDs.length == 0)
			throw new IllegalArgumentException("Missing 'clipIDs'");
		// loginToken and productionID are mandatory; sessionID may be absent.
		return AnywhereManager.createImportJob(context, jsonParams.getMandatoryString("loginToken"), jsonParams.getMandatoryString("productionID"),
				jsonParams.getString("sessionID"), clipIDs);
	}
}
