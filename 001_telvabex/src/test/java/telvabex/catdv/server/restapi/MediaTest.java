/*
 * Checks the byte-serving endpoints on a temporary movie file of ten known bytes and on generated
 * JPEG thumbnails: whole and ranged reads, resized thumbnails, the clip poster and the basket zip.
 * The basket's cookie is taken from the HTTP reply and handed to Enterprise.download, which runs
 * the zip handler in process and keeps its bytes. w9Uploads stores a file in two ticketed chunks,
 * then through one legacy multipart POST, and checks the stored files and their XML sidecars under
 * web.uploadPath.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONObject;

/** W8 media, thumbnail and poster bytes, downloads and the basket zip; W9 uploads. */
class MediaTest {

	/**
	 * Encodes a blank RGB image of the given size; blank pixels suffice since only bytes and sizes
	 * are compared.
	 */
	static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * ImageIO.read gives null when the body is not an image any reader knows.
	 */
	static BufferedImage image(HttpResponse<byte[]> r) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(r.body()));
	}

	@Test
	void w8MediaThumbnailsAndPosters() throws Exception {
		Client c = new Client(systemUser());
		File movie = Files.createTempFile("w8", ".mov").toFile();
		// Ten digits make each byte offset equal its digit, so ranges read plainly.
		Files.write(movie.toPath(), "0123456789".getBytes());
		int cat = CatalogClipTest.catalog(c, "W8");
		// Backslashes become slashes so a Windows temp path stays valid inside the JSON string.
		JSONObject clip = CatalogClipTest.clip(c, cat, "Movie", ",\"in\":0,\"out\":250,\"media\":{\"filePath\":\"" + movie.getPath().replace('\\', '/') + "\"}");
		int clipID = id(clip.get("ID")), mediaID = id(clip.get("sourceMediaID"));

		HttpResponse<byte[]> r = c.send("GET", "media/" + mediaID + "?type=orig", null);
		assertEquals(200, r.statusCode());
		assertArrayEquals("0123456789".getBytes(), r.body());
		// Range ends are inclusive: bytes=2-4 yields "234" with 206 Partial Content; bytes=-3
		// below is the last three bytes, "789".
		r = c.send("GET", "media/" + mediaID + "?type=orig&download=true", null, "Range", "bytes=2-4");
		assertEquals(206, r.statusCode());
		assertEquals("234", new String(r.body()));
		r = c.send("GET", "media/" + mediaID + "?type=orig&download=true", null, "Range", "bytes=-3");
		assertEquals("789", new String(r.body()));
		assertTrue(r.headers().firstValue("Content-Disposition").get().contains(movie.getName()));
		assertArrayEquals("0123456789".getBytes(), c.send("GET", "clips/" + clipID + "/media?mediaType=orig", null).body());
		// No proxy exists for this media, so the proxy type is not found.
		assertEquals(404, c.send("GET", "media/" + mediaID + "?type=proxy", null).statusCode());

		byte[] poster = jpeg(40, 30);
		int thumb = id(obj(c.post("sourcemedia/" + mediaID + "/thumbnails", "{\"mediaFrame\":12,\"imageData\":\"" + Base64.getEncoder().encodeToString(poster) + "\"}")).get("ID"));
		r = c.send("GET", "thumbnail/" + thumb, null);
		assertEquals("image/jpeg", r.headers().firstValue("Content-Type").get());
		assertArrayEquals(poster, r.body());
		// Width 20 on a 40 by 30 image keeps the aspect ratio: 30 × 20 / 40 = 15 pixels high,
		// re-encoded as PNG.
		r = c.send("GET", "thumbnails/" + thumb + "?width=20&fmt=png", null);
		assertEquals("image/png", r.headers().firstValue("Content-Type").get());
		assertEquals(15, image(r).getHeight());
		// With the word clip in place of an ID an image still comes back, 120 pixels high.
		assertEquals(120, image(c.send("GET", "thumbnails/clip", null)).getHeight());
		// the poster is the middle one of the media's thumbnails until the clip names one
		assertArrayEquals(poster, c.send("GET", "clips/" + clipID + "/poster", null).body());

		// the basket zip: the basket travels in the browser's cookie, the zip follows the download rights of
		// the caller's groups (a licensed edition)
		assertEquals(1, id(obj(c.post("basket", "[" + clipID + "]")).get("added")));
		// substring(12) skips the twelve characters of "clip-basket=" and stops at the first
		// semicolon, which must be present.
		String basket = c.last.headers().allValues("Set-Cookie").stream().filter(h -> h.startsWith("clip-basket=")).findFirst().get();
		byte[] zip = new Enterprise(systemUser()).download("media/basket", new Cookie("clip-basket", basket.substring(12, basket.indexOf(';'))));
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Each entry is read whole as text and keyed by its name.
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), new String(in.readAllBytes()));
		}
		assertEquals("0123456789", entries.get(movie.getName()));
		// The contents list gives one line per file: item number and clip ID, file name, media
		// kind and size, here 10 bytes.
		assertEquals("[1/" + clipID + "] - '" + movie.getName() + "' - (Original) - 10 bytes\n", entries.get("Contents.txt"));
	}

	@Test
	void w9Uploads() throws Exception {
		Client c = new Client(systemUser());
		File uploads = new File(System.getProperty("web.uploadPath"));
		// The ticket declares ten bytes; after the first five the status is in-progress and after
		// the next five it is complete.
		JSONObject ticket = obj(c.post("uploads", "{\"filename\":\"take1.mov\",\"filePath\":\"day1/take1.mov\",\"fileSize\":10,\"metadata\":{\"notes\":\"first\"}}"));
		assertEquals("new", ticket.get("status"));
		JSONObject progress = obj(ok(c.call("PUT", "uploads/" + ticket.get("ticket"), "01234", "Content-Type", "application/octet-stream")));
		assertEquals("in-progress", progress.get("status"));
		progress = obj(ok(c.call("PUT", "uploads/" + ticket.get("ticket"), "56789", "Content-Type", "application/octet-stream")));
		assertEquals("complete", progress.get("status"));
		// The file lands under its batch folder at the given relative path, with an XML sidecar
		// holding the uploading user and the metadata.
		File stored = new File(uploads, progress.get("batchID") + "/day1/take1.mov");
		assertEquals("0123456789", Files.readString(stored.toPath()));
		String sidecar = Files.readString(new File(stored.getPath() + ".xml").toPath());
		assertTrue(sidecar.contains("<upload-user>System</upload-user>"), sidecar);
		assertTrue(sidecar.contains("first"), sidecar);
		// a file path that climbs out of the upload folder is refused before any folder is made
		ticket = obj(c.post("uploads", "{\"filename\":\"x.mov\",\"filePath\":\"../../w9escape/x.mov\",\"fileSize\":1}"));
		JSONObject refused = c.call("PUT", "uploads/" + ticket.get("ticket"), "0", "Content-Type", "application/octet-stream");
		assertEquals("Invalid upload file path", refused.get("errorMessage"), refused::toString);
		assertFalse(new File(uploads.getParentFile(), "w9escape").exists());

		// the legacy upload: one multipart POST to media
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"notes\"\r\n\r\nlegacy\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"old.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n";
		// The notes part goes into the sidecar, the file part is stored at the upload folder's top
		// level under its filename, and the reply lists the stored names.
		assertEquals("[\"old.txt\"]", telvabex.common.rest.serialization.JSONSerializer.serialise(
				ok(c.call("POST", "media", body, "Content-Type", "multipart/form-data; boundary=XyZ"))));
		// The CRLF before the closing boundary is not part of the file, so only the inner line
		// break remains.
		assertEquals("line1\r\nline2", Files.readString(new File(uploads, "old.txt").toPath()));
		assertTrue(Files.readString(new File(uploads, "old.txt.xml").toPath()).contains("legacy"));
	}
}
