/*
 * Drives the server's RMI API end to end through the fixture's stub, one test per area:
 * connections and polling, catalogs, queries, tapes and events, users and audit log, fields,
 * settings and views, media stores, chat, notifications, and status. Each test opens its own
 * connection through admin(), which registers a fresh SAML token and logs on as the system user.
 * Each test also builds its names with name(), so objects left on the shared server by earlier
 * tests or runs do not collide. Catalog tests seed data with importCatalog(), and unzip() decodes
 * the replies of the compressed "Z" calls. The only shared state is the static counter behind
 * name().
 */
package telvabex.catdv.server.rmiapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.ServerFixture.api;
import static telvabex.catdv.server.restapi.ServerFixture.connection;
import static telvabex.catdv.server.restapi.ServerFixture.encrypt;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.restapi.ServerFixture;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SChatChannel;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.catdv.shared.SObjectClass;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.ServerAPI;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ObjectZipper;
import telvabex.util.Timecode;

/**
 * R1-R10 and R12 (R11 is in PluginJobsTest): the RMI API of the server's own CatDVServer object,
 * called through its RMI stub. Each job begins behind the licence check, on a connection in the
 * state a licensed connect leaves, logged on as the system user through a SAML token as
 * SAMLServlet registers it. Jobs that need an enterprise licence show its refusal.
 */
class RmiJobsTest {

	/**
	 * Run-wide counter, incremented only inside the synchronized name(). r6 also reads its current
	 * value directly to suffix a field identifier.
	 */
	static int names;

	/** A connection logged on as the system user. */
	static ClientID admin() throws Exception {
		// The connection's user name, "Tests Admin", is what r2 later finds as a catalog's owner.
		// The logon name is "System".
		ClientID id = connection("Tests Admin");
		// A new token is registered on every call because r1 shows that a token logs on only once.
		// Reusing one across connections would make the second logon throw.
		String token = ServerFixture.server().registerSAMLLogin(PermissionsData.getSystemLoginUser(ServerFixture.context()));
		assertEquals("System", api().logon(id, "System", token).name);
		return id;
	}

	/** A name no other test uses. */
	static synchronized String name(String prefix) {
		// The nanoTime part varies between runs and the counter separates calls within a run. For
		// example, nanoTime ending in 12345 with names at 2 gives "R2 12345-3", because ++names
		// increments before the concatenation.
		return prefix + " " + System.nanoTime() % 100000 + "-" + ++names;
	}

