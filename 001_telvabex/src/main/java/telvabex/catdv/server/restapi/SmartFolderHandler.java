/*
 * Serves smart-folder requests: GET lists every folder returned by QueryData or fetches one by its
 * numeric selector, POST creates a folder from a JSON body, PUT updates one and DELETE removes
 * one. QueryData does all loading, saving and permission checks, while SmartFolder converts
 * between the shared SSmartFolder record and the JSON-facing object. PUT and DELETE check
 * editability before changing anything, and POST and PUT convert the saved record so the response
 * reflects what was stored.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.restapi.dto.query.SmartFolder;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class SmartFolderHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		String firstSelector = context.getFirstSelector();

		if(firstSelector == null) {

			SSmartFolder[] sqs = QueryData.getSmartFolders(context, true);

			List<SmartFolder> qrys = new ArrayList<>();
			
			if(sqs != null) {
				for (SSmartFolder sq : sqs) {
					try {
						// A folder whose conversion or permission check throws is dropped from the
						// list rather than failing the whole request.
						SmartFolder q = SmartFolder.toSmartFolder(context, sq);
						q.canEdit = QueryData.canEditSmartFolder(context, sq);
	
						qrys.add(q);
					} catch (Exception ex) {
						// skip smart folders that cannot be converted
					}
				}
			}

			// Each folder is keyed as "group/name/" with a trailing slash so prefixes match whole
			// segments; when one key is a prefix of the other the longer key sorts first, e.g.
			// "A/B/C/" comes before "A/B/", otherwise a case-insensitive comparison decides. A
			// null group name is concatenated as "null".
			Collections.sort(qrys, new Comparator<SmartFolder>() {
				public int compare(SmartFolder a, SmartFolder b) {
					String y = a.groupName+"/"+a.name+"/";
					String x = b.groupName+"/"+b.name+"/";

					if(y.equals(x))
						return 0;

					if(y.startsWith(x))
						return -1;

					if(x.startsWith(y))
						return 1;
					
					return y.compareToIgnoreCase(x);
				}
			});

			return qrys;

		} else {

			// A selector is present here, so it is read as the folder ID; an unknown ID ends in
			// NotFoundException.
			int sqId = context.getFirstSelectorAsInteger();

			SSmartFolder sq = QueryData.getSmartFolder(context, sqId, true);

			if(sq != null) {
				SmartFolder q = SmartFolder.toSmartFolder(context, sq);

				return q;			
			}

			throw new NotFoundException(context);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context,PostData postData) throws Exception {

		JSONObject json = postData.getJSONObject();

		// The body must carry a "query" key, whatever its value, before any conversion is
		// attempted.
		Object query = json.get("query");
		if(query == null)
			throw new IllegalArgumentException("Missing SmartFolder.query");

		SSmartFolder sq = SmartFolder.toSSmartFolder(context, json);

		// The ID returned by the save is copied onto the record before converting, so the response
		// carries the new folder's ID.
		sq.ID = QueryData.saveSmartFolder(context, sq);

		SmartFolder q = SmartFolder.toSmartFolder(context, sq);
		q.canEdit = QueryData.canEditSmartFolder(context, sq);
		return q;
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context,PostData postData) throws Exception {

		Integer sqId = context.getFirstSelectorAsInteger();

		if(sqId == null)
			throw new IllegalArgumentException("Missing 'smartFolderId' selector");

		SSmartFolder sq = QueryData.getSmartFolder(context, sqId, true);

		if(sq == null)
			throw new NotFoundException(context);

		// Editability is checked on the stored record, before the request body is applied.
		if(!QueryData.canEditSmartFolder(context, sq))
			throw new SecurityException("Permission denied: Delete Smart Folder");

		JSONObject data = postData.getJSONObject();

		SmartFolder.applyUpdate(context, data, sq);

		QueryData.saveSmartFolder(context, sq);

		// The folder is read back after saving, so the response shows the stored state rather than
		// the locally patched record.
		sq = QueryData.getSmartFolder(context, sqId, true);

		SmartFolder q = SmartFolder.toSmartFolder(context, sq);

		return q;
	}


	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		Integer sqId = context.getFirstSelectorAsInteger();

		if(sqId == null)
			throw new IllegalArgumentException("Missing 'smartFolderId' selector");

		SSmartFolder sq = QueryData.getSmartFolder(context, sqId, false);

		if(sq == null)
			throw new NotFoundException(context);

		if(!QueryData.canEditSmartFolder(context, sq))
			throw new IllegalArgumentException("Permission denied: Delete Smart Folder");
		
		QueryData.deleteSmartFolder(context, sqId);

		// Success is always reported as the value true.
		return true;
	}
}
