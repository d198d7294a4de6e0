/*
 * Stand-in for an Aspera node server, for tests and local runs. It serves over HTTPS only the parts
 * of the node's /files API that AsperaManager calls (POST /files/browse, create, rename, delete,
 * download_setup and upload_setup, with HTTP Basic credentials), on the files below a root folder
 * of this machine. The transfers its transfer specs describe go through the stand-in itself: a
 * spec holds a "transfer_url"; GET <transfer_url>?path=P sends a source file of a download spec,
 * PUT <transfer_url>?path=P writes the request body to P below the upload spec's destination_root.
 * Its certificate is self-signed, made with the JDK's keytool; the client trusts it through the
 * JDK's own trust settings (javax.net.ssl.trustStore / trustStorePassword, see getTrustStore()).
 * Run: java -cp stubs.jar telvabex.stubs.AsperaNodeStandIn PORT ROOT [USER PASSWORD [KEY_DIR]]
 */
package telvabex.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AsperaNodeStandIn {

	/** Password of the key store and of the trust store. */
	public static final String STORE_PASSWORD = "standin";

	private final Path root;
	private final String user, password;
	private final File keyDir;
	/** Transfer specs handed out, by token. */
	private final Map<String, Map<String, Object>> transfers = new ConcurrentHashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpsServer server;

	private AsperaNodeStandIn(File root, String user, String password, File keyDir) throws IOException {
		this.root = root.getCanonicalFile().toPath();
		this.user = user;
		this.password = password;
		this.keyDir = keyDir;
	}

	/**
	 * Starts a node on the port (0 for any free one) serving the files below root, for the given
	 * credentials. Its key pair is kept in keyDir (made there on first use).
	 */
	public static AsperaNodeStandIn start(int port, File root, String user, String password, File keyDir) throws Exception {
		if (!root.isDirectory())
			throw new IOException("No such folder: " + root);
		AsperaNodeStandIn node = new AsperaNodeStandIn(root, user, password, keyDir);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(node.sslContext()));
		server.createContext("/files/", node::files);
		server.createContext("/transfer/", node::transfer);
		server.setExecutor(node.executor);
		server.start();
		node.server = server;
		return node;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The PKCS12 trust store (password STORE_PASSWORD) holding this node's certificate. */
	public File getTrustStore() {
		return new File(keyDir, "aspera-node-trust.p12");
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private SSLContext sslContext() throws Exception {
		File keyStoreFile = new File(keyDir, "aspera-node.p12");
		char[] pw = STORE_PASSWORD.toCharArray();
		if (!keyStoreFile.exists()) {
			keyDir.mkdirs();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "node", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
					"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes());
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed: " + output);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, pw);
		}
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("aspera-node", keyStore.getCertificate("node"));
		try (FileOutputStream out = new FileOutputStream(getTrustStore())) {
			trustStore.store(out, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pw);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** The file at a node path (always taken from the root), refusing paths that leave the root. */
	private Path resolve(String nodePath) {
		Path p = root.resolve(nodePath.replaceFirst("^[/\\\\]+", "")).normalize();
		if (!p.startsWith(root))
			throw new IllegalArgumentException("Path outside the node's root: " + nodePath);
		return p;
	}

	private String nodePath(Path p) {
		return "/" + root.relativize(p).toString().replace('\\', '/');
	}

	private Map<String, Object> item(Path p) throws IOException {
		return StandInHttp.map("path", nodePath(p), "basename", p.getFileName() != null ? p.getFileName().toString() : "",
				"type", Files.isDirectory(p) ? "directory" : "file", "size", Files.size(p),
				"mtime", Instant.ofEpochMilli(Files.getLastModifiedTime(p).toMillis()).toString());
	}

	private static Map<String, Object> error(int code, String message) {
		return StandInHttp.map("error", StandInHttp.map("code", code, "user_message", message));
	}

	@SuppressWarnings("unchecked")
	private void files(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Only HTTP Basic with this one user and password is accepted, unlike the Aspera node
			// API, which also takes bearer tokens sent with an access key header.
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				StandInHttp.reply(exchange, 401, error(401, "Unauthorized"));
				return;
			}
			if (!exchange.getRequestMethod().equals("POST")) {
				StandInHttp.reply(exchange, 405, error(405, "Only POST is served"));
				return;
			}
			String command = exchange.getRequestURI().getPath().substring("/files/".length());
			Map<String, Object> request = (Map<String, Object>)StandInHttp.parse(StandInHttp.readBody(exchange));
			Object reply;
			switch (command) {
			case "browse":
				Path dir = resolve((String)request.get("path"));
				if (!Files.exists(dir)) {
					StandInHttp.reply(exchange, 404, error(404, "No such file or directory: " + request.get("path")));
					return;
				}
				List<Object> items = new ArrayList<>();
				if (Files.isDirectory(dir)) {
					try (Stream<Path> list = Files.list(dir)) {
						for (Path p : (Iterable<Path>)list.sorted()::iterator)
							items.add(item(p));
					}
				}
				reply = StandInHttp.map("self", item(dir), "items", items, "item_count", items.size(), "total_count", items.size());
				break;
			case "create":
			case "rename":
			case "delete":
				List<Object> results = new ArrayList<>();
				for (Map<String, Object> entry : (List<Map<String, Object>>)request.get("paths")) {
					try {
						fileOperation(command, entry);
						results.add(entry);
					} catch (Exception e) {
						Map<String, Object> failed = StandInHttp.map("path", entry.get("path"));
						failed.putAll(error(409, e.toString()));
						results.add(failed);
					}
				}
				reply = StandInHttp.map("paths", results);
				break;
			case "download_setup":
			case "upload_setup":
				List<Object> specs = new ArrayList<>();
				for (Map<String, Object> r : (List<Map<String, Object>>)request.get("transfer_requests"))
					specs.add(transferSpec(exchange, command.equals("download_setup"), (Map<String, Object>)r.get("transfer_request")));
				reply = StandInHttp.map("transfer_specs", specs);
				break;
			default:
				StandInHttp.reply(exchange, 404, error(404, "Unknown call: " + command));
				return;
			}
			StandInHttp.reply(exchange, 200, reply);
		} catch (Exception e) {
			StandInHttp.reply(exchange, 400, error(400, e.toString()));
		}
	}

	private void fileOperation(String command, Map<String, Object> entry) throws IOException {
		Path p = resolve((String)entry.get("path"));
		if (command.equals("create")) {
			if ("directory".equals(entry.get("type"))) {
				Files.createDirectories(p);
			} else {
				Files.createDirectories(p.getParent());
				String contents = (String)entry.get("contents");
				Files.write(p, contents != null ? Base64.getDecoder().decode(contents) : new byte[0]);
			}
			entry.remove("contents");
		} else if (command.equals("rename")) {
			// source and destination are taken from the folder "path"; a destination with folders moves the file
			Path source = resolve(entry.get("path") + "/" + entry.get("source"));
			Path destination = resolve(entry.get("path") + "/" + entry.get("destination"));
			if (!Files.exists(source))
				throw new IOException("No such file or directory: " + nodePath(source));
			Files.createDirectories(destination.getParent());
			Files.move(source, destination);
		} else {
			if (!Files.exists(p) || p.equals(root))
				throw new IOException("Cannot delete " + entry.get("path"));
			try (Stream<Path> walk = Files.walk(p)) {
				for (Path f : (Iterable<Path>)walk.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(f);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> transferSpec(HttpExchange exchange, boolean download, Map<String, Object> request) {
		List<Map<String, Object>> paths = (List<Map<String, Object>>)request.get("paths");
		String destination = (String)request.get("destination_root");
		try {
			if (download) {
				for (Map<String, Object> p : paths) {
					if (!Files.exists(resolve((String)p.get("source"))))
						throw new IllegalArgumentException("No such file or directory: " + p.get("source"));
				}
			} else {
				resolve(destination);
			}
		} catch (IllegalArgumentException e) {
			return error(404, e.getMessage());
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		String token = UUID.randomUUID().toString();
		Map<String, Object> spec = StandInHttp.map("direction", download ? "receive" : "send", "remote_host", host.replaceFirst(":\\d+$", ""),
				"remote_user", user, "token", token, "paths", paths, "transfer_url", "https://" + host + "/transfer/" + token);
		if (!download)
			spec.put("destination_root", destination);
		transfers.put(token, spec);
		return StandInHttp.map("transfer_spec", spec);
	}

	/** Carries out one file of a transfer: GET sends a download source, PUT receives an upload. */
	@SuppressWarnings("unchecked")
	private void transfer(HttpExchange exchange) throws IOException {
		try {
			Map<String, Object> spec = transfers.get(exchange.getRequestURI().getPath().substring("/transfer/".length()));
			if (spec == null) {
				StandInHttp.reply(exchange, 403, error(403, "Unknown transfer token"));
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			String path = query != null && query.startsWith("path=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : null;
			boolean download = spec.get("direction").equals("receive");
			if (download && exchange.getRequestMethod().equals("GET")) {
				List<Map<String, Object>> sources = (List<Map<String, Object>>)spec.get("paths");
				Path file = resolve(path != null ? path : (String)sources.get(0).get("source"));
				// only the spec's sources, or files below a source folder, can be fetched
				if (sources.stream().noneMatch(s -> file.startsWith(resolve((String)s.get("source")))) || !Files.isRegularFile(file)) {
					StandInHttp.reply(exchange, 404, error(404, "Not a file of this transfer: " + path));
					return;
				}
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			} else if (!download && exchange.getRequestMethod().equals("PUT") && path != null) {
				Path file = resolve(spec.get("destination_root") + "/" + path);
				Files.createDirectories(file.getParent());
				Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
				StandInHttp.reply(exchange, 200, item(file));
			} else {
				StandInHttp.reply(exchange, 400, error(400, "A download spec takes GET, an upload spec PUT with ?path="));
			}
		} catch (Exception e) {
			StandInHttp.reply(exchange, 400, error(400, e.toString()));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: AsperaNodeStandIn PORT ROOT [USER PASSWORD [KEY_DIR]]");
			System.exit(2);
		}
		AsperaNodeStandIn node = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 3 ? args[2] : "aspera",
				args.length > 3 ? args[3] : "aspera", new File(args.length > 4 ? args[4] : "."));
		System.out.println("Aspera node stand-in on https://127.0.0.1:" + node.getPort() + "/files/, serving " + node.root);
		System.out.println("Client trust: -Djavax.net.ssl.trustStore=" + node.getTrustStore().getAbsolutePath()
				+ " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
	}
}
