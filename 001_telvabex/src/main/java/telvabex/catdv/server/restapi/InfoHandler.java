/*
 * Serves server-level information: general server info, database info, session info, reading and
 * writing server properties, several fixed lists, a plugin summary and a REST API licence check.
 * GET dispatches on the first selector and sometimes on path element 2. Any combination that is
 * not matched falls through to a not-found exception. PUT supports only setting properties.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.model.MediaStorePath;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.logic.ServerInfoManager;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Log;

public class InfoHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context) {
		// GET requests for the server info or for properties don't require an identity
		var firstSelector=context.getFirstSelector();
		// An identity is required unless the request method code is 1 and the first selector is
		// either absent or "properties". For example, method 1 with selector "database" still
		// requires an identity.
		return context.getRequestMethod()!=1 || (firstSelector!=null && !firstSelector.equals("properties"));
	}
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		var firstSelector=context.getFirstSelector();
		var pathElements=context.getPathElements();
		return processInfoRequest(context,firstSelector, pathElements);
	}
	
	public Object processInfoRequest(CatDVRestRequestContext context,String firstSelector,String[] pathElements) throws Exception{
		if (firstSelector==null) {
			// Logging for this thread is set to level 1 while server info is gathered. The finally
			// block restores the previous level even if getServerInfo throws.
			int savedLogLevel=Log.setThreadLogLevel(1);
			try {
				var includeStatistics=context.getBooleanParameter("details", false);
				return  ServerInfoManager.getServerInfo(context,includeStatistics);
			} finally {
				Log.setThreadLogLevel(savedLogLevel);
			}
		} else if (firstSelector.equals("database")) {
			return ServerInfoManager.getDatabaseInfo(context);
		}else if (firstSelector.equals("sessions")) {
			return SessionManager.getSessionInfo();
		} else if (firstSelector.equals("properties") && pathElements.length>2) {
			String propertySelector=pathElements[2];
			if (propertySelector.startsWith("[")) {
				// get specified properties
				String[] propertyNames=propertySelector.substring(1,propertySelector.length()-1).split(",");
				return ServerInfoManager.getPropertyValues(context,propertyNames);
			} else {
				// get single property
				return ServerInfoManager.getPropertyValue(context,propertySelector);
			}				
		} else if (firstSelector.equalsIgnoreCase("clientTypes")) {
			return SVisibilityRules.Clients;
		} else if (firstSelector.equalsIgnoreCase("sharedlinkPeriods")) {
			return SharedLinkData.getSharedLinkPeriods();
		} else if (firstSelector.equalsIgnoreCase("logCategories")) {
			return AuditLog.getCategories();
		} else if (firstSelector.equalsIgnoreCase("mediaStore") && pathElements.length==3) {
			// A mediaStore path whose third element is neither mediaTypes nor targets leaves the
			// chain and reaches the not-found exception.
			String nextSelector=pathElements[2];
			if (nextSelector.equalsIgnoreCase("mediaTypes")) {
				// return a list of media type codes
				return MediaStorePath.MediaTypes;
			} else if (nextSelector.equalsIgnoreCase("targets")) {
				// return a list of targets
				return MediaStorePath.Targets;
			}
		} else if (firstSelector.equalsIgnoreCase("plugins")) {
			return PluginFramework.getSharedInstance().getPluginSummary();
		} else if(firstSelector.equalsIgnoreCase("restApiLicence") && pathElements.length==3){
			// The licence is built from path element 2 together with the reg.user system property.
			var restAPILicence=new RegistrationSupport.RestApiLicence(pathElements[2],System.getProperty("reg.user"));
			var jsonRestApiInfo=new JSONObject();
			jsonRestApiInfo.put("valid",restAPILicence.isValid());
			if (!restAPILicence.isValid()) {
				jsonRestApiInfo.put("error",restAPILicence.getErrorMessage());
			} else {		
				// An expiry date is reported only for a valid licence that has one. An invalid
				// licence reports only its error message.
				if (restAPILicence.getExpiryDate()!=null) jsonRestApiInfo.put("expires",restAPILicence.getExpiryDate().toString());
				jsonRestApiInfo.put("count",restAPILicence.numLicences());
			}
			return jsonRestApiInfo;
		}
		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context,PostData postObject) throws Exception {
		var firstSelector=context.getFirstSelector();
		if (firstSelector.equals("properties")) {
			// set properties... expects a JSONObject with named properties, e.g.
			// {
			//		"system.indexing.timeout": 10
			//	}
			JSONObject  jsonProperties=postObject.getJSONObject();
			// Properties are set one at a time in member order. If a call throws partway through,
			// the properties already set stay set.
			for (var memberName: jsonProperties.getMemberNames()) {
				ServerInfoManager.setPropertyValue(context,memberName,jsonProperties.getString(memberName));
			}
			return true;
		} else {
			throw new NotFoundException(context);
		}
	}
}
