package telvabex.catdv.server.restapi.logic;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Log;

public class AsperaManager {
	
	/**
	 * Connection details for one node; asperaPath is set only by the clip-path lookup and stays
	 * null for targets from the group lookup.
	 */
	public static class AsperaTarget {
		public int ID;
		public Integer groupID;
		public String name;
		public String node_server;
		public int node_port;
		public String node_username;
		public String node_password;
		public String upload_path;
		public String asperaPath;
		
		public AsperaTarget(SSettings asperaTarget) throws UnsupportedEncodingException, Exception {
			this.ID = asperaTarget.ID;
			// A stored group ID of -1 becomes null, which both lookups treat as a target open to
			// every user.
			this.groupID = asperaTarget.groupID != -1 ? asperaTarget.groupID : null;
			this.name = asperaTarget.name;
			// The setting's value bytes hold a UTF-8 JSON object; the port falls back to 443 and
			// the upload path to "/" when absent.
			JSONObject jsonTarget = (JSONObject)JSONDeserializer.deserialise(new String(asperaTarget.value, "UTF-8"));
			this.node_server = jsonTarget.getString("node_server");
			this.node_port = jsonTarget.getInt("node_port", 443);
			this.node_username = jsonTarget.getString("node_username");
			this.node_password = jsonTarget.getString("node_password");
			this.upload_path = jsonTarget.getString("upload_path", "/");
		}
	}
	
	public static AsperaTarget getAsperaTarget(DataContext context) throws Exception {
		
		AsperaTarget [] allTargets = getAllAsperaTargets(context);
		Set<Integer> groups = PermissionsData.getCurrentGroups(context);

		// Targets are checked in the order findSettings returns them, so the first ungrouped or
		// matching target wins even if a later one matches the user's group.
		for(AsperaTarget target : allTargets) {
			if(target.groupID == null || groups.contains(target.groupID)) {
				return target;
			}
		}
		
		return null;
		
	}

	public static AsperaTarget getAsperaTarget(DataContext context, String clipPath, String mediaType) throws Exception {
		
		Log.debug("Filepath: " + clipPath);
		
		Map<String, AsperaTarget> targetLookup = new HashMap<String, AsperaTarget>();
		
		AsperaTarget [] allTargets = getAllAsperaTargets(context);
		for(AsperaTarget target : allTargets) {
			targetLookup.put(target.name, target);
		}

		List<AsperaTarget> targets = new ArrayList<AsperaTarget>();
		
		// "orig" requests are looked up as the hires media type.
		if(mediaType != null && mediaType.equals("orig")) {
			mediaType = "hires";
		}
		
		String[] asperaPaths = MediaLocator.getCandidatePaths(context, clipPath, mediaType, "aspera", "aspera", null);
		for(String asperaPath : asperaPaths) {
			if(asperaPath.startsWith("aspera://")) {
				int slashIndex = asperaPath.indexOf("/", 9);
				if(slashIndex != -1) {
					String targetName = asperaPath.substring(9, slashIndex);
					String path = asperaPath.substring(slashIndex);
					AsperaTarget target = targetLookup.get(targetName);
					if(target != null) {
						Log.debug("asperaPath: " + asperaPath + ", targetName:" + targetName + ", path:" + path);
						target.asperaPath = path;
						targets.add(target);
					}
					else {
						Log.error("Aspera Target for " + asperaPath + " - not found");
					}
				}
			}
		}
		
		// With several matches, the first whose group the user belongs to is chosen, otherwise the
		// first match; ungrouped targets get no preference here.
		if(targets.size() == 1) {
			return targets.get(0);
		}

		if(targets.size() > 1) {
			Set<Integer> groups = PermissionsData.getCurrentGroups(context);
			
			for(AsperaTarget target : targets) {
				if(target.groupID != null && groups.contains(target.groupID)) {
					return target;
				}
			}
			
			return targets.get(0);
		}
			
		Log.error("No target found for '" + clipPath + "'");
		
		return null;
		
	}

	public static Object makeNodeRequest(DataContext context, String command, String spec) throws Exception {
		AsperaTarget target = getAsperaTarget(context);
		if(target != null) {
			return makeNodeRequest(target, command, spec);
		}
		throw new IllegalArgumentException("Can't find applicable Aspera target");
	}
	
	public static Object makeNodeRequest(AsperaTarget target, String command, String spec) throws Exception {
		
		URL url = new URL("https://" + target.node_server + ":" + target.node_port + "/files/" + command);
		
		String authStr = target.node_username + ":" + target.node_password;
		// The credentials are turned into bytes with the platform default charset before Base64
		// encoding.
		String authEncoded = DatatypeConverter.printBase64Binary(authStr.getBytes());
		
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Authorization", "Basic " + authEncoded);
		connection.setRequestProperty("Content-type", "application/x-javascript");
		
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
        bw.write(spec);
        bw.flush();
        bw.close();
        
        int b;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        // HttpURLConnection throws an IOException here for an error status, so only successful
        // replies reach the JSON step.
        InputStream in = connection.getInputStream();
		OutputStream out = new BufferedOutputStream(outBytes);
        while ((b = in.read()) != -1) { 
			out.write(b);
		}
        out.close();
	    in.close();
	    connection.disconnect();
	    
	    // The reply is decoded with the platform default charset; a body that does not parse as
	    // JSON is raised as an Exception carrying the raw text.
	    String jsonReply = outBytes.toString();
	    try {
	    	return JSONDeserializer.deserialise(jsonReply);
	    }
	    catch(Exception e) {
	    	// reply is not valid JSON - report it as it is
	    	throw new Exception("ERROR: " + jsonReply);
	    }
	}
	
	private static AsperaTarget[] getAllAsperaTargets(DataContext context) throws Exception {
		List<AsperaTarget> asperaTargets = new ArrayList<AsperaTarget>();
		
		// A fresh AsperaTarget is built per call, so setting asperaPath on one object never
		// carries over into another lookup.
		List<SSettings> asperaTargetSettings = SettingsData.findSettings(context, (short) 17, null, -1);
		for(SSettings asperaTargetSetting : asperaTargetSettings) {
			asperaTargets.add(new AsperaTarget(asperaTargetSetting));
		}
		
		return asperaTargets.toArray(new AsperaTarget[asperaTargets.size()]);
	}
	

	
}
