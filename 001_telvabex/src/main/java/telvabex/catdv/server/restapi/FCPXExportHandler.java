/*
 * Exports a set of clips as FCPX XML over REST. It builds and runs the clip query the same way as
 * the FCP7 export, with full clip data and a row cap. The query comes from smart folder, clip
 * list, catalog, query string or legacy filter parameters. It then sets FCPXExporter options, some
 * from system properties, and supplies an AttributeAccessor that resolves clip field attributes
 * through the request context. Unlike the FCP7 export, the exporter writes straight into the
 * response writer, so the content type and encoding are set before rendering starts.
 */
package telvabex.catdv.server.restapi;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.ClipManager;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.Attributes;
import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.restapi.logic.LegacyQueryParser;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.io.fcp.FCPXExporter;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.StdQueryParams;

public class FCPXExportHandler extends RequestHandler<CatDVRestRequestContext> 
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
        String mediaType = context.getBooleanParameter("proxypaths", false) ? "proxy" : context.getParameter("mediatype");
        String target = context.getParameter("target");
                  
		boolean sendToAnywhere = (target != null && target.equals("anywhere"));
        boolean sendToPremiere = (target != null && (target.equals("premiere") || sendToAnywhere));
		String clientplatform = sendToAnywhere ? "anywhere" : context.getClientPlatform();		

        ServerDataContext queryContext = new ServerDataContext(context, true, ServerSettings.getServerEdition());

        QueryDefinition query = null;
        // A smart folder or clip list supplies a base query. catalogID below replaces it, while
        // query or filter is parsed on top of it.
        if (smartFolderID != null) {
        	SSmartFolder smartFolder = QueryData.getSmartFolder(queryContext, smartFolderID, false);
        	query = QueryManager.parse(smartFolder.query);
        } else if (clipListID != null) {
        	query = LegacyQueryParser.parse(context, "and((cliplist.id)eq(" + clipListID + "))", context.getParameter("fetchRelated")); 
        }
	        
		if (catalogID != null) {
			query = new QueryDefinition(catalogID, null, -1);
		} else if (params.query != null) {
			query = QueryParser.parse(context, params.query, context.getParameter("fetchRelated"), query);
		} else if (params.filter != null) {
			query = LegacyQueryParser.parse(context, params.filter, context.getParameter("fetchRelated"), query);
		} else if (query == null) {
			// Fails only when no parameter produced any query.
			throw new IllegalArgumentException("Missing query");
		}
		
		// Force fetching of full clip data on export
		
		query.fetchRelated = true;

		// Limit query to the requested number of results, otherwise 11,000 (or 500 for an empty query)

		boolean nonEmptyQuery = (query.terms != null && query.terms.length > 0) || (query.rootTerm != null);
		query.maxRowsToFetch = maxResults != null ? maxResults : (nonEmptyQuery ? 11000 : 500);
						
		// Execute the query
		
		List<Clip> clips = ClipManager.doClipQuery(queryContext, query, params.sortBy, params.sortDir);

		// Create exporter user options
		
		FCPXExporter.ExportOptions options = new FCPXExporter.ExportOptions();

	    options.softwareVersion = "7.4.3";
	    options.fcpxVersion = 5;
	    options.fcpxProjectRef = true;
	    options.fcpRawPath = false;
	    // The keywords field comes from the fcpx.keywordsField system property, defaulting to
	    // "clip[keywords]".
	    options.fcpxKeywords = System.getProperty("fcpx.keywordsField", "clip[keywords]");
	    options.adjustTimecode = true;
	    options.ignoreBadFiles = null;
	    // Boolean.getBoolean is true only when the system property fcp.forceAdjustTimecode is set
	    // to "true", ignoring case.
	    options.forceAdjustTimecode = Boolean.getBoolean("fcp.forceAdjustTimecode");
	    options.timecodePALDefault = true;
		
		// Prepare to write XML
		
		FCPXExporter.AttributeAccessor attributeAccessor = new FCPXExporter.AttributeAccessor() {
            @Override
			public ClipAttribute[] getUserAttributes() {
                return Attributes.getClipFieldAttributes(context);
            }
            @Override
			public ClipAttribute byIdOrName(String idOrName) {
                return Attributes.getClipAttributeByName(context, idOrName);
            }
		};
		
		PrintWriter out = null;
		HttpServletResponse response = context.getResponse();
		try {
			if (context.getBooleanParameter("download", false)) {
				response.setContentType("application/octet-stream");
			} else {
				response.setContentType("text/xml");
			}
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			
			// The exporter is built on the open response writer, so everything it emits goes
			// directly to the client.
			FCPXExporter fcpExporter = new FCPXExporter(options, out, attributeAccessor);
			
	        File library = null;
	        String eventBase = null;
	 		
			// Matches the character encoding set on the response above, so the encoding the export
			// declares agrees with the bytes the writer produces.
			String encoding = "UTF-8";
			fcpExporter.exportFCPXML(clips, encoding, eventBase, library);
		} finally {
			// The writer is closed even if the export fails.
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Maps the client platform to a path type: "windows" gives "file.win", "macos" gives
	 * "file.mac", "anywhere" gives "eamedia", and null or anything else gives "file".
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
