/*
 * Holds the clips, catalogs and source media from queries as mutable lists, together with a row
 * cursor for stepping through the clips. The query constructor fills all three lists from one
 * query, add merges in the results of a lookup by clip IDs, and remove drops clips by ID. Catalogs
 * come from CatalogData.getQuerySummary on the same data context rather than from the result set.
 * getCurrentClip reads whatever index row holds, so callers using nextRow and resetRow keep it
 * below getNumClips.
 */
package telvabex.catdv.web.livehtml;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;

public class ResultSet  {
	
	

	/**
	 * All three lists stay null after the no-argument constructor until the first add.
	 */
	private List clips;
	private List catalogs;
	private List medias;
	private int row;

	public int getCurrentRow() {
		return row;
	}

	public void nextRow() {
		row++;
	}
	
	public void resetRow() {
		row=0;
	}
	
	
	/**
	 * Copies the query's clips and source media into ArrayLists so that add and remove can change
	 * them later.
	 */
	public ResultSet(DataContext dataContext, QueryDefinition query) throws Exception {
		
		SResultSet res = ClipData.performQuery(dataContext, query, false, false, -1);	
		clips = new ArrayList();
		for (SClip clip : res.clips) {
			clips.add(clip);
		}
		
		catalogs = CatalogData.getQuerySummary(dataContext);
		
		medias = new ArrayList();
		for (SSourceMedia media : res.sourceMedias) {
			medias.add(media);
		}

	}

	/**
	 * With the lists still null, getNumClips and getNumCatalogs return 0, and the first add adopts
	 * the fetched lists directly through addOrReplace.
	 */
	public ResultSet() {
	}

	public void add(DataContext dataContext, int[] clipIDList) throws Exception {
		SResultSet res = ClipData.performQueryByClipID(dataContext, clipIDList, false, false);	
		List _clips = new ArrayList();
		for (SClip clip : res.clips) {
			_clips.add(clip);
		}

		List _catalogs = CatalogData.getQuerySummary(dataContext);
		List _medias = new ArrayList();
		for (SSourceMedia media : res.sourceMedias) {
			_medias.add(media);
		}

		clips = addOrReplace(clips, _clips);
		catalogs = addOrReplace(catalogs, _catalogs);
		medias = addOrReplace(medias, _medias);
		
	}

	/**
	 * An element already present, found by indexOf and so by equals, is replaced in place; any
	 * other element is appended. For example, [A,B] merged with [B',C], where B' equals B, gives
	 * [A,B',C]. When list is null, toAdd itself is returned.
	 */
	private static List addOrReplace(List list, List toAdd) {
		if (list==null) {
			return toAdd;
		}
		for (int i=0; i<toAdd.size(); i++) {
			Object o = toAdd.get(i);
			int existing = list.indexOf(o);
			if (existing>=0) {
				list.set(existing, o);
			} else {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * For each ID, only the first clip with that ID is removed before moving to the next ID; IDs
	 * with no matching clip are ignored.
	 */
	public void remove(int[] removeIDList) {
		for (int j=0; j<removeIDList.length; j++) {
			for (int i=0; i<clips.size(); i++) {
				SClip clip = (SClip)clips.get(i);
				if (clip.ID==removeIDList[j]) {
					clips.remove(i);
					break;
				}
			}
		}
	}

	public int getNumClips() {
		return clips==null ? 0 : clips.size();
	}
	
	public int getNumCatalogs() {
		return catalogs==null ? 0 : catalogs.size();
	}
	public SClip getClip(int i) {
		return (SClip)clips.get(i);
	}
	public SClip getCurrentClip() {
		return (SClip)clips.get(row);
	}
	public SCatalog getCatalog(int i) {
		return (SCatalog)catalogs.get(i);
	}
	/**
	 * Returns null for a negative id, before any add, or when no media has that ID.
	 */
	public SSourceMedia lookupSourceMedia (int id) {
		if (medias==null || id<0) return null;
		for (int i=0; i<medias.size(); i++) {
			SSourceMedia sm = (SSourceMedia)medias.get(i);
			if (sm.ID == id) {
				return sm;
			}
		}
		return null;
	}
	public SCatalog lookupCatalog (int id) {
		if (catalogs==null || id<0) return null;
		for (int i=0; i<catalogs.size(); i++) {
			SCatalog catalog = (SCatalog)catalogs.get(i);
			if (catalog.ID == id) {
				return catalog;
			}
		}
		return null;
	}
}
