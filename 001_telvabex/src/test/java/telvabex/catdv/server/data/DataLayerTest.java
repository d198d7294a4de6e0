/*
 * Runs the server data layer against one in-memory H2 database that all tests in the class share.
 * setUp installs the schema once, opens a server context and creates the field definition that
 * several tests attach to clips. The helpers save catalogs and clips through CatalogData and
 * ClipData, and each test then reads back only the rows it created. Because data built by one test
 * stays for the next, every test uses its own catalog and clip names. The recycle-bin property is
 * set before the install and the context, and tearDown disposes the context before clearing the
 * property.
 */
package telvabex.catdv.server.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.controlpanel.data.SchemaInstaller;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnectionInfo;

/**
 * The data layer on H2, with the schema installed by the control panel's own path: catalogs
 * with their clips, clip queries, permissions, the audit log, and housekeeping with the recycle
 * bin. The context is a server one, so the repository works as the system user until a test
 * hands it another user, as a login does.
 */
class DataLayerTest {

	/**
	 * Shared connection settings. The per-user context and the raw JDBC connection in the
	 * housekeeping test use them, so they reach the same database.
	 */
	private static DbConnectionInfo info;
	/**
	 * Shared context that every test uses unless it builds its own. Its user stays the system
	 * user, which the audit test relies on when it expects user ID 0.
	 */
	private static ServerDataContext context;
	/**
	 * Created once in setUp. The query test filters on its ID, so all clips made with
	 * field(shotType, ...) are candidates for those field terms.
	 */
	private static SFieldDefinition shotType;

	@BeforeAll
	static void setUp() throws Exception {
		// The deletion test expects deleted clips to move to catalog 0 rather than vanish, so the
		// property is in place before anything reads it. tearDown removes it so later test classes
		// in the same JVM don't inherit it.
		System.setProperty("catdv.useRecycleBin", "true");
		// With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database for the life of the JVM. Without
		// it, the schema installed here would be lost once the installer closed its connection,
		// and later connections to the URL would open an empty database.
		info = new DbConnectionInfo("jdbc:h2:mem:datalayer;DB_CLOSE_DELAY=-1");
		SchemaInstaller.install(info);
		context = new ServerDataContext(new DbConnectionInfo(info), "test", "localhost", true, 3);
		// The definition's ID is what field() copies into each SField. The query terms later refer
		// to the same ID.
		shotType = FieldData.createUnknownField(context, 2, "shot.type", "test");
	}

	@AfterAll
	static void tearDown() {
		context.dispose();
		System.clearProperty("catdv.useRecycleBin");
	}

	/**
	 * saveCatalog fills in the ID of the object built with -1. The returned catalog is the same
	 * object, so callers use catalog.ID directly as a clip's catalogID.
	 */
	private static SCatalog newCatalog(String name, int groupID, String comment) {
		SCatalog catalog = new SCatalog(-1);
		catalog.name = name;
		catalog.groupID = groupID;
		catalog.comment = comment;
		CatalogData.saveCatalog(context, catalog, false);
		return catalog;
	}

	/**
	 * Unlike catalogs, clips take their ID from getNextID before insert. The fixed type, timecode
	 * format and out frame mean only the name, notes, media and fields differ between tests. With
	 * no fields passed, the varargs array is empty, not null.
	 */
	private static SClip newClip(SCatalog catalog, String name, String notes, int sourceMediaID, SField... fields) {
		SClip clip = new SClip(context.getRepository().getNextID());
		clip.catalogID = catalog.ID;
		clip.name = name;
		clip.notes = notes;
		clip.type = "Source Clip";
		clip.tcFmt = 25;
		clip.outFrame = 250;
		clip.sourceMediaID = sourceMediaID;
		clip.fields = fields;
		ClipData.insertClip(context, clip, 0);
		return clip;
	}

	/**
	 * Links the value to its definition by ID only. The definition object itself is not attached
	 * to the field.
	 */
	private static SField field(SFieldDefinition fieldDefinition, String value) {
		SField field = new SField();
		field.fieldDefID = fieldDefinition.ID;
		field.value = value;
		return field;
	}

	/**
	 * Sorts in place and returns the same array. This lets ID lists whose order the query does not
	 * fix be compared with assertArrayEquals: sorted(7, 3, 5) gives {3, 5, 7}.
	 */
	private static int[] sorted(int... ids) {
		Arrays.sort(ids);
		return ids;
	}

