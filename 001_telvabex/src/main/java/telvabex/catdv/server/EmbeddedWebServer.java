/*
 * Runs an embedded Tomcat server on its own thread, configured entirely from system properties
 * read in the constructor. start checks that a document root and working directory are set, then
 * spawns a thread whose run builds the server. It adds a root context serving the document root
 * plus the REST servlet, notification listener and optional CORS filter, then the web client apps
 * (skipped in development mode), an optional proxies directory and an optional AJP connector. run
 * blocks until the server shuts down; stop asks Tomcat to stop, which only has an effect once run
 * has created it.
 */
package telvabex.catdv.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;

import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.notifications.NotificationContextListener;
import telvabex.catdv.server.restapi.CORSFilter;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.util.SortedEnumeration;

public class EmbeddedWebServer implements Runnable  {
	private static class WebApp {
		public WebApp(String url, String path) {
			this.url = url;
			this.path = path;
		}
		public String url;
		public String path;
	}
	/**
	 * The "$~" prefix stands for the process's working directory and is expanded by getWebAppPath.
	 */
	private static WebApp[] DEFAULT_WEBAPPS = new WebApp[] {
			new WebApp	("/catdv", "$~/catdv")
	};

	private Tomcat tomcat;
	private Thread webServerThread;
	private int port;
	private String wwwroot;
	private String workingDirectory;
	private String proxyPath;
	private boolean ajp13Enabled;
	private int ajp13Port;
	private Integer ajp13PacketSize;
	private WebApp[] webApps;
	public EmbeddedWebServer() {
		webApps = DEFAULT_WEBAPPS;

		port = Integer.getInteger("web.port", 8080);
		wwwroot = System.getProperty("web.documentroot");
		workingDirectory = System.getProperty("web.workingdir");
		proxyPath = System.getProperty("web.proxyPath");
		ajp13Enabled = Boolean.getBoolean("web.ajp13");
		ajp13Port = Integer.getInteger("web.ajp13.port", 8009);
		ajp13PacketSize = Integer.getInteger("web.ajp13.packetSize");

		// Every occurrence of "websamples" is replaced, so a root of "/srv/websamples" is served
		// as "/srv/ROOT".
		if(null != wwwroot && wwwroot.endsWith("websamples")) {
			wwwroot = wwwroot.replace("websamples", "ROOT");
		}

		List<WebApp> configuredWebApps = new ArrayList<WebApp>();
		Properties props = System.getProperties();
		// Sorting the property names makes the web apps register in name order, e.g. web.app.path1
		// before web.app.path2.
		Enumeration<?> enumer = new SortedEnumeration<>(props.propertyNames());
		while(enumer.hasMoreElements()) {
			String n = (String)enumer.nextElement();
			if(n.startsWith("web.app.path")) {
				// The suffix after "web.app.path" pairs each path property with the web.app.url
				// property of the same suffix; despite the local names, the WebApp gets the url
				// property as its URL and the path property as its path.
				String index = n.substring("web.app.path".length());
				String url = props.getProperty(n).trim();
				String path = props.getProperty("web.app.url"+index).trim();
				configuredWebApps.add(new WebApp(path, url));
			}
		}
		if(configuredWebApps.size()>0) {
			webApps = configuredWebApps.toArray(new WebApp[configuredWebApps.size()]);
		} else {
			// Explicitly configured apps replace the defaults entirely; with none configured,
			// catdv.web.debug.mode publishes no client apps at all.
			webApps = (Boolean.getBoolean("catdv.web.debug.mode")) ? new WebApp[] {} : DEFAULT_WEBAPPS;
		}
	}

	public void start() {
		if(null==wwwroot || null==workingDirectory) {
			throw new RuntimeException("Web Server not configured");
		}
		// run blocks in await for the server's lifetime, so it is started on a separate thread to
		// let start return.
		webServerThread = new Thread(this);
		webServerThread.start();
	}

	public void stop() {
		if(null != tomcat) {
			try { tomcat.stop(); }
			catch (LifecycleException e) { e.printStackTrace(); }
		}
	}
	
