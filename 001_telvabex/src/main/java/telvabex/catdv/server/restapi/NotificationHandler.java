/*
 * Exposes notifications over REST: GET returns NotificationService's summary, and POST passes the
 * JSON body to sendNotification.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.notifications.NotificationService;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class NotificationHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		return NotificationService.getSummary();
	}


	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonNotification = postData.getJSONObject();
		// A body that yields no JSON object is rejected with IllegalArgumentException instead of
		// being sent.
		if (jsonNotification != null) {
			return NotificationService.sendNotification(context, jsonNotification);
		}

		throw new IllegalArgumentException("Expected JSON notification");
	}
}