	@Test
	void catalogWithClipsMediaMarkersAndFieldsIsReadBack() {
		SFieldDefinition codec = FieldData.createUnknownField(context, 4, "codec", "test");
		SSourceMedia media = new SSourceMedia(-1);
		media.file = "/Volumes/Media/beach.mov";
		media.tcFmt = 25;
		media.aspectRatio = 1.78f;
		media.fields = new SField[] { field(codec, "ProRes") };
		// insertSourceMedia fills in media.ID, which the clip below references and the read-back
		// uses.
		MediaData.insertSourceMedia(context, media, true);

		SCatalog catalog = newCatalog("Holiday", -1, "Summer footage");
		// The clip is built by hand instead of with newClip because it needs an in frame and a
		// marker.
		SClip clip = new SClip(context.getRepository().getNextID());
		clip.catalogID = catalog.ID;
		clip.name = "Beach";
		clip.type = "Source Clip";
		clip.tcFmt = 25;
		clip.inFrame = 100;
		clip.outFrame = 350;
		clip.sourceMediaID = media.ID;
		clip.fields = new SField[] { field(shotType, "Wide") };
		// The marker's frames, 120 to 140, fall inside the clip's 100 to 350 range.
		clip.markers = new SMarker[] { new SMarker(clip.ID, "Wave", "Action", 120, 140, "Big wave") };
		ClipData.insertClip(context, clip, 0);

		SClip read = ClipData.getClip(context, clip.ID, true, true);
		assertEquals("Beach", read.name);
		assertEquals(catalog.ID, read.catalogID);
		assertEquals(25, read.tcFmt);
		assertEquals(350, read.outFrame);
		assertEquals("Source Clip", read.type);
		assertEquals("Wide", read.fields[0].value);
		assertEquals(1, read.markers.length);
		assertEquals("Wave", read.markers[0].name);
		// outFrame on a marker is compared as an Integer object, so the expected value is boxed to
		// match.
		assertEquals(Integer.valueOf(140), read.markers[0].outFrame);

		SSourceMedia readMedia = MediaData.getSourceMediaWithMetadata(context, media.ID, false);
		assertEquals("/Volumes/Media/beach.mov", readMedia.file);
		assertEquals(1.78f, readMedia.aspectRatio, 0.001);
		assertEquals("ProRes", readMedia.fields[0].value);

		SCatalog readCatalog = CatalogData.getCatalog(context, catalog.ID, true);
		assertEquals("Holiday", readCatalog.name);
		assertEquals("Summer footage", readCatalog.comment);
		// numClips counts the one clip inserted above, so the count is computed from the stored
		// clips.
		assertEquals(1, readCatalog.numClips);

		// A save based on an old sequence number fails and leaves the stored clip alone
		read.name = "Beach 2";
		// A null result means the save was taken. That save moves the stored sequence number past
		// the one that read still carries.
		assertNull(ClipData.replaceClip(context, read));
		read.name = "Beach 3";
		// A non-null result means the save was rejected. The next line confirms that the stored
		// name is still the one from the first save.
		assertNotNull(ClipData.replaceClip(context, read));
		assertEquals("Beach 2", ClipData.getClip(context, clip.ID, false).name);
	}

	/**
	 * All three clip names contain "sunset" in some case. Two clips have the shot value Wide, and
	 * the News close-up has a long value, so each query below selects a different subset.
	 */
	@Test
	void clipQueryMatchesTextFieldAndCatalogTerms() {
		SCatalog news = newCatalog("News", -1, null);
		SCatalog sport = newCatalog("Sport", -1, null);
		SClip sunsetWide = newClip(news, "Sunset", "Sun going down over the sea", -1, field(shotType, "Wide"));
		SClip sunsetClose = newClip(news, "Sunset close", null, -1, field(shotType, "Close up on the horizon line"));
		SClip match = newClip(sport, "Match sunset", "Evening match", -1, field(shotType, "Wide"));

		QueryDefinition text = new QueryDefinition(false);
		// This single text term matches all three clips. Its result order is not fixed, so both
		// sides are sorted before comparing.
		text.terms = new QueryTerm[] { new QueryTerm(23, 0, "sunset", false, false, true) };
		assertArrayEquals(sorted(sunsetWide.ID, sunsetClose.ID, match.ID), sorted(ClipData.performClipIDQuery(context, text)));

		QueryDefinition wideInNews = new QueryDefinition(false);
		// The terms combine as a conjunction. The field term alone matches sunsetWide and match,
		// and the catalog term alone matches the two News clips, so only sunsetWide satisfies
		// both.
		wideInNews.terms = new QueryTerm[] { new QueryTerm(501, shotType.ID, 1, "Wide", false, false, false),
				new QueryTerm(200, 1, "News", false, false, false) };
		assertArrayEquals(new int[] { sunsetWide.ID }, ClipData.performClipIDQuery(context, wideInNews));

		// A value longer than the indexed prefix is still matched exactly
		QueryDefinition longValue = new QueryDefinition(false);
		longValue.terms = new QueryTerm[] { new QueryTerm(501, shotType.ID, 1, "Close up on the horizon line", false, false, false) };
		assertArrayEquals(new int[] { sunsetClose.ID }, ClipData.performClipIDQuery(context, longValue));

		QueryDefinition notWide = new QueryDefinition(false);
		// The field term differs from the one in wideInNews only in its second boolean. Together
		// with the text term it leaves sunsetClose, the only "sunset" clip whose shot value isn't
		// Wide.
		notWide.terms = new QueryTerm[] { new QueryTerm(501, shotType.ID, 1, "Wide", false, true, false),
				new QueryTerm(23, 0, "sunset", false, false, true) };
		assertArrayEquals(new int[] { sunsetClose.ID }, ClipData.performClipIDQuery(context, notWide));

		// This is the same definition as wideInNews, but it fetches full clips with metadata,
		// using the OR of two fetch flags. It must return the same single clip.
		SClip[] clips = ClipData.performQuery(context, wideInNews, ClipData.FETCH_DEFAULTS | ClipData.FETCH_METADATA, -1).clips;
		assertEquals(1, clips.length);
		assertEquals("Sunset", clips[0].name);
	}

