/*
 * Imports catalogue clips into a remote media server over HTTP: createImportJob finds a media path
 * for each clip, submits one ingest job, polls it until it succeeds, then rewrites the boundaries
 * of assets that came from subclips. Every call goes through sendRequest, which sends the login
 * token as a cookie and returns the reply body as text. sendFormRequest and sendJsonRequest turn
 * that text into a JSONObject. Follow-up URLs such as the job and property-edit locations are read
 * from a reply's "links" array by getLink instead of being built by hand.
 */
package telvabex.catdv.server.logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Timecode;

/**
 * Manages communication with CatDV Anywhere
 */
public class AnywhereManager {

	static {
		// Installs a process-wide default cookie manager that accepts every cookie, so
		// HttpURLConnection keeps cookies the server sets; this applies to all HTTP connections in
		// the JVM, not only those made here.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}
	
	/**
	 * Content-Type values handed to sendRequest; the form one goes with encodeFormUrlData bodies,
	 * the JSON one with sendJsonRequest.
	 */
	private static final String ENCODING_FORM_URL = "application/x-www-form-urlencoded";
	private static final String ENCODING_FORM_MULTIPART = "multipart/form-data";
	private static final String ENCODING_JSON = "application/json";

    /* Adobe Premiere constants */

    // Conversion from seconds to Premiere Pro "ticks", used for Premiere Pro metadata
    private static final long TICKS_PER_SECOND = 254016000000L;
	
	/**
     * Request info about a job which has been submitted to Episode Anywhere
     */
	public static class JobInfo {
		
		public String type;
		public String productionID;
		public String jobID;
		public String url;
		/**
		 * Holds the server's job state text; createImportJob stops on SUCCESSFUL and throws on
		 * FAILED or CANCELLED.
		 */
		public String status;
		/**
		 * Set by getIngestJob as the server's fractional progress times 100, truncated, so 0.456
		 * becomes 45.
		 */
		public int progress;
		/**
		 * Only filled once the job state is SUCCESSFUL; createImportJob reads entry i as the asset
		 * for clip i.
		 */
		@DoNotSerializeIfNull
		public String assetURLs[];
	
		public JobInfo(String type, String productionID, String jobID, String url, String status, int progress, String[] assetURLs) {
			this.type = type;
			this.productionID = productionID;
	        this.jobID = jobID;
	        this.url = url;
	        this.status = status;
	        this.progress = progress;
	        this.assetURLs = assetURLs;
		}
	}
	
	/**
     *  Create a job on CatDV Anywhere to import a collection of clips
     */
    public static Object createImportJob(CatDVRestRequestContext context, 
                    String loginToken, String productionID, String sessionID, int clipIDs[]) 
                    throws Exception {
        
        // Three parallel arrays indexed by position in clipIDs, so index i refers to the same clip
        // in each for the rest of the method.
        SClip sClips[] = new SClip[clipIDs.length];
        SSourceMedia sSourceMedias[] = new SSourceMedia[clipIDs.length];
        String eamediaPaths[] = new String[clipIDs.length];

        // Get source media and eamedia path for each clip
        for (int i = 0; i < clipIDs.length; i++) {
            int clipID = clipIDs[i];
            
            sClips[i] = ClipData.getClipNoMetadata(context, clipID);
            // A sourceMediaID of zero or less leaves the media null, which then fails the path
            // check below.
            sSourceMedias[i] = sClips[i].sourceMediaID > 0 ? MediaData.getSourceMedia(context, sClips[i].sourceMediaID, true) : null;
            
            if (sSourceMedias[i] != null) {
                // Only the first candidate path is used; an empty array leaves the entry null.
                String paths[] = MediaLocator.getCandidatePaths(context, sSourceMedias[i].file, null, "anywhere", "eamedia", null);
                if (paths.length > 0)
                    eamediaPaths[i] = paths[0];
            }
            // Any clip without a path aborts the import before a job is created, so the server
            // never receives a job for only some of the clips.
            if (eamediaPaths[i] == null)
                throw new Exception("Can't find emedia path for clip '" + sClips[i].name +"'");
        }
        
        // Create import job on Episode Anywhere
        JobInfo job = createIngestJob(loginToken, productionID, sessionID, eamediaPaths, "Import CatDV clips");
        String jobID = job.jobID;
        
        // Wait for job to complete
        String jobStatus = "QUEUED";
        while (!"SUCCESSFUL".equals(jobStatus)) {
            
            // The latest poll result replaces job, because only a successful reply carries the
            // asset URLs that the loop below needs.
            job = getIngestJob(loginToken, productionID, jobID);
            jobStatus = job.status;
            if ("FAILED".equals(jobStatus) || "CANCELLED".equals(jobStatus))
                throw new Exception("Ingest job failed");
        }
        
        // Fix up support of partial clips (except those which start and end at the same source media boundaries)
        for (int i = 0; i < sClips.length; i++) {
            SClip sClip = sClips[i];
            SSourceMedia sSourceMedia = sSourceMedias[i];
            
            Timecode inTC = Timecode.newTimecode(sClip.inFrame, sClip.tcFmt);
            Timecode outTC = Timecode.newTimecode(sClip.outFrame, sClip.tcFmt);
            Timecode sourceMediaStartTC = Timecode.newTimecode(sSourceMedia.start, sSourceMedia.tcFmt);
            Timecode sourceMediaEndTC = Timecode.newTimecode(sSourceMedia.end, sSourceMedia.tcFmt);
            
            // ClipType compares the clip's in and out timecodes with its media's start and end;
            // only the subclip type is rewritten, and every other asset stays as ingested.
            String clipType = ClipType.getType(sClip, inTC, outTC, sourceMediaStartTC, sourceMediaEndTC);
            if (clipType.equals("subclip")) {

                // Depends on the successful reply listing asset URLs in the same order as the
                // submitted media paths.
                String assetURL = job.assetURLs[i];
                
                JSONObject asset = getAsset(loginToken, assetURL);
                JSONObject assetProperties = asset.getJSONObject("properties");
                // The asset nests properties twice: the outer object carries the edit link that
                // updateAssetProperties needs, and the inner one is the payload that is changed
                // and sent back.
                JSONObject updatedProperties = assetProperties.getJSONObject("properties");
                
                updatedProperties.put("ppro:assetType", "subclip");
                
                JSONObject subclip = updatedProperties.getJSONObject("subClip");
                subclip.remove("mBoundaryIsHard");
                JSONObject subclip_mStartBoundary = subclip.getJSONObject("mStartBoundary");
                // Seconds become ticks by multiplying by TICKS_PER_SECOND and truncating to long;
                // an in point at 2.5 s gives 635040000000 ticks.
                subclip_mStartBoundary.put("ticks", (long)(inTC.getSecondsF() * TICKS_PER_SECOND));
                JSONObject subclip_mEndBoundary = subclip.getJSONObject("mEndBoundary");
                subclip_mEndBoundary.put("ticks", (long)(outTC.getSecondsF() * TICKS_PER_SECOND));
                
                // Sends the changed inner properties with PUT to the outer object's edit link.
                updateAssetProperties(loginToken, assetProperties, updatedProperties);
            }
        }
        
        
        return "Imported " + sClips.length + " clips";
    }

	/**
	 * Create an ingest job on CatDV Anywhere
	 */
    private static JobInfo createIngestJob(String login_token, String productionID, String destination, String[] mediaPaths, String comment) throws Exception {

        JSONObject jsonParameters = new JSONObject();
        // The destination sent is the caller's session ID.
        jsonParameters.put("destination", destination);
        jsonParameters.put("mediaPaths", mediaPaths);
        jsonParameters.put("comment", comment);

        Map<String,String> formData = new HashMap<String,String>();
        // All job parameters travel as one JSON string in a single form field named ":parameters",
        // URL-encoded by encodeFormUrlData.
        formData.put(":parameters", JSONSerializer.serialise(jsonParameters));

        URL url = getAnywhereURL("/content/ea/api/productions/" + productionID + "/jobs/ingest.v1.json");
        
        JSONObject jsonReply = sendFormRequest("POST", url, formData, login_token);

        // Prints the raw reply to standard output.
        System.out.println(JSONSerializer.serialise(jsonReply));
        
        String jobURL = getLink("self", jsonReply);
        // The job ID is the text between "/jobs/ingest/" and ".v1.json" in the self link, so
        // ".../jobs/ingest/abc123.v1.json" gives "abc123"; the +1 skips the slash after "ingest".
        String jobID = jobURL.substring(jobURL.indexOf("/jobs/ingest")+"/jobs/ingest".length()+1, jobURL.indexOf(".v1.json"));
        
        // The new job is reported as QUEUED with zero progress and no asset URLs; url keeps the
        // self link.
        return new JobInfo("ingest", productionID, jobID, jobURL, "QUEUED", 0, null);
    }
    
    /**
     * Check job status on CatDV Anywhere
     */
    private static JobInfo getIngestJob(String login_token, String productionID, String jobID) throws Exception {

        URL url = getAnywhereURL("/content/ea/api/productions/" + productionID + "/jobs/ingest/" + jobID + ".v1.json");
        // A GET with null form data, so encodeFormUrlData returns null and no body is written.
        JSONObject jsonReply = sendFormRequest("GET", url, null, login_token);

        String jobState = jsonReply.getString("ea:jobState");
        // Progress may be absent, in which case the returned JobInfo reports 0.
        Double progress = jsonReply.getDouble("ea:progress");

        String assetURLs[] = null;
        // Asset URLs are read only from a SUCCESSFUL reply that has an "ea:result" object;
        // otherwise they stay null.
        if (jobState != null && jobState.equals("SUCCESSFUL")) {
            JSONObject jsonResults = jsonReply.getJSONObject("ea:result");
            if (jsonResults != null)
                assetURLs = jsonResults.getStringArray("assetURLs");
        }
        return new JobInfo("ingest", productionID, jobID, null, jobState, progress != null ? (int)(progress * 100) : 0, assetURLs);
    }
    
    /**
     * Get asset info from CatDV Anywhere
     */
    private static JSONObject getAsset(String login_token, String assetURL) throws Exception {

        // The asset URL from the job result is used as given, and no body or content type is sent.
        String reply = sendRequest("GET", new URL(assetURL), login_token, null, null);

        JSONObject jsonAsset = (JSONObject)JSONDeserializer.deserialise(reply);
        return jsonAsset;
    }

    /**
     * Update asset properties on CatDV Anywhere
     */
    private static JSONObject updateAssetProperties(String login_token, JSONObject assetProperties, JSONObject jsonAssetProperties) throws Exception {

        // The edit link comes from the outer properties object; a missing link makes new URL fail.
        String updatePropertiesURL = getLink("edit", assetProperties);
        
        return sendJsonRequest("PUT", new URL(updatePropertiesURL), jsonAssetProperties, login_token);
    }
    
    /**
     * Send an HTTP request which posts form data to CatDV Anywhere
     */
    private static JSONObject sendFormRequest(String method, URL anywhereURL, Map<String,String>formData, String login_token) throws Exception {
        
        // A null or empty formData map gives a null body, which sendRequest writes only for
        // methods other than GET.
        String reply = sendRequest(method, anywhereURL, login_token, encodeFormUrlData(formData), ENCODING_FORM_URL);
        JSONObject jsonReply = (JSONObject)JSONDeserializer.deserialise(reply);
        return jsonReply;
    }

    /**
     * Send an HTTP request which posts JSON data to CatDV Anywhere
     */
    private static JSONObject sendJsonRequest(String method, URL anywhereURL, JSONObject jsonPostData, String login_token) throws Exception {
        
        String reply = sendRequest(method, anywhereURL, login_token, JSONSerializer.serialise(jsonPostData), ENCODING_JSON);
        JSONObject jsonReply = (JSONObject)JSONDeserializer.deserialise(reply);
        return jsonReply;
    }

    /**
     * Get a URL for an Anywhere API call
     */
    private static URL getAnywhereURL(String pathAndParams) throws MalformedURLException {

        // Built-in host and port, used unless the anywhere.host system property is set.
        String hostname = "192.168.1.129";
        int port = 60138;

        // use the anywhere.host system property (if defined)
        String anywhereServerAddress = System.getProperty("anywhere.host");
        if (anywhereServerAddress != null) {
            // The property may be "host" or "host:port"; without a port the built-in default is
            // used, and a non-numeric port throws NumberFormatException.
            String[] addressFields = anywhereServerAddress.split(":");
            hostname = addressFields[0];
            port = addressFields.length > 1 ? Integer.parseInt(addressFields[1]) : 60138;
        }
        // The scheme is always plain http.
        String url = "http://" + hostname + ":" + port + pathAndParams;
        return new URL(url);
    }

    /**
     * Send an HTTP request to CatDv Anywhere
     */
    public static String sendRequest(String method, URL anywhereURL, String login_token, String postData, String encoding) throws Exception {

        HttpURLConnection connection = null;
        PrintWriter out = null;
        try {
            connection = (HttpURLConnection) anywhereURL.openConnection();
            connection.setRequestMethod(method);
            // A read may block for up to 300 seconds before timing out.
            connection.setReadTimeout(300*1000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
            // The login token is sent URL-encoded as the login-token cookie on every request.
            connection.setRequestProperty("Cookie", "login-token=" + URLEncoder.encode(login_token, "UTF-8"));

            // Only methods other than GET write a body; for them postData must be non-null, or the
            // write throws NullPointerException.
            if (!method.equals("GET")) {
                
                // set the post data
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", encoding);

                OutputStream os = connection.getOutputStream();
                OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
                sw.write(postData);
                // Closing the writer closes the output stream and completes the request body
                // before the reply is read.
                sw.close();
            }
            // For GET this opens the connection; for other methods getOutputStream has already
            // connected, and this call does nothing more.
            connection.connect();

            try {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder responseBuffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets '\n' appended, so the returned text ends in a newline and
                    // line endings are normalised.
                    responseBuffer.append(line).append('\n');
                }
                reader.close();
                return responseBuffer.toString();

            } catch (IOException ex) {
                ex.printStackTrace();
                InputStream is = connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder errorResponseBuffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    errorResponseBuffer.append(line).append('\n');
                }
                reader.close();
                throw new RuntimeException(errorResponseBuffer.toString(), ex);
            }

        } finally {
            if (out != null)
                out.close();
            // Disconnects on success and on error alike.
            if (connection != null)
                connection.disconnect();
        }
    }
    
