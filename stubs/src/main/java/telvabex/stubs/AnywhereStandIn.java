/*
 * Stand-in for an Adobe Anywhere server, for tests and local runs. It serves over plain HTTP only
 * the calls AnywhereManager makes, each with a login-token cookie:
 *   POST /content/ea/api/productions/{production}/jobs/ingest.v1.json   (form field ":parameters")
 *   GET  /content/ea/api/productions/{production}/jobs/ingest/{job}.v1.json
 *   GET  the asset URLs a finished job returns, PUT the "edit" link of an asset's properties.
 * A production is a folder ROOT/productions/{production}. An ingest job copies each media file
 * ("eamedia:" paths, taken from ROOT) into a new asset folder of the production, reporting its
 * progress as it goes; each asset keeps its properties in asset.json there.
 * Run: java -cp stubs.jar telvabex.stubs.AnywhereStandIn PORT ROOT
 */
package telvabex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnywhereStandIn {

	private static final String API = "/content/ea/api/productions/";
	private static final Pattern CALL = Pattern.compile(API + "([^/]+)/(jobs/ingest|jobs/ingest/([^/]+)|assets/([^/]+)|assets/([^/]+)/properties)\\.v1\\.json");

	private final Path root;
	private final Map<String, Job> jobs = new ConcurrentHashMap<>();
	/** Runs the ingest jobs one after the other, in the order they were made. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private HttpServer server;

	private class Job implements Runnable {
		final String id = UUID.randomUUID().toString(), baseURL;
		final Path production;
		final List<String> mediaPaths;
		final List<Object> assetURLs = new ArrayList<>();
		volatile String state = "QUEUED", error;
		volatile double progress;

		Job(String baseURL, Path production, List<String> mediaPaths) {
			this.baseURL = baseURL;
			this.production = production;
			this.mediaPaths = mediaPaths;
		}

		public void run() {
			state = "RUNNING";
			try {
				List<Path> files = new ArrayList<>();
				long total = 0, copied = 0;
				for (String mediaPath : mediaPaths) {
					Path file = media(mediaPath);
					if (!Files.isRegularFile(file))
						throw new IOException("Media not found: " + mediaPath);
					files.add(file);
					total += Files.size(file);
				}
				byte[] buffer = new byte[65536];
				for (int i = 0; i < files.size(); i++) {
					String assetID = UUID.randomUUID().toString();
					Path assetDir = Files.createDirectories(production.resolve("assets").resolve(assetID));
					try (InputStream in = Files.newInputStream(files.get(i));
							OutputStream out = Files.newOutputStream(assetDir.resolve(files.get(i).getFileName()))) {
						for (int n; (n = in.read(buffer)) > 0; progress = (double)copied / total) {
							out.write(buffer, 0, n);
							copied += n;
						}
					}
					// a new asset spans its whole media, so its sub-clip boundaries are hard and the end is open
					Map<String, Object> properties = StandInHttp.map("name", files.get(i).getFileName().toString(), "mediaPath", mediaPaths.get(i),
							"ppro:assetType", "clip", "subClip", StandInHttp.map("mBoundaryIsHard", true,
									"mStartBoundary", StandInHttp.map("ticks", 0), "mEndBoundary", StandInHttp.map()));
					Files.writeString(assetDir.resolve("asset.json"), StandInHttp.write(properties));
					assetURLs.add(baseURL + API + production.getFileName() + "/assets/" + assetID + ".v1.json");
				}
				progress = 1;
				state = "SUCCESSFUL";
			} catch (Exception e) {
				error = e.getMessage();
				state = "FAILED";
			}
		}

		Map<String, Object> toJSON() {
			Map<String, Object> json = StandInHttp.map("links", links("self", baseURL + API + production.getFileName() + "/jobs/ingest/" + id + ".v1.json"),
					"ea:jobState", state, "ea:progress", progress);
			if (state.equals("SUCCESSFUL"))
				json.put("ea:result", StandInHttp.map("assetURLs", assetURLs));
			if (error != null)
				json.put("ea:error", error);
			return json;
		}
	}

	private AnywhereStandIn(File root) throws IOException {
		this.root = root.getCanonicalFile().toPath();
	}

	/** Starts the server on the port (0 for any free one), with media and productions below root. */
	public static AnywhereStandIn start(int port, File root) throws IOException {
		if (!root.isDirectory())
			throw new IOException("No such folder: " + root);
		AnywhereStandIn anywhere = new AnywhereStandIn(root);
		anywhere.server = HttpServer.create(new InetSocketAddress(port), 0);
		anywhere.server.createContext(API, anywhere::handle);
		anywhere.server.setExecutor(Executors.newCachedThreadPool());
		anywhere.server.start();
		return anywhere;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		worker.shutdownNow();
		((ExecutorService)server.getExecutor()).shutdownNow();
	}

	/** The file an "eamedia:" path names, taken from the root. */
	private Path media(String mediaPath) {
		Path p = root.resolve(mediaPath.replaceFirst("^(?i)eamedia:", "").replaceFirst("^[/\\\\]+", "")).normalize();
		if (!p.startsWith(root))
			throw new IllegalArgumentException("Media path outside the root: " + mediaPath);
		return p;
	}

	private static List<Object> links(String rel, String href) {
		List<Object> links = new ArrayList<>();
		links.add(StandInHttp.map("rel", rel, "href", href));
		return links;
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException {
		try {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie == null || !cookie.matches("(.*;\\s*)?login-token=[^;\\s]+.*")) {
				StandInHttp.reply(exchange, 401, StandInHttp.map("error", "Not logged in (no login-token cookie)"));
				return;
			}
			Matcher m = CALL.matcher(exchange.getRequestURI().getPath());
			Path production = m.matches() ? root.resolve("productions").resolve(m.group(1)).normalize() : null;
			if (production == null || !production.getParent().equals(root.resolve("productions")) || !Files.isDirectory(production)) {
				StandInHttp.reply(exchange, 404, StandInHttp.map("error", "Not found: " + exchange.getRequestURI().getPath()));
				return;
			}
			String method = exchange.getRequestMethod(), baseURL = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String assetID = m.group(4) != null ? m.group(4) : m.group(5);
			Path assetFile = assetID != null ? production.resolve("assets").resolve(assetID).resolve("asset.json") : null;
			if (m.group(2).equals("jobs/ingest") && method.equals("POST")) {
				Map<String, Object> parameters = null;
				for (String field : StandInHttp.readBody(exchange).split("&")) {
					if (field.startsWith(":parameters="))
						parameters = (Map<String, Object>)StandInHttp.parse(URLDecoder.decode(field.substring(12), StandardCharsets.UTF_8));
				}
				if (parameters == null || !(parameters.get("mediaPaths") instanceof List) || ((List<?>)parameters.get("mediaPaths")).isEmpty()) {
					StandInHttp.reply(exchange, 400, StandInHttp.map("error", "Missing :parameters with mediaPaths"));
					return;
				}
				Job job = new Job(baseURL, production, (List<String>)parameters.get("mediaPaths"));
				jobs.put(job.id, job);
				worker.execute(job);
				StandInHttp.reply(exchange, 201, job.toJSON());
			} else if (m.group(3) != null && method.equals("GET") && jobs.containsKey(m.group(3)) && jobs.get(m.group(3)).production.equals(production)) {
				StandInHttp.reply(exchange, 200, jobs.get(m.group(3)).toJSON());
			} else if (assetFile != null && Files.exists(assetFile)) {
				List<Object> edit = links("edit", baseURL + API + production.getFileName() + "/assets/" + assetID + "/properties.v1.json");
				if (m.group(4) != null && method.equals("GET")) {
					Object properties = StandInHttp.parse(Files.readString(assetFile));
					StandInHttp.reply(exchange, 200, StandInHttp.map("links", links("self", baseURL + exchange.getRequestURI().getPath()),
							"properties", StandInHttp.map("links", edit, "properties", properties)));
				} else if (m.group(5) != null && method.equals("PUT")) {
					Object properties = StandInHttp.parse(StandInHttp.readBody(exchange));
					if (!(properties instanceof Map))
						throw new IllegalArgumentException("The properties must be a JSON object");
					Files.writeString(assetFile, StandInHttp.write(properties));
					StandInHttp.reply(exchange, 200, StandInHttp.map("links", edit, "properties", properties));
				} else {
					StandInHttp.reply(exchange, 405, StandInHttp.map("error", method + " is not served here"));
				}
			} else {
				StandInHttp.reply(exchange, 404, StandInHttp.map("error", "Not found: " + exchange.getRequestURI().getPath()));
			}
		} catch (Exception e) {
			StandInHttp.reply(exchange, 400, StandInHttp.map("error", e.toString()));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: AnywhereStandIn PORT ROOT");
			System.exit(2);
		}
		AnywhereStandIn anywhere = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Anywhere stand-in on http://127.0.0.1:" + anywhere.getPort() + API + ", media and productions in " + anywhere.root
				+ " (server setting: anywhere.host=127.0.0.1:" + anywhere.getPort() + ")");
	}
}
