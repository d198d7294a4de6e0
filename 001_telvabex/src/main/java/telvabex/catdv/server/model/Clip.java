/*
 * Holds one clip for the server model, either filled from a stored SClip row with its catalog,
 * event, media, import source and tape, or built directly from values. The row constructor
 * converts the row's frame numbers into Timecode values in the row's format and turns the good
 * flag and markers into text and TimecodeEvent objects. It then delegates to the value
 * constructor. Getters that involve media prefer the SourceMedia values and fall back to the
 * clip's own in, out and metadata. The protected _set methods let subclasses adjust fields after
 * construction.
 */
package telvabex.catdv.server.model;

import java.io.File;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMarker;
import telvabex.util.PathUtils;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

/**
 * A clip of the server model: an SClip row with its media, import source, event and tape, or a
 * clip built from plain values (such as the stand-in clips the exporters make).
 */
public class Clip {

	/**
	 * Clip types. The id is the clip's typeID and the name its name in the clipTypes table. A clip
	 * whose media is not fully analysed has the unknown type, and a card manifest gives a plain
	 * metaclip. The table has no row for non-media clips, so their id (17) is one it leaves free.
	 */
	public enum Type {
		PART_ANALYSED(0, "Unknown"), NON_MEDIA(17, "Non-media"), QT_MOVIE(7, "QT Movie"), STILL_IMAGE(8, "Still Image"),
		SEQUENCE(14, "Sequence"), RED_MOVIE(16, "RED Movie"), CARD_MANIFEST(20, "Metaclip"), MXF_METACLIP(21, "MXF Metaclip"),
		RED_METACLIP(22, "RED Metaclip"), STILL_METACLIP(23, "Still Metaclip");

		public final int id;
		private final String displayName;

		Type(int id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		/**
		 * Card manifests count as metaclips alongside the three other metaclip types, so callers
		 * that treat metaclips alike include them.
		 */
		public boolean isMetaclip() {
			return this == MXF_METACLIP || this == STILL_METACLIP || this == RED_METACLIP || this == CARD_MANIFEST;
		}

		@Override
		public String toString() {
			return displayName;
		}
	}

	/**
	 * Aliases of the enum constants, so code can write Clip.QT_MOVIE and compare it with ==
	 * against getType().
	 */
	public static final Type QT_MOVIE = Type.QT_MOVIE;
	public static final Type STILL_IMAGE = Type.STILL_IMAGE;
	public static final Type SEQUENCE = Type.SEQUENCE;
	public static final Type NON_MEDIA = Type.NON_MEDIA;
	public static final Type PART_ANALYSED = Type.PART_ANALYSED;
	public static final Type RED_MOVIE = Type.RED_MOVIE;
	public static final Type MXF_METACLIP = Type.MXF_METACLIP;
	public static final Type STILL_METACLIP = Type.STILL_METACLIP;
	public static final Type RED_METACLIP = Type.RED_METACLIP;
	public static final Type CARD_MANIFEST = Type.CARD_MANIFEST;

	/** Other ids (such as AVI or MPEG movies) are plain movies. */
	public static Type typeForID(int id) {
		// Scans the ten types in order. An id that matches none, such as 3, falls through to
		// QT_MOVIE, so the result is never null.
		for (Type t : Type.values()) {
			if (t.id == id) {
				return t;
			}
		}
		return QT_MOVIE;
	}

	/**
	 * Set only by the row constructor. It is null for clips built from values, and getId reports
	 * those as -1.
	 */
	protected SClip sClip;
	protected SCatalog sCatalog;
	protected ImportSource importSource;

	private Type type;
	private String name, bin, notes, good, transition, seqNo, clockAdjust, importErrors, clipRef;
	private String[] userFields;
	private Timecode in, out, in2, out2, duration;
	private short tcFmt;
	private boolean mark;
	private short orientation;
	private SourceMedia media;
	private Tape tape;
	private DVInfo dvInfo;
	private EventDescription event;
	private TimecodeEvent[] events;
	private Timestamp recDate;
	/**
	 * The clip's own metadata, starting empty. setMetaData writes here, and getMetaData reads here
	 * before trying the media.
	 */
	private MetaData metadata = new MetaData((String)null);

