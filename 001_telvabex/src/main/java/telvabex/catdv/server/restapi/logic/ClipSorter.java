/*
 * Sorts a list of clips in place. "clip" and "clip.posterID" keep the incoming order, reversed for
 * "desc", and "clipListPos" sorts ascending by list position whatever the direction. Any other
 * sortBy is a comma list of attribute names paired with a comma list of directions, combined into
 * one comparator in which the first non-equal field decides.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.model.Attributes;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.util.Util;

public class ClipSorter {
	
	/**
	 * Compares two clips by the display value of one attribute, negating the result for descending
	 * order.
	 */
	private static class FieldComparator implements Comparator<Clip>
	{
		protected ClipAttribute attribute;
		protected boolean reverseOrder;

		public FieldComparator(ClipAttribute name, boolean reverseOrder) {
			this.attribute = name;
			this.reverseOrder = reverseOrder;
		}

		@Override
		public int compare(Clip o1, Clip o2) {
			
			Object value1 = this.attribute.getDisplayValue(o1);
			Object value2 = this.attribute.getDisplayValue(o2);

	        int result = Util.compare(value1, value2, true);

	        return this.reverseOrder ? -result : result;
		}
	};

	public static void sortClips(DataContext context, List<Clip> clips, String sortBy, String sortDir) throws Exception {
		
		if(sortBy.equals("clip") || sortBy.equals("clip.posterID")) {
			if(sortDir.equalsIgnoreCase("desc")) {
				Collections.reverse(clips);
			}
			return;
		}
		
		
		// List of sorting comparators
		final List<Comparator<Clip>> comparators = new ArrayList<Comparator<Clip>>();

		// Sort by position in the clip list
		if(sortBy.equals("clipListPos")) {
			Collections.sort(clips, new Comparator<Clip>() {
			    @Override
			    public int compare(Clip clip1, Clip clip2) {
			    	return clip1.clipListPos < clip2.clipListPos? -1 : (clip1.clipListPos.intValue() == clip2.clipListPos.intValue()? 0 : 1);
			    }
			});
			return;
		}
		
		// Comma-separated fields in sortBy are paired with the comma-separated directions in sortDir
		String [] sortByItems = sortBy.split(",");
		String [] sortDirItems = sortDir.split(",");
		// Extra entries in the longer list are ignored, so "name,duration" with "asc" sorts by
		// name only.
		for (int i = 0; i < sortByItems.length && i < sortDirItems.length; i++) {
			ClipAttribute attribute = Attributes.getClipAttributeByName(context, sortByItems[i]);
			comparators.add(new FieldComparator(attribute, sortDirItems[i].equalsIgnoreCase("desc")));
		}
		if(comparators.size() == 0) {
			return;
		}
		
		Comparator<Clip> comparator = new Comparator<Clip>() {
		    @Override
			public int compare(Clip clip1, Clip clip2) {
		        int result = 0;
				for (int i = 0; i < comparators.size(); i++) {
					result = comparators.get(i).compare(clip1, clip2);
					if(result != 0) {
						return result;
					}
				}
				return result;
		    }
		};

		// Collections.sort is stable, so clips equal on every field keep their incoming order.
		Collections.sort(clips, comparator);
	}
}
