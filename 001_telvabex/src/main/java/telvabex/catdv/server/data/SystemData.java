/*
 * Server-wide operations on the repository: schema version, the poll snapshot of catalogs,
 * settings and folders, startup and shutdown checks, housekeeping, statistics and cache-set
 * versions. startupChecks and shutdownChecks bracket the server's run by setting the repository's
 * running flag and printing statistics.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SCacheSet;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.data.DbConnectionInfo;

/** Data access operations for several miscellaneous operations */
public class SystemData {

	public static String getSchemaVersion(DataContext context) {
		SQLRepository repository = context.getRepository();
		return repository.getSchemaVersion();
	}

	public static SPollResults getPollResults(DataContext context) {
		SQLRepository repository = context.getRepository();

		SPollResults results = new SPollResults();

		// Each catalog is copied into the result rather than returned directly.
		List<SCatalog> catalogList = CatalogData.getCatalogs(context, false, false, false);
		results.catalogs = new SCatalog[catalogList.size()];
		for (int i = 0; i < results.catalogs.length; i++) {
			results.catalogs[i] = catalogList.get(i).copy();
		}

		List<SSettings> settingsList = repository.getSettingsBrief();
		results.settings = settingsList.toArray(new SSettings[settingsList.size()]);

		// Only an enterprise server reports folders and smart folders; otherwise both are empty
		// arrays, never null.
		if (ServerSettings.isEnterpriseServer()) {
			SClipList[] clipLists = repository.getClipLists(false, -1, -1, null, false);
			results.folders = new SFolder[clipLists.length];
			for (int i = 0; i < clipLists.length; i++) {
				results.folders[i] = clipLists[i].toSFolder();
			}

			results.smartFolders = QueryData.getSmartFolders(context, false);
		}
		else {
			results.folders = new SFolder[0];
			results.smartFolders = new SSmartFolder[0];
		}

		return results;
	}

	public static int startupChecks(DataContext context) throws Exception
	{
		SQLRepository repository = context.getRepository();

		// The audit entry is written before anything else, so it is recorded even if a later check
		// throws.
		AuditLog.log(context, 1, "Starting server", repository.getShortStats());

		repository.setRunning(true);

		StringBuffer buff = new StringBuffer();
		int numClips = repository.appendStats(buff);

		System.out.println(buff.toString().trim());

		String actualVersion = repository.getSchemaVersion();
		// The schema must be exactly the string "4.54"; any other value, including null, stops
		// startup with an exception.
		if (!"4.54".equals(actualVersion)) {
			throw new RuntimeException("Incorrect database schema, expected 4.54, got "+ actualVersion);
		}

		repository.validateFieldSetSettings();

		// Boolean.getBoolean is true only when the system property catdv.useRoles equals "true",
		// ignoring case.
		if (Boolean.getBoolean("catdv.useRoles")) {
			repository.validateRoles();
		}

		// Returns the clip count reported by appendStats.
		return numClips;
	}

	public static void shutdownChecks(DataContext context) {
		SQLRepository repository = context.getRepository();

		AuditLog.log(context, 1, "Stopping server", repository.getShortStats());

		// The recycle bin is emptied while the repository is still marked running; the tables are
		// flushed afterwards.
		repository.cleanRecycleBin();

		StringBuffer buff = new StringBuffer();
		repository.setRunning(false);
		repository.flushTables();
		repository.appendStats(buff);

		System.out.print(buff);
	}

	public static String performHousekeeping(DataContext context) {
		SQLRepository repository = context.getRepository();
		// Cache 5 is invalidated before housekeeping runs.
		CacheManager.invalidate(context, 5);

		return repository.performHousekeeping();
	}

	public static int appendStats(DataContext context, StringBuffer buffer) {
		SQLRepository repository = context.getRepository();
		return repository.appendStats(buffer);
	}

	public static List<SCacheSet> getCacheSets(DataContext context) {
		SQLRepository repository = context.getRepository();
		return repository.getCacheSets();
	}

	public static void incrementCacheSetVersion(DataContext context, int cacheSetId) {
		SQLRepository repository = context.getRepository();
		repository.incrementCacheSetVersion(cacheSetId);
	}

	public static char getShortDatabaseType(DbConnectionInfo dbConnInfo) {
		// '?' is returned when no connection info is given.
		char dbType = '?';
		if (dbConnInfo != null) {
			dbType = dbConnInfo.getShortType();
		}
		return dbType;
	}
}
