/*
 * Loads plugin classes at startup, checks their licence keys, and serves each client session the
 * plugin commands it may run, with their argument forms, form events and execution. One shared
 * instance, built by getSharedInstance, scans a plugin folder and any classes named in a system
 * property. It wraps each plugin in a RegisteredPlugin and keeps a text summary of what it loaded.
 * Per-session state is keyed by session key: getCommands caches the session's command list, and
 * positions in that list are the command IDs used by lookupCommand, getArgumentForm, processEvent
 * and perform. A chained command from one execution is held under ID -1, an upload directory may
 * be attached between calls, and closeSession drops every per-session entry.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.ClientContext4;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ClipList;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandParameters4;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.Plugin2;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.Plugin4;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.logic.LegacyQueryParser;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerCommand;
import telvabex.util.Log;
import telvabex.util.StringUtils;

/**
 * getCommands, the synchronized getServerCommand, lookupCommand and closeSession all lock this
 * instance, and processResponse takes the same lock to store a chained command, so the command and
 * chained-command maps change only under that monitor.
 */
public class PluginFramework 
{
	/**
	 * Matches the top level reported by getPluginApiVersion, which is 4 for a Plugin4.
	 */
	public static final int API_VERSION = 4;
	/**
	 * Stays null until the first getSharedInstance call; closeSession does nothing while it is
	 * null.
	 */
	private static PluginFramework sharedInstance;
	
	/**
	 * Every plugin that reached loadPlugin, in load order, including ones whose licence failed or
	 * whose init threw; callers filter on isValid and isDisabled.
	 */
	private List<RegisteredPlugin> registeredPlugins;
	/**
	 * Maps a plugin object to its registration so getClientContext can find the plugin's server
	 * context.
	 */
	private Map<Plugin, RegisteredPlugin> registeredPluginLookup;
	/**
	 * The per-session command list built by getCommands; a command's ID is its index in this list.
	 */
	private Map<Object, List<RegisteredCommand>> registeredCommands;
	/**
	 * At most one chained command per session, addressed as ID -1; storing a new one replaces the
	 * old one.
	 */
	private Map<Object, RegisteredCommand> chainedCommands;
	/**
	 * Upload directory per session; a concurrent map lets perform and createTransferDirectory use
	 * it without holding the instance lock.
	 */
	private Map<Object, File> transferDirs;
	/**
	 * Session keys that have already been shown the uncertified-plugin warning; it is cleared when
	 * it reaches five entries.
	 */
	private Set<Object> displayedWarning;

	/**
	 * Appended to the load summary for any plugin without a valid licence, and returned once per
	 * session when such a plugin's command is used.
	 */
	private static final String NOT_CERTIFIED_WARNING = 
		"CAUTION: This plugin has not been certified as being safe to use\n" +
		"with CatDV and should only be used for development testing.\n" +
		"Please contact your vendor for an updated version.\n";
	private static final String ENTERPRISE_ONLY_ERROR = 
        	"This plugin requires CatDV Enterprise Server.\n";
	private static final String PEGASUS_ONLY_ERROR =
        	"This plugin requires CatDV Pegasus clients.\n";
        	
	/**
	 * Built once by loadPlugins and returned unchanged afterwards.
	 */
	private String pluginSummary;
	/**
	 * Read once at construction and checked on each getArgumentForm and perform against a plugin's
	 * requiresEnterprise flag.
	 */
	private boolean isEnterpriseServer;
	private boolean isPegasusServer;
	
	/**
	 * Shared by every plugin's server and service context and used for pass-by-value clips;
	 * shutdown disposes it and sets it to null.
	 */
	private ServerDataContext serverDataContext;
	
	
	/**
	 * Holds one loaded plugin and/or service plugin with its licence and health state. plugin2,
	 * plugin3 and plugin4 refer to the same object as plugin, cast to each interface it
	 * implements, and are null otherwise.
	 */
	protected static class RegisteredPlugin
	{
		Plugin plugin;
		Plugin2 plugin2;
		Plugin3 plugin3;
		Plugin4 plugin4;
		
		/**
		 * isValid turns true only after the licence key checks out; isDisabled turns true when
		 * init fails or when building the command list for a session throws.
		 */
		boolean isValid;
		boolean isDisabled;
		boolean requiresPegasus;
		boolean requiresEnterprise;
		String pluginDescription;
		String pluginPath;
		
		ServerContext4 serverContext;
		
		ServicePlugin servicePlugin;
		ServiceContext serviceContext;
		
		/**
		 * pplugin is null for a service-only plugin. Each interface test is separate, so an object
		 * implementing several interfaces fills several fields. A server context is always
		 * created, but a service context only when a service plugin is given.
		 */
		RegisteredPlugin(Plugin pplugin, ServicePlugin pservicePlugin, String pluginPath, ServerDataContext dataContext)
		{
			this.plugin = pplugin;
			if (pplugin instanceof Plugin2) this.plugin2 = (Plugin2)pplugin;
			if (pplugin instanceof Plugin3) this.plugin3 = (Plugin3)pplugin;
			if (pplugin instanceof Plugin4) this.plugin4 = (Plugin4)pplugin;
			this.pluginPath = pluginPath;		
			this.serverContext = new ServerContextImpl(dataContext, this);
			
			if (pservicePlugin != null)
			{
				this.servicePlugin = pservicePlugin;
				this.serviceContext = new ServiceContextImpl(pservicePlugin, dataContext);
			}
		}
		
		/**
		 * Tests the highest interface first, so a Plugin4 reports 4 even though it may also be a
		 * Plugin2; a null plugin fails every instanceof test and reports 1.
		 */
		public int getPluginApiVersion()
		{
			if (plugin instanceof Plugin4) return 4;
			if (plugin instanceof Plugin3) return 3;
			if (plugin instanceof Plugin2) return 2;
			return 1;
		}
	}
	
	
	/**
	 * Name, type and options of one form item, kept so getParamValue can turn a submitted checkbox
	 * value into option text.
	 */
	private static class ParamInfo
	{
		public String name;
		public String paramType;
		public String[] options;
		
		public ParamInfo(ArgumentFormItem item)
		{
			name = item.name;
			paramType = item.type;
			options = item.options;
		}
	}
	
	
	/**
	 * Pairs a command with the plugin that supplied it. parameters stays null until
	 * getArgumentForm flattens a Command3 form; equality and hashing use only the UID.
	 */
	private static class RegisteredCommand
	{
		public RegisteredPlugin plugin;
		public Command command;
		public String uid;
		public ParamInfo[] parameters;

		RegisteredCommand(RegisteredPlugin plugin, Command command) 
		{
			this.plugin = plugin;
			this.command = command;
			this.uid = getCommandUID(command);
			this.parameters = null;
		}
		
		public int hashCode()
		{
			return uid.hashCode();
		}
		
