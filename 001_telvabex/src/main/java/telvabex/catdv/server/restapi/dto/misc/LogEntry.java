/*
 * Converts an SAuditLog row into a JSON-ready audit log entry. The constructor turns each -1 value
 * into null, so the DoNotSerializeIfNull fields drop out, and maps the numeric type to a name. It
 * also makes sure data is valid JSON: stored text that parses as an object is passed through
 * unchanged as a JSONLiteral, and anything else is wrapped as {"data": text}. getLogEntryType
 * reverses the type mapping for type names, ignoring case.
 */
package telvabex.catdv.server.restapi.dto.misc;

import org.h2.util.StringUtils;

import telvabex.catdv.shared.SAuditLog;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONLiteral;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

public class LogEntry {
	public long time;
	public Integer userID;
	public String type;
	public String logUser;
	public String logHost;
	public String action;
	public String details;
	
	@DoNotSerializeIfNull
	public Integer numClips;
	
	@DoNotSerializeIfNull
	public Integer objectType;
	
	@DoNotSerializeIfNull
	public Integer objectID;
	
	@DoNotSerializeIfNull
	public JSONLiteral data;
	

	public LogEntry() {
	}
	
	public LogEntry(SAuditLog sLogEntry) {
		this.time = sLogEntry.timestamp;
		// Here -1 means there is no user, and it is turned into null.
		this.userID = sLogEntry.userID != -1 ? sLogEntry.userID : null;
		this.type = jsonLogEntryType(sLogEntry.type);
		this.logUser = sLogEntry.logUser;
		this.logHost = sLogEntry.logHost;
		this.action = sLogEntry.action;
		this.details = sLogEntry.details;
		
		this.numClips = sLogEntry.numClips != -1 ? sLogEntry.numClips : null;
		this.objectType = sLogEntry.objectType != -1 ? sLogEntry.objectType : null;
		this.objectID = sLogEntry.objectID != -1 ? sLogEntry.objectID : null;

		if (sLogEntry.data != null) {
			// The cast to JSONObject means that valid JSON which is not an object also falls
			// through to the wrapping branch. For example, stored text hello becomes
			// {"data":"hello"}.
			try {
				JSONObject jsonData = (JSONObject)JSONDeserializer.deserialise(sLogEntry.data);
				
				// just validating the data before returning it as JSON
				this.data = new JSONLiteral(sLogEntry.data);
			}
			catch (Exception ex) {
				JSONObject jsonData = new JSONObject();
				jsonData.put("data", sLogEntry.data);
				this.data = new JSONLiteral(JSONSerializer.serialise(jsonData));
			}
		}
		else {
			this.data = null;
		}
	}
	
	/**
	 * Types 1 to 14 have names; any other number gives "Other".
	 */
	private String jsonLogEntryType(int type) {
		switch (type) {
		case 1:
			return "System";
		case 2:
			return "Error";
		case 3:
			return "Catalog";
		case 4:
			return "Tape";
		case 5:
			return "Permission";
		case 6:
			return "Login";
		case 7:
			return "Failed Login";
		case 8:
			return "Clip Update";
		case 9:
			return "Clip Viewed";
		case 10:
			return "Clip Played";
		case 11:
			return "Search";
		case 12:
			return "Media Download";
		case 13:
			return "Schema";
		case 14:
			return "Media Upload";
		default:
			return "Other";
		}		
	}

	
	/**
	 * Null, empty and unknown names all give 0, and so does "Other", so that name does not map
	 * back to the original number. Matching ignores case, so "failed login" gives 7.
	 */
	public static int getLogEntryType(String jsonLogEntryType) {
		if (StringUtils.isNullOrEmpty(jsonLogEntryType)) return 0;
		if (jsonLogEntryType.equalsIgnoreCase("System")) return 1;
		if (jsonLogEntryType.equalsIgnoreCase("Error")) return 2;
		if (jsonLogEntryType.equalsIgnoreCase("Catalog")) return 3;
		if (jsonLogEntryType.equalsIgnoreCase("Tape")) return 4;
		if (jsonLogEntryType.equalsIgnoreCase("Permission")) return 5;
		if (jsonLogEntryType.equalsIgnoreCase("Login")) return 6;
		if (jsonLogEntryType.equalsIgnoreCase("Failed Login")) return 7;
		if (jsonLogEntryType.equalsIgnoreCase("Clip Update")) return 8;
		if (jsonLogEntryType.equalsIgnoreCase("Clip Viewed")) return 9;
		if (jsonLogEntryType.equalsIgnoreCase("Clip Played")) return 10;
		if (jsonLogEntryType.equalsIgnoreCase("Search")) return 11;
		if (jsonLogEntryType.equalsIgnoreCase("Media Download")) return 12;
		if (jsonLogEntryType.equalsIgnoreCase("Schema")) return 13;
		if (jsonLogEntryType.equalsIgnoreCase("Media Upload")) return 14;
		
		return 0;
	}

}