	/**
	 * A media wrapper around a null row counts as no media. Without tape info the tape is found by
	 * the clip's tape name.
	 */
	public Clip(SClip c, SCatalog cat, EventDescription desc, SourceMedia media, ImportSource source, Tape t) {
		// The value constructor runs first, so its tcFmt (taken from in's format) is then
		// overwritten with the row's tcFmt. A supplied tape wins over looking up the row's tape
		// name, and the DV text is wrapped only when present.
		this(typeForID(c.typeID), c.name, c.bin, c.notes, Timecode.fromRemote(c.inFrame, c.tcFmt), Timecode.fromRemote(c.outFrame, c.tcFmt),
				Timecode.fromRemote(c.in2Frame, c.tcFmt), Timecode.fromRemote(c.out2Frame, c.tcFmt), c.mark, goodText(c.good),
				c.orientation, c.transition, c.seqNum, c.clockAdjust, c.userFields, media, source, t != null ? t : Tape.getTape(c.tape),
				c.dvInfo == null ? null : new DVInfo(c.dvInfo));
		sClip = c;
		sCatalog = cat;
		event = desc;
		tcFmt = c.tcFmt;
		clipRef = c.clipref;
		importErrors = c.error;
		// A zero or negative recDate means there is no recording date.
		recDate = c.recDate > 0 ? new Timestamp(c.recDate) : null;
		// Markers keep their order, and a marker without an outFrame becomes a point event with a
		// null out. Without markers, events stays null rather than becoming an empty array.
		if (c.markers != null) {
			events = new TimecodeEvent[c.markers.length];
			for (int i = 0; i < events.length; i++) {
				SMarker m = c.markers[i];
				events[i] = new TimecodeEvent(m.name, m.description, m.category, Timecode.fromRemote(m.inFrame, c.tcFmt),
						m.outFrame == null ? null : Timecode.fromRemote(m.outFrame, c.tcFmt));
			}
		}
	}

	public Clip(Type type, String name, String bin, String notes, Timecode in, Timecode out, Timecode in2, Timecode out2,
			boolean mark, String good, short orientation, String transition, String seqNo, String clockAdjust,
			String[] userFields, SourceMedia media, ImportSource source, Tape tape, DVInfo dvInfo) {
		this.type = type;
		this.name = name;
		this.bin = bin;
		this.notes = notes;
		this.in = in;
		this.out = out;
		this.in2 = in2;
		this.out2 = out2;
		// The format comes from the in point; with no in point, Timecode.DefaultFormat is used.
		this.tcFmt = in != null ? in.getFormat() : Timecode.DefaultFormat;
		// Duration is derived once here. Later _setIn or _setOut calls leave it unchanged unless
		// _setDuration is also called.
		this.duration = Timecode.subtract(out, in);
		this.mark = mark;
		this.good = good;
		this.orientation = orientation;
		this.transition = transition;
		this.seqNo = seqNo;
		this.clockAdjust = clockAdjust;
		this.userFields = userFields;
		// Normalising empty media to null lets the media-based getters test only for null.
		this.media = media == null || media.isEmpty() ? null : media;
		this.importSource = source;
		this.tape = tape;
		this.dvInfo = dvInfo;
	}

	/** The good flag is stored as G (good), N (no good) or M (maybe). */
	private static String goodText(char c) {
		switch (Character.toUpperCase(c)) {
		case 'G':	return "Good";
		case 'N':	return "No Good";
		case 'M':	return "Maybe";
		default:	return c == 0 || c == ' ' ? null : String.valueOf(c);
		}
	}

