/*
 * Installs the schema into a new MariaDB database using an admin login and checks the recorded
 * schema version. It then saves a field definition, a catalog and a clip through a server context
 * and reads them back. The database name ends in the current time in milliseconds, so repeated
 * runs get separate databases. The outer finally drops that database through the admin connection
 * whether the install, the round trip or an assertion fails, and the context is disposed in its
 * own finally before the drop.
 */
package telvabex.catdv.server.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import telvabex.catdv.controlpanel.data.DbManager_MySQL;
import telvabex.catdv.controlpanel.data.SchemaInstaller;
import telvabex.catdv.server.data.sql.SQLRepository_MySql;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.common.data.DbConnectionInfo;

/**
 * On MariaDB: create_catdv.sql installed into a new database through DbManager_MySQL, then a
 * catalog with a clip saved and read back through SQLRepository_MySql. CATDV_TEST_MARIADB holds
 * the JDBC URL of an admin login with no database, as the control panel asks for ('root').
 */
@EnabledIfEnvironmentVariable(named = "CATDV_TEST_MARIADB", matches = ".+")
class MariaDBTest {

	@Test
	void installsSchemaAndRoundTripsACatalogWithAClip() throws Exception {
		DbConnectionInfo admin = new DbConnectionInfo(System.getenv("CATDV_TEST_MARIADB"));
		// The target settings start as a copy of the admin ones, then get their own database,
		// username and password. Both sets are passed to the installer.
		DbConnectionInfo info = new DbConnectionInfo(admin);
		info.Database = "catdv_test_" + System.currentTimeMillis();
		info.Username = "catdv_test";
		info.Password = "catdv_test";
		// The version check runs before the try, so a failure here skips the drop, which is fine
		// because no database has been created yet.
		assertTrue(DbManager_MySQL.checkMySQLVersion(null, admin));
		try {
			SchemaInstaller.install(admin, info);
			assertEquals("4.54", SchemaInstaller.schemaVersion(info));

			ServerDataContext context = new ServerDataContext(new DbConnectionInfo(info), "test", "localhost", true, 3);
			try {
				// The context picks the repository class from the connection. This assertion makes
				// sure the rest of the test exercises the MySQL repository, not another one.
				assertInstanceOf(SQLRepository_MySql.class, context.getRepository());
				SFieldDefinition shotType = FieldData.createUnknownField(context, 2, "shot.type", "test");
				SCatalog catalog = new SCatalog(-1);
				catalog.name = "Holiday";
				catalog.comment = "Summer footage";
				CatalogData.saveCatalog(context, catalog, false);
				SClip clip = new SClip(context.getRepository().getNextID());
				clip.catalogID = catalog.ID;
				clip.name = "Beach";
				clip.type = "Source Clip";
				clip.tcFmt = 25;
				clip.outFrame = 250;
				SField field = new SField();
				field.fieldDefID = shotType.ID;
				field.value = "Wide";
				clip.fields = new SField[] { field };
				ClipData.insertClip(context, clip, 0);

				SClip read = ClipData.getClip(context, clip.ID, true, true);
				assertEquals("Beach", read.name);
				assertEquals(catalog.ID, read.catalogID);
				assertEquals(250, read.outFrame);
				assertEquals("Source Clip", read.type);
				assertEquals("Wide", read.fields[0].value);
				SCatalog readCatalog = CatalogData.getCatalog(context, catalog.ID, true);
				assertEquals("Summer footage", readCatalog.comment);
				assertEquals(1, readCatalog.numClips);
			}
			finally {
				context.dispose();
			}
		}
		finally {
			try (Connection conn = DriverManager.getConnection(admin.getUrl()); Statement stmt = conn.createStatement()) {
				// The database name contains only letters, digits and underscores, so it is placed
				// into the statement without quoting.
				stmt.execute("DROP DATABASE IF EXISTS " + info.Database);
			}
		}
	}
}
