/*
 * Installs the create_catdv.sql script the way the control panel does. The DbManager chosen for
 * the connection creates the database and converts the script into a temporary file. That file is
 * then run against the new database, and schemaVersion reads back the installed version.
 */
package telvabex.catdv.controlpanel.data;

import java.io.File;

import telvabex.common.data.DbConnectionInfo;

/**
 * Installs create_catdv.sql the way the control panel does: its DbManager for the server type
 * creates the database, converts the script and runs it. The script is read from the folder in
 * catdv.sqlscripts, by default src/main/install of this module.
 */
public class SchemaInstaller {

	public static File scriptFile() {
		// The default path is relative, so it resolves against the working directory, which is the
		// module folder when the tests run there.
		return new File(System.getProperty("catdv.sqlscripts", "src/main/install"), "create_catdv.sql");
	}

	public static void install(DbConnectionInfo info) throws Exception {
		// For H2 the same connection both creates the database and runs the script.
		install(info, info);
	}

	/**
	 * As installOrUpdateSchema does: the script connection (for MySQL an admin login with no
	 * database) creates the database, then runs the script in it.
	 */
	public static void install(DbConnectionInfo scriptInfo, DbConnectionInfo info) throws Exception {
		DbManager dbManager = DbManager.create(null, info);
		dbManager.createDatabase(scriptInfo, info);
		// Works on a new DbConnectionInfo built from scriptInfo and sets its Database to the
		// target's, so the script runs inside the database just created.
		scriptInfo = new DbConnectionInfo(scriptInfo);
		scriptInfo.Database = info.Database;
		// The converted script goes to a temporary file that is removed when the JVM exits.
		File converted = File.createTempFile("create_catdv", ".sql");
		converted.deleteOnExit();
		// The conversion targets scriptInfo's server type, which sets the SQL dialect that
		// executeScript then runs.
		dbManager.convertScript(scriptFile(), converted, scriptInfo.ServerType);
		DbManager.executeScript(scriptInfo.getUrl(), dbManager.loadFile(converted), null);
	}

	public static String schemaVersion(DbConnectionInfo info) throws Exception {
		return DbManager.getCurrentSchemaVersion(info.getUrl());
	}
}