	public SClip getSClip() { return sClip; }
	public int getId() { return sClip != null ? sClip.ID : -1; }
	public Type getType() { return type; }
	protected void setType(Type type) { this.type = type; }
	public String getName() { return name; }
	public String getBin() { return bin; }
	public void setBin(String bin) { this.bin = bin; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
	public Timecode getIn() { return in; }
	public Timecode getOut() { return out; }
	public Timecode getIn2() { return in2; }
	public Timecode getOut2() { return out2; }
	public Timecode getDuration() { return duration; }
	public short getTcFormat() { return tcFmt; }
	public boolean getMark() { return mark; }
	public String getGood() { return good; }
	public short getOrientation() { return orientation; }
	public void setOrientation(short orientation) { this.orientation = orientation; }
	public String getTransition() { return transition; }
	public String getSequenceNumber() { return seqNo; }
	public String getClockAdjustment() { return clockAdjust; }
	public String[] getUserFields() { return userFields; }
	public SourceMedia getSourceMedia() { return media; }
	public ImportSource getImportSource() { return importSource; }
	public Tape getTape() { return tape; }
	public DVInfo getDVInfo() { return dvInfo; }
	public EventDescription getEvent() { return event; }
	public String getClipRef() { return clipRef; }
	public String getImportErrors() { return importErrors; }
	public void setImportErrors(String importErrors) { this.importErrors = importErrors; }
	public Timestamp getRecDate() { return recDate; }
	public void setRecDate(Timestamp recDate) { this.recDate = recDate; }
	public TimecodeEvent[] getTimecodeEvents() { return events; }
	public void setTimecodeEvents(TimecodeEvent[] events) { this.events = events; }

	protected void _setTape(Tape tape) { this.tape = tape; }
	/**
	 * Keeps tcFmt matched to the new in point; a null in leaves the previous format in place.
	 */
	protected void _setIn(Timecode in) { this.in = in; if (in != null) tcFmt = in.getFormat(); }
	protected void _setOut(Timecode out) { this.out = out; }
	protected void _setIn2(Timecode in2) { this.in2 = in2; }
	protected void _setOut2(Timecode out2) { this.out2 = out2; }
	protected void _setDuration(Timecode duration) { this.duration = duration; }
	protected void _setSourceMedia(SourceMedia media) { this.media = media; }

	/** The clip's own metadata first (see setMetaData), then its media's. */
	public String getMetaData(String key) {
		String value = metadata.get(key);
		// A value set on the clip hides the media's value for that key. With no clip value and no
		// media, the result is null.
		return value != null || media == null ? value : media.getMetaData(key);
	}

	public void setMetaData(String key, String value) {
		metadata.put(key, value);
	}

	/** Never null: a clip without media metadata gives an empty set. */
	public MetaData getMediaMetaData() {
		// A fresh empty MetaData is built on each call when the media has none, so writing to it
		// changes nothing in the clip.
		return media != null && media.getMetaData() != null ? media.getMetaData() : new MetaData((String)null);
	}

	/** Start and end of the media when it is known, otherwise the clip's in and out. */
	public Timecode getStart() {
		return media != null && media.getStart() != null ? media.getStart() : in;
	}

	public Timecode getEnd() {
		// When out is null (an event), the end falls back to in.
		return media != null && media.getEnd() != null ? media.getEnd() : (out != null ? out : in);
	}

	/** A point in time (an in point with no out point) rather than a range. */
	public boolean isEvent() { return out == null; }

	/**
	 * A clip counts as a still either by its type or by its media.
	 */
	public boolean isStill() { return type == STILL_IMAGE || (media != null && media.isStill()); }

	/**
	 * Needs media with audio and no video, so a clip without media is never audio-only.
	 */
	public boolean isAudioOnly() { return media != null && media.getAudio() != null && media.getVideo() == null; }

	public boolean isNonMedia() { return type == NON_MEDIA; }

	public boolean isNonMediaOrPartAnalysed() { return type == NON_MEDIA || type == PART_ANALYSED; }

	/** A master clip: it has no media or covers all of it, so it is no subclip. */
	public boolean isPrimary() {
		// Missing media bounds or a missing in point make the clip count as primary.
		if (media == null || media.getStart() == null || media.getEnd() == null || in == null) {
			return true;
		}
		// Both sides are compared as frame counts in the clip's own format. Example: an in equal
		// to the media start with out null gives true; an in one frame after the media start gives
		// false, meaning a subclip.
		return in.getFrames(tcFmt) == media.getStart().getFrames(tcFmt) && (out == null || out.getFrames(tcFmt) == media.getEnd().getFrames(tcFmt));
	}

	public String getMediaPath() { return media != null ? media.getMediaPath() : null; }

	public File getMediaFile() { return media != null ? media.getQTFile() : null; }

	/** Name of the folder holding the media file. */
	public String getFolderName() {
		String path = getMediaPath();
		return path == null ? null : PathUtils.getParentFolderName(path);
	}

	/**
	 * This and getArchiveStatus both return null for a clip without media.
	 */
	public String getAudioRate() { return media != null ? media.getAudioRate() : null; }

	public String getArchiveStatus() { return media != null ? media.getArchiveStatus() : null; }

	@Override
	public String toString() {
		return name;
	}
}