    /**
     * Encode data to be sent to CatDV Anywhere
     */
    private static String encodeFormUrlData(Map<String,String> formData) throws Exception {

        // Null or empty input returns null, not an empty string.
        if (formData == null || formData.size() == 0)
            return null;

        StringBuilder sb = new StringBuilder();

        for (String key : formData.keySet()) {
            
            if (sb.length() > 0)
                sb.append("&");
            
            // Only values are URL-encoded; keys are appended raw, so ":parameters" goes out
            // unchanged, and pairs follow the HashMap iteration order.
            sb.append(key).append("=").append(URLEncoder.encode(formData.get(key), "UTF-8"));
        }
        return sb.toString();
    }
    
    /**
     * Get a link of a particular type from a Anywhere response to a REST call
     */
    private static String getLink(String linkType, JSONObject jsonResponse) {

        // A reply without "links" yields null; otherwise the first entry whose rel matches wins.
        JSONArray jsonLinks = jsonResponse.getJSONArray("links");
        if (jsonLinks == null)
            return null;
        
        for (int i = 0; i < jsonLinks.size(); i++) {
            
            JSONObject jsonLink = (JSONObject)jsonLinks.get(i);
            String rel = jsonLink.getString("rel");
            if (rel != null && rel.equals(linkType))
                return jsonLink.getString("href");
        }
        return null;
    }
}
