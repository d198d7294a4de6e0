/*
 * Maps numeric clip type codes to REST type names through one static table, TYPES, whose row order
 * matters: lookups take the first match, and getTypeIds returns IDs in table order. getRestType
 * resolves a clip by its type name, then by its type ID, and defaults to "clip". The is* tests and
 * getType build on it, and getType also compares in and out points with the media's range to
 * report "subclip". getTypeIds goes the other way, for creating clips from a REST type.
 */
package telvabex.catdv.server.restapi.dto.assets;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SClip;
import telvabex.util.Timecode;

/**
 * Clip type codes (the rows of the clipTypes table) and the REST type each one maps to: "clip",
 * "seq", "metaclip" or "imageseq". A "clip" that covers only part of its media is a "subclip".
 */
public class ClipType
{
	public static final short SOURCE_CLIP = 1;
	public static final short SEQUENCE = 14;
	public static final short IMAGE_SEQUENCE = 24;

	/** type ID, clipTypes name, REST type */
	private static final Object[][] TYPES = {
		{ SOURCE_CLIP, "Source Clip", "clip" },
		{ (short)2, "DV Clip", "clip" },
		{ (short)3, "DV Start of Scene", "clip" },
		{ (short)4, "DV End of Scene", "clip" },
		{ (short)5, "Source (EditDV)", "clip" },
		{ (short)6, "Source (OMF)", "clip" },
		{ (short)7, "QT Movie", "clip" },
		{ (short)8, "Still Image", "clip" },
		{ (short)9, "Audio Only", "clip" },
		{ (short)10, "ASF Movie", "clip" },
		{ (short)11, "AVI Movie", "clip" },
		{ (short)12, "MPEG Movie", "clip" },
		{ (short)13, "RAW Image", "clip" },
		{ SEQUENCE, "Sequence", "seq" },
		{ (short)15, "MXF Movie", "clip" },
		{ (short)16, "RED Movie", "clip" },
		{ (short)20, "Metaclip", "metaclip" },
		{ (short)21, "MXF Metaclip", "metaclip" },
		{ (short)22, "RED Metaclip", "metaclip" },
		{ (short)23, "Still Metaclip", "metaclip" },
		{ IMAGE_SEQUENCE, "Image Sequence", "imageseq" },
	};

	private static String getRestType(SClip clip)
	{
		// The name wins over the ID, as a clip built from JSON may carry only the name
		for (Object[] type : TYPES)
		{
			if (type[1].equals(clip.type))
				return (String)type[2];
		}
		for (Object[] type : TYPES)
		{
			// The cast works because every ID in the table is a short boxed to Short; an ID
			// written as a plain int literal would be boxed to Integer and fail here.
			if (((Short)type[0]).shortValue() == clip.typeID)
				return (String)type[2];
		}
		// Neither the name nor the ID matched, for example typeID 99 with no name, so the clip is
		// treated as a plain clip.
		return "clip";
	}

	public static boolean isSequence(SClip clip)
	{
		return getRestType(clip).equals("seq");
	}

	public static boolean isMetaclip(SClip clip)
	{
		return getRestType(clip).equals("metaclip");
	}

	public static boolean isImageSequence(SClip clip)
	{
		return getRestType(clip).equals("imageseq");
	}

	/**
	 * A plain clip whose in or out point lies inside its media rather than on the media's start
	 * or end.
	 */
	public static boolean isSubclip(SClip clip, Timecode in, Timecode out, Timecode mediaStart, Timecode mediaEnd)
	{
		// All four timecodes must be present. For example, in 100 with media starting at 0 gives
		// "subclip", while in equal to the media start and out equal to its end gives "clip".
		// Sequences and metaclips are never subclips.
		return getRestType(clip).equals("clip") && in != null && out != null && mediaStart != null && mediaEnd != null
				&& (in.compareTo(mediaStart) > 0 || out.compareTo(mediaEnd) < 0);
	}

	public static String getType(SClip clip, Timecode in, Timecode out, Timecode mediaStart, Timecode mediaEnd)
	{
		return isSubclip(clip, in, out, mediaStart, mediaEnd) ? "subclip" : getRestType(clip);
	}

	/**
	 * REST type of a clip whose media may be unknown (then it is never a subclip), as are
	 * timecodes without a valid format.
	 */
	public static String getType(SClip clip)
	{
		if (clip.sSourceMedia == null || !Timecode.isValidFormat(clip.tcFmt) || !Timecode.isValidFormat(clip.sSourceMedia.tcFmt))
			return getRestType(clip);
		// The clip's frames use its own tcFmt and the media's start and end use the media's tcFmt,
		// so the comparison is made between Timecode objects rather than raw frame counts.
		return getType(clip, Timecode.newTimecode(clip.inFrame, clip.tcFmt), Timecode.newTimecode(clip.outFrame, clip.tcFmt),
				Timecode.newTimecode(clip.sSourceMedia.start, clip.sSourceMedia.tcFmt), Timecode.newTimecode(clip.sSourceMedia.end, clip.sSourceMedia.tcFmt));
	}

	/**
	 * The type IDs with this REST type, the main one first; "subclip" gives those of "clip".
	 */
	public static short[] getTypeIds(String restType)
	{
		// For example, "metaclip" gives 20, 21, 22, 23 in that order, and an unknown type gives an
		// empty array.
		String type = restType.equals("subclip") ? "clip" : restType;
		List<Short> ids = new ArrayList<Short>();
		for (Object[] t : TYPES)
		{
			if (t[2].equals(type))
				ids.add((Short)t[0]);
		}
		short[] result = new short[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ids.get(i);
		return result;
	}

	public static String getDisplayName(String restType)
	{
		// Any type other than the four named, including "clip" and unknown strings, is shown as
		// "Clip".
		switch (restType)
		{
			case "subclip": return "Subclip";
			case "seq": return "Sequence";
			case "metaclip": return "Metaclip";
			case "imageseq": return "Image Sequence";
			default: return "Clip";
		}
	}
}
