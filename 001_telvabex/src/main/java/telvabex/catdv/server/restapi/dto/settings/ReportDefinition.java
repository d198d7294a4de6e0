/*
 * Converts reports between settings records and the REST form. The constructor reads the query
 * text back from the record's value bytes through SettingsData, toReportSettings builds a new
 * record from a name and a query, and applyUpdate changes either one and refreshes the modified
 * time.
 */
package telvabex.catdv.server.restapi.dto.settings;

import java.nio.charset.StandardCharsets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A report: a named SQL query, kept as a settings record of type 16 whose value is the query.
 */
public class ReportDefinition
{
	/**
	 * Pairs a report's name with its results, of whatever type the caller produced.
	 */
	public static class ReportResults
	{
		public String name;
		public Object results;

		public ReportResults(String name, Object results)
		{
			this.name = name;
			this.results = results;
		}
	}

	public Integer ID;
	public String name;
	public String query;

	public ReportDefinition(SSettings settings)
	{
		ID = settings.ID;
		name = settings.name;
		query = settings.value != null ? SettingsData.getSettingsValue(settings) : null;
	}

	/**
	 * A new report record (ID -1) for all groups; name and query are required.
	 */
	public static SSettings toReportSettings(DataContext context, JSONObject jsonReport) throws Exception
	{
		SSettings settings = new SSettings(-1);
		// 16 is the number Settings maps to the type name "report".
		settings.type = 16;
		settings.userID = context.getCurrentUserID();
		settings.name = jsonReport.getMandatoryString("name");
		// The query is stored as UTF-8 bytes; unlike the other conversions, creation does not go
		// through applyUpdate.
		settings.value = jsonReport.getMandatoryString("query").getBytes(StandardCharsets.UTF_8);
		settings.modified = System.currentTimeMillis();
		return settings;
	}

	public static void applyUpdate(JSONObject jsonReport, SSettings settings)
	{
		settings.name = jsonReport.getString("name", settings.name);
		// A missing query key leaves the stored bytes unchanged.
		String query = jsonReport.getString("query");
		if (query != null)
			settings.value = query.getBytes(StandardCharsets.UTF_8);
		settings.modified = System.currentTimeMillis();
	}
}
