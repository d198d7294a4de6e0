/*
 * Serves report definitions, which are kept as settings records of one type, and runs their
 * queries. GET lists all such records or returns one, and /reports/{id}/results runs that
 * definition's query through the request's SQLRepository. Every by-ID method checks that the
 * settings record exists and has the report type before using it, so these handlers never read,
 * change or delete settings of another type. POST converts JSON into settings and saves it. PUT
 * merges JSON into the loaded record and saves it.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.dto.settings.ReportDefinition;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;

public class ReportHandler extends SerializedRequestHandler<CatDVRestRequestContext> {


	@Override
	public Object processGet(CatDVRestRequestContext context) throws Exception {
		
		// The repository is used only for the results sub-path.
		SQLRepository repository = context.getRepository();


		// GET /reports
		
		String[] pathElements = context.getPathElements();
		
		if(context.getFirstSelector() == null) {
			
			// Get a list of all report definitions (settings type 16 = REPORT)

			List<ReportDefinition> reports = new ArrayList<>();
			
			List<SSettings> reportSettingsList = SettingsData.findSettings(context, (short) 16, null, -1);
			
			for(SSettings reportSettings: reportSettingsList) {
				// Each matching settings record is wrapped as a ReportDefinition with no further
				// filtering.
				reports.add(new ReportDefinition(reportSettings));
			}
			
			return reports;
		}
		
		
		// GET /reports/:reportSettingsId
		
		int reportSettingsId = context.getFirstSelectorAsInteger();
		
		// A missing record yields NotFoundException, and a record of the wrong type yields
		// IllegalArgumentException.
		SSettings reportSettings = SettingsData.getSettings(context, reportSettingsId);
		if(reportSettings == null) throw new NotFoundException(context);
		
		if(reportSettings.type != 16) {
			throw new IllegalArgumentException("Settings id:" + reportSettingsId + " is not of type 'REPORT'");
		}
		
		// Built before the results test, so the plain GET and the results run share the same
		// parsed definition.
		ReportDefinition report = new ReportDefinition(reportSettings);

		
		// GET /reports/:reportSettingsId/results
		
		if(pathElements.length == 3  &&  pathElements[2].equals("results")) {
			
			// A definition whose query is null or empty is rejected before anything is sent to the
			// repository.
			if(StringUtils.isNullOrEmpty(report.query)) {
				throw new IllegalArgumentException("Report definition id:" + reportSettingsId + " has no query definition");
			}
			
			// The rows from runReport are returned together with the report's name.
			return new ReportDefinition.ReportResults(report.name, repository.runReport(report.query));
		}
		
		return report;
	}


	@Override
	public Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonReportSettings = postData.getJSONObject();
		
		// All conversion, including setting the settings type, is left to
		// ReportDefinition.toReportSettings.
		SSettings reportSettings = ReportDefinition.toReportSettings(context, jsonReportSettings);
		
		return SettingsData.saveSettings(context, reportSettings);
	}


	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {

		Integer reportSettingsId = context.getFirstSelectorAsInteger();
		if(reportSettingsId == null)  throw new IllegalArgumentException("missing report id");
		
		
		SSettings reportSettings = SettingsData.getSettings(context, reportSettingsId);
		if(reportSettings == null) throw new NotFoundException(context);
		
		if(reportSettings.type != 16) {
			throw new IllegalArgumentException("Settings id:" + reportSettingsId + " is not of type 'REPORT'");
		}

		JSONObject jsonSettings = postData.getJSONObject();
		
		// applyUpdate changes the loaded record in place, and the same record is then saved.
		ReportDefinition.applyUpdate(jsonSettings, reportSettings);
		
		return SettingsData.saveSettings(context, reportSettings);
	}

	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		Integer reportSettingsId = context.getFirstSelectorAsInteger();
		if(reportSettingsId == null)  throw new IllegalArgumentException("missing report id");
		
		
		SSettings reportSettings = SettingsData.getSettings(context, reportSettingsId);
		if(reportSettings == null) throw new NotFoundException(context);
		
		if(reportSettings.type != 16) {
			throw new IllegalArgumentException("Settings id:" + reportSettingsId + " is not of type 'REPORT'");
		}
	
		SettingsData.deleteSettings(context, reportSettingsId);
		
		// Always answers 1 once deleteSettings returns, whatever that call reports.
		return 1;
	}
}