	/**
	 * The cast is unchecked, so a reply of the wrong type surfaces as a ClassCastException at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	static <T> T unzip(byte[] bytes) throws Exception {
		// Reverses the encoding the Z calls are expected to use: gzip around a serialized object.
		// GZIPInputStream must wrap the bytes before ObjectInputStream is built, because its
		// constructor reads the stream header at once. Closing the outer stream closes the whole
		// chain.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
			return (T)in.readObject();
		}
	}

	@Test
	void r1ConnectLogonPollBroadcastDisconnect() throws Exception {
		ServerAPI api = api();
		// without a licence every connect is refused, before the client's details are looked at
		IllegalStateException refused = assertThrows(IllegalStateException.class, () -> api.connect("", new SConnection("Tests", "tests", "1.0", 0)));
		// The positional connect overload is refused with the same message, so the check does not
		// depend on which form a client uses.
		assertEquals("Server is down: not registered", refused.getMessage());
		assertEquals("Server is down: not registered", assertThrows(IllegalStateException.class, () -> api.connect("Tests", "tests", null, 0)).getMessage());

		// behind the check: a SAML token logs on once
		ClientID admin = connection("Tests Admin");
		String token = ServerFixture.server().registerSAMLLogin(PermissionsData.getSystemLoginUser(ServerFixture.context()));
		// The system user's ID is 0. r5 reads user 0 back as "System", and r9 and r10 see 0 as the
		// acting user.
		assertEquals(0, api.logon(admin, "System", token).ID);
		assertThrows(RuntimeException.class, () -> api.logon(admin, "System", token));

		// a local logon looks the user up, and named users need an enterprise licence; LDAP needs ldap.url
		ClientID client = connection("Tests User (Linux)");
		// A password logon through encrypt() reaches the user lookup and stops at the edition
		// check.
		assertEquals("Not supported in 'Workgroup' edition", assertThrows(RuntimeException.class, () -> api.logon(client, "System", encrypt(client, "secret"))).getMessage());
		// A name of this form takes the LDAP path, which fails because ldap.url is unset, before
		// any password check is reported.
		assertEquals("LDAP is not configured on this server (ldap.url not set)", assertThrows(RuntimeException.class, () -> api.logon(client, "someone@example.com", encrypt(client, "x"))).getMessage());
		// a legacy (hashed password) logon is refused to a non-worker client
		assertEquals("You are logging on with an old client", assertThrows(RuntimeException.class, () -> api.logon(client, "System", 0)).getMessage());
		// A fresh token logs this second connection on, so it can poll and appear as logged on in
		// the connection list below.
		assertEquals("System", api.logon(client, "System", ServerFixture.server().registerSAMLLogin(PermissionsData.getSystemLoginUser(ServerFixture.context()))).name);
		// Filtering on catdvUser keeps only the connection that completed a logon. get() throws if
		// none is listed.
		SConnection listed = Arrays.stream(api.getConnections()).filter(c -> c.user.equals("Tests User (Linux)") && c.catdvUser != null).findFirst().get();
		assertEquals("System", listed.catdvUser);
		// The fixture connects over loopback, so the recorded host is 127.0.0.1.
		assertEquals("127.0.0.1", listed.actualHost);

		// broadcast and poll
		long before = api.getLastUpdateTime();
		String hello = name("Hello");
		// r5 shows this argument pattern logged as "Broadcast message to all", so the client
		// connection receives it.
		api.broadcastMessage(admin, hello, -1, -1, 0);
		SPollResults poll = api.pollServer(client);
		// The unique text picks out this broadcast among any others queued for the client. The
		// sender fields must name the admin's logon user and host.
		assertTrue(Arrays.stream(poll.messages).anyMatch(m -> m.message.equals(hello) && m.fromUser.equals("System") && m.fromHost.equals(admin.host)));
		// The compressed poll is checked only for the same message count as the plain poll, not
		// for identical contents.
		SPollResults zipped = unzip(api.pollServerZ(client));
		assertEquals(poll.messages.length, zipped.messages.length);
		assertTrue(api.getLastUpdateTime() >= before);

		// disconnect: the connection is gone
		api.disconnect(client);
		// After disconnect the ClientID is no longer recognised, and any call on it is reported as
		// a stale session.
		assertEquals("Stale session - please log on again", assertThrows(RuntimeException.class, () -> api.pollServer(client)).getMessage());
		// The connection is identified by the lastPinged value captured before disconnecting,
		// since its user name alone is shared with other tests.
		assertFalse(Arrays.stream(api.getConnections()).anyMatch(c -> c.user.equals("Tests User (Linux)") && c.lastPinged == listed.lastPinged));
	}

	/** A catalog file as a client sends it to importCatalog: a catalog, two media with a thumbnail, and three clips. */
	static SCatalog importCatalog(ClientID id, String name) throws Exception {
		// IDs in the file are local to it: catalog 1, media 2 and 3, thumbnail 4, clips 10 to 12.
		// They serve only as cross-references, and callers use the IDs of the returned catalog and
		// of later queries.
		SCatalog catalog = new SCatalog(1);
		catalog.comment = "imported";
		SSourceMedia a = new SSourceMedia(2), b = new SSourceMedia(3);
		a.file = "/media/" + name + "/a.mov";
		b.file = "/media/" + name + "/b.mov";
		a.end = b.end = 250;
		a.tcFmt = b.tcFmt = Timecode.PAL_FORMAT;
		SThumbnail thumbnail = new SThumbnail(4);
		// Ties the thumbnail to media 2 by its local ID.
		thumbnail.mediaID = 2;
		thumbnail.jpegData = new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xD9 };
		// Row order matters: the catalog first, then media, then the thumbnail, with the three
		// nulls filled by clips in slots 4 to 6.
		Object[] rows = { catalog, a, b, thumbnail, null, null, null };
		String[] names = { "Sunset", "Sunrise", "Night" }, status = { "Good", "Bad", "Good" };
		// Traced: i=0 gives "Sunset", Good, media 2, poster 4, out 100; i=1 gives "Sunrise", Bad,
		// media 2, no poster, out 200; i=2 gives "Night", Good, media 3, out 300. r3's counts
		// follow from this.
		for (int i = 0; i < 3; i++) {
			SClip clip = new SClip(10 + i);
			clip.name = names[i] + " " + name;
			clip.status = status[i];
			clip.notes = "notes " + i;
			clip.sourceMediaID = i == 2 ? 3 : 2;
			// -1 means no poster, so only the Sunset clip carries a thumbnail.
			clip.posterID = i == 0 ? 4 : -1;
			clip.outFrame = 100 * (i + 1);
			clip.tcFmt = Timecode.PAL_FORMAT;
			clip.type = "Source Clip";
			rows[4 + i] = clip;
		}
		// The catalog takes the given name, and the returned object carries the server-assigned ID
		// that the tests query with.
		return api().importCatalog(id, name, ObjectZipper.zip(rows));
	}

	/**
	 * r2 passes -1 here and still finds the new catalog by clip name. The other tests pass a real
	 * catalog ID to confine the terms to it.
	 */
	static QueryDefinition inCatalog(int catalogID, QueryTerm... terms) {
		QueryDefinition query = new QueryDefinition(catalogID, null, -1);
		query.terms = terms;
		return query;
	}

	@Test
	void r2Catalogs() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		String name = name("R2");
		SCatalog imported = importCatalog(id, name);
		assertEquals(name, imported.name);
		assertEquals("Tests Admin", imported.owner);
		// The list reports the clip count, 3, so the import stored every clip row.
		assertTrue(Arrays.stream(api.getCatalogs(id)).anyMatch(c -> c.ID == imported.ID && c.numClips == 3));
		SCatalog[] zipped = unzip(api.getCatalogsZ(id));
		assertTrue(Arrays.stream(zipped).anyMatch(c -> c.ID == imported.ID));
		// find: the catalogs holding clips that match
		SCatalog[] found = api.findCatalogs(id, inCatalog(-1, new QueryTerm(1, 2, "Sunrise " + name, false, false, false)));
		// Because the clip name carries the run-unique suffix, exactly one catalog can match.
		assertEquals(1, found.length);
		assertEquals(imported.ID, found[0].ID);
		// open
		SCatalog opened = api.getCatalog(id, imported.ID);
		assertEquals("imported", opened.comment);
		assertEquals(3, opened.numClips);
		// An unknown catalog ID yields null, not an exception.
		assertNull(api.getCatalog(id, -1));

		// publish changes: edit one clip, add one, delete one, and update the catalog
		SClip[] clips = api.performQuery(id, inCatalog(imported.ID)).clips;
		assertEquals(3, clips.length);
		SClip edited = Arrays.stream(clips).filter(c -> c.name.startsWith("Sunset")).findFirst().get();
		SClip deleted = Arrays.stream(clips).filter(c -> c.name.startsWith("Night")).findFirst().get();
		edited.notes = "edited";
		// The new clip gets an ID unlike any fetched one and is checked afterwards by name, not by
		// ID.
		SClip added = new SClip(-5);
		added.catalogID = imported.ID;
		added.name = "Added " + name;
		added.tcFmt = Timecode.PAL_FORMAT;
		added.type = "Source Clip";
		opened.comment = "published";
		SChangeSet changes = new SChangeSet();
		changes.catalog = opened;
		changes.changedClips = new SClip[] { edited, added };
		changes.deletedClips = new int[] { deleted.ID };
		SFailedChanges failed = api.publishChanges(id, changes);
		// No failed clips is shown as a null or empty array. The server's message is given as the
		// failure text.
		assertTrue(failed.updatedClips == null || failed.updatedClips.length == 0, failed.message);
		SClip[] after = api.performQuery(id, inCatalog(imported.ID)).clips;
		// Three clips before, one deleted, one added: three again.
		assertEquals(3, after.length);
		assertTrue(Arrays.stream(after).anyMatch(c -> c.ID == edited.ID && "edited".equals(c.notes)));
		assertTrue(Arrays.stream(after).anyMatch(c -> c.name.equals("Added " + name)));
		assertFalse(Arrays.stream(after).anyMatch(c -> c.ID == deleted.ID));
		assertEquals("published", api.getCatalog(id, imported.ID).comment);
		// the 7-argument form of a client that sends no change set
		api.publishChanges(id, null, new SClip[] { after[0] }, null, null, null, null);
		opened = api.getCatalog(id, imported.ID);
		opened.comment = "updated";
		api.updateCatalog(id, opened);
		assertEquals("updated", api.getCatalog(id, imported.ID).comment);

		// Touching one existing clip reports a count of 1.
		assertEquals(1, api.touchClip(id, edited.ID));
		assertNotNull(api.deleteCatalog(id, imported.ID));
		// Deleting makes the catalog unreachable both by ID and in the list.
		assertNull(api.getCatalog(id, imported.ID));
		assertFalse(Arrays.stream(api.getCatalogs(id)).anyMatch(c -> c.ID == imported.ID));
	}

	@Test
	void r3Queries() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		String name = name("R3");
		int catalogID = importCatalog(id, name).ID;
		QueryDefinition good = inCatalog(catalogID, new QueryTerm(29, 1, "Good", false, false, false));
		// Two of the three imported clips, Sunset and Night, carry "Good".
		assertEquals(2, api.getQueryCount(id, good));
		SResultSet results = api.performQuery(id, good);
		assertEquals(2, results.clips.length);
		// The Good clips use media 2 and media 3, so two media are returned. Only Sunset has a
		// poster, so one thumbnail is returned.
		assertEquals(2, results.sourceMedias.length);
		assertEquals(1, results.thumbnails.length);
		// The no-thumbnail and compressed variants must return the same clip count for the same
		// query.
		assertEquals(2, api.performQueryNoThumbs(id, good, 0).clips.length);
		assertEquals(2, ((SResultSet)unzip(api.performQueryNTZ(id, good, 0))).clips.length);
		assertEquals(2, ((SResultSet)unzip(api.performQueryNTP(id, good, 0))).clips.length);
		// Each term matches one clip. A count of 2 shows the two terms are combined so that a clip
		// matching either one counts.
		QueryDefinition either = inCatalog(catalogID, new QueryTerm(1, 2, "Sunset", true, false, false), new QueryTerm(1, 2, "Night", true, false, false));
		assertEquals(2, api.getQueryCount(id, either));

		SClip sunset = Arrays.stream(results.clips).filter(c -> c.name.startsWith("Sunset")).findFirst().get();
		// The posterID now refers to the server's thumbnail. Its four bytes are the ones sent in
		// importCatalog.
		SThumbnail[] thumbnails = api.getThumbnails(id, new int[] { sunset.posterID });
		assertEquals(4, thumbnails[0].jpegData.length);
		assertEquals(1, ((SThumbnail[])unzip(api.getThumbnailsZ(id, new int[] { sunset.posterID }))).length);
		assertEquals(1, api.performClipQuery(id, new int[] { sunset.ID }, true).clips.length);
		assertEquals("Sunset " + name, ((SResultSet)unzip(api.performClipQueryZ(id, new int[] { sunset.ID }, false))).clips[0].name);

		// Values come back distinct and sorted: "Bad" precedes "Good" although Good clips were
		// imported first.
		assertEquals(Arrays.asList("Bad", "Good"), Arrays.asList(api.getDistinctValues(id, 29, catalogID, -1)));
		assertEquals(2, ((String[])unzip(api.getDistinctValuesZ(id, 29, catalogID, -1))).length);
		// One value per clip in the catalog, three in all, including the Sunrise clip's notes.
		Object[] notes = api.getColumnValues(id, inCatalog(catalogID), 3);
		assertEquals(3, notes.length);
		assertTrue(Arrays.asList(notes).contains("notes 1"));
	}

	@Test
	void r4TapesAndEvents() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		String tape = name("R4");
		STapeInfo info = new STapeInfo(-1);
		info.tapeName = tape;
		info.description = "first";
		api.saveTapeInfo(id, info);
		// Lookup by name with ID -1. The next line looks up by ID with a null name.
		STapeInfo saved = api.getTapeInfo(id, -1, tape);
		assertEquals("first", saved.description);
		assertEquals(tape, api.getTapeInfo(id, saved.ID, null).tapeName);
		assertTrue(Arrays.stream(api.getTapeInfos(id)).anyMatch(t -> t.tapeName.equals(tape)));
		TapeQuery query = new TapeQuery();
		query.tapeName = tape;
		assertEquals(1, api.findTapeInfos(id, query).length);
		saved.description = "second";
		STapeInfo other = new STapeInfo(-1);
		other.tapeName = tape + " B";
		// "saved" already exists and is updated; "other" is new and is inserted. The reply counts
		// each kind.
		assertEquals("1 tapes inserted, 1 updated", api.saveTapeInfos(id, new STapeInfo[] { saved, other }));
		assertEquals("second", api.getTapeInfo(id, -1, tape).description);
		// Renaming onto an existing tape name is refused.
		assertEquals("Tape '" + tape + "' already exists", assertThrows(RuntimeException.class, () -> api.renameTapeInfo(id, tape + " B", tape)).getMessage());
		// No clips refer to this tape, hence "(0 clips)".
		assertEquals("Renamed tape '" + tape + " B' to '" + tape + " C' (0 clips)", api.renameTapeInfo(id, tape + " B", tape + " C"));
		api.deleteTapeInfo(id, tape + " C", false);
		assertNull(api.getTapeInfo(id, -1, tape + " C"));

		// events, published with a catalog's changes
		SCatalog catalog = importCatalog(id, name("R4 catalog"));
		// The event is sent inside a change set with its catalog rather than through a call of its
		// own.
		SEvent event = new SEvent(-2);
		event.catalogID = catalog.ID;
		event.name = tape + " event";
		event.startTime = 1000;
		event.endTime = 2000;
		SChangeSet changes = new SChangeSet();
		changes.catalog = catalog;
		changes.events = new SEvent[] { event };
		api.publishChanges(id, changes);
		EventQuery events = new EventQuery();
		events.name = tape + " event";
		SEvent[] found = api.findEvents(id, events);
		// The unique tape-based name makes this the only match, and it keeps the catalog it was
		// published with.
		assertEquals(1, found.length);
		assertEquals(catalog.ID, found[0].catalogID);
	}

	@Test
	void r5UsersGroupsRolesPermissionsAndAuditLog() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		// named users, groups and roles need an enterprise licence
		SGroup group = new SGroup(-1);
		group.name = name("R5");
		SRole role = new SRole(-1);
		role.name = name("R5");
		SUser user = new SUser(-1);
		user.name = name("r5");
		// Every call in the list, whatever its arguments, must fail with the same edition message.
		for (Executable call : new Executable[] { () -> api.getUsers(id, -1), () -> api.saveUser(id, user), () -> api.deleteUser(id, 99),
				() -> api.getGroups(id, 0), () -> api.getGroup(id, 0), () -> api.saveGroup(id, group), () -> api.deleteGroup(id, 99),
				() -> api.getRoles(id, -1), () -> api.getRole(id, 1), () -> api.saveRole(id, role), () -> api.deleteRole(id, 99),
				() -> api.getPermissions(id, 0, 0), () -> api.getRolePermissions(id, 1, 0), () -> api.setRolePermission(id, 1, 0, 1), () -> api.deleteRolePermission(id, 1, 0) })
			assertEquals("Not supported in 'Workgroup' edition", assertThrows(RuntimeException.class, call).getMessage());
		// Reading a single user is still allowed without the enterprise licence.
		assertEquals("System", api.getUser(id, 0).name);
		// roles are in use here, so old-style permissions are refused
		assertEquals("Old-style permissions are disabled, use roles instead", assertThrows(RuntimeException.class, () -> api.setPermission(id, 0, 0, 1)).getMessage());
		assertEquals("Old-style permissions are disabled, use roles instead", assertThrows(RuntimeException.class, () -> api.deletePermission(id, 0, 0)).getMessage());
		assertEquals("true", api.getProperty("supportsRoles"));

		// the audit log
		long start = System.currentTimeMillis();
		String message = name("R5 message");
		api.broadcastMessage(id, message, -1, -1, 0);
		// The unique message text narrows the log to exactly this broadcast.
		SAuditLog[] entries = api.getLogEntries(id, start, 0, null, 0, message, -1);
		assertEquals(1, entries.length);
		assertEquals("Broadcast message to all", entries[0].action);
		assertTrue(entries[0].logUser.contains("[System]"), entries[0].logUser);
		// Widening the filter still finds at least the entry just written.
		assertTrue(api.getLogEntries(id, start, 0, null, -1, null, -1).length >= 1);
	}

	@Test
	void r6FieldsPicklistsObjectClassesAndUsages() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		// get() throws if the server has no class with identifier "clip". Its ID places the group
		// and fields below.
		SObjectClass clipClass = Arrays.stream(api.getObjectClasses(id)).filter(c -> c.identifier.equals("clip")).findFirst().get();
		SFieldGroup group = new SFieldGroup();
		group.name = name("R6");
		group.objectClassID = clipClass.ID;
		group.identifierPrefix = "r6";
		// The save returns the new group's ID, which the fields then refer to.
		int groupID = api.saveFieldGroup(id, group);
		assertTrue(Arrays.stream(api.getFieldGroups(id)).anyMatch(g -> g.ID == groupID && g.name.equals(group.name)));

		SFieldDefinition field = new SFieldDefinition();
		field.memberOfClassID = clipClass.ID;
		field.fieldGroupID = groupID;
		// The counter suffix keeps the identifier distinct from fields saved by earlier tests in
		// the same run.
		field.identifier = "r6.colour" + names;
		field.name = "Colour";
		field.fieldType = 1;
		field.isEditable = field.isSearchable = true;
		int fieldID = api.saveFieldDefinition(id, field);
		SFieldDefinition saved = api.getFieldDefinition(id, fieldID);
		assertEquals(field.identifier, saved.identifier);
		// The server records where a definition came from; one saved through this API reads "RMI
		// client".
		assertEquals("RMI client", saved.origin);
		assertEquals(1, api.getFieldDefinitions(id, groupID, null, null, true, false, false).length);

		SPicklist picklist = new SPicklist();
		picklist.fieldDefID = fieldID;
		picklist.values = new String[] { "Red", "Green" };
		api.savePicklist(id, picklist);
		assertEquals(Arrays.asList("Red", "Green"), Arrays.asList(api.getPicklist(id, fieldID).values));
		// The picklist is found among all picklists by the field definition it is attached to.
		assertTrue(Arrays.stream(api.getPicklists(id, true)).anyMatch(p -> Integer.valueOf(fieldID).equals(p.fieldDefID)));
		assertNotNull(api.getFieldUsages(id, fieldID, clipClass.ID, -1));

		SFieldDefinition other = new SFieldDefinition();
		other.memberOfClassID = clipClass.ID;
		other.fieldGroupID = groupID;
		other.identifier = field.identifier + "b";
		other.name = "Colour B";
		other.fieldType = 1;
		int otherID = api.saveFieldDefinition(id, other);
		// No clip uses the second field yet, so replacing it changes nothing and returns 0.
		assertEquals(0, api.replaceFieldDefinition(id, otherID, fieldID, clipClass.ID, -1, false));
		api.deleteFieldDefinition(id, otherID, false);
		// After the first delete, the same ID is reported as not found.
		assertEquals("Not Found", assertThrows(RuntimeException.class, () -> api.deleteFieldDefinition(id, otherID, false)).getMessage());
		// a field used by two clips is in use: without force nothing is deleted
		SField red = new SField();
		red.fieldDefID = fieldID;
		red.value = "Red";
		// A fresh catalog supplies clips; only the first two of its three are given the field
		// value.
		SClip[] clips = Arrays.copyOf(api.performQuery(id, inCatalog(importCatalog(id, name("R6")).ID)).clips, 2);
		for (SClip clip : clips) clip.fields = new SField[] { red };
		api.publishChanges(id, null, clips, null, null, null, null);
		// With the field set on two clips and force false, the delete is refused and the
		// definition stays.
		assertEquals("In use", assertThrows(RuntimeException.class, () -> api.deleteFieldDefinition(id, fieldID, false)).getMessage());
		assertNotNull(api.getFieldDefinition(id, fieldID));
		// Force true deletes the field even though clips use it, which then lets its group be
		// deleted.
		api.deleteFieldDefinition(id, fieldID, true);
		api.deleteFieldGroup(id, groupID);
		assertFalse(Arrays.stream(api.getFieldGroups(id)).anyMatch(g -> g.ID == groupID));
	}

	@Test
	void r7SettingsFoldersSmartFoldersAndViews() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		String name = name("R7");
		SSettings settings = new SSettings(-1);
		settings.type = 9;
		settings.name = name;
		settings.groupID = 0;
		settings.value = "<PREFS/>".getBytes("UTF-8");
		int settingsID = api.saveSettings(id, settings);
		// Found by type and by the unique name, which gives exactly one settings record.
		SSettings[] found = api.getSettings(id, (short)9, name, -1);
		assertEquals(1, found.length);
		assertEquals(settingsID, found[0].ID);
		assertEquals(1, ((SSettings[])unzip(api.getSettingsZ(id, (short)9, name, -1))).length);
		assertEquals("<PREFS/>", new String(api.getSettings(id, settingsID).value, "UTF-8"));
		// Settings ID 0 is the protected field set and cannot be deleted.
		assertEquals("Can't delete the primary field set ('All Fields')", assertThrows(RuntimeException.class, () -> api.deleteSettings(id, 0)).getMessage());

		SFolder folder = new SFolder(-1);
		folder.name = name;
		SSmartFolder smartFolder = new SSmartFolder(-1);
		smartFolder.name = name;
		smartFolder.query = "<QUERY></QUERY>";
		// deleting settings, shared folders and smart folders need an enterprise licence (listing smart folders gives none)
		assertNull(api.getSmartFolders(id, -1, -1));
		for (Executable call : new Executable[] { () -> api.deleteSettings(id, settingsID), () -> api.getFolders(id, -1, -1, -1), () -> api.getFolder(id, 1),
				() -> api.saveFolder(id, folder), () -> api.deleteFolder(id, 1), () -> api.getSmartFolder(id, 1), () -> api.saveSmartFolder(id, smartFolder), () -> api.deleteSmartFolder(id, 1) })
			assertEquals("Not supported in 'Workgroup' edition", assertThrows(RuntimeException.class, call).getMessage());

		SViewSet viewSet = new SViewSet(-1, 2, 1, name);
		int viewSetID = api.saveViewSet(id, viewSet);
		SViewDefinition view = new SViewDefinition(-1);
		view.viewSetID = viewSetID;
		view.objectClassID = 2;
		view.viewDefType = 1;
		view.name = name + " view";
		SViewField field = new SViewField(-1);
		field.attributeID = "NM1";
		// One field referring to attribute "NM1" is stored with the view.
		view.fields = Arrays.asList(field);
		int viewID = api.saveViewDefinition(id, view);
		SViewDefinition savedView = api.getViewDefinition(id, viewID);
		assertEquals(name + " view", savedView.name);
		// Read straight from ViewData, not through the API, to show the field row was written.
		List<SViewField> fields = ViewData.getFields(ServerFixture.context(), viewID);
		assertEquals(1, fields.size());
		assertEquals("NM1", fields.get(0).attributeID);
		SViewSet listed = Arrays.stream(api.getViewSets(id, 1, true)).filter(v -> v.ID == viewSetID).findFirst().get();
		assertEquals(1, listed.viewDefinitions.size());
		api.deleteViewDefinition(id, viewID);
		assertNull(api.getViewDefinition(id, viewID));
		// Deleting the view also removes its field rows.
		assertTrue(ViewData.getFields(ServerFixture.context(), viewID).isEmpty());
		api.deleteViewSet(id, viewSetID);
		assertFalse(Arrays.stream(api.getViewSets(id, 1, false)).anyMatch(v -> v.ID == viewSetID));
	}

	@Test
	void r8MediaStoresAndPathTypes() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		SMediaStorePathType type = new SMediaStorePathType();
		type.mediaType = "video";
		type.target = name("R8 proxies");
		// The saved type comes back with its new ID. The store path below refers to that ID.
		SMediaStorePathType savedType = api.saveMediaStorePathType(id, type);
		assertTrue(savedType.ID > 0);
		assertTrue(Arrays.stream(api.getMediaStorePathTypes(id)).anyMatch(t -> t.ID == savedType.ID && t.target.equals(type.target)));

		SMediaStore store = new SMediaStore();
		store.name = name("R8");
		SMediaStorePath path = new SMediaStorePath();
		path.path = "/media/r8";
		path.mediaStorePathTypeID = savedType.ID;
		store.paths = Arrays.asList(path);
		SMediaStore saved = api.saveMediaStore(id, store);
		assertTrue(saved.ID > 0);
		SMediaStore listed = Arrays.stream(api.getMediaStores(id)).filter(m -> m.ID == saved.ID).findFirst().get();
		assertEquals(store.name, listed.name);
		// The store, whose path refers to the type, is removed before the type.
		api.deleteMediaStore(id, saved.ID);
		assertFalse(Arrays.stream(api.getMediaStores(id)).anyMatch(m -> m.ID == saved.ID));
		api.deleteMediaStorePathType(id, savedType.ID);
		assertFalse(Arrays.stream(api.getMediaStorePathTypes(id)).anyMatch(t -> t.ID == savedType.ID));
	}

	@Test
	void r9Chat() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		SChatChannel channel = new SChatChannel();
		channel.name = name("R9");
		SChatChannel saved = api.saveChatChannel(id, channel);
		assertTrue(saved.ID > 0);
		// The creator is the logged-on system user, ID 0.
		assertEquals(0, saved.createdByUserID);
		assertEquals(channel.name, api.getChatChannel(id, saved.ID).name);
		assertTrue(Arrays.stream(api.getChatChannels(id)).anyMatch(c -> c.ID == saved.ID));

		SChatMessageBox box = new SChatMessageBox();
		box.userID = 0;
		box.chatChannelID = saved.ID;
		SChatMessageBox savedBox = api.saveChatMessageBox(id, box);
		// A second message box for the same channel is refused.
		assertEquals("MessageBox already exists", assertThrows(RuntimeException.class, () -> api.saveChatMessageBox(id, box(saved.ID))).getMessage());
		// chatChannelID is compared as an Integer object, so the expected value is boxed as well.
		assertEquals(Integer.valueOf(saved.ID), api.getChatMessageBox(id, savedBox.ID).chatChannelID);
		assertTrue(Arrays.stream(api.getChatMessageBoxes(id)).anyMatch(b -> b.ID == savedBox.ID));

		api.postChatMessage(id, savedBox, 0, "Hello " + channel.name);
		// The boolean is true here. After the delete below, a read with false returns no messages.
		SChatMessage[] messages = api.getChatMessages(id, savedBox.ID, true);
		assertEquals(1, messages.length);
		assertEquals("Hello " + channel.name, messages[0].message);
		assertEquals(0, messages[0].fromUserID);
		assertEquals("Hello " + channel.name, api.getChatMessage(id, messages[0].ID).message);
		api.deleteChatMessage(id, messages[0].ID);
		assertEquals(0, api.getChatMessages(id, savedBox.ID, false).length);
		api.deleteChatMessageBox(id, savedBox.ID);
		assertNull(api.getChatMessageBox(id, savedBox.ID));
		api.deleteChatChannel(id, saved.ID);
		assertNull(api.getChatChannel(id, saved.ID));
	}

	static SChatMessageBox box(int channelID) {
		SChatMessageBox box = new SChatMessageBox();
		box.chatChannelID = channelID;
		return box;
	}

	/** A desktop client's notification callback, exported for the server to call. */
	static class Listener implements ServerAPI.NotificationListener {
		/**
		 * Server callbacks arrive on RMI threads. The unbounded queue lets them add without
		 * blocking while the test thread waits on poll with a timeout.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		@Override
		public void receiveNotification(String json) {
			received.add(json);
		}
	}

	@Test
	void r10Notifications() throws Exception {
		ServerAPI api = api();
		// One connection subscribes and the other sends, so delivery crosses sessions.
		ClientID id = admin(), other = admin();
		// Spaces become dots, so "r10 12345-7" becomes "r10.12345-7".
		String type = name("r10").replace(' ', '.');
		Listener listener = new Listener();
		// Port 0 exports on an anonymous port. The stub, not the listener itself, is what the
		// server receives and calls back on.
		ServerAPI.NotificationListener stub = (ServerAPI.NotificationListener)UnicastRemoteObject.exportObject(listener, 0);
		try {
			api.subscribeToNotifications(id, "[{\"type\":\"" + type + "\"}]", stub);
			// A type that extends the subscribed one is sent first. The assertions show only the
			// exact match below is delivered.
			api.sendNotification(other, "{\"type\":\"" + type + ".other\"}");
			api.sendNotification(other, "{\"type\":\"" + type + "\",\"text\":\"hello\"}");
			JSONObject received = (JSONObject)JSONDeserializer.deserialise(listener.received.poll(20, TimeUnit.SECONDS));
			assertEquals("hello", received.get("text"));
			// The server adds the sender's user ID and a session to what it delivers.
			assertEquals(0, ((Number)received.get("userID")).intValue());
			assertNotNull(received.get("session"));
			// Nothing else arrives, so the ".other" notification was filtered out.
			assertNull(listener.received.poll(300, TimeUnit.MILLISECONDS));

			// new filters: a list of values, and a wildcard that needs the member
			api.updateNotificationFilters(id, "[{\"type\":[\"" + type + ".a\",\"" + type + ".b\"],\"text\":\"*\"}]");
			// The base type no longer matches after the filters were replaced.
			api.sendNotification(other, "{\"type\":\"" + type + "\",\"text\":\"old filter\"}");
			// This type is listed, but the notification has no "text", which the wildcard
			// requires.
			api.sendNotification(other, "{\"type\":\"" + type + ".b\"}");
			// Delivered although ".B" differs in case from the listed ".b", so the type match
			// ignores case.
			api.sendNotification(other, "{\"type\":\"" + type + ".B\",\"text\":\"new filter\"}");
			assertEquals("new filter", ((JSONObject)JSONDeserializer.deserialise(listener.received.poll(20, TimeUnit.SECONDS))).get("text"));
			assertEquals("Notification missing mandatory field 'type'", assertThrows(RuntimeException.class, () -> api.sendNotification(other, "{}")).getMessage());

			api.unsubscribeToNotifications(id);
			// Once unsubscribed, the session has no filters to update, and the call throws.
			assertThrows(RuntimeException.class, () -> api.updateNotificationFilters(id, "[]"));
			api.sendNotification(other, "{\"type\":\"" + type + ".a\",\"text\":\"gone\"}");
			assertNull(listener.received.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// Force-unexports in finally so the listener stops receiving RMI calls even when an
			// assertion fails.
			UnicastRemoteObject.unexportObject(listener, true);
		}
	}

	@Test
	void r12StatusPropertiesHousekeepingAndRestBridge() throws Exception {
		ServerAPI api = api();
		ClientID id = admin();
		String status = api.getStatus(id);
		assertTrue(status.startsWith("CatDV Server: "), status);
		assertTrue(status.contains("License: ") && status.contains("Up since: ") && status.contains("Memory: "), status);
		// The server is unlicensed in these tests, matching the connect refusal in r1.
		assertEquals("false", api.getProperty("isRegistered"));
		assertEquals("true", api.getProperty("supportsServerPlugins"));
		// settings are served, but not those that hold passwords
		assertEquals(System.getProperty("java.version"), api.getProperty("java.version"));
		// This setting is withheld, while java.version above is passed through.
		assertNull(api.getProperty("catdv.database"));
		assertTrue(api.getProperty("pluginSummary").startsWith("Plugin Folder: "));
		assertNull(api.getProperty("no.such.property"));
		assertNotNull(api.performHousekeeping(id));
		assertEquals(0, api.getAuthProviders(id).length);
		// Null is accepted; an unknown set name is refused.
		api.setFieldSetName(id, null);
		assertEquals("Field set 'no such set' not found", assertThrows(RuntimeException.class, () -> api.setFieldSetName(id, "no such set")).getMessage());

		// the RMI to REST bridge (REST version 7), as the connection's user
		String name = name("R12");
		// Imported so the REST catalog list has a catalog with a known unique name to look for.
		importCatalog(id, name);
		JSONObject reply = (JSONObject)JSONDeserializer.deserialise(api.callRESTAPI(id, "GET", "/catalogs", null));
		// The reply is passed as a supplier so it is converted to text only when the assertion
		// fails.
		assertEquals("OK", reply.get("status"), reply::toString);
		assertTrue(reply.get("data").toString().contains(name), reply::toString);
		reply = (JSONObject)JSONDeserializer.deserialise(api.callRESTAPI(id, "GET", "/info", null));
		assertEquals("Web Services running", ((JSONObject)reply.get("data")).get("status"));
	}
}