		public boolean equals(Object o)
		{
			return (o instanceof RegisteredCommand) && ((RegisteredCommand)o).uid.equals(this.uid);
		}
	}
	
	
	public static PluginFramework getSharedInstance()
	{
		if (sharedInstance == null)
		{
			System.out.println("Create plugin framework");
			// Set up a server data context which can be used for internal processing.
			ServerDataContext context = new ServerDataContext(
					ServerSettings.getDbConnectionInfo(),
					System.getProperty("user.name") + "@console",
					ServerSettings.getLocalHostName(),
					false,
					ServerSettings.getServerEdition()
					);

			sharedInstance = new PluginFramework(context);
		}
		
		return sharedInstance;
	}
	
	
	/**
	 * Appends the command name, reduced to a capitalised word run, to the class name unless the
	 * class name already ends with it. Example: class "x.Cmd" with name "send to archive" splits
	 * into "send","to","archive", giving "x.Cmd.SendToArchive"; class "x.ExportTool" with name
	 * "export tool" gives ".ExportTool", which the class name ends with when case is ignored, so
	 * the UID is "x.ExportTool". Empty pieces from adjacent separators are skipped; a name with no
	 * letters or digits leaves ".", so the UID becomes the class name plus ".".
	 */
	public static String getCommandUID(Command pcommand)
	{
		String name = pcommand.getClass().getName();
		String pcmdName = pcommand.getName();
		String[] pcmdNameWords = pcmdName.split("[^a-zA-Z0-9_\\-]");
		StringBuilder cmdName = new StringBuilder();
		
		for (String pcmdNameWord : pcmdNameWords)
		{
			if (pcmdNameWord.length() > 0)
				cmdName.append(pcmdNameWord.substring(0, 1).toUpperCase() + (pcmdNameWord.length() > 1 ? pcmdNameWord.substring(1) : ""));
		} 
		
		String scmdName = "." + cmdName.toString();

		return name + (name.toLowerCase().endsWith(scmdName.toLowerCase()) ? "" : scmdName);
	}
	
	
	/**
	 * loadPlugins runs before the session maps below are created, so those maps are still null
	 * while plugins run their init methods.
	 */
	private PluginFramework(ServerDataContext pserverDataContext) 
	{
		this.serverDataContext = pserverDataContext;

		this.isEnterpriseServer = ServerSettings.isEnterpriseServer();
		this.isPegasusServer = ServerSettings.isPegasusServer();
		loadPlugins();
		
		registeredCommands = new HashMap<Object, List<RegisteredCommand>>();
		chainedCommands = new HashMap<Object, RegisteredCommand>();
		displayedWarning = new HashSet<Object>();
		transferDirs = new ConcurrentHashMap<Object, File>();
	}
	
	
	public String getPluginSummary()
	{
		return pluginSummary;
	}
	

