/*
 * Exposes the audit log over REST. GET returns a filtered and sorted list of log entries, and POST
 * adds a client entry of one of two accepted types. GET converts SAuditLog rows to LogEntry and
 * caches them in the session under a key built from the query parameters and every filter value.
 * Repeat requests skip the database until forceRefesh is set.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.restapi.dto.misc.LogEntry;
import telvabex.catdv.shared.SAuditLog;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class AuditLogHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		StdQueryParams params = new StdQueryParams(context);
		String firstSelector = context.getFirstSelector();
		if(firstSelector == null) {
			// -1 and null mark an absent filter and reach AuditLog.getLogEntries unchanged.
			long minTime = context.getLongParameter("minTime", -1);
			long maxTime = context.getLongParameter("maxTime", -1);
			String logUser = context.getParameter("logUser");
			int type = context.getIntegerParameter("type", -1);
			String filter = context.getParameter("filter");
			int objectType = context.getIntegerParameter("objectType", -1);
			int objectID = context.getIntegerParameter("objectID", -1);

			// All seven filters go into the key, so requests that differ in any filter never share
			// cached results.
			String cacheKey = context.createCacheKey(params, new Object[] {minTime, maxTime, logUser, type, filter, objectType, objectID});
			List<LogEntry> logEntries = context.getCachedResults(LogEntry.class, cacheKey);
			if(logEntries == null || params.forceRefesh()) {
				List<SAuditLog> sLogEntries = AuditLog.getLogEntries(context, minTime, maxTime, logUser, type, filter, objectType, objectID, params.sortBy, params.sortDir);
				logEntries = new ArrayList<LogEntry>();
				for(SAuditLog sLogEntry : sLogEntries) {
					logEntries.add(new LogEntry(sLogEntry));
				}
				context.cacheResults(LogEntry.class, cacheKey, logEntries);
			}
			// The whole converted list is cached and handed with params to PartialResultSet, so
			// later requests with the same filters come from the cache.
			return new PartialResultSet<LogEntry>(params, logEntries);

		} else {
			// nesting not supported at this level
			throw new NotFoundException(context);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		JSONObject jsonLogEntry = postData.getJSONObject();		
		int type = LogEntry.getLogEntryType(jsonLogEntry.getString("type"));
		// Only types 8 and 0 may be posted; any other value raises IllegalArgumentException.
		if(type != 8 && type != 0)
			throw new IllegalArgumentException("type");
		
		String action = jsonLogEntry.getString("action");
		String details = jsonLogEntry.getString("details");
		// numClips defaults to -1, and data stays null when the body omits them.
		int numClips = jsonLogEntry.getInt("numClips", -1);
		JSONObject jsonData = jsonLogEntry.getJSONObject("data");
		
		int objectType = -1;
		int objectID = -1;
		if(type == 8) {
			// the entry refers to a clip
			objectType = 6;
			objectID = jsonLogEntry.getInt("objectID", -1);
			if(objectID == -1)
				throw new IllegalArgumentException("Missing clip ID");
			
			// TODO - should check that clip is part of the already completed export?
		}
		return AuditLog.log(context, type, action, details, numClips, objectType, objectID, jsonData);
	}

}
