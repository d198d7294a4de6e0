package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.stubs.AnywhereStandIn;
import telvabex.stubs.AsperaNodeStandIn;

/** W24 Aspera transfers and Anywhere ingest, through the REST endpoints, against the stand-ins in stubs/. */
class AsperaAnywhereTest {

	static File root;
	static AsperaNodeStandIn node;
	static AnywhereStandIn anywhere;
	/**
	 * Captured when the class loads, before standIns replaces it, so stopStandIns can restore the
	 * factory that other test classes in the same JVM use.
	 */
	static SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	/**
	 * The stores this class creates, kept so stopStandIns can delete them again.
	 */
	static List<SMediaStore> stores = new ArrayList<>();
	static SCatalog catalog;

	@BeforeAll
	static void standIns() throws Exception {
		DataContext dc = server();
		// Resolved to its canonical form, so the paths saved below for media stores and for media
		// are written the same way and one can be matched as a prefix of the other.
		root = Files.createTempDirectory("w24").toFile().getCanonicalFile();
		File nodeRoot = new File(root, "node"), anyRoot = new File(root, "anywhere");
		// The layout the tests rely on: uploads matches the targets' upload_path, node2 is the
		// second store's local path, and productions/prod1 is the production the ingest test
		// names.
		new File(nodeRoot, "uploads").mkdirs();
		new File(nodeRoot, "clips").mkdirs();
		new File(root, "node2").mkdirs();
		new File(anyRoot, "media").mkdirs();
		new File(anyRoot, "productions/prod1").mkdirs();
		node = AsperaNodeStandIn.start(0, nodeRoot, "u", "p", new File(root, "keys"));
		anywhere = AnywhereStandIn.start(0, anyRoot);
		// the node's self-signed certificate is trusted through its trust store (HTTPS may have been used in this JVM already)
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(node.getTrustStore())) { trust.load(in, AsperaNodeStandIn.STORE_PASSWORD.toCharArray()); }
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// Replacing the default factory covers every HttpsURLConnection opened later without its
		// own factory, including the ones in transfer.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		System.setProperty("anywhere.host", "127.0.0.1:" + anywhere.getPort());

