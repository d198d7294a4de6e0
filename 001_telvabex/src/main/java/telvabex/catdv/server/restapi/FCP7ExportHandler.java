/*
 * Exports a set of clips as FCP7 XML over REST. The handler builds a QueryDefinition from request
 * parameters (smart folder, clip list, catalog, query string or legacy filter), forces full clip
 * data, caps the row count and runs the clip query. It then configures FCP7XMLExporter. For
 * non-original media types it adds a ProxyLocator that maps each clip's media path to a candidate
 * path for the requested media type and client platform. The whole document is rendered to a
 * string and written to the response, as a download or as text/xml. Any request method code other
 * than 1 is rejected.
 */
package telvabex.catdv.server.restapi;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.ClipManager;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.restapi.logic.LegacyQueryParser;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.io.fcp.FCP7XMLExporter;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.StdQueryParams;

public class FCP7ExportHandler extends RequestHandler<CatDVRestRequestContext>
{
	@Override
	public void processRequest(final CatDVRestRequestContext context) throws Exception 
	{
		if (context.getRequestMethod() != 1) {
			throw new UnsupportedOperationException();
		}
		
        StdQueryParams params = new StdQueryParams(context);
        
        Integer smartFolderID = context.getIntegerParameter("smartfolderID");
        Integer catalogID = context.getIntegerParameter("catalogID");
        Integer clipListID = context.getIntegerParameter("clipListID");
        Integer maxResults = context.getIntegerParameter("limit");
        // proxypaths=true overrides any mediatype parameter with "proxy".
        String mediaType = context.getBooleanParameter("proxypaths", false) ? "proxy" : context.getParameter("mediatype");
        String target = context.getParameter("target");
                
		// Target "anywhere" also turns on sendToPremiere and replaces the client platform with
		// "anywhere", which getPathType maps to "eamedia".
		boolean sendToAnywhere = (target != null && target.equals("anywhere"));
        boolean sendToPremiere = (target != null && (target.equals("premiere") || sendToAnywhere));
		String clientplatform = sendToAnywhere ? "anywhere" : context.getClientPlatform();		

        ServerDataContext queryContext = new ServerDataContext(context, true, ServerSettings.getServerEdition());

        QueryDefinition query = null;
        // A smart folder or clip list gives a base query; the smart folder wins if both are given.
        if (smartFolderID != null) {
        	SSmartFolder smartFolder = QueryData.getSmartFolder(queryContext, smartFolderID, false);
        	query = QueryManager.parse(smartFolder.query);
        } else if (clipListID != null) {
        	query = LegacyQueryParser.parse(context, "and((cliplist.id)eq(" + clipListID + "))", context.getParameter("fetchRelated")); 
        }
	        
		// catalogID replaces any base query outright, while query or filter is parsed with the
		// base passed in. The base is used alone only when neither is present. For example,
		// clipListID=4 alone exports that clip list, but adding catalogID=2 exports the whole of
		// catalog 2 instead.
		if (catalogID != null) {
			query = new QueryDefinition(catalogID, null, -1);
		} else if (params.query != null) {
			query = QueryParser.parse(context, params.query, context.getParameter("fetchRelated"), query);
		} else if (params.filter != null) {
			query = LegacyQueryParser.parse(context, params.filter, context.getParameter("fetchRelated"), query);
		} else if (query == null) {
			throw new IllegalArgumentException("Missing query");
		}
		
		// Force fetching of full clip data on export
		
		query.fetchRelated = true;

		// Limit query to the requested number of results, otherwise 11,000 (or 500 for an empty query)

		boolean nonEmptyQuery = (query.terms != null && query.terms.length > 0) || (query.rootTerm != null);
		// Empty here means no terms and no root term.
		query.maxRowsToFetch = maxResults != null ? maxResults : (nonEmptyQuery ? 11000 : 500);
						
		// Execute the query
		
		List<Clip> clips = ClipManager.doClipQuery(queryContext, query, params.sortBy, params.sortDir);

		// Create exporter
		
		FCP7XMLExporter.ExportOptions options = new FCP7XMLExporter.ExportOptions();
		options.useVersion5 = true;
		options.sendToPremiere = sendToPremiere;
		options.sendToAAF = false;
		options.useBinHierarchy = false;
		options.replaceClips = false;
		options.linkToPreview = false;
		options.allowPreview = false;
		options.alwaysMapPaths = false;
		options.clipInfo = true;
		options.sequenceInfo = true;
		
		options.stillDuration = 5;

		options.createdBy = "CatDV Web Interface 7.4.3";
		options.systemIdHash = 12345678;
		
		// Attach ProxyLocator
		FCP7XMLExporter.ProxyLocator proxyLocator = null;
		// With no media type or "orig" no locator is attached and the preview options set above
		// stay off. A type starting with "hires" allows previews without linking to them.
		if (mediaType != null && !mediaType.equals("orig")) {
			options.linkToPreview = !mediaType.startsWith("hires");
	        options.allowPreview = true;
	        options.alwaysMapPaths = true;
	        proxyLocator = new FCP7XMLExporter.ProxyLocator() {
				@Override
				public FCP7XMLExporter.ProxyFile getProxyFile(Clip src, SourceMedia media) {
					String mediaPath = media.getMediaPath();
					if (mediaPath != null) {
						File mediaFile = null;
						// The first candidate path wins. If there are none, proxy types fall back
						// to locating the proxy file, and other types pass the raw media path
						// through unchanged.
						String[] candidatePaths = MediaLocator.getCandidatePaths(context, mediaPath, mediaType, target, getPathType(clientplatform), null);						
						if (candidatePaths.length > 0) {
							mediaFile = new File(candidatePaths[0]);
						} else if (mediaType.startsWith("proxy")) {
							mediaFile = MediaLocator.locateProxyMedia(context, mediaPath);
						}
						
						return mediaFile != null ? new FCP7XMLExporter.ProxyFile(mediaFile) : new FCP7XMLExporter.ProxyFile(mediaPath);					
					}
					// Media with no path gets no proxy file.
					return null;
				}
			};			
		}			
		
		FCP7XMLExporter fcpExporter = new FCP7XMLExporter(options, proxyLocator);
		// Rendering to a string before the response is touched means a failing query or export
		// raises its exception before any content type or body is written.
		String fcpxml = fcpExporter.createFCPXML(clips, "");
		
		// Write XML to output stream
		
		PrintWriter out = null;
		HttpServletResponse response = context.getResponse();
		try {
			// download=true sends the XML as application/octet-stream; otherwise it is served as
			// text/xml, and both are encoded as UTF-8.
			if (context.getBooleanParameter("download", false)) {
				response.setContentType("application/octet-stream");
			} else {
				response.setContentType("text/xml");
			}			
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			out.write(fcpxml);
		} finally {
			// The writer is closed even when writing fails.
			if (out != null) {
				out.close();
			}
		}
	}	
	/**
	 * Maps the client platform to a path type for the candidate path lookup: "windows" gives
	 * "file.win", "macos" gives "file.mac", "anywhere" gives "eamedia", and null or anything else
	 * gives "file".
	 */
	private static String getPathType(String clientplatform) {
		if (clientplatform == null) 
			return "file"; 
		if (clientplatform.equals("anywhere")) 
			return "eamedia";
		if (clientplatform.equals("windows")) 
			return "file.win";
		if (clientplatform.equals("macos")) 
			return "file.mac";
        return "file";
	}
}