	@Override
	public void run() {
		try {
			tomcat = new Tomcat();
			tomcat.setBaseDir(workingDirectory);
			tomcat.setPort(port);
			tomcat.getConnector().setURIEncoding("UTF-8");
			StandardHost standardHost = (StandardHost)tomcat.getHost();
			standardHost.setUnpackWARs(false);


			// The empty context path makes the document root the server root, so the servlet
			// mappings below are relative to "/".
			Context mainContext = tomcat.addWebapp("", getWebAppPath(wwwroot));
			mainContext.addApplicationListener(SessionManager.class.getCanonicalName());
			Tomcat.addServlet(mainContext, "api", CatDVRestService.class.getCanonicalName());
			// Support /catdv/api URLs during dev mode
			mainContext.addServletMapping("/api/*", "api");
			mainContext.addServletMapping("/catdv2/api/*", "api");
			if(ServerSettings.isDevelopmentMode()) {
				mainContext.addServletMapping("/catdv/api/*", "api");
			}
			// The notification websocket end point (see NotificationContextListener for its URL)
			mainContext.addApplicationListener(NotificationContextListener.class.getCanonicalName());
			// Add CORS filter to main context if so configured
			if(ServerSettings.allowCrossDomainRESTCalls()) {
				FilterDef corsFilter = new FilterDef();
				corsFilter.setFilterName("CorsFilter");
				corsFilter.setFilterClass(CORSFilter.class.getCanonicalName());
				mainContext.addFilterDef(corsFilter);
	
				FilterMap corsFilterMap = new FilterMap();
				corsFilterMap.setFilterName("CorsFilter");
				corsFilterMap.addURLPattern("/api/*");
				if(ServerSettings.isDevelopmentMode()) {
					corsFilterMap.addURLPattern("/catdv/api/*");
				}
	
				mainContext.addFilterMap(corsFilterMap);
			}
			System.out.println("Tomcat: Publish root path='" + wwwroot + "' context=" + mainContext.getName());

			// The client apps are published only outside development mode, the reverse of the
			// extra /catdv/api mapping, which is added only inside it.
			if(!ServerSettings.isDevelopmentMode()) {
				for(WebApp webApp : webApps) {
					String webAppPath = getWebAppPath(webApp.path);
					Context webClientContext = tomcat.addWebapp(webApp.url, webAppPath);
					System.out.println("Tomcat: Publish WebClient path='" + webAppPath + "' at '" + webApp.url + "' context=" + webClientContext.getName());
				}
			}
			if(null != proxyPath) {
				// A missing or non-directory proxy path is reported and skipped rather than
				// aborting startup.
				if(new File(proxyPath).exists() && new File(proxyPath).isDirectory()) {
					Context proxyContext = tomcat.addWebapp("/proxies", new File(proxyPath).getAbsolutePath());
					System.out.println("Tomcat: Publish Proxies path='" + proxyPath + "' at '/proxies' context=" + proxyContext.getName());
				} else {
					System.out.println("ERROR: Proxies path='" + proxyPath + "' does not exist (or is not a directory)");
				}
			}

			// Optional AJP13 (Apache JServ Protocol) connector
			if(ajp13Enabled) {
				System.out.println("Tomcat: starting AJP-13 service on port: " + ajp13Port);
				Connector ajpConnector = new Connector("AJP/1.3");
				ajpConnector.setPort(ajp13Port);
				ajpConnector.setSecure(false);
				ajpConnector.setAllowTrace(false);
				ajpConnector.setScheme("http");
				if(null != ajp13PacketSize) {
					ajpConnector.setProperty("packetSize", Integer.toString(ajp13PacketSize));
				}
				tomcat.getService().addConnector(ajpConnector);
			}

			tomcat.start();
			// Blocks this thread until the server is shut down.
			tomcat.getServer().await();
				
		} catch(LifecycleException e) {
            // Startup failures are printed and end the thread; start has already returned by then,
            // so its caller sees no exception.
            e.printStackTrace(); 
		} catch(ServletException e) {
            e.printStackTrace(); 
		}
	}
	/**
	 * Resolves a configured app location to an absolute path, preferring an unpacked directory
	 * over a .war file; e.g. "$~/catdv" with user.dir "/opt/x" tries "/opt/x/catdv" and then
	 * "/opt/x/catdv.war", throwing ServletException if neither exists.
	 */
	private String getWebAppPath(String path) throws ServletException {
		path = path.replace("$~", System.getProperty("user.dir"));
		File webAppPath = new File(path.replace(".war", ""));	// try the unpacked directory first, then the .war file
		if(webAppPath.isDirectory()) {
			return webAppPath.getAbsolutePath();
		}
		File warFile = new File(webAppPath.getAbsolutePath() + ".war");
		if(warFile.exists()) {
			return warFile.getAbsolutePath();
		}
		throw new ServletException("Web Application '" + path + "' does not exist");
	}
}
