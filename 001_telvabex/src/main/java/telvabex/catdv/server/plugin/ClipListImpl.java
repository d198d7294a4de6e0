/*
 * Presents a stored clip list to plugins. The constructor runs a one-term query for the clips that
 * belong to the list ID and keeps the wrappers built by ClipImpl.makeClips, so metaclip members
 * come nested. The name, description and field values are read from the SClipList record, and
 * fields are matched by their definition identifier.
 */
package telvabex.catdv.server.plugin;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ClipList;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SResultSet;

public class ClipListImpl implements ClipList {
	private DataContext dataContext;
	private SClipList clipList;
	private Clip[] clips;

	public ClipListImpl(DataContext dataContext, SClipList clipList) {
		this.dataContext = dataContext;
		this.clipList = clipList;
    	QueryDefinition queryDefinition = new QueryDefinition(true);
		// The query term's parameter is the clip list ID; the clip array is fixed at construction,
		// so later changes to the list are not seen.
		queryDefinition.terms = new QueryTerm[] { new QueryTerm(31, 64, Integer.toString(clipList.ID), false, false, false) };
		SResultSet rs = ClipData.performQuery(dataContext, queryDefinition, false, true, 0L);
        // No file names are passed, so getFile on these clips returns null unless it is set later.
        clips = ClipImpl.makeClips(this.dataContext, rs.clips, null, rs.sourceMedias, rs.catalogs, rs.metaclipMembers);
	}

	@Override
	public int getClipListID() {
		return clipList.ID;
	}

	@Override
	public String getName() {
		return clipList.name;
	}

	@Override
	public String getDescription() {
		return clipList.notes;

	}

	@Override
	public Clip[] getClips() {
		return clips;
	}

	@Override
	public String[] getFieldNames() {
		List<String> fieldIdentifiers = new ArrayList<String>();
		if (this.clipList.fields != null) {
			for (SField field : this.clipList.fields) {
				fieldIdentifiers.add(field.fieldDefinition.identifier);
			}
		}
		return fieldIdentifiers.toArray(new String[fieldIdentifiers.size()]);
	}

	@Override
	public String getField(String name) {
		if (this.clipList.fields != null) {
			for (SField field : this.clipList.fields) {
				// Returns the value of the first field whose identifier matches; name must not be
				// null, since equals is called on it.
				if (name.equals(field.fieldDefinition.identifier)) {
					return field.value;
				}
			}
		}
		return null;
	}

}