	/**
	 * Returns the valid plugins that are instances of clazz; service-only entries have a null
	 * plugin, which isInstance rejects.
	 */
	public List<Plugin> getPlugins(Class<?> clazz)
	{
		List<Plugin> l = new ArrayList<Plugin>();
		for (RegisteredPlugin regPlugin : registeredPlugins)
		{
			if (regPlugin.isValid && clazz.isInstance(regPlugin.plugin))
				l.add(regPlugin.plugin);
		}
		return l;
	}
	
	
	/**
	 * Marks the session as having seen the warning, so getArgumentForm and perform go straight on
	 * to the requirement checks.
	 */
	public void supressLicenceWarning(Object sessionKey)
	{
		displayedWarning.add(sessionKey);
	}
	
	
	/**
	 * Each plugin's shutdown runs inside its own try, so one that throws does not stop the rest;
	 * the data context is disposed only after every plugin has been told.
	 */
	public void shutdown()
	{
		for (RegisteredPlugin reg : registeredPlugins)
		{
			try
			{
				System.out.println("shutdown " + reg.pluginDescription);
				if (reg.plugin != null) reg.plugin.shutdown();
				if (reg.servicePlugin != null) reg.servicePlugin.shutdown();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (serverDataContext != null) 
		{
			serverDataContext.dispose();
			serverDataContext = null;
		}
	}


	/**
	 * The plugin folder comes from a system property, or from "plugins" under the working
	 * directory when that is unset. Classes listed comma-separated in a second property are then
	 * loaded through the default class loader and registered with a null path.
	 */
	private void loadPlugins() 
	{
		registeredPlugins = new ArrayList<RegisteredPlugin>();
		registeredPluginLookup = new HashMap<Plugin, RegisteredPlugin>();
		
		final String pluginDirProperty = System.getProperty("catdv.plugins");
		File pluginDir = pluginDirProperty == null ? new File(System.getProperty("user.dir"), "plugins") : new File(pluginDirProperty);
		
		StringBuffer buff = new StringBuffer();
		loadPluginDirectory(pluginDir, registeredPlugins, buff);
		
		String pluginClassProperty = System.getProperty("catdv.pluginclass");
		if (pluginClassProperty != null)
		{
			String[] plugins = pluginClassProperty.split(",");
			for (int i = 0; i < plugins.length; i++)
			{
				try
				{
					Class<?> cls = Class.forName(plugins[i]);

					Plugin plugin = null;
					ServicePlugin servicePlugin = null;
					
					// Needs an accessible no-argument constructor; one object may be both a Plugin
					// and a ServicePlugin and is then registered once as both.
					Object pluginInstance = cls.newInstance();
					if (pluginInstance instanceof Plugin)
					{
						plugin = (Plugin)pluginInstance;
					}
					if (pluginInstance instanceof ServicePlugin)
					{
						servicePlugin = (ServicePlugin)pluginInstance;
					}
					
					loadPlugin(plugin, servicePlugin, null, buff);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					buff.append("\nFailed to load " + plugins[i] + ": " + ex + "\n");
				}
			}
		}

		// The trimmed message text follows the folder name, and "No plugins found" replaces it
		// when nothing was reported.
		String pluginList = buff.toString().trim();
		this.pluginSummary = "Plugin Folder: " + pluginDir + "\n\n" + (pluginList.length() > 0 ? pluginList : "No plugins found");
		System.out.println(pluginSummary);
	}
	
	/**
	 * One jar whose manifest names a plugin class, a service plugin class, or both.
	 */
	private class PluginInfo
	{
		URL pluginJar;
		String pluginClass;
		String servicePluginClass;
		String pluginPath;
	}


	/**
	 * Works in two passes: the first sorts this folder's jars into plugin jars and library jars
	 * and recurses into subfolders, and the second instantiates each plugin. Each recursive call
	 * has its own lists, so a plugin's class path holds only library jars from its own folder. A
	 * folder that cannot be listed adds ": not found" to the messages.
	 */
	private void loadPluginDirectory(File dir, List<RegisteredPlugin> installedPlugins, StringBuffer msgs) 
	{
		System.out.println("Scanning " + dir);
		File[] files = dir.listFiles();
		if (files == null)
		{
			msgs.append(": not found\n");
			return;
		}
		
		msgs.append("\n");
		
		List<PluginInfo> plugins = new ArrayList<PluginInfo>();
		List<URL> otherJars = new ArrayList<URL>();
		
		for (final File file : files)
		{
			try
			{
				if (file.isDirectory())
				{
					loadPluginDirectory(file, installedPlugins, msgs);
				}
				else
				if (!file.getName().endsWith(".jar"))
				{
					System.out.println("ignoring " + file.getName());
				}
				else
				{
					System.out.println("Checking " + file);
					
					JarFile jar = new JarFile(file);
					Manifest manifest = jar.getManifest();
					Attributes attributes = manifest == null ? null : manifest.getMainAttributes();
					// A jar with no manifest, or with neither plugin attribute, is kept as a
					// library jar for the other plugins in this folder.
					String className = (attributes == null) ? null : attributes.getValue("CatDV-Plugin");
					String serviceClassName = (attributes == null) ? null : attributes.getValue("CatDV-Service-Plugin");
					// Only the manifest is needed here; the classes are read later through a URL
					// class loader.
					jar.close();
					
					URL fileURL = file.toURI().toURL();
					// Gives the jar-protocol form "jar:file:/…/x.jar!/" for the class loader.
					URL jarURL = new URL("jar:" + fileURL + "!/");
					if (className == null && serviceClassName == null)
					{
						otherJars.add(jarURL);
					}
					else
					{
						PluginInfo plugin = new PluginInfo();
						plugin.pluginJar = jarURL;
						plugin.pluginClass = className;
						plugin.servicePluginClass = serviceClassName;
						plugin.pluginPath = file.getAbsolutePath();
						plugins.add(plugin);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				msgs.append("\nFailed to load " + file.getName() + ": " + ex + "\n");
			}
		}
		
		// Runs only after every file in the folder has been sorted, so each plugin sees all
		// library jars whatever the listing order.
		for (PluginInfo pluginInfo : plugins)
		{
			try
			{
				// Puts the plugin jar first and the library jars after it. Example with library
				// jars a and b: toArray gives [a,b,null], the overlapping arraycopy shifts this to
				// [a,a,b], and slot 0 then becomes the plugin jar, giving [p,a,b].
				URL[] urls = new URL[otherJars.size() + 1];
				otherJars.toArray(urls);
				System.arraycopy(urls, 0, urls, 1, otherJars.size());
				urls[0] = pluginInfo.pluginJar;
				
				// Each plugin gets its own loader with the system class loader as parent, so
				// library jars shared in a folder are loaded separately for each plugin.
				URLClassLoader classLoader = new URLClassLoader(urls);
				
				Plugin plugin = null;
				ServicePlugin servicePlugin = null;
				if (pluginInfo.pluginClass != null)
				{
					// Passing true runs the class's static initialisers now; a class that is not a
					// Plugin fails the cast below and is reported as "Failed to load".
					Class<?> cls = Class.forName(pluginInfo.pluginClass, true, classLoader);
					plugin = (Plugin)cls.newInstance();
				}
				if (pluginInfo.servicePluginClass != null)
				{
					Class<?> serviceClazz = Class.forName(pluginInfo.servicePluginClass, true, classLoader);
					servicePlugin = (ServicePlugin)serviceClazz.newInstance();
				}
				
				loadPlugin(plugin, servicePlugin, pluginInfo.pluginPath, msgs);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				msgs.append("\nFailed to load " + pluginInfo.pluginJar + ": " + ex + "\n");
			}
		}
	}
	
	
	/**
	 * Registers the plugin first and then runs init, reads its name, version and vendor, and
	 * checks the licence key, writing a report into buff. Any throwable after registration leaves
	 * the entry listed but disabled, so getCommands skips it.
	 */
	private void loadPlugin(Plugin plugin, ServicePlugin servicePlugin, String pluginPath, StringBuffer buff)
	{
		// Print debug message
		System.out.println("install " + (plugin != null ? plugin.getClass() : servicePlugin.getClass()));

		boolean printedHeader = false;
		RegisteredPlugin regPlugin = new RegisteredPlugin(plugin, servicePlugin, pluginPath, serverDataContext);
		registeredPlugins.add(regPlugin);
		registeredPluginLookup.put(plugin, regPlugin);
		
		try
		{
			int apiVersion = 0;
			String pluginName = null;
			String pluginVersion = null;
			String vendorName = null;
			String vendorDetails = null;
			String activationCode = null;
			if (plugin != null)
			{
				// Plugin init receives the registration's server context; the service plugin below
				// receives its service context.
				plugin.init(regPlugin.serverContext);
			
				// Non-Plugin2 plugins report API 1; a service-only plugin reports 2 and supplies
				// the metadata, while a plugin that has both takes its metadata from the Plugin
				// side.
				apiVersion = ((plugin instanceof Plugin2) ? ((Plugin2)plugin).getAPIVersion() : 1);
				pluginName = plugin.getPluginName();
				pluginVersion = plugin.getPluginVersion();
				vendorName = plugin.getVendorName();
				vendorDetails = plugin.getVendorDetails();
				activationCode = plugin.getActivationCode();
			}
			if (servicePlugin != null)
			{
				servicePlugin.init(regPlugin.serviceContext);
				
				if (plugin == null)
				{
					apiVersion = 2;
					pluginName = servicePlugin.getPluginName();
					pluginVersion = servicePlugin.getPluginVersion();
					vendorName = servicePlugin.getVendorName();
					vendorDetails = servicePlugin.getVendorDetails();
					activationCode = servicePlugin.getActivationCode();
				}
			}
			
			// handle plugin properties
			if (pluginName == null) 
			{
				// A missing name goes to the outer catch and disables the plugin.
				throw new NullPointerException("name is null");
			}
				
			regPlugin.pluginDescription = "\"" + pluginName + " " + pluginVersion + "\" by \"" + vendorName + "\"";
			regPlugin.isValid = false; // unless validated
			regPlugin.requiresPegasus = false;
			regPlugin.requiresEnterprise = false;
			
			// Add details to buffer
			
			// Plugins without Plugin2 use the older licence key format
			boolean isAPIv2 = (plugin == null || plugin instanceof Plugin2);
			
			buff.append("\nName: ").append(pluginName)
				.append("\nVersion: ").append(pluginVersion)
				.append("\nVendor: ").append(vendorName)
				.append("\n");
			
			buff.append("API Version: ").append(apiVersion).append("\n");
			
			if (vendorDetails != null) 
			{
				buff.append("Details: ").append(vendorDetails).append("\n");
			}
			
			printedHeader = true;
			
			if (activationCode != null) 
			{
				String key;
				if (isAPIv2)
				{
					key = vendorName + "/" + pluginName;
				}
				else
				{
					Command[] commands = plugin.getCommands();
					key = vendorName + "/" + pluginName + (commands != null ? "/" + commands.length : "");
				}
				
				try 
				{
					// An invalid licence throws with its own message, which the catch prints
					// between "**" markers, leaving isValid false.
					RegistrationSupport.PluginLicense license = new RegistrationSupport.PluginLicense(key, activationCode);
					if (!license.isValid()) 
					{
						throw new Exception(license.getErrorMessage());
					}
					// The requirement flags are only recorded here; getArgumentForm and perform
					// compare them with the running server and client on each use.
					if (license.requiresEnterpriseServer) // isEnterpriseServer is checked when attempting to run
					{
						buff.append(ENTERPRISE_ONLY_ERROR);
					}
					if (license.requiresPegasusClient) // isPegasusServer is checked when attempting to run
					{
						buff.append(PEGASUS_ONLY_ERROR);
					}
					if (license.getExpiryDate() != null) 
					{
						buff.append("Plugin registration expires " + license.getExpiryDate() + "\n");
					}
					regPlugin.requiresEnterprise = license.requiresEnterpriseServer;
					regPlugin.requiresPegasus = license.requiresPegasusClient;
					regPlugin.isValid = true;
				}
				catch (Exception ex) 
				{
					buff.append("** " + ex.getMessage() + " **\n");
				}
			}
			// Reached both with no activation code and after a failed check; the plugin stays
			// enabled and its commands are still listed.
			if (!regPlugin.isValid) 
			{
				buff.append(NOT_CERTIFIED_WARNING);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			regPlugin.isDisabled = true;
			if (!printedHeader) buff.append("\nFailed to initialise " + plugin.getClass().getName());
			buff.append(ex);
		}
	}
	
	
	/**
	 * Rejects a null command, a null name or a clip mode outside 0 to 6. Each argument must be
	 * non-null and have a type from the pipe-bounded list, and a "submit" argument may only come
	 * last. The pipes on both sides prevent partial matches: "text" becomes "|text|" and is found,
	 * while "multi" becomes "|multi|" and is not.
	 */
	private static void validate(Command command) 
	{
		if (command == null || command.getName() == null || command.getClipMode() < 0 || command.getClipMode() > 6)
		{
			throw new RuntimeException("bad command");
		}
		else
		{
			CommandArgument[] args = command.getArguments();
			for (int i = 0; args != null && i < args.length; i++)
			{
				if (args[i] == null || args[i].type == null)
				{
					throw new NullPointerException("bad command argument");
				}
				else
				if ("|radio|list|combo|text|label|password|checkbox|submit|multiline|multilist|multiselect|autolist|html|".indexOf("|" + args[i].type + "|") < 0)
				{
					throw new RuntimeException("bad argument type '" + args[i].type + "'");
				}
				else
				if (args[i].type.equals("submit") && i != args.length - 1)
				{					
					throw new RuntimeException("'submit' argument must be last");
				}
			}
		}
	}

	/**
	 * Workgroup servers get no commands. The first call for a session builds and caches the list,
	 * filtered by that call's commandType, and later calls return the cached list whatever
	 * commandType they pass. A plugin that throws while its commands are checked is disabled.
	 */
	public synchronized ServerCommand[] getCommands(DataContext context, int commandType)
	{
		Log.debug("PluginFramework.getCommands() - sessionKey:" + context.getSessionKey() + ",commandType: " + commandType);
		if (ServerSettings.isWorkgroupServer())
		{
			Log.debug("\t- Workgroup Server - return none");
			return new ServerCommand[0];
		}
		
		List<RegisteredCommand> sessionCommands = registeredCommands.get(context.getSessionKey());
		Log.debug("\t- sessionCommands: " + (sessionCommands != null ? "" + sessionCommands.size() + " commands" : "null"));
		if (sessionCommands == null)
		{
			Log.debug("\t- installedPlugins: " +(registeredPlugins != null ? "" + registeredPlugins.size() + " plugins" : "null"));
			sessionCommands = new ArrayList<RegisteredCommand>();
			for (RegisteredPlugin plugin : registeredPlugins)
			{
				try
				{
					Log.debug("plugin: " + plugin.pluginDescription);
					
					// Don't bother reporting commands for plugins that are not functioning
					if (plugin.isDisabled)
					{
						Log.debug("\t- plugin.isDisabled - skip");
						continue;
					}
					
					// Each plugin gets its own client context wrapping the request's data context
					// and the plugin's server context.
					ClientContextImpl clientContext = new ClientContextImpl(context, plugin, plugin.serverContext);
					Command[] commands;
					int pluginApiVersion;
					try
					{
						// The Plugin2 form receives the client context, so a plugin can vary its
						// commands per client; older plugins return a fixed array.
						if (plugin.plugin2 != null)
						{
							// Plugin implements 'Plugin2', so contains the newer methods
							commands = plugin.plugin2.getCommands(clientContext);
							pluginApiVersion = plugin.plugin2.getAPIVersion();
						}
						else
						if (plugin.plugin != null)
						{
							// There is a plugin: it implements 'Plugin', so only has the older methods
							commands = plugin.plugin.getCommands();
							pluginApiVersion = 1;
						}
						else
						if (plugin.servicePlugin != null)
						{
							// it must be just a Service Plugin, so has no commands
							Log.debug("plugin: " + plugin.pluginDescription + " is a ServicePlugin, so has no commands");
							continue;
						}
						else
						{
							// it's a bug - shouldn't be possible to have neither Plugin or ServicePlugin defined
							throw new RuntimeException("plugin: " + plugin.pluginDescription + " has no Plugin or ServicePlugin defined!");
						}
					}
					catch (Throwable ex)
					{
						Log.error("Error getting plugin commands");
						ex.printStackTrace();
						continue;
					}
					Log.debug("commands: " + (commands != null ? "" + commands.length + " commands" : "null"));
					Log.debug("pluginApiVersion: " + pluginApiVersion + ",clientContext.getAPIVersion():" + clientContext.getAPIVersion());
					// Skips a plugin built for a newer API than the client supports, for example a
					// version-4 plugin against a version-3 client.
					if (pluginApiVersion > clientContext.getAPIVersion()) // don't report commands incompatible with the client
					{
						Log.debug("wrong version - skip");
						continue;
					}
					if (commands != null)
					{
						for (int i = 0; i < commands.length; i++)
						{
							Command command = commands[i];
							Log.debug("command: " + command.getName());
							// A commandType of 0 takes every command; otherwise the menu bits must
							// overlap, for example menu 0b0101 matches type 0b0100.
							if (commandType == 0 || (command.getMenu() & commandType) != 0) 
							{
								Log.debug("command: " + command.getName() + " - added");
								// An invalid command throws here and reaches the outer catch,
								// which disables the whole plugin.
								validate(command);
								sessionCommands.add(new RegisteredCommand(plugin, command));
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Log.debug("Disable plugin - '" + plugin.pluginDescription + "'");
					plugin.isDisabled = true;
					break;
				}
			}
			Log.debug("sessionKey:" + context.getSessionKey() + ", commands: " + sessionCommands.size());
			registeredCommands.put(context.getSessionKey(), sessionCommands);
		}
		
		// IDs are list positions, so they stay stable only while the cached list is unchanged for
		// the session.
		ServerCommand[] commands = new ServerCommand[sessionCommands.size()];
		for (int i = 0; i < commands.length; i++)
		{
			RegisteredCommand rc = sessionCommands.get(i);
			commands[i] = convertCommandToDTO(i, rc.plugin, rc.command);
		}
		return commands;
	}
	
	
	/**
	 * The command a client knows by its ID in the session list (-1 for the chained command).
	 */
	public ServerCommand getServerCommand(int commandID, String sessionKey)
	{
		return getServerCommand(commandID, null, sessionKey);
	}

	/**
	 * As above, and the command must also carry this name (any name when null).
	 */
	public synchronized ServerCommand getServerCommand(int commandID, String commandName, String sessionKey)
	{
		// Passes mustExist, so an unknown ID or a name mismatch throws IllegalArgumentException; a
		// chained command is read here but left in place.
		RegisteredCommand command = lookupCommand(commandID, commandName, sessionKey, true, false);
		return convertCommandToDTO(commandID, command.plugin, command.command);
	}

	/**
	 * The session's command with this UID, among those of commandType (0 for all), or null.
	 */
	public ServerCommand getServerCommand(DataContext context, String commandUID, int commandType)
	{
		// May build the session cache, filtered by commandType, when this is the session's first
		// command request; matching is by UID among the returned commands.
		for (ServerCommand command : getCommands(context, commandType))
		{
			if (command.uid.equals(commandUID))
				return command;
		}
		return null;
	}

	/**
	 * Finds a command by session list position, or the session's chained command for ID -1, and
	 * checks its name when one is given. consumeChained takes the chained command out once found.
	 */
	private synchronized RegisteredCommand lookupCommand(int commandID, String commandName, Object sessionKey, boolean mustExist, boolean consumeChained)
	{
		// Example: with a two-command session list, ID 1 returns the second command, while ID 2 or
		// -5 gives null and then throws when mustExist is set. A session with no cached list also
		// gives null.
		RegisteredCommand command;
		if (commandID == -1)
			command = chainedCommands.get(sessionKey);
		else
		{
			List<RegisteredCommand> sessionCommands = registeredCommands.get(sessionKey);
			command = (sessionCommands != null && commandID >= 0 && commandID < sessionCommands.size()) ? sessionCommands.get(commandID) : null;
		}
		if (command != null && commandName != null && !commandName.equals(command.command.getName()))
			command = null;
		if (command == null && mustExist)
			throw new IllegalArgumentException("Unknown command " + commandID + (commandName != null ? " '" + commandName + "'" : ""));
		if (command != null && commandID == -1 && consumeChained)
			chainedCommands.remove(sessionKey);
		return command;
	}


	/**
	 * Builds the argument form for a command, either from a Command3 form
	 * or from the command's simple argument list.
	 */
	public ServerCommand.ArgumentForm getArgumentForm(DataContext context, int commandID, String commandName)
	{
		// Checks run in order: the once-per-session licence warning, the client-software
		// requirement, the server-edition requirement, and only then the form itself; each failing
		// check returns a form that carries only errorMessage.
		RegisteredCommand command = lookupCommand(commandID, commandName, context.getSessionKey(), true, false);
		ClientContext3 clientContext = new ClientContextImpl(context, command.plugin, command.plugin.serverContext);
		// Show the uncertified warning once per session; the set is reset after 5 sessions
		if (!command.plugin.isValid && displayedWarning.add(context.getSessionKey()))
		{
				ServerCommand.ArgumentForm errorForm = new ServerCommand.ArgumentForm();
				errorForm.errorMessage = NOT_CERTIFIED_WARNING + command.plugin.pluginDescription;
				// Example: four sessions already warned and a fifth added makes the size five, so
				// the set is cleared and refilled with only the current session, leaving one
				// entry.
				if (displayedWarning.size() == 5) 
				{
					displayedWarning.clear();
					displayedWarning.add(context.getSessionKey());
				}
				return errorForm;
		}
		// A web client passes when the server has the client flag set; any other client passes
		// only when its client-software string contains the required marker.
		if (command.plugin.requiresPegasus &&
				((clientContext.isWebClient() && !isPegasusServer) ||
				(!clientContext.isWebClient() && !clientContext.getClientSoftware().contains("Pegasus"))))
		{
				ServerCommand.ArgumentForm errorForm = new ServerCommand.ArgumentForm(); 
				errorForm.errorMessage = PEGASUS_ONLY_ERROR + command.plugin.pluginDescription;
				return errorForm;
		}
		if (command.plugin.requiresEnterprise && !isEnterpriseServer)
		{
			ServerCommand.ArgumentForm errorForm = new ServerCommand.ArgumentForm();
			errorForm.errorMessage = ENTERPRISE_ONLY_ERROR + command.plugin.pluginDescription;
			return errorForm;
		}

		ServerCommand.ArgumentForm argumentForm = null; 
		
		// A Command3 that returns null gives a null form; one that throws gives a form whose
		// errorMessage is the exception message.
		if (command.command instanceof Command3)
		{
			try
			{
				ArgumentForm pluginArgumentForm = ((Command3)command.command).getArgumentForm(clientContext);
				if (pluginArgumentForm != null)
				{
					argumentForm = new ServerCommand.ArgumentForm(); 
					argumentForm.title = pluginArgumentForm.title;
					argumentForm.flags = pluginArgumentForm.flags;

					if (pluginArgumentForm.items != null)
					{
						argumentForm.items = new ServerCommand.Argument[pluginArgumentForm.items.length];
						
						for (int i = 0; i < pluginArgumentForm.items.length; i++)
						{
							argumentForm.items[i] = convertCommandArgumentToDTO(pluginArgumentForm.items[i]);
						}
						
						// Record the flattened parameter list so that submitted values can be mapped to names

						List<ArgumentFormItem> formItems = flatten(pluginArgumentForm.items, new ArrayList<ArgumentFormItem>());
						
						command.parameters = new ParamInfo[formItems.size()];
						for (int i = 0; i < formItems.size(); i++)
							command.parameters[i] = new ParamInfo(formItems.get(i));
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				argumentForm = new ServerCommand.ArgumentForm(); 
				argumentForm.errorMessage = ex.getMessage();
			}
		}
		else
		{
			// Use simple argument form
			CommandArgument[] arguments = command.command.getArguments();
			if (arguments != null)
			{
				argumentForm = new ServerCommand.ArgumentForm(); 
				argumentForm.title = command.command.getName(); // use command name as title
				
				argumentForm.items = new ServerCommand.Argument[arguments.length];
				for (int i = 0; i < arguments.length; i++)
				{
					argumentForm.items[i] = convertCommandArgumentToDTO(arguments[i]);
				}
			}
		}
		
		return argumentForm;
	}
	
	
	/**
	 * This uses the commands's ArgumentForm to publish the user entered
	 * parameters as a simple mapping from parameter name to string value. 
	 */
	public ServerCommand.ArgumentForm processEvent(DataContext context, int commandID, String commandName, CommandParams p) 
	{
		// The lookup sits outside the try, so an unknown command throws to the caller, while
		// failures inside the try come back as errorMessage. Commands that are not Command3 return
		// null.
		RegisteredCommand regCmd = lookupCommand(commandID, commandName, context.getSessionKey(), true, false);
		ClientContext3 clientContext = new ClientContextImpl(context, regCmd.plugin, regCmd.plugin.serverContext);
		
		ServerCommand.ArgumentForm formUpdatesDto = null; 
		
		try
		{
			if (regCmd.command instanceof Command3) 
			{
				Map<String, String> params = new HashMap<String, String>();
				if (regCmd.parameters != null)
				{
					// Needs at least as many values as recorded parameters; extra values are
					// ignored. Without a recorded list the plugin gets an empty map.
					if (p.arguments == null || p.arguments.length < regCmd.parameters.length)
						throw new IllegalArgumentException("Incorrect number of params (expected: " + regCmd.parameters.length + " got " + (p.arguments != null ? p.arguments.length : "null") + ")");
	
					for (int i = 0; i < regCmd.parameters.length; i++)
						params.put(regCmd.parameters[i].name, getParamValue(regCmd.parameters[i], p.arguments[i]));
				}
					
				ArgumentFormItemUpdate[] formUpdates = ((Command3)regCmd.command).processEvent(clientContext, p.event, params);
				if (formUpdates != null)
				{
					formUpdatesDto = new ServerCommand.ArgumentForm();
					formUpdatesDto.items = new ServerCommand.Argument[formUpdates.length];
					
					for (int i = 0; i < formUpdates.length; i++)
					{
						formUpdatesDto.items[i] = convertArgumentUpdateToDTO(formUpdates[i]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			formUpdatesDto = new ServerCommand.ArgumentForm();
			formUpdatesDto.errorMessage = ex.getMessage();
		}
		
		return formUpdatesDto;
	}


	/**
	 * For a checkbox with options, each '1' in the submitted string selects the option at the same
	 * index, and the selections are joined with newlines. Example: options Red, Green, Blue and
	 * value "101" give "Red\nBlue"; characters beyond the option count are ignored. Other types
	 * pass through unchanged.
	 */
	private String getParamValue(ParamInfo paramInfo, String value)
	{
		if (paramInfo.paramType.equals("checkbox") && value != null && paramInfo.options != null)
		{
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < value.length() && i < paramInfo.options.length; i++)
			{
				if (value.charAt(i) == '1') 
					values.add(paramInfo.options[i]);
			}
			return StringUtils.join(values, "\n");
		}
		return value;
	}
	

	/**
	 * Takes the class lock and then the instance lock, so removal cannot interleave with
	 * getCommands or lookupCommand; it removes only map entries.
	 */
	public static synchronized void closeSession(Object sessionKey)
	{
		if (sharedInstance != null)
		{
			synchronized (sharedInstance)
			{
				sharedInstance.registeredCommands.remove(sessionKey);
				sharedInstance.chainedCommands.remove(sessionKey);
				sharedInstance.transferDirs.remove(sessionKey);
				sharedInstance.displayedWarning.remove(sessionKey);
			}
		}
	}
	
	
	/**
	 * Recomputes the UID from the command, and a null argument array becomes an empty one.
	 */
	private static ServerCommand convertCommandToDTO(int id, RegisteredPlugin plugin, Command c) 
	{
		ServerCommand cmd = new ServerCommand();
		cmd.id = id;
		cmd.uid = getCommandUID(c);

		cmd.name = c.getName();
		cmd.menu = c.getMenu();
		cmd.shortcut = c.getShortcut();
		cmd.clipmode = c.getClipMode();

		CommandArgument[] args = c.getArguments();
		cmd.arguments = new ServerCommand.Argument[args == null ? 0 : args.length];
		for (int i = 0; i < cmd.arguments.length; i++) 
		{
			cmd.arguments[i] = convertCommandArgumentToDTO(args[i]);
		}
		return cmd;
	}
	
	
	/**
	 * Form items add name, flags, data and children; children convert recursively, and a null
	 * child stays null at the same index.
	 */
	private static ServerCommand.Argument convertCommandArgumentToDTO(CommandArgument arg)
	{
		ServerCommand.Argument dto = new ServerCommand.Argument();
		dto.label = arg.label;
		dto.options = arg.options;
		dto.type = arg.type;
		dto.initialValue = arg.initialValue;

		if (arg instanceof ArgumentFormItem)
		{
			ArgumentFormItem formItem = (ArgumentFormItem)arg;
			dto.name = formItem.name;
			dto.flags = formItem.flags;
			dto.data = formItem.data;
			if (formItem.children != null)
			{
				dto.children = new ServerCommand.Argument[formItem.children.length];
				for (int i = 0; i < formItem.children.length; i++)
					dto.children[i] = formItem.children[i] != null ? convertCommandArgumentToDTO(formItem.children[i]) : null;
			}
		}
		
		return dto;
	}
	
	
	/**
	 * The update's value is carried as the DTO's initialValue; label and type stay unset.
	 */
	private static ServerCommand.Argument convertArgumentUpdateToDTO(ArgumentFormItemUpdate update)
	{
		ServerCommand.Argument dto = new ServerCommand.Argument();
		dto.name = update.name;
		dto.initialValue = update.value;
		dto.options = update.options;
		dto.data = update.data;
		return dto;
	}
	

	/**
	 * Null params means the client cancelled: the session's upload directory is detached and
	 * deleted and null is returned, and serverCommand may then be null. A null session key always
	 * throws.
	 */
	public CommandResults perform(DataContext context, ServerCommand serverCommand, CommandParams params) throws Exception
	{		
		if (context.getSessionKey() == null || (serverCommand == null && params != null)) throw new NullPointerException("null args");
		
		// Handle cleanup of cancelled event e.g. file upload being cancelled
		if (params == null)
		{
			System.out.println("Cancelled command " + serverCommand);	
			File transferDir = transferDirs.remove(context.getSessionKey());
			if (transferDir != null)
			{
				recursiveDelete(transferDir.getCanonicalFile());
			}
			return null;
		}
		// Consumes a chained command (ID -1), so a postback can run it only once.
		RegisteredCommand regCmd = lookupCommand(serverCommand.id, serverCommand.name, context.getSessionKey(), true, true);
		ClientContextImpl clientContext = new ClientContextImpl(context, regCmd.plugin, regCmd.plugin.serverContext);

		// Show the uncertified warning once per session; the set is reset after 5 sessions
		if (!regCmd.plugin.isValid && displayedWarning.add(context.getSessionKey()))
		{
				CommandResults res = new CommandResults();
				res.resultMode = 1;
				res.message = NOT_CERTIFIED_WARNING;
				res.message += regCmd.plugin.pluginDescription;
				if (displayedWarning.size() == 5) 
				{
					displayedWarning.clear();
					displayedWarning.add(context.getSessionKey());
				}
				return res;
		}
		if (regCmd.plugin.requiresPegasus &&
				((clientContext.isWebClient() && !isPegasusServer) ||
				(!clientContext.isWebClient() && !clientContext.getClientSoftware().contains("Pegasus"))))
		{
				CommandResults res = new CommandResults();
				res.resultMode = 2;
				res.message = PEGASUS_ONLY_ERROR;
				res.message += regCmd.plugin.pluginDescription;
				return res;
		}
		if (regCmd.plugin.requiresEnterprise && !isEnterpriseServer)
		{
			CommandResults res = new CommandResults();
			res.resultMode = 2;
			res.message = ENTERPRISE_ONLY_ERROR;
			res.message += regCmd.plugin.pluginDescription;
			return res;
		}
		
		Command command = regCmd.command;
		
		// convert params to arguments
		CommandArgument[] args = command.getArguments();
		// Plain arguments need an exact count, while the Command3 parameter mapping below only
		// needs at least as many values.
		if (args != null) 
		{
			if (params.arguments == null || params.arguments.length != args.length)
			{
				throw new IllegalArgumentException("Incorrect number of arguments (expected: " + args.length + " got " + (params.arguments != null ? params.arguments.length : "null") + ")");
			}
		}
		
		// build the plugin command parameters
		CommandParameters4 cmdParams = new CommandParameters4();
		cmdParams.arguments = params.arguments;
		cmdParams.fcp7xml = params.xml;
		cmdParams.event = params.event;		// can be null
		
		// handle parameters
		if (command instanceof Command3)
		{
			// Names come from the flattened form recorded by getArgumentForm when present;
			// otherwise the plain arguments' labels are used, paired by position.
			if (regCmd.parameters != null) 
			{
				if (params.arguments == null || params.arguments.length < regCmd.parameters.length)
					throw new IllegalArgumentException("Incorrect number of params (expected: " + regCmd.parameters.length + " got " + (params.arguments != null ? params.arguments.length : "null") + ")");

				cmdParams.parameters = new HashMap<String, String>();
				for (int i = 0; i < regCmd.parameters.length; i++) 
				{
					cmdParams.parameters.put(regCmd.parameters[i].name, getParamValue(regCmd.parameters[i], params.arguments[i]));
				}
			} 
			else
			if (args != null) 
			{
				cmdParams.parameters = new HashMap<String, String>();
				for (int i = 0; i < args.length; i++) 
				{
					cmdParams.parameters.put(args[i].label, params.arguments[i]);
				}
			}
		}
		
		// handle source files			
		cmdParams.uploadDir = transferDirs.get(context.getSessionKey());
		
		// Clip mode 0, or no clips sent, gives the plugin an empty array; modes 4 to 6 reload the
		// clips from the database by ID, and other modes build them from the submitted data.
		if (serverCommand.clipmode != 0 && params.clips != null) 
		{
			boolean passByRef = (serverCommand.clipmode == 4
					|| serverCommand.clipmode == 5
					|| serverCommand.clipmode == 6);

			if (passByRef)
			{
				// Reload the selected clips from the database by ID

				StringBuffer tmp = new StringBuffer();
				// Example: selected clip IDs 12 and 40 give "12,40" for the single query term.
				for (int i = 0; i < params.clips.length; i++) 
				{
					if (i > 0) tmp.append(",");
					tmp.append(params.clips[i].ID);
				}

	            QueryDefinition query = new QueryDefinition(true);
				query.terms = new QueryTerm[] { 
						new QueryTerm(26, 65, tmp.toString(), false, false, false) };
				
				cmdParams.clips = performQuery(context, query);		
				
				// pass the files over
				if (params.files != null)
				{
					// files[i] belongs to the submitted clips[i]; its ID is looked up among the
					// reloaded clips and, one level down, among metaclip members, and an unmatched
					// file is only logged.
					for (int i = 0; i < params.files.length; i++)
					{						
						if (params.files[i] != null)
						{
							// link file to clip
							Clip clip = null;
							int id = params.clips[i].ID;
							for (int j = 0; j < cmdParams.clips.length; j++)
							{
								if (cmdParams.clips[j].getClipID() == id)
								{
									clip = cmdParams.clips[j];
									break;
								}
								// if mclip, check members
								else
								if (cmdParams.clips[j].getMetaclipMembers() != null)
								{
									for (int k = 0; k < cmdParams.clips[j].getMetaclipMembers().length; k++)
									{
										if (cmdParams.clips[j].getMetaclipMembers()[k].getClipID() == id)
										{
											clip = cmdParams.clips[j].getMetaclipMembers()[k];
											break;
										}
									}
									
									// The member loop's break leaves only that loop; this check
									// also ends the outer search once a member matched.
									if (clip != null) break;
								}
							}
							
							if (clip != null)
							{
								clip.setFile(params.files[i]);
							}
							else
							{
								System.out.println("Couldn't find clip id " + id + " for " + params.files[i]);
							}
						}
					}
				}
			} 
			else 
			{
			    cmdParams.clips = ClipImpl.makeClips(serverDataContext, params.clips, params.files, params.medias, params.catalogs, params.metaclipMembers);
			}
		}
		else
		{
			cmdParams.clips = new Clip[0];
		}
		
		// Detached before execution so a later cancellation finds nothing to delete; the finally
		// block deletes it whether execute returns or throws.
		final File uploadDir = transferDirs.remove(context.getSessionKey()); // detach the upload directory; it is deleted after execution
		try 
		{
			Log.debug("Exec [" + getCommandUID(command) + "] - " + dumpParameters(cmdParams));
			CommandResponse response = command.execute(clientContext, cmdParams);
			// Result mode 8 with no clips falls back to the input clips, which processResponse
			// then publishes.
			if (response.clips == null && response.resultMode == 8)
			{
				response.clips = cmdParams.clips; // default to the clips that were passed in
			}
			
			CommandResults results = processResponse(context, clientContext, response, regCmd.plugin);
			return results;
		}
		finally 
		{
			if (uploadDir != null) 
			{
				recursiveDelete(uploadDir.getCanonicalFile());
			}
		}
	}

	
	/**
	 * The plugin must be one registered by this framework; the returned context pairs the
	 * request's data context with that plugin's server context.
	 */
	public ClientContext4 getClientContext(DataContext requestContext, Plugin plugin)
	{
		RegisteredPlugin regPlugin = registeredPluginLookup.get(plugin);
		return new ClientContextImpl(requestContext, regPlugin, regPlugin.serverContext);
	}
	
	
	/**
	 * Returns a Clip given its clipID 
	 * @throws Exception 
	 */
	public Clip getClip(DataContext context, int clipID) throws Exception
	{
		// Returns the first match, or null when the query finds nothing.
		QueryDefinition query = new QueryDefinition(true);  
		query.terms = new QueryTerm[] { 
				new QueryTerm(26, 64, Integer.toString(clipID), false, false, false),  };
			
		Clip[] clips = performQuery(context, query);
		return clips.length > 0 ? clips[0] : null;
	}
	
	
	public ClipList getClipList(DataContext context, int clipListID)
	{
		SClipList sClipList = ClipListData.getClipList(context, clipListID);
		return new ClipListImpl(context, sClipList);
	}
	
	
	/**
	 * Appends in preorder into the list it is given and returns that same list.
	 */
	private List<ArgumentFormItem> flatten(ArgumentFormItem[] items, ArrayList<ArgumentFormItem> flattenedList)
	{
		// Just for the purpose of generating a list of parameter names and values,
		// we shall scan all items in the form's single or nested levels
		
		for (ArgumentFormItem item : items)
		{
			flattenedList.add(item);
			if (item.children != null) flatten(item.children, flattenedList);
		}
		
		return flattenedList;		// now contains all the items from the form
	}
	
	/**
	 * Deletes the tree depth-first. An entry whose path differs from its canonical path, or does
	 * not start with the folder's path, is deleted as a single entry and never descended into. An
	 * IOException stops the listing, but deleting the folder itself is still attempted and fails,
	 * printing false, if entries remain.
	 */
	private static void recursiveDelete(File dir)
	{
		try
		{
			File[] contents = dir.listFiles();
			for (int i = 0; contents != null && i < contents.length; i++) 
			{
				// don't descend into anything that may be a symbolic link
				File file = contents[i];
				boolean maybeSymbolicLink = 
						!file.getPath().equals(file.getCanonicalPath()) ||
						!file.getPath().startsWith(dir.getPath());
				if (file.isDirectory() && !maybeSymbolicLink)
				{
					recursiveDelete(file);
				}
				else 
				{
					boolean deleted = file.delete();
					System.out.println("Delete " + file + " " + deleted);
				}	
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		boolean deleted = dir.delete();
		System.out.println("Delete " + dir + " " + deleted);
	}
	
	/**
	 * The share property must name an existing directory. The name is the prefix plus the hex of
	 * the low 32 bits of the time plus the session key's hash, for example 0x10 + 0x5 giving
	 * "Upload-15"; int overflow wraps and a negative sum prints as eight hex digits. mkdir fails
	 * if the name exists, and the new directory replaces any earlier entry for the session.
	 */
	protected File createTransferDirectory(String prefix, Object sessionKey) throws Exception
    {
		String share = System.getProperty("catdv.share");
		if (share == null || share.length() == 0) throw new Exception("catdv.share not defined");
		
		File root = new File(share);
		
		if (!root.isDirectory()) throw new Exception("catdv.share " + share + " not found");
		
		String tmp = prefix + Integer.toHexString((int)System.currentTimeMillis() + sessionKey.hashCode());	
		File tmpDir = new File(root, tmp);
		
		if (!tmpDir.mkdir()) throw new Exception("failed to create " + tmpDir);
		
		System.out.println("Create " + tmpDir + " for " + sessionKey);
		
		transferDirs.put(sessionKey, tmpDir);
		
		return tmpDir;
    }
    
    
    /**
     * Chooses a parser by the filter's first character: "<" is a serialised definition, "(" is the
     * REST syntax, and anything else, including an empty string, goes to the legacy parser.
     */
    protected static Clip[] performQuery(DataContext dataContext, String filter) throws Exception
    {
        QueryDefinition query;
        
        // Serialized query definition
    	if (filter.startsWith("<")) 
    	{
    		query = QueryManager.parse(filter);
    	}
    	else
    	// Rest query e.g. (a* | b*) & c*
    	if (filter.startsWith("(")) 
    	{
    		query = QueryParser.parse(dataContext, filter, null);
    	}
    	else
    	// Legacy search syntax
    	{
    		query = LegacyQueryParser.parse(dataContext, filter, null);
    	}
       
        return performQuery(dataContext, query);
    }
    
    
	/**
	 * Wraps the result rows with their source media, catalogs and metaclip members as plugin
	 * clips, with no files attached.
	 */
	private static Clip[] performQuery(DataContext dataContext, QueryDefinition query) throws Exception
    {
    	System.out.println("PluginFramework performQuery userId=" + dataContext.getCurrentUserID());
    	
        SResultSet results = ClipData.performQuery(dataContext, query, false, true, 0L);
        return ClipImpl.makeClips(dataContext, results.clips, null, results.sourceMedias, results.catalogs, results.metaclipMembers);
    }

    
    /**
     * Sends only modified clips and modified media in one change set; every clip must be a
     * ClipImpl created by this framework, since the cast throws otherwise.
     */
    private static SFailedChanges publishChanges(DataContext dataContext, Clip[] clips, int groupID) throws Exception
    {
    	System.out.println("PluginFramework saveChanges userId=" + dataContext.getCurrentUserID());

        if (clips == null) throw new NullPointerException("clips is null");
        
    	SChangeSet changeSet = new SChangeSet();
		List<SClip> changedClips = new ArrayList<SClip>();
		List<SSourceMedia> changedMedias = new ArrayList<SSourceMedia>();
		
		for (int i = 0; i < clips.length; i++) {
			ClipImpl clip = (ClipImpl)clips[i];
			
			if (clip.isClipModified()) {
			    changedClips.add(clip.getClip());
			}
			
			if (clip.isMediaModified()) {
				changedMedias.add(clip.getSourceMedia());
			}
		}
		
        changeSet.changedClips = changedClips.toArray(new SClip[changedClips.size()]);
        changeSet.changedMedias = changedMedias.toArray(new SSourceMedia[changedMedias.size()]);

        // Save the changes
        return CatalogData.publishChanges(dataContext, changeSet, groupID);
    }
    
    
    /**
     * Publishes under group -1 and returns null when no clips come back. Otherwise it wraps each
     * returned clip together with the caller's clip of the same ID, which is null when there is
     * none.
     */
    protected static Clip[] saveChanges(DataContext dataContext, Clip[] clips) throws Exception 
    {
    	int groupID = -1; // hard coded
    	
    	SFailedChanges failedChanges = publishChanges(dataContext, clips, groupID);

        // Return the changed clips
        if (failedChanges.updatedClips == null || failedChanges.updatedClips.length == 0) return null;
        Clip[] failed = new Clip[failedChanges.updatedClips.length];
        for (int i = 0; i < failed.length; i++) {
        	SClip sclip = failedChanges.updatedClips[i];

        	ClipImpl old = null;
        	for (int j = 0; j < clips.length; j++) {
        		if (clips[j].getClipID() == sclip.ID) {
        			old = (ClipImpl)clips[j];
        			break;
        		}
        	}
        	
        	failed[i] = new ClipImpl(dataContext, sclip, old); 
        }

        return failed;
    }
    
    
    /**
     * Builds one log line of comma-separated sections for the fields that are set, for example
     * "event:'go',arguments:{[0]:'a'},clips:{[0]:'c1'}"; a blank event is left out.
     */
    private String dumpParameters(CommandParameters3 p)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	if (p.event != null && p.event.trim().length() > 0)
    	{
    		sb.append("event:'" + p.event + "'");
    	}
    	if (p.uploadDir != null)
    	{
    		if (sb.length() > 0) sb.append(",");
    		sb.append("uploadDir:'" + p.uploadDir + "'");
    	}
    	if (p.arguments != null)
    	{
    		if (sb.length() > 0) sb.append(",");
    		sb.append("arguments:{");
    		for (int i = 0; i < p.arguments.length; i++)
    		{
    			if (i > 0) sb.append(",");
    			sb.append("[" + i + "]:'" + p.arguments[i] + "'");
    		}
    		sb.append("}");
    	}
    	if (p.parameters != null)
    	{
    		if (sb.length() > 0) sb.append(",");
    		sb.append("parameters:{");
    		boolean first = true;
    		for (Map.Entry<String, String> entry : p.parameters.entrySet())
    		{
    			if (!first) 
    			{
    				sb.append(",");
    			}
    			first = false;
    			sb.append("" + entry.getKey() + ":'" + entry.getValue() + "'");
    		}
    		sb.append("}");
    	}
    	if (p.clips != null)
    	{
    		if (sb.length() > 0) sb.append(",");
    		sb.append("clips:{");
    		for (int i = 0; i < p.clips.length; i++)
    		{
    			if (i > 0) sb.append(",");
    			sb.append("[" + i + "]:'" + p.clips[i].getName() + "'");
    		}
    		sb.append("}");
    	}
    	
    	return sb.toString(); 
    }

	/**
	 * Copies the message and mode, then adds data per result mode. Mode 8 publishes the clips
	 * under the client's group and uses the save message when the plugin gave none. Modes 6 and 7
	 * return every clip with its distinct media, and mode 3 returns ID-only stubs. A chained
	 * action, or modes 4, 9 and 12, stores a follow-up command.
	 */
	private CommandResults processResponse(DataContext dataContext, ClientContextImpl context, CommandResponse response, RegisteredPlugin plugin)
			throws Exception
	{
		CommandResults results = new CommandResults();
		results.message = response.message;
		results.resultMode = response.resultMode;
		
		if (response.resultMode == 8)
		{
			SFailedChanges failedChanges = publishChanges(dataContext, response.clips, context.getGroupID());
			if (results.message == null) results.message = failedChanges.message;
		}

		// Return results
		if (response.resultMode == 7 || response.resultMode == 6) 
		{
			List<SSourceMedia> medias = new ArrayList<SSourceMedia>();
			
			results.clips = new SClip[response.clips.length];
			for (int i = 0; i < response.clips.length; i++) 
			{
				results.clips[i] = ((ClipImpl)response.clips[i]).getClip();
				
				SSourceMedia media = ((ClipImpl)response.clips[i]).getSourceMedia();
				// Distinctness uses equals, so media shared by several clips is sent once.
				if (media != null && !medias.contains(media)) 
				{
					medias.add(media);
				}
			}
			results.medias = medias.toArray(new SSourceMedia[medias.size()]);
		}
		
		if (response.resultMode == 5
				|| response.resultMode == 10
				|| response.resultMode == 11 && response.clips != null)
		{
			List<SClip> clips = new ArrayList<SClip>();
			List<SSourceMedia> medias = new ArrayList<SSourceMedia>();
			// Walks the clips breadth-first, queuing metaclip members behind their parent, so
			// members are examined after all top-level clips.
			List<Clip> toDo = new ArrayList<Clip>(Arrays.asList(response.clips));
			
			List<String> downloadFiles = response.resultMode == 10 ? new ArrayList<String>(response.clips.length) : null;

			while (!toDo.isEmpty())
			{
				ClipImpl clip = (ClipImpl)toDo.remove(0);
				
				if (clip.getMetaclipMembers() != null)
				{
					toDo.addAll(Arrays.asList(clip.getMetaclipMembers()));
				}
				
				// Do not publish unchanged clips

				if (clip.isClipModified() || clip.isMediaModified())
				{
					SClip sclip = clip.getClip();
					clips.add(sclip);
					
					SSourceMedia smedia = clip.getSourceMedia(); 
					if (smedia != null && !medias.contains(smedia)) medias.add(smedia);
					
					if (response.resultMode == 10)
					{
						downloadFiles.add(clip.getFile());
					}
				}
			}
			
			results.clips = clips.toArray(new SClip[clips.size()]);
			results.medias = medias.toArray(new SSourceMedia[medias.size()]);
			
			// Mode 10 requires downloadDir; only its final name component goes back as fileRoot,
			// with one file entry per changed clip.
			if (response.resultMode == 10)
			{
				if (response.downloadDir == null) throw new NullPointerException("Need to set downloadDir");
				results.files = downloadFiles.toArray(new String[downloadFiles.size()]);
				results.fileRoot = response.downloadDir.getName();
			}
		}
		if (response.resultMode == 3) 
		{
			results.clips = new SClip[response.clips.length];
			for (int i = 0; i < response.clips.length; i++) 
			{
				int id = response.clips[i].getClipID();
				results.clips[i] = new SClip(id);
			}
			// Return clip ID stubs
		}
		if (response.resultMode == 4 || response.resultMode == 9 || response.resultMode == 12 || response.chainedAction != null) 
		{
			// validate rejects a null action, so modes 4, 9 and 12 need a chained action.
			validate(response.chainedAction);
			
			// Store action so that it can be executed on postback
			RegisteredCommand cr = new RegisteredCommand(plugin, response.chainedAction);
			synchronized (this) 
			{
				chainedCommands.put(context.getSessionKey(), cr);
			}
			// ID -1 tells the client to post back through lookupCommand's chained-command path.
			results.chainedCommand = convertCommandToDTO(-1, plugin, response.chainedAction);
			
			// create upload directory
			if (response.resultMode == 9)
			{
				// The directory name is returned to the client and is later handed to the chained
				// command as uploadDir by perform.
				File uploadDir = createTransferDirectory("Upload-", context.getSessionKey());
				results.fileRoot = uploadDir.getName();
			}
		}
		
		return results;
	}
	
}
