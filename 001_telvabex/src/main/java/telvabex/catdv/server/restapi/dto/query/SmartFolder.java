/*
 * Converts saved queries between the stored SSmartFolder and the REST form. Outgoing,
 * toSmartFolder copies the record and parses its stored query text with QueryManager. Incoming,
 * toSSmartFolder fills defaults for a new record and then hands over to applyUpdate, which the
 * update path also calls directly on an existing record. applyUpdate keeps a query that starts
 * with '<' as it is, turns filter text into XML, and stamps the modification time.
 */
package telvabex.catdv.server.restapi.dto.query;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.restapi.dto.BaseSeqDTO;
import telvabex.catdv.server.restapi.logic.LegacyQueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A saved query. The query is sent as the parsed definition; it is received as its XML or as
 * filter text ("((clip.name)like(abc))", "and(...)or(...)"), which is stored as a list of terms.
 */
public class SmartFolder extends BaseSeqDTO
{
	public String name;
	public String notes;
	public int userID;
	public int groupID;
	@DoNotSerializeIfNull
	public String groupName;
	public long modified;
	public QueryDefinition query;
	@DoNotSerializeIfNull
	public Boolean canEdit;

	private SmartFolder(SSmartFolder smartFolder)
	{
		super(smartFolder);
		name = smartFolder.name;
		notes = smartFolder.notes;
		userID = smartFolder.userID;
		groupID = smartFolder.groupID;
		groupName = smartFolder.groupName;
		modified = smartFolder.modified;
		// Parses the stored text back into a QueryDefinition, so clients receive the structured
		// query rather than the raw text; canEdit is not set here and stays null.
		query = QueryManager.parse(smartFolder.query);
	}

	public static SmartFolder toSmartFolder(DataContext context, SSmartFolder smartFolder) throws Exception
	{
		return new SmartFolder(smartFolder);
	}

	/**
	 * A new folder (ID -1) owned by the current user, in the current group unless "groupID" says
	 * otherwise.
	 */
	public static SSmartFolder toSSmartFolder(DataContext context, JSONObject jsonSmartFolder) throws Exception
	{
		// Defaults are set before applyUpdate so that any key present in the JSON overrides them;
		// without a "name" key the folder is called "Untitled".
		SSmartFolder smartFolder = new SSmartFolder(-1);
		smartFolder.userID = context.getCurrentUserID();
		Integer groupID = context.getCurrentGroupID();
		// With no current group the folder gets group -1.
		smartFolder.groupID = groupID != null ? groupID : -1;
		smartFolder.name = "Untitled";
		applyUpdate(context, jsonSmartFolder, smartFolder);
		return smartFolder;
	}

	public static void applyUpdate(DataContext context, JSONObject jsonSmartFolder, SSmartFolder smartFolder) throws Exception
	{
		smartFolder.name = jsonSmartFolder.getString("name", smartFolder.name);
		smartFolder.notes = jsonSmartFolder.getString("notes", smartFolder.notes);
		smartFolder.groupID = jsonSmartFolder.getInt("groupID", smartFolder.groupID);
		// A missing or JSON-null query leaves the stored query unchanged.
		if (jsonSmartFolder.get("query") != null)
		{
			// Objects, arrays and numbers are refused; only a string can become the query.
			if (!(jsonSmartFolder.get("query") instanceof String))
				throw new IllegalArgumentException("The smart folder query must be XML or query text");
			// The text is trimmed first, so leading spaces before '<' still count as XML.
			String query = jsonSmartFolder.getString("query").trim();
			// A leading '<' keeps the text verbatim; anything else is parsed as filter text with
			// the current context and stored as the XML of the result, so "((clip.name)like(abc))"
			// is saved in XML form.
			smartFolder.query = query.startsWith("<") ? query : QueryManager.toXML(LegacyQueryParser.parse(context, query, null));
		}
		// Reset on every update, even one that changes no key.
		smartFolder.modified = System.currentTimeMillis();
	}
}