		target("node1", "p");
		target("node2", "wrong");
		stores.add(store("Aspera node", nodeRoot.getPath(), "aspera://node1/"));
		stores.add(store("Aspera node2", new File(root, "node2").getPath(), "aspera://node2/"));
		stores.add(store("Anywhere media", new File(anyRoot, "media").getPath(), "eamedia://media"));
		catalog = new SCatalog(-1);
		catalog.name = "W24";
		catalog.groupID = -1;
		CatalogData.saveCatalog(dc, catalog, false);
	}

	@AfterAll
	static void stopStandIns() throws Exception {
		DataContext dc = server();
		for (SMediaStore s : stores) MediaStoreData.deleteMediaStore(dc, s.ID);
		System.clearProperty("anywhere.host");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		node.stop();
		anywhere.stop();
	}

	/** An Aspera target setting for the node (inserted: settings are replaced or deleted only on an enterprise server). */
	static void target(String name, String password) throws Exception {
		SSettings target = new SSettings(-1);
		target.type = 17;
		target.name = name;
		target.value = ("{\"node_server\":\"127.0.0.1\",\"node_port\":" + node.getPort()
				+ ",\"node_username\":\"u\",\"node_password\":\"" + password + "\",\"upload_path\":\"/uploads\"}").getBytes("UTF-8");
		SettingsData.saveSettings(server(), target);
	}

	static SMediaStore store(String name, String... paths) throws Exception {
		SMediaStore s = new SMediaStore();
		s.name = name;
		s.paths = new ArrayList<>();
		for (String p : paths) {
			SMediaStorePath path = new SMediaStorePath();
			path.path = p;
			// pathOrder is the index in the list, so paths keep the order of the arguments: 0 for
			// the local directory and 1 for the remote one.
			path.pathOrder = s.paths.size();
			s.paths.add(path);
		}
		return MediaStoreData.saveMediaStore(server(), s);
	}

	/** A clip of the catalog on new media (25 fps, frames 0 to 250) holding the bytes. */
	static SClip clip(File file, byte[] bytes, int in, int out) throws Exception {
		DataContext dc = server();
		// The bytes are on disk before the media row exists, so later transfers and ingests read
		// them. Calling this twice with one file just rewrites it, as w24AnywhereIngest does.
		Files.write(file.toPath(), bytes);
		SSourceMedia media = new SSourceMedia(-1);
		media.file = file.getPath();
		media.tcFmt = 25;
		media.end = 250;
		MediaData.insertSourceMedia(dc, media, true);
		SClip clip = new SClip(dc.getRepository().getNextID());
		clip.catalogID = catalog.ID;
		clip.name = file.getName();
		clip.type = "Source Clip";
		clip.tcFmt = 25;
		// in and out are frames at 25 fps, so frames 50 and 150 mark 2 s and 6 s.
		clip.inFrame = in;
		clip.outFrame = out;
		clip.sourceMediaID = media.ID;
		ClipData.insertClip(dc, clip, 0);
		return clip;
	}

	/** One file of a transfer, over the node's transfer URL. */
	static byte[] transfer(String url, String method, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setRequestMethod(method);
		// GET passes a null body and opens no output stream, while PUT writes the body before the
		// response is read.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(body); }
		}
		// Returns the whole response body. An error status makes getInputStream throw, which fails
		// the test.
		try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
	}

	static JSONObject spec(Object reply) {
		// Takes transfer_spec from the first element of transfer_specs; every transfer here moves
		// one file, so only the first spec matters.
		return obj(obj(arr(obj(reply).get("transfer_specs")).get(0)).get("transfer_spec"));
	}

	@Test
	void w24AsperaDownloadByClip() throws Exception {
		Client browser = new Client(systemUser());
		assertEquals("/", browser.get("aspera/startingDirectory"));
		// the clip's media maps to the target through the media store's aspera:// path
		SClip clip = clip(new File(root, "node/clips/c.mov"), "movie bytes".getBytes(), 0, 250);
		JSONObject download = spec(browser.post("aspera/download", "{\"clipID\":" + clip.ID + "}"));
		assertEquals("receive", download.get("direction"));
		assertEquals("/clips/c.mov", obj(arr(download.get("paths")).get(0)).get("source"));
		assertEquals("movie bytes", new String(transfer((String)download.get("transfer_url"), "GET", null)));
	}

	@Test
	void w24AnywhereIngest() throws Exception {
		Client browser = new Client(systemUser());
		File media = new File(root, "anywhere/media/a.mov");
		SClip whole = clip(media, "media a".getBytes(), 0, 250);
		// Both clips share one file, so every asset folder must hold "media a"; the first clip
		// spans frames 0 to 250 and the second 50 to 150.
		SClip sub = clip(media, "media a".getBytes(), 50, 150);
		assertEquals("Imported 2 clips", browser.post("anywhere", "{\"loginToken\":\"tok en\",\"productionID\":\"prod1\",\"sessionID\":\"s1\",\"clipIDs\":["
				+ whole.ID + "," + sub.ID + "]}"));
		List<String> assets = new ArrayList<>();
		// Each entry below assets is one asset folder holding the media file and its asset.json.
		try (Stream<java.nio.file.Path> dirs = Files.list(new File(root, "anywhere/productions/prod1/assets").toPath())) {
			for (java.nio.file.Path dir : (Iterable<java.nio.file.Path>)dirs::iterator) {
				assertEquals("media a", Files.readString(dir.resolve("a.mov")));
				assets.add(Files.readString(dir.resolve("asset.json")));
			}
		}
		assertEquals(2, assets.size());
		// the subclip's asset is marked so, with its boundaries in Premiere ticks (2 s and 6 s)
		String subAsset = assets.get(assets.get(0).contains("subclip") ? 0 : 1);
		assertTrue(subAsset.contains("\"ppro:assetType\":\"subclip\""), subAsset);
		// 508032000000 ticks for 2 s gives 254016000000 ticks a second, so 6 s is 1524096000000.
		assertTrue(subAsset.contains("\"mStartBoundary\":{\"ticks\":508032000000}"), subAsset);
		assertTrue(subAsset.contains("\"mEndBoundary\":{\"ticks\":1524096000000}"), subAsset);
		// With exactly two assets, XOR 1 turns index 0 into 1 and 1 into 0, which selects the
		// whole clip's asset.
		assertTrue(assets.get(assets.indexOf(subAsset) ^ 1).contains("\"ppro:assetType\":\"clip\""));
	}

	@Test
	void w24AsperaFilesAndUpload() throws Exception {
		// calls without a clip take the first target open to the caller's groups (a licensed edition)
		Enterprise e = new Enterprise(systemUser());
		// The directory is made through the endpoint, but the file is written straight into the
		// node root, so the listing must show a file the API did not create.
		e.post("aspera/directory", "{\"path\":\"/docs\"}");
		Files.writeString(new File(root, "node/docs/a.txt").toPath(), "text");
		assertEquals("/docs/a.txt", obj(arr(obj(e.get("aspera/directory?path=/docs")).get("items")).get(0)).get("path"));
		e.put("aspera/file", "{\"path\":\"/docs/a.txt\",\"newName\":\"b.txt\"}");
		// The download asks for b.txt, so it succeeds only if the rename took effect.
		JSONObject download = spec(e.post("aspera/download", "{\"path\":\"/docs/b.txt\"}"));
		assertEquals("text", new String(transfer((String)download.get("transfer_url"), "GET", null)));
		// /docs still holds b.txt, and the delete removes the folder together with its contents.
		e.call("DELETE", "aspera/file", "{\"path\":\"/docs\"}");
		assertFalse(new File(root, "node/docs").exists());
		// an upload goes to a new folder below the target's upload path
		JSONObject upload = obj(e.post("aspera/upload", "{}"));
		String folder = (String)upload.get("uploadPath");
		assertTrue(folder.startsWith("/uploads/"), folder);
		// The file name travels as the path query parameter of the transfer URL; the check reads
		// it from the node root plus the returned folder.
		transfer(spec(upload.get("spec")).get("transfer_url") + "?path=up.txt", "PUT", "sent".getBytes());
		assertEquals("sent", Files.readString(new File(root, "node" + folder + "/up.txt").toPath()));
	}

	@Test
	void w24ErrorPaths() throws Exception {
		Client browser = new Client(systemUser());
		// a target with the wrong password
		SClip clip = clip(new File(root, "node2/x.mov"), "x".getBytes(), 0, 250);
		JSONObject reply = browser.call("POST", "aspera/download", "{\"clipID\":" + clip.ID + "}");
		assertEquals("ERROR", reply.get("status"), () -> "reply " + reply);
		assertTrue(((String)reply.get("errorMessage")).contains("401"), () -> "reply " + reply);
		// an unknown production
		clip = clip(new File(root, "anywhere/media/e.mov"), "e".getBytes(), 0, 250);
		JSONObject reply2 = browser.call("POST", "anywhere", "{\"loginToken\":\"t\",\"productionID\":\"nosuch\",\"clipIDs\":[" + clip.ID + "]}");
		assertEquals("ERROR", reply2.get("status"), () -> "reply " + reply2);
		assertTrue(((String)reply2.get("errorMessage")).contains("Not found"), () -> "reply " + reply2);
	}
}
