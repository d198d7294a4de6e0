/*
 * Writes and reads audit log entries through the repository of the given DataContext, attributing
 * each entry to the context's current user. The short log overloads all funnel into the full one,
 * filling unused numeric arguments with -1 and the JSON data with null.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SAuditLog;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

public class AuditLog {
	/**
	 * Upper bound on the rows getLogEntries asks the repository for, whatever the time range or
	 * filter.
	 */
	private static final Integer MAX_AUDITLOG_RESULTS = 100000;
	
	/**
	 * Returns a new array on each call, in display order rather than ID order; -1 is labelled Any.
	 */
	public static IDNamePair[] getCategories() {
		return new IDNamePair[] {
			new IDNamePair(1, "System"),
			new IDNamePair(3, "Catalog"),
			new IDNamePair(4, "Tape"),
			new IDNamePair(5, "Permission"),
			new IDNamePair(6, "Login"),
			new IDNamePair(7, "Login Failed"),
			new IDNamePair(8, "Clip Edit"),
			new IDNamePair(9, "Clip View"),
			new IDNamePair(10, "Clip Playback"),
			new IDNamePair(13, "Schema"),
			new IDNamePair(12, "Download"),
			new IDNamePair(14, "Upload"),
			new IDNamePair(11, "Search"),
			new IDNamePair(2, "Error"),
			new IDNamePair(0, "Other"),
			new IDNamePair(-1,"Any")
		};
	}

	public static boolean log(DataContext context, int type, String action, String details) {
		return log(context, type, action, details, -1, -1, -1, null);
	}
	public static boolean log(DataContext context, int type, String action, String details, int numClips) {
		return log(context, type, action, details, numClips, -1, -1, null);
	}
	public static boolean log(DataContext context, int type, String action, String details, int objectType, int objectID) {
		return log(context, type, action, details, -1, objectType, objectID, null);
	}
	public static boolean log(DataContext context, int type, String action, String details, int numClips, int objectType, int objectID) {
		return log(context, type, action, details, numClips, objectType, objectID, null);
	}
	/**
	 * Never throws: any failure, including serialisation of jsonData, is printed and reported as
	 * false, so a false result is the only sign an entry was not written.
	 */
	public static boolean log(DataContext context, int type, String action, String details, int numClips, int objectType, int objectID, JSONObject jsonData) {
		try {
			SQLRepository repository = context.getRepository();
			// Only a non-null jsonData is serialised; otherwise the data column is passed as null.
			String data = ((null != jsonData) ? JSONSerializer.serialise(jsonData, true) : null);
			return repository.logAction(type, context.getCurrentUserID(), action, details, numClips, objectType, objectID, data);
		} catch(Exception ex) {
			System.out.println("addLogEntry: " + ex.toString());
			return false;
		}
	}

	public static List<SAuditLog> getLogEntries(DataContext context, long minTime, long maxTime, String logUser, int type, String filter, int objectType, int objectID, String sortBy, String sortDir) {
		SQLRepository repository = context.getRepository();
		return repository.getLogEntries(minTime, maxTime, logUser, type, filter, objectType, objectID, sortBy, sortDir, MAX_AUDITLOG_RESULTS);
	}
}