	@Test
	void permissionsLimitCatalogsToTheUsersGroups() throws Exception {
		SGroup editors = new SGroup(-1);
		editors.name = "Editors";
		PermissionsData.saveGroup(context, editors);
		SGroup archive = new SGroup(-1);
		archive.name = "Archive";
		PermissionsData.saveGroup(context, archive);

		SUser user = new SUser(-1);
		user.name = "eddie";
		PermissionsData.saveUser(context, user);
		// A permission is granted for Editors only. No row is written for Archive, which is why
		// the Stored catalog is hidden below.
		PermissionsData.setPermission(context, user.ID, editors.ID, 0xff);

		SCatalog edit = newCatalog("Edit", editors.ID, "cut of the week");
		SCatalog stored = newCatalog("Stored", archive.ID, "old tapes");

		// A second context is used so that switching to the new user leaves the shared context as
		// the system user for the other tests.
		ServerDataContext userContext = new ServerDataContext(new DbConnectionInfo(info), "test", "localhost", true, 3);
		try {
			SQLRepository repository = userContext.getRepository();
			userContext.setCurrentUser(new LoginUser(repository.getUser(user.ID)), false);
			List<String> names = new ArrayList<String>();
			for (SCatalog catalog : CatalogData.getCatalogs(userContext, true, false, false)) {
				names.add(catalog.name);
			}
			assertTrue(names.contains("Edit"));
			assertTrue(!names.contains("Stored"));
			// These checks run after setCurrentUser, so they reflect the new user's grants:
			// Editors yes, Archive no. getCatalogPermission gives 0 for the Archive catalog.
			assertTrue(repository.hasPermission(1, editors.ID));
			assertTrue(!repository.hasPermission(1, archive.ID));
			assertEquals(0, repository.getCatalogPermission(stored.ID));

			// Access control selectors on the catalog's comment, owner's name and group's name
			assertEquals(1, accessible(repository, editors.ID, 2, 2, new CatalogQueryTerm.Param("%week%")));
			assertEquals(0, accessible(repository, editors.ID, 2, 2, new CatalogQueryTerm.Param("%tapes%")));
			// The group name "Archive" admits the one catalog in that group. The parameter on the
			// next line admits none.
			assertEquals(1, accessible(repository, archive.ID, 4, 1, new CatalogQueryTerm.Param("Archive")));
			assertEquals(0, accessible(repository, archive.ID, 3, 1, new CatalogQueryTerm.Param(1, -1)));
			assertTrue(edit.ID > 0);
		}
		finally {
			// Disposed in finally, so the extra context is released even when an assertion above
			// fails.
			userContext.dispose();
		}
	}

	/** Number of catalogs of the group that one access rule term admits. */
	private static int accessible(SQLRepository repository, int groupID, int catalogField, int operator, CatalogQueryTerm.Param param) {
		// The map is keyed by group ID. Each call therefore checks one group against a rule made
		// of a single term with a single parameter.
		Map<Integer, List<CatalogQueryTerm>> query = new HashMap<Integer, List<CatalogQueryTerm>>();
		query.put(groupID, Arrays.asList(new CatalogQueryTerm(catalogField, null, operator, new CatalogQueryTerm.Param[] { param })));
		return repository.preparePermissions(query);
	}

