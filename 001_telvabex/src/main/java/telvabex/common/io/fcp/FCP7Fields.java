/*
 * Reads FCP7 field values from a clip for export. getValue answers the four built-in fields
 * directly. It looks the rest up by name in the map that getUserFields builds. That map comes from
 * the clip's field rows when present, and from its legacy value array otherwise.
 */
package telvabex.common.io.fcp;

import java.util.LinkedHashMap;
import java.util.Map;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.shared.SField;

/**
 * The values of the FCP7 log fields for a clip, by FCP field index: 0 name, 1 bin, 2 reel, 3 log
 * note, 4 description, 5 scene, 6 shot/take, 7-8 clip comments A and B, 9-10 labels, 12-15 master
 * comments 1-4, 16 default angle. Name, bin, reel and log note are the clip's name, bin, tape and
 * notes; the others come from the user field with the FCP field's name (such as "Scene"),
 * ignoring case.
 */
public class FCP7Fields {

	/**
	 * Positions match the FCP indexes; index 11 is null and so never has a value.
	 */
	private static final String[] FIELD_NAMES = { "Name", "Bin", "Reel", "Log Note", "Description", "Scene", "Shot/Take", "Comment A",
			"Comment B", "Label", "Label 2", null, "Master Comment 1", "Master Comment 2", "Master Comment 3", "Master Comment 4",
			"Default Angle" };

	/** Null when the clip has no such value. */
	public static String getValue(Clip clip, int index) {
		switch (index) {
		case 0:	return clip.getName();
		case 1:	return clip.getBin();
		case 2:	return clip.getTape() == null ? null : clip.getTape().toString();
		case 3:	return clip.getNotes();
		default:
			// Indexes past 16 find no name and give null.
			String name = index < FIELD_NAMES.length ? FIELD_NAMES[index] : null;
			if (name != null) {
				// The first name matching ignoring case wins, in the map's insertion order; for
				// example, index 5 finds a field called SCENE.
				for (Map.Entry<String, String> field : getUserFields(clip).entrySet()) {
					if (field.getKey().equalsIgnoreCase(name)) {
						return field.getValue();
					}
				}
			}
			return null;
		}
	}

	/**
	 * The clip's user fields with a value, by field name: from its fields when it has a row,
	 * otherwise from its legacy user fields ("User 1" and so on).
	 */
	public static Map<String, String> getUserFields(Clip clip) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (clip.getSClip() != null && clip.getSClip().fields != null) {
			for (SField f : clip.getSClip().fields) {
				// A later field with the same name replaces an earlier one, since the map is keyed
				// by name.
				if (f.fieldDefinition != null && f.value != null && f.arrayIndex <= 0) {
					fields.put(f.fieldDefinition.name, f.value);
				}
			}
		} else if (clip.getUserFields() != null) {
			String[] values = clip.getUserFields();
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					// Numbering starts at 1, so values[0] becomes User 1; null slots are skipped
					// but do not shift the numbers after them.
					fields.put("User " + (i + 1), values[i]);
				}
			}
		}
		return fields;
	}
}
