/*
 * Checks that ServerPreferences reads catdv.properties into fields and writes it back. The test
 * writes a properties file, has ServerConfiguration point at it, and loads it into the
 * ServerPreferences singleton. It then edits the port and the group mappings, saves, and compares
 * the new file and the ".old" backup key by key. A second load shows the edits survive. A separate
 * test round-trips DbConnectionInfo through its prefs string for each server type.
 */
package telvabex.catdv.controlpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.common.data.DbConnectionInfo;

/**
 * The control panel edits catdv.properties through ServerPreferences: a save writes the edited
 * values, keeps the keys it does not show, and the database connection survives as its prefs
 * string.
 */
class ServerPreferencesTest {

	@Test
	void saveAndLoadKeepsKeys(@TempDir Path dir) throws Exception {
		// Points the java.util.prefs user and system roots into the temporary folder, so any
		// preferences written during the test stay inside it.
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs-user").toString());
		System.setProperty("java.util.prefs.systemRoot", dir.resolve("prefs-system").toString());

		// Server type 4 with a password that holds separator characters and a percent sign, so the
		// equality checks after each load show the prefs string carries them unchanged.
		DbConnectionInfo dbInfo = new DbConnectionInfo(4);
		dbInfo.Host = "db.example.com";
		dbInfo.Password = "p;w&d=1 %";
		File propsFile = dir.resolve("catdv.properties").toFile();
		Properties original = new Properties();
		original.setProperty("reg.user", "Test User");
		original.setProperty("catdv.database", dbInfo.getPrefsString());
		original.setProperty("web.port", "8081");
		original.setProperty("webclient.loadUIFromGroup", "true");
		original.setProperty("webclient.title", "My Title");
		original.setProperty("reg.expires", "2030-01-01");
		original.setProperty("proxyPath.target1", "/media");
		original.setProperty("proxyPath.orig1", "/Volumes/Media");
		original.setProperty("ldap.map.group", "Editors && Staff");
		original.setProperty("ldap.map.catdvrole", "Editor");
		original.setProperty("ldap.map.group.1", "Admins");
		original.setProperty("ldap.map.catdvrole.1", "Admin");
		original.setProperty("custom.setting", "42");
		// The file must exist on disk before createInstance and load, because load reads it from
		// propsFile's path.
		try (var out = Files.newOutputStream(propsFile.toPath())) {
			original.store(out, null);
		}

		// createInstance has to run before getInstance, which returns the instance configured
		// here.
		ServerConfiguration.createInstance(dir.toString(), propsFile.getPath(), "jdbc:h2:mem:prefs");
		ServerPreferences prefs = ServerPreferences.getInstance();
		prefs.load();
		assertEquals("Test User", prefs.registeredUser);
		assertEquals(8081, prefs.webServerPort);
		// Two mappings come from the unsuffixed ldap.map.group/catdvrole pair and the ".1" pair.
		assertEquals(2, prefs.ldapGroupMappings.size());
		// Only the unrecognised key lands in otherProperties, as "key = value" text; the
		// webclient, reg.expires and proxyPath keys are absent from it but still survive the save.
		assertEquals("custom.setting = 42", prefs.otherProperties);
		assertEquals(dbInfo, new DbConnectionInfo(prefs.database));

		prefs.webServerPort = 8090;
		// Index 1 is the Admins/Admin mapping, so after the save both ".1" keys must be gone.
		prefs.ldapGroupMappings.remove(1);
		// save returns true when the file was written; the null argument is accepted here.
		assertTrue(prefs.save(null));

		Properties saved = load(propsFile);
		assertEquals("8090", saved.getProperty("web.port"));
		assertEquals("Test User", saved.getProperty("reg.user"));
		assertEquals("42", saved.getProperty("custom.setting"));
		// keys the panel does not show are kept as they were
		assertEquals("true", saved.getProperty("webclient.loadUIFromGroup"));
		assertEquals("My Title", saved.getProperty("webclient.title"));
		assertEquals("2030-01-01", saved.getProperty("reg.expires"));
		assertEquals("/media", saved.getProperty("proxyPath.target1"));
		assertEquals("/Volumes/Media", saved.getProperty("proxyPath.orig1"));
		// the group mappings are rewritten from the edited list
		assertEquals("Editors && Staff", saved.getProperty("ldap.map.group"));
		assertEquals("Editor", saved.getProperty("ldap.map.catdvrole"));
		assertNull(saved.getProperty("ldap.map.group.1"));
		assertNull(saved.getProperty("ldap.map.catdvrole.1"));
		// Before writing, the previous file is kept beside it with ".old" appended, and its
		// contents equal the original properties exactly.
		assertEquals(original, load(new File(propsFile.getPath() + ".old")));

		// Reloading reads the saved file again, not the edited fields.
		prefs.load();
		assertEquals(8090, prefs.webServerPort);
		assertEquals(1, prefs.ldapGroupMappings.size());
		assertEquals(dbInfo, new DbConnectionInfo(prefs.database));
		// Besides equals, the JDBC URL built from the restored info must match too.
		assertEquals(dbInfo.getUrl(), new DbConnectionInfo(prefs.database).getUrl());
	}

	@Test
	void connectionInfoSurvivesPrefsString() {
		// Covers every server type from 1 to 4, each with a space in the user name and separators
		// in the password.
		for (int type = 1; type <= 4; type++) {
			DbConnectionInfo info = new DbConnectionInfo(type);
			info.Username = "user name";
			info.Password = "a;b=c&d";
			DbConnectionInfo copy = new DbConnectionInfo(info.getPrefsString());
			assertEquals(info, copy);
			assertEquals(type, copy.ServerType);
		}
	}

	/**
	 * Reads a properties file into a new Properties object; callers compare whole files with it or
	 * look up single keys.
	 */
	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}
}