	@Test
	void auditLogRecordsActions() {
		// The time is taken before any action, so the lower time bound passed to getLogEntries
		// includes both entries written below.
		long start = System.currentTimeMillis();
		SCatalog catalog = newCatalog("Logged", -1, null);
		// The 2 passed here comes back as numClips. The 5 and the 3 are the values that the first
		// and second queries below filter on.
		assertTrue(AuditLog.log(context, 3, "Checked catalog", "all good", 2, 5, catalog.ID));

		// The "Insert catalog" entry was written by newCatalog's save, not by this test. Each list
		// is passed as the failure message, so a miss shows what was actually logged.
		List<SAuditLog> entries = AuditLog.getLogEntries(context, start, 0, null, -1, null, 5, catalog.ID, null, null);
		List<String> actions = new ArrayList<String>();
		for (SAuditLog entry : entries) {
			actions.add(entry.action);
		}
		assertTrue(actions.contains("Insert catalog"), actions.toString());
		assertTrue(actions.contains("Checked catalog"), actions.toString());

		SAuditLog checked = AuditLog.getLogEntries(context, start, 0, "test", 3, "Checked", -1, -1, null, null).get(0);
		assertEquals("all good", checked.details);
		assertEquals(2, checked.numClips);
		// userID 0 confirms that the shared context still acts as the system user.
		assertEquals(0, checked.userID);
	}

	@Test
	void deletedClipsGoToTheRecycleBinUntilHousekeepingRemovesThem() throws Exception {
		SCatalog catalog = newCatalog("Scratch", -1, null);
		SSourceMedia media = new SSourceMedia(-1);
		media.file = "/Volumes/Media/scratch.mov";
		MediaData.insertSourceMedia(context, media, false);
		// Only the first clip references the media. After the clip is purged, housekeeping is
		// expected to remove that media as well.
		SClip first = newClip(catalog, "Take 1", null, media.ID, field(shotType, "Medium"));
		SClip second = newClip(catalog, "Take 2", null, -1);

		// With the recycle bin on, deleting from a catalog returns 0 and keeps the clips with
		// catalogID 0. Later calls pass 0 to act on the bin.
		assertEquals(0, ClipData.deleteClips(context, catalog.ID, new int[] { first.ID, second.ID }, false));
		assertEquals(0, ClipData.getClip(context, first.ID, false).catalogID);
		// Clips in the recycle bin are deleted only when that is allowed
		assertEquals(1, ClipData.deleteClips(context, 0, new int[] { second.ID }, false));
		// With the final flag true, the same call returns 0 and the clip is gone for good. The 1
		// above therefore reports a delete that was not carried out.
		assertEquals(0, ClipData.deleteClips(context, 0, new int[] { second.ID }, true));
		assertNull(ClipData.getClip(context, second.ID, false));

		// Deleting a catalog moves its clips to the recycle bin too
		SCatalog gone = newCatalog("Gone", -1, null);
		SClip third = newClip(gone, "Take 3", null, -1);
		CatalogData.deleteCatalog(context, gone.ID);
		assertNull(CatalogData.getCatalog(context, gone.ID, false));
		assertEquals(0, ClipData.getClip(context, third.ID, false).catalogID);

		// Housekeeping keeps recycled clips for 14 days, then removes them with their media
		SystemData.performHousekeeping(context);
		// The first housekeeping run keeps the recycled clip, because its modifyDate is recent.
		assertNotNull(ClipData.getClip(context, first.ID, false));
		try (Connection conn = DriverManager.getConnection(info.getUrl()); Statement stmt = conn.createStatement()) {
			// The table is written directly to backdate the recycled clip by 15 days, one day past
			// the 14-day limit. Fifteen days is 15 * 24 * 3600 * 1000 = 1,296,000,000 ms. This
			// works only because the H2 URL still reaches the same in-memory database.
			stmt.executeUpdate("UPDATE clip SET modifyDate=" + (System.currentTimeMillis() - 15 * 24 * 3600 * 1000L) + " WHERE id=" + first.ID);
		}
		// The housekeeping report is kept as the failure message for the check that follows.
		String msg = SystemData.performHousekeeping(context);
		assertNull(ClipData.getClip(context, first.ID, false), msg);
		assertNull(MediaData.getSourceMedia(context, media.ID, false));
		// The third clip's modifyDate was never backdated, so it stays in the bin.
		assertNotNull(ClipData.getClip(context, third.ID, false));
	}
}
