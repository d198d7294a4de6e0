/*
 * Defines a fixed registry of attribute descriptors for clips, catalogs and custom objects, each
 * an anonymous subclass of ClipAttribute, CatalogAttribute or CustomObjectAttribute built from a
 * short ID, a display name, a flag mask, a class name, an identifier, a type name, two numbers, a
 * description and, for many, a further number. Each constant overrides getValue, and sometimes
 * setValue, getDisplayValue or getShortName, to read or write one field of an SClip, SCatalog or
 * SCustomObject, or a value derived from one. The constants are gathered into arrays, and lazily
 * built hash maps over those arrays resolve an attribute by string ID, by numeric query ID or by
 * class and identifier. All state is static, and each lookup map is filled the first time its
 * lookup method is called.
 */
package telvabex.catdv.server.model;

import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SCustomObject;
import telvabex.util.PathUtils;
import telvabex.util.Timecode;

/**
 * Here are all the standard attributes of Clips, Catalogs and Custom Objects. 
 * Each attribute knows how to get it's value from SClips, SCatalogs etc.
 */
public class StandardAttributes {

	/**
	 * Flag bits for the third constructor argument. Each is a distinct power of two, so flags
	 * combine with OR without overlapping: EDITABLE|NULLABLE is 3 and SORTABLE|QUERYABLE is 12.
	 * NONE, being 0, sets no flag.
	 */
	private static final int NONE = 0;
	private static final int EDITABLE = 1;
	private static final int NULLABLE = 2;
	private static final int SORTABLE = 4;
	private static final int QUERYABLE = 8;
	private static final int SIMPLE_SEARCH = 16;
	private static final int FILTER = 32;
	
		
	// clip
	public static final ClipAttribute MARK = new ClipAttribute("MK", "Marked", EDITABLE|NULLABLE, "clip", "marked", "checkbox", 11, 11, "Is the clip marked?", 19) {
		// Returns the clip's mark flag boxed as an Object, so callers must cast or compare by
		// value.
		public Object getValue(SClip clip) {
			return clip.mark;
		}
		// Accepts a Boolean directly or a String parsed with new Boolean(String), which is true
		// only for "true" in any letter case. So "yes", "1" or a null String all clear the mark,
		// and an argument of any other type fails with a ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.mark = (value instanceof Boolean) ? ((Boolean)value).booleanValue() : (new Boolean((String)value)).booleanValue();
		}
	};
	
	public static final ClipAttribute HIDDEN = new ClipAttribute("HID", "Hidden", EDITABLE|NULLABLE, "clip", "hidden", "checkbox", 11, 11, "Is the clip normally hidden from view?", 20) {
		// Boxes the clip's hidden flag on the way out.
		public Object getValue(SClip clip) {
			return clip.hidden;
		}
		// Uses the same conversion as MARK.setValue: a Boolean is used directly, and a String
		// counts as true only when it equals "true" ignoring case.
		public void setValue(SClip clip, Object value) {
			clip.hidden = (value instanceof Boolean) ? ((Boolean)value).booleanValue() : (new Boolean((String)value)).booleanValue();
		}
	};
	
	public static final ClipAttribute POSTER = new ClipAttribute("P1", "Poster", EDITABLE|QUERYABLE, "clip", "posterID", "thumbnail", 6, 5, "Default thumbnail for clip") {
		// Only the getter is overridden, so a write goes to whatever setValue the ClipAttribute
		// base class provides.
		public Object getValue(SClip clip) {
			return clip.posterID;
		}
	};
	
	public static final ClipAttribute THUMBNAILSIZE = new ClipAttribute("TSZ", "Thumbnail Size", SORTABLE, "clip", "_thumbnailSize_", "text", 2, 1, "Size of poster thumbnail") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute PREVIEWICON = new ClipAttribute("P4", "Online", SORTABLE, "clip", "_isOnlineIcon", "text", 2, 7, "Icon indicating media is online") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
		// Replaces the base class's short heading with a fixed abbreviation, so narrow column
		// headers show "O/L" instead of text derived from "Online".
		public String getShortName() {
			return "O/L";
		}
	};
    
	public static final ClipAttribute PREVIEW_TEXT = new ClipAttribute("P5", "Online", EDITABLE|NULLABLE|SORTABLE, "clip", "_isOnline", "text", 2, 4, "Is the media (or a proxy) for the clip available online?") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute BIN = new ClipAttribute("BN", "Bin", EDITABLE|NULLABLE|QUERYABLE, "clip", "bin", "text", 47, 8, "Bin or folder name", 10) {
		public Object getValue(SClip clip) {
			return clip.bin;
		}
		// Casts straight to String. A null value clears the bin, and a non-String argument throws
		// ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.bin = (String)value;
		}
	};
	
    /* Event */
    public static final ClipAttribute EVENTNAME = new ClipAttribute("EVN", "Event Name", EDITABLE|NULLABLE|QUERYABLE, "event", "name", "text", 2, 4, "Event name", 350) {
        // Every event attribute reads through clip.sEvent and yields null when the clip has no
        // event attached, so a value of null means either no event or an empty field.
        public Object getValue(SClip clip) {
            return clip.sEvent!=null ? clip.sEvent.name : null;
        }
    };

    /**
     * Passes NONE as its flags, unlike the other event attributes, and has no setter override.
     */
    public static final ClipAttribute EVENTTIME = new ClipAttribute("EVT", "Event Time", NONE, "event", "time", "text", 2, 3, "Start time of event", 354) {
        public Object getValue(SClip clip) {
            return clip.sEvent!=null ? clip.sEvent.startTime : null;
        }
    };

    public static final ClipAttribute EVENTNOTES = new ClipAttribute("EVD", "Event Notes", EDITABLE|NULLABLE|QUERYABLE, "event", "description", "text", 2, 1, "Event description", 351) {
        public Object getValue(SClip clip) {
            return clip.sEvent!=null ? clip.sEvent.notes : null;
        }
    };

    public static final ClipAttribute EVENTHISTORY = new ClipAttribute("EVH", "Event History", EDITABLE|NULLABLE|QUERYABLE, "event", "history", "text", 2, 1, "Event modification history", 353) {
        public Object getValue(SClip clip) {
            return clip.sEvent!=null ? clip.sEvent.history : null;
        }
    };

    public static final ClipAttribute EVENTMETADATA = new ClipAttribute("EVM", "Metadata (Event)", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "event", "metadata", "text", 2, 1, "Concatenated list of event metadata fields", 352) {
        // Returns the event's metadata field as stored. Compare ALLUSERFIELDS and MEDIA_METADATA,
        // which wrap their field maps in a new MetaData.
        public Object getValue(SClip clip) {
            return clip.sEvent!=null ? clip.sEvent.metadata : null;
        }
    };
    
	static final public ClipAttribute TAPE = new ClipAttribute("TP", "Tape", QUERYABLE, "clip", "tape", "text", 61, 8, "Tape or reel name", 2) {
		// Returns the tape name directly; PHYSICALTAPE further down reads the same field.
		public Object getValue(SClip clip) {
			return clip.tape;
		}
		// A null value clears the tape; a non-String argument throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.tape = (String)value;
		}
	};
	
	public static final ClipAttribute NAME = new ClipAttribute("NM1", "Name", SORTABLE|SIMPLE_SEARCH, "clip", "name", "text", 29, 1, "Clip name", 1) {
		// Returns the clip name; NAMEORNOTES and the ANY... arrays below also include this
		// constant.
		public Object getValue(SClip clip) {
			return clip.name;
		}
		// Stores the value as given after a String cast.
		public void setValue(SClip clip, Object value) {
			clip.name = (String)value;
		}
	};
	
	static final public ClipAttribute LONGNAME = new ClipAttribute("NM2", "Name (Long)", EDITABLE, "clip", "description", "text", 24, 1, "Long clip name, including tape or bin prefix") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
		
	/* In & Out - times on the clips tape, whether entire tape (master) or previously defined tape subset (subclip) */
	public static final ClipAttribute IN = new ClipAttribute("I1", "In", NULLABLE|QUERYABLE, "clip", "in", "timecode", 12, 2, "Timecode value at start of clip", 4) {
		// Converts the in point, a frame count, into a Timecode using the clip's own timecode
		// format. Unlike OUT, it does not test for the -1 sentinel before converting.
		public Object getValue(SClip clip) {
			return Timecode.fromRemote(clip.inFrame, clip.tcFmt);
		}
		// A null value stores -1, the sentinel that OUT and DURATION treat as unset. Any Timecode
		// stores its frame count, and any other type throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.inFrame = (value==null ? -1 : ((Timecode)value).getFrames());
		}
	};
	
	public static final ClipAttribute OUT = new ClipAttribute("O1", "Out", NULLABLE|QUERYABLE, "clip", "out", "timecode", 12, 2, "Timecode value at end of clip", 5) {
		// An out point of -1 means unset and yields null rather than a Timecode.
		public Object getValue(SClip clip) {
			return clip.outFrame != -1 ? Timecode.fromRemote(clip.outFrame,clip.tcFmt) : null;
		}
		// Mirrors IN.setValue: null stores the -1 sentinel, otherwise the Timecode's frame count
		// is stored.
		public void setValue(SClip clip, Object value) {
			clip.outFrame = (value==null ? -1 : ((Timecode)value).getFrames());
		}
	};
	
	public static final ClipAttribute DURATION = new ClipAttribute("D1", "Duration", NULLABLE|QUERYABLE, "clip", "duration", "timecode", 12, 2, "Length of clip", 6) {
		// Duration is out minus in, both in frames, in the clip's format. For example, inFrame 100
		// and outFrame 250 give a 150-frame Timecode. When outFrame is -1 the result is a
		// zero-length Timecode, never null.
		public Object getValue(SClip clip) {
			return clip.outFrame != -1 ? Timecode.fromRemote(clip.outFrame - clip.inFrame,clip.tcFmt) : Timecode.fromRemote(0,clip.tcFmt);
		}
	};
	
	public static final ClipAttribute INOUT = new ClipAttribute("IO", "In & Out", EDITABLE|NULLABLE|SIMPLE_SEARCH, "clip", "_inOut", "other", 2, 6, "Clip In & Out points") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute IN2 = new ClipAttribute("I2", "In 2", NULLABLE|QUERYABLE, "clip", "in2", "timecode", 14, 2, "Start of selection within clip", 7) {
		// Converts the selection start the same way IN does, with no check for -1.
		public Object getValue(SClip clip) {
			return Timecode.fromRemote(clip.in2Frame, clip.tcFmt);
		}
		// Null stores -1, the same sentinel OUT2 and DURATION2 test for.
		public void setValue(SClip clip, Object value) {
			clip.in2Frame = (value==null ? -1 : ((Timecode)value).getFrames());
		}
	};
	
	public static final ClipAttribute OUT2 = new ClipAttribute("O2", "Out 2", NULLABLE|QUERYABLE, "clip", "out2", "timecode", 14, 2, "End of selection within clip", 8) {
		// Yields null when the selection end is the -1 sentinel.
		public Object getValue(SClip clip) {
			return clip.out2Frame != -1 ? Timecode.fromRemote(clip.out2Frame,clip.tcFmt) : null;
		}
		// Null stores -1; any Timecode stores its frame count.
		public void setValue(SClip clip, Object value) {
			clip.out2Frame = (value==null ? -1 : ((Timecode)value).getFrames());
		}			
	};
	
	public static final ClipAttribute INOUT2 = new ClipAttribute("IO2", "Selection", EDITABLE|NULLABLE|SIMPLE_SEARCH, "clip", "selection", "other", 2, 6, "Clip selection (In2 & Out2)") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute DURATION2 = new ClipAttribute("D2", "Duration 2", NULLABLE|QUERYABLE, "clip", "duration2", "timecode", 14, 2, "Duration of selection within clip", 9) {
		// Selection length is out2Frame minus in2Frame. For example, 400 and 460 give 60 frames.
		// An unset out2Frame of -1 gives a zero Timecode instead of null.
		public Object getValue(SClip clip) {
			return clip.out2Frame != -1 ? Timecode.fromRemote(clip.out2Frame-clip.in2Frame,clip.tcFmt) : Timecode.fromRemote(0,clip.tcFmt);
		}
	};
	
	public static final ClipAttribute START = new ClipAttribute("SS", "Clip Start", NULLABLE|QUERYABLE, "clip", "start", "timecode", 12, 6, "Start of clip or selection, depending on export preference") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute END = new ClipAttribute("EE", "Clip End", NULLABLE|QUERYABLE, "clip", "end", "timecode", 12, 6, "End of clip or selection, depending on export preference") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute ENDMINUS1 = new ClipAttribute("EM1", "Out (incl)", NULLABLE|QUERYABLE, "clip", "outInclusive", "timecode", 12, 6, "End of clip or selection using inclusive timecode numbering, ie. minus one frame", -1) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented"); 
		}
	};
	
	public static final ClipAttribute LENGTH = new ClipAttribute("LL", "Clip Length", NULLABLE|QUERYABLE, "clip", "length", "timecode", 0, 6, "Length of clip or selection, depending on export preference") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute GOOD = new ClipAttribute("GD", "Good", EDITABLE|NULLABLE|SORTABLE, "clip", "good", "text", 11, 4, "Status (good/no good/maybe)", 11) {
		// Returns the good/no good/maybe code boxed as an Object.
		public Object getValue(SClip clip) {
			return clip.good;
		}
		// Casts the incoming value to Character, so a String such as "G" fails with
		// ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.good = (Character)value;
		}
	};
	
	public static final ClipAttribute RATING = new ClipAttribute("RTG", "Rating", EDITABLE|NULLABLE|SORTABLE, "clip", "rating", "rating", 31, 4, "Star rating (1=no good, 5=excellent)", 35) {
		// Returns the star rating boxed as an Object.
		public Object getValue(SClip clip) {
			return clip.rating;
		}
		// Requires a Short; an Integer rating such as 3 fails the cast, so callers must pass a
		// short value.
		public void setValue(SClip clip, Object value) {
			clip.rating = (Short)value;
		}
	};
	
	public static final ClipAttribute RATING_TYPE_GPS = new ClipAttribute("RTGTYP", "Rating/Type/GPS", NONE, "clip", "_ratingTypeGPS", "rating|typeicon|text", 1, 27, "Combined rating, type icon & geotag information") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute TYPE_GPS = new ClipAttribute("TYPGPS", "Type/GPS", NONE, "clip", "_typeGPS", "typeicon|text", 0, 27, "Combined clip type icon & geotag information") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
		
	public static final ClipAttribute MARK_HIDDEN = new ClipAttribute("MKHID", "Marked/Hidden", NONE, "clip", "_markedHidden", "checkbox|checkbox", 1, 27, "Combined marked & hidden checkboxes") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute STATUS = new ClipAttribute("STS", "Status", EDITABLE|NULLABLE|SORTABLE, "clip", "status", "picklist", 47, 4, "Clip status", 29) {
		// Returns the picklist status text as stored on the clip.
		public Object getValue(SClip clip) {
			return clip.status;
		}
		// A null value clears the status; a non-String argument throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.status = (String)value;
		}
	};	
	
	public static final ClipAttribute STATUSCODE = new ClipAttribute("ST", "Status Code", EDITABLE, "clip", "_statuscode", "text", 2, 4, "S: selection made, G:good, ?: maybe, N: no good, blank: not reviewed", -1) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute NOTES = new ClipAttribute("NT", "Notes", SORTABLE|SIMPLE_SEARCH, "clip", "notes", "text", 27, 1, "Description or comments on the clip", 3) {
		// Returns the clip notes field; several ANY... search arrays below include this constant.
		public Object getValue(SClip clip) {
			return clip.notes;
		}
		// A null value clears the notes; a non-String argument throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.notes = (String)value;
		}
	};
	
	public static final ClipAttribute BIGNOTES = new ClipAttribute("BIG", "Big Notes", 	SORTABLE|SIMPLE_SEARCH, "clip", "bigNotes", "text", 27, 1, "Additional comments (not limited to 64K on server)", 33) {
		// Reads a field separate from notes, so the two texts are stored and returned
		// independently.
		public Object getValue(SClip clip) {
			return clip.bigNotes;
		}
		// Casts to String like NOTES.setValue, but writes bigNotes rather than notes.
		public void setValue(SClip clip, Object value) {
			clip.bigNotes = (String)value;
		}
	};
	
	public static final ClipAttribute DATEONLY = new ClipAttribute("DT0", "Date", NONE, "clip", "firstDate", "datetime", 2, 4, "Source date (record date or timestamp of source file) - date only") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute FIRSTDATE = new ClipAttribute("DT1", "Date", NONE, "clip", "firstDate", "datetime", 2, 3, "Source date (record date or timestamp of source file) - date & time", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute MONTH = new ClipAttribute("DT2", "Month", NONE, "clip", "firstDate", "text", 2, 4, "Source date (record date or timestamp of source file) - month & year only", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute CLIPTYPE = new ClipAttribute("TY1", "Underlying Type", QUERYABLE, "clip", "underlyingType", "text", 8, 4, "Old clip type (including DV start/end of scene indication)", 14) {
		// CLIPTYPE, CLIPTYPEICON, CLIPTYPEICON2 and DERIVEDTYPEICON all return the same clip.type
		// field. They differ only in the descriptor arguments, such as flags and type name, that
		// decide how the value is treated elsewhere.
		public Object getValue(SClip clip) {
			return clip.type;
		}
	};
	
	public static final ClipAttribute CLIPTYPEICON = new ClipAttribute("TY2", "Type", EDITABLE|SORTABLE, "clip", "type", "typeicon", 0, 7, "New clip type icon (including master/subclip & offline indication)") {
		public Object getValue(SClip clip) {
			return clip.type;
		}
	};
	
	public static final ClipAttribute CLIPTYPEICON2 = new ClipAttribute("TY3", "Type", EDITABLE|SORTABLE, "clip", "type", "typeicon", 0, 7, "Old clip type icon (including DV start/end of scene indication)") {
		public Object getValue(SClip clip) {
			return clip.type;
		}
	};
	
	public static final ClipAttribute DERIVEDTYPEICON = new ClipAttribute("TY5", "Type", EDITABLE|SORTABLE, "clip", "type", "typeicon", 0, 7, "Old clip type icon (including master/subclip & offline indication)") {
		public Object getValue(SClip clip) {
			return clip.type;
		}
	};
	
	public static final ClipAttribute CLIPTYPE2 = new ClipAttribute("TY4", "Type", QUERYABLE, "clip", "typeID", "number", 4, 4, "New clip type (including master/subclip & offline indication)", -2) {
		// Reads typeID, a field separate from type. filterableAttributes uses this constant rather
		// than the type icons.
		public Object getValue(SClip clip) {
			return clip.typeID;
		}
	};
	
	public static final ClipAttribute POSTERFRAME = new ClipAttribute("P2", "Poster Frame", NULLABLE|QUERYABLE, "clip", "posterFrame", "other", 2, 2, "Timecode value of poster frame") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute MICROTHUMBNAIL = new ClipAttribute("P3", "Poster (Small)", SORTABLE, "clip", "posterID", "thumbnail", 2, 5, "Tiny version of poster icon") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute EXPOSURE = new ClipAttribute("XP", "Exposure", SORTABLE|SIMPLE_SEARCH, "clip", "dvinfo.exposure", "text", 2, 1, "DV or Exif camera exposure details", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute RECDATE = new ClipAttribute("RD1", "Recorded Date", EDITABLE|SIMPLE_SEARCH, "clip", "recordedDate", "datetime", 47, 3, "Date & time of creation or shooting (eg. from DV or Exif data)", 12) {
		// Prefers recDate, falls back to dvRecdate, and otherwise returns null. Only values above
		// zero count, so recDate 0 with dvRecdate 1500 gives 1500, and both at -1 give null.
		public Object getValue(SClip clip) {
			return clip.recDate > 0 ? Long.valueOf(clip.recDate) : (clip.dvRecdate>0 ? Long.valueOf(clip.dvRecdate) : null);
		}
		// Null stores -1, which the getter treats as absent, so a cleared recDate falls back to
		// dvRecdate rather than reading as null.
		public void setValue(SClip clip, Object value) {
			clip.recDate = (value==null ? -1L : ((Long)value).longValue());
		}
	};
	
	public static final ClipAttribute DVINFODEBUG = new ClipAttribute("DBG", "DV Debug", SIMPLE_SEARCH, "clip", "dvinfo", "text", 2, 1, "Debug only") {
		// Returns the raw dvInfo field without any formatting.
		public Object getValue(SClip clip) {
			return clip.dvInfo;
		}
	};
	
	public static final ClipAttribute DVTC2 = new ClipAttribute("DT", "DV T/C", NULLABLE|QUERYABLE, "clip", "dvinfo.timecode", "timecode", 10, 2, "DV timecode value", -1) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute CREATEDDATE = new ClipAttribute("CDT", "Created", EDITABLE|NULLABLE|QUERYABLE, "clip", "createdDate", "datetime", 2, 3, "Date clip created by user", 37) {
		// Returns the stored created date, boxed when read through Object.
		public Object getValue(SClip clip) {
			return clip.createdDate;
		}
	};
	
	public static final ClipAttribute ACCESSEDDATE = new ClipAttribute("ADT", "Accessed", EDITABLE|NULLABLE|QUERYABLE, "clip", "accessedDate", "datetime", 2, 3, "Date clip last accessed by user", 38) {
		// Returns the stored last-accessed date unchanged.
		public Object getValue(SClip clip) {
			return clip.accessedDate;
		}
	};

	public static final ClipAttribute MODDATE = new ClipAttribute("MD1", "Modified", EDITABLE|NULLABLE|QUERYABLE, "clip", "modifiedDate", "datetime", 46, 3, "Date clip last modified by user", 17) {
		// Reads modifyDate; the identifier argument here is "modifiedDate", so the field and the
		// identifier differ in spelling.
		public Object getValue(SClip clip) {
			return clip.modifyDate;
		}
	};
	
	public static final ClipAttribute MEDIAFORMAT = new ClipAttribute("FF", "Format", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "format", "text", 6, 4, "Summary of media format", 21) {
		// Returns the stored format summary; MEDIAFORMAT2 and MEDIAFORMAT3 are separate
		// descriptors with their own getters.
		public Object getValue(SClip clip) {
			return clip.format;
		}
	};
	
	public static final ClipAttribute MEDIAFORMAT2 = new ClipAttribute("FF2", "Format", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "_frameSizeAndRate", "text", 2, 4, "Video frame size and rate (for grouping)", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};

	public static final ClipAttribute MEDIAFORMAT3 = new ClipAttribute("FF3", "Format", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "_frameRateOrAudioRate", "text", 2, 4, "Video frame size and rate, or audio rate", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute ERRORS = new ClipAttribute("NT2", "Import Notes", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "importNotes", "text", 10, 1, "Notes or warnings from importing the clip", 13) {
		// Reads the clip's error field under the name Import Notes.
		public Object getValue(SClip clip) {
			return clip.error;
		}
	};
	
	public static final ClipAttribute HISTORY = new ClipAttribute("HIS", "History", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "history", "history", 2, 1, "Clip status history", 30) {
		// Returns the history field as stored.
		public Object getValue(SClip clip) {
			return clip.history;
		}
	};
	
	public static final ClipAttribute USAGES = new ClipAttribute("US", "Used", SORTABLE, "clip", "_usages", "text", 0, 4, "How many sequences a source clip occurs in") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented"); 
		}
	};
	
	public static final ClipAttribute TCTYPE = new ClipAttribute("TF", "Time Base", QUERYABLE, "clip", "timebase", "text", 0, 4, "Timecode format") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute ORIENTATION = new ClipAttribute("OR", "Orientation", NULLABLE, "clip", "orientation", "text", 11, 4, "Image rotation", -2) {
		// Returns orientation boxed as an Object.
		public Object getValue(SClip clip) {
			return clip.orientation;
		}
		// Null becomes 0 rather than clearing the field; any other value must be a Short or the
		// cast fails.
		public void setValue(SClip clip, Object value) {
			clip.orientation = (value==null ? (short) 0 : ((Short)value).shortValue());
		}
	};
	
	public static final ClipAttribute SEQNUM = new ClipAttribute("SQ", "Seq. Number", QUERYABLE, "clip", "_sequenceNumber", "text", 0, 1, "Sequence number of clip within EDL or project it was imported from", 15) {
		// Returns seqNum as stored.
		public Object getValue(SClip clip) {
			return clip.seqNum;
		}
	};
	
	public static final ClipAttribute TRANSITION = new ClipAttribute("TX", "Transition", NULLABLE|QUERYABLE, "clip", "transition", "text", 9, 1, "Details of transition for clips imported from an EDL", 16) {
		// Returns the transition text.
		public Object getValue(SClip clip) {
			return clip.transition;
		}
		// A null value clears the transition; a non-String argument throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.transition = (String)value;
		}
	};
	
	public static final ClipAttribute RANDOM = new ClipAttribute("RZ", "Randomizer", EDITABLE, "clip", "_random", "text", 0, 6, "Used when shuffling clips in random order") {
		// Returns a fresh Math.random() value in the range 0 inclusive to 1 exclusive on every
		// call, ignoring the clip. Two reads for the same clip therefore differ, and ordering by
		// this attribute gives a different arrangement each time.
		public Object getValue(SClip clip) {
			return Double.valueOf(Math.random());
		}
	};
	
	public static final ClipAttribute SIZEORLENGTH = new ClipAttribute("SL", "Size or Length", EDITABLE, "clip", "sizeOrLength", "text", 0, 6, "Image size (for stills) or length (for movies)") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};

	public static final ClipAttribute NAMEORTAPE = new ClipAttribute("NQT", "Name or Tape", EDITABLE, "clip", "nameOrTape", "text", 0, 1, "Name (for stills) or tape & timecode (for movies)") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented"); 
		}
	};
	
	public static final ClipAttribute NAMEORLENGTH = new ClipAttribute("NL", "Name or Length", EDITABLE, "clip", "nameOrLength", "text", 0, 1, "Name (for stills) or length (for movies)") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented"); 
		}
	};
	
	public static final ClipAttribute TAPEORMEDIA = new ClipAttribute("TM", "Tape or Media", EDITABLE, "clip", "tapeOrMedia", "text", 0, 1, "Tape or media file name (used as key to look up thumbnails and proxies)") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute TOTALCHARS = new ClipAttribute("TCH", "Total Characters", EDITABLE, "clip", "totalCharacters", "text", 0, 6, "Total length of comment text, user fields and metadata", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute CLIPREF = new ClipAttribute("CREF", "Clip Ref", EDITABLE|QUERYABLE, "clip", "clipref", "text", 15, 1, "Optional, user-defined clip id or reference (eg. FCP uuid)", 27) {
		// Returns the user-defined clip reference text.
		public Object getValue(SClip clip) {
			return clip.clipref;
		}
		// A null value clears the reference; a non-String argument throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			clip.clipref = (String)value;
		}
	};
	
	public static final ClipAttribute PREVIEWFILE = new ClipAttribute("PF", "Proxy File", EDITABLE, "media", "proxyPath", "mediapath", 0, 1, "Name of proxy movie file, if any", -2) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute LASTNOTIF = new ClipAttribute("LASTNOTIF", "Notification", QUERYABLE, "clip", "notification", "notification", 0, 6, "Last notification received from the server concerning this clip", -1) {
		// Always returns null whatever the clip holds.
		public Object getValue(SClip clip) {
			return null;
		}
		// Discards the value, so writes through this descriptor leave the clip unchanged.
		public void setValue(SClip clip, Object value) {
		}
	};
	
	public static final ClipAttribute NOTIFICATIONS = new ClipAttribute("NOTIF", "Notifications", QUERYABLE, "clip", "notifications", "notifications", 0, 6, "All pending notification(s) received from the server concerning this clip", -1) {
		// Always returns null, like LASTNOTIF.
		public Object getValue(SClip clip) {
			return null;
		}
		// Ignores the value passed in.
		public void setValue(SClip clip, Object value) {
		}
	};
	
	public static final ClipAttribute SIGNATURE = new ClipAttribute("SIG", "Media Signature", EDITABLE|QUERYABLE|SIMPLE_SEARCH, "media", "mediaSignature", "text", 0, 1, "Unique signature of the clip's media, based on tape, timecode, and/or file name", 28) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	public static final ClipAttribute ALLUSERFIELDS = new ClipAttribute("UD2", "Metadata (User)", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "metadata", "text", 10, 1, "Concatenated list of all user-defined fields", 39) {
		// Wraps the clip's fields in a new MetaData on every call, so each read yields a distinct
		// object over the same field data.
		public Object getValue(SClip clip) {
			return new MetaData(clip.fields);
		}
	};

	
	/*-----------------------------------------------
	media attributes
	-----------------------------------------------*/	
	
	public static final ClipAttribute MEDIASTART = new ClipAttribute("MTI", "Media Start", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "start", "timecode", 10, 2, "Start timecode of the source media file") {
		// Null when the clip has no source media; otherwise the media start, converted with the
		// clip's timecode format rather than one held on the media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Timecode.fromRemote(clip.sSourceMedia.start, clip.tcFmt) : null;
		}
	};

	public static final ClipAttribute MEDIAEND = new ClipAttribute("MTO", "Media End", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "end", "timecode", 10, 2, "End timecode of the source media file") {
		// Same null guard and timecode format as MEDIASTART, applied to the media end.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Timecode.fromRemote(clip.sSourceMedia.end, clip.tcFmt) : null;
		}
	};
	
	public static final ClipAttribute MEDIADURATION = new ClipAttribute("MTD", "Media Duration", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "_duration", "timecode", 2, 2, "Duration of the source media file") {
		// Duration is end minus start. For example, start 1000 and end 1750 give 750 frames.
		// Without source media it returns a zero Timecode rather than the null that MEDIASTART and
		// MEDIAEND give.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Timecode.fromRemote(clip.sSourceMedia.end - clip.sSourceMedia.start, clip.tcFmt) : Timecode.fromRemote(0, clip.tcFmt);
		}
	};
	
	public static final ClipAttribute VIDEO = new ClipAttribute("VF", "Video", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "videoFormat", "text", 26, 4, "Video format", 103) {
		// Null without source media; otherwise the media's video description.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? clip.sSourceMedia.video : null;
		}
	};
	
	public static final ClipAttribute AUDIO = new ClipAttribute("AF", "Audio", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "audioFormat", "text", 30, 4, "Audio format", 102) {
		// Null without source media; otherwise the media's audio description.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? clip.sSourceMedia.audio: null;
		}
	};
	
	public static final ClipAttribute IMPORTER = new ClipAttribute("MI", "Importer", QUERYABLE, "media", "importer", "text", 30, 4, "Movie importer", 104) {
		// Null without source media; otherwise the importer recorded on the media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? clip.sSourceMedia.importer: null;
		}
	};
	
	public static final ClipAttribute AUDIORATE = new ClipAttribute("AR", "Audio Rate", NULLABLE|SORTABLE, "media", "_audioRate", "text", 6, 4, "Audio sample rate", -1) {
		// Derives the sample rate from the audio description through MediaFormatUtil; the null
		// guard only covers missing media, not a null audio field.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? MediaFormatUtil.getAudioRate(clip.sSourceMedia.audio) : null;
		}
	};
	
	public static final ClipAttribute AUDIOCHANS = new ClipAttribute("ACHN", "Audio Channels", NULLABLE|SORTABLE, "media", "_audioChannels", "text", 6, 4, "Number of audio tracks or channels", -1) {
		// Derives the channel count from the same audio description through MediaFormatUtil.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? MediaFormatUtil.getAudioChannels(clip.sSourceMedia.audio) : null;
		}
	};
	
	public static final ClipAttribute AUDIOBITS = new ClipAttribute("ABIT", "Audio Bits", NULLABLE|SORTABLE, "media", "_audioBits", "text", 6, 4, "Audio bit depth", -1) {
		// Wraps the helper's bit depth in Integer, so it is boxed before being returned.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Integer.valueOf(MediaFormatUtil.getAudioBits(clip.sSourceMedia.audio)) : null;
		}
	};

	public static final ClipAttribute QTTRACKS = new ClipAttribute("QT", "Tracks", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "qtTracks", "text", 2, 1, "Identifier code, frame size, sample count, and duration for each movie track", 105) {
		// Returns the media's track list as stored.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? clip.sSourceMedia.tracks : null;
		}
	};
	
	public static final ClipAttribute DATARATE = new ClipAttribute("DR", "Data Rate", QUERYABLE, "media", "dataRate", "bps", 6, 6, "Average movie data rate (kbyte/sec)") {
		// Boxes the media's dataRate as an Integer; null when there is no source media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Integer.valueOf(clip.sSourceMedia.dataRate) : null;
		}
	};
	
	/* Debug Only */
	public static final ClipAttribute DEBUG = new ClipAttribute("DBG1", "Debug", QUERYABLE, "clip", "debug" , "text", 2, 6, "Repaint count") {
		//
		//	NOTE: the repaint count is shared, so this assumes that only ONE view of the clips will be displayed at any one time.
		//
		private int repaintCount;

		// The count is pre-incremented, so the first call returns "1" and the next "2". The clip
		// argument is ignored, so every read advances the counter whichever clip it is for.
		public Object getValue(SClip clip) {
			return Integer.toString(++repaintCount);
		}
	};

	/* Low Level QuickTime only */
	public static final ClipAttribute QTDEBUG = new ClipAttribute("QTD", "QT Debug", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "debug", "text", 2, 4, "Low level QuickTime information (duration,timescale,framecount)", -1) {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};

	public static final ClipAttribute FRAMERATE = new ClipAttribute("FR", "Frame Rate", NULLABLE|SORTABLE, "media", "_frameRate", "text", 2, 4, "Video frame rate") {
		// Derives the frame rate from the video description through MediaFormatUtil; null without
		// source media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? MediaFormatUtil.getFrameRate(clip.sSourceMedia.video) : null;
		}
	};	

	public static final ClipAttribute FRAMESIZE = new ClipAttribute("FS", "Frame Size", NULLABLE|SORTABLE, "media", "_frameSize", "text", 2, 4, "Video frame size") {
		// Derives the frame size from the same video description.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? MediaFormatUtil.getFrameSize(clip.sSourceMedia.video) : null;
		}
	};
	
	
	public static final ClipAttribute ASPECTRATIO = new ClipAttribute("ASP", "Aspect Ratio", NULLABLE|SORTABLE, "media", "aspectRatio", "number", 15, 8, "Video playback aspect ratio", 111) {
		// Boxes the media's aspectRatio as a Float, or returns null without source media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Float.valueOf(clip.sSourceMedia.aspectRatio) : null;
		}
		// Writes only when both the source media and the value are present, so a null value or a
		// clip without media leaves everything unchanged. The value must be a Float.
		public void setValue(SClip clip, Object value) {
			if(clip.sSourceMedia != null && value != null) 
				clip.sSourceMedia.aspectRatio = (Float)value;
		}
	};

	public static final ClipAttribute MEGAPIXELS = new ClipAttribute("MPX", "Megapixels", NULLABLE|SORTABLE, "media", "megapixels", "number", 2, 4, "Video frame size in megapixels") {
		// Derives megapixels from the video description; null without source media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? MediaFormatUtil.getMegapixels(clip.sSourceMedia.video) : null;
		}
	};
	
	public static final ClipAttribute SOURCEMEDIA = new ClipAttribute("SM", "Source Media", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "filePath", "mediapath", 10, 4, "Source media file name", 106) {
		// Returns the whole source media object, not a path, so callers receive whatever type
		// sSourceMedia holds, or null.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia;
		}
	};

	public static final ClipAttribute MEDIAEXT = new ClipAttribute("EXT", "Extension", EDITABLE|SORTABLE, "media", "_fileExt", "text", 6, 4, "Source media file name extension", -2) {
		// Extracts the file extension from the media path with PathUtils.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? PathUtils.getExtension(clip.sSourceMedia.file): null;
		}
	};
	
	public static final ClipAttribute EXTYPE = new ClipAttribute("EXTYP", "Ext", EDITABLE|SORTABLE, "media", "_fileExt", "text", 6, 4, "File name extension, or complex type for metaclips", -2) {
		// Uses the same extraction as MEDIAEXT, giving the same result for any clip.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? PathUtils.getExtension(clip.sSourceMedia.file): null;
		}
	};
	
	public static final ClipAttribute MEDIADATE = new ClipAttribute("MD2", "Media Date", EDITABLE|NULLABLE|QUERYABLE, "media", "modifiedDate", "datetime", 14, 3, "Source media file modification date", 101) {
		// Boxes the media file's mtime as a Long.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Long.valueOf(clip.sSourceMedia.mtime) : null;
		}
	};
	
	public static final ClipAttribute MEDIASIZE = new ClipAttribute("MS", "Media Size", EDITABLE|NULLABLE|QUERYABLE, "media", "fileSize", "bytes", 14, 6, "Source media file size", 112) {
		// Boxes the media file's size as a Long; null without source media.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? Long.valueOf(clip.sSourceMedia.size) : null;
		}
	};
	public static final ClipAttribute MEDIAPATH = new ClipAttribute("MF", "Media Path", NULLABLE|SORTABLE|QUERYABLE|SIMPLE_SEARCH, "media", "filePath", "mediapath", 10, 1, "Source media file, as a complete path", 107) {
		// Returns the full media path string.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? clip.sSourceMedia.file : null;
		}
		// Replaces the path only when source media exists and the value is non-null; a non-String
		// value throws ClassCastException.
		public void setValue(SClip clip, Object value) {
			if(clip.sSourceMedia != null && value != null) 
				clip.sSourceMedia.file = (String)value;
		}
	};
	
	public static final ClipAttribute MEDIAFOLDER = new ClipAttribute("FLD", "Media Folder", EDITABLE|QUERYABLE|SIMPLE_SEARCH, "media", "filePath", "mediapath", 43, 8, "Source media file location (full path of parent folder)", 108) {
		// Returns the full parent folder path computed by PathUtils from the media path.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? PathUtils.getFolderPath(clip.sSourceMedia.file) : null;
		}
	};
	
	public static final ClipAttribute FOLDERNAME = new ClipAttribute("MF2", "Folder name", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "filePath", "text", 10, 4, "Media file parent folder, as a short name", 108) {
		// Returns only the parent folder's short name. FOLDERNAME is not listed in
		// allClipAttributes, so the lookup methods never return it.
		public Object getValue(SClip clip) {
			return clip.sSourceMedia != null ? PathUtils.getParentFolderName(clip.sSourceMedia.file) : null;
		}
	};
	
	public static final ClipAttribute MEDIA_METADATA = new ClipAttribute("UD", "Metadata (Media)", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "media", "metadata", "other", 10, 1, "Concatenated list of QuickTime annotations and other media metadata fields", 100) {
		// Passes null fields to MetaData when there is no source media, so this getter always
		// returns a MetaData object, never null.
		public Object getValue(SClip clip) {
			return new MetaData(clip.sSourceMedia!=null ? clip.sSourceMedia.fields : null);
		}
	};

	/*-----------------------------------------------
	import source attributes (eg. csv file) 
	-----------------------------------------------*/
	
	static final public ClipAttribute IMPORTSOURCE = new ClipAttribute("IS1", "Import Source", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "importSource", "file", "text", 0, 4, "Input source file the clip came from", -2) {
		// Returns the import source file, or null when the clip has none.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? clip.sImportSource.file : null;
		}
	};
	
	static final public ClipAttribute IMPORTSOURCE_FILE = new ClipAttribute("IS2", "Import Source Path", NONE, "importSource", "file", "text", 8, 1, "Input source file (complete path)", 301) {
		// Reads the same file field as IMPORTSOURCE; only the descriptor arguments differ.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? clip.sImportSource.file : null;
		}
	};
	
	static final public ClipAttribute SRCDATE = new ClipAttribute("SD1", "Source Date", EDITABLE|NULLABLE|QUERYABLE, "importSource", "modifiedDate", "datetime", 10, 6, "Modification date of input source file (date only)") {
		// Boxes the import source mtime as a Long.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? Long.valueOf(clip.sImportSource.mtime) : null;
		}
	};
	
	static final public ClipAttribute SRCDATE_LONG = new ClipAttribute("SD2", "Source Date", NONE, "importSource", "modifiedDateTime", "datetime", 2, 3, "Modification date & time of input source file") {
		// Returns the same mtime value as SRCDATE.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? Long.valueOf(clip.sImportSource.mtime) : null;
		}
	};
	
	static final public ClipAttribute IMPORTDATE = new ClipAttribute("ID1", "Import Date", EDITABLE|NULLABLE|QUERYABLE, "importSource", "importedDate", "datetime", 4, 4, "Date clip was imported into catalog") {
		// Boxes the import time recorded on the import source.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? Long.valueOf(clip.sImportSource.imported) : null;
		}
	};
	
	static final public ClipAttribute IMPORTDATE_LONG = new ClipAttribute("ID2", "Import Date", NONE, "importSource", "importedDate", "datetime", 12, 3, "Date & time clip was imported into catalog", 302) {
		// Returns the same imported value as IMPORTDATE.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? Long.valueOf(clip.sImportSource.imported) : null;
		}
	};
	
	static final public ClipAttribute IMPORTTIME = new ClipAttribute("TTI", "Time To Import", SIMPLE_SEARCH, "importSource", "timeToImport", "time", 10, 6, "Time taken to analyse file") {
		public Object getValue(SClip clip) {
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	static final public ClipAttribute IMPORTFILEDATE_LONG = new ClipAttribute("SD2", "Import Source Date", NONE, "importSource", "fileDate", "datetime", 8, 3, "Modification date & time of import source file", 304) {
		// Returns the same mtime as SRCDATE_LONG and shares its "SD2" ID. It is absent from
		// allClipAttributes, so lookups by "SD2" return SRCDATE_LONG.
		public Object getValue(SClip clip) {
			return clip.sImportSource!=null ? Long.valueOf(clip.sImportSource.mtime) : null;
		}
	};
	
	static final public ClipAttribute IMPORTSOURCE_METADATA = new ClipAttribute("ISD", "Metadata (File)", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "importSource", "metadata", "other", 10, 1, "Concatenated list of file metadata fields", 300) {
		// Wraps the import source's fields in a new MetaData, passing null when there is no import
		// source, so the result is never null.
		public Object getValue(SClip clip) {
			return new MetaData(clip.sImportSource!=null ? clip.sImportSource.fields : null);
		}
	};

	/*-----------------------------------------------
	catalog attributes 
	-----------------------------------------------*/
	
	static public ClipAttribute CATALOG = new ClipAttribute("CAT", "Catalog", SORTABLE|QUERYABLE, "catalog", "name", "text", 28, 4, "Name of catalog containing clip", 200) {
		// Reads the catalog name through clip.sCatalog; null when the clip has no catalog
		// attached.
		public Object getValue(SClip clip) {			
			return clip.sCatalog!=null ? clip.sCatalog.name : null;
		}
	};
	
	static public ClipAttribute CATALOGNOTES = new ClipAttribute("CNT", "Catalog Notes", NULLABLE|SIMPLE_SEARCH, "catalog", "comment", "text", 8, 1, "Catalog comments", 201) {
		// Returns the catalog's comment field, or null without a catalog.
		public Object getValue(SClip clip) {			
			return clip.sCatalog!=null ? clip.sCatalog.comment : null;
		}
	};
	
	static public ClipAttribute CATALOGUSER = new ClipAttribute("CUSR", "Catalog Owner", NULLABLE|QUERYABLE, "catalog", "userID", "select-user", 8, 4, "Which user owns the catalog", 202) {
		// The raw value is the numeric owner ID boxed as Integer, while getDisplayValue below
		// gives the owner name, so sorting or querying and display can use different forms.
		public Object getValue(SClip clip) {			
			return clip.sCatalog!=null ? Integer.valueOf(clip.sCatalog.userID) : null;
		}
		// Returns the user name for display, falling back to null without a catalog.
		public Object getDisplayValue(SClip clip) {
			return clip.sCatalog!=null ? clip.sCatalog.userName : null;
		}
	};
	
	static public ClipAttribute CATALOGGROUP = new ClipAttribute("CGRP", "Catalog Group", NULLABLE|QUERYABLE, "catalog", "groupID", "select-group", 28, 4, "Which group owns the catalog", 203) {
		// Returns the owning group ID boxed as Integer.
		public Object getValue(SClip clip) {			
			return clip.sCatalog != null ? Integer.valueOf(clip.sCatalog.groupID) : null;
		}
		// Supplies the group name for display, paired with the numeric value above.
		public Object getDisplayValue(SClip clip) {
			return clip.sCatalog!=null ? clip.sCatalog.groupName : null;
		}
	};
	
	
	/*-----------------------------------------------
	system properties 
	-----------------------------------------------*/
	
	static public ClipAttribute LABEL = new ClipAttribute("LBL", "Label", NULLABLE|QUERYABLE, "clip", "_label", "text", 2, 4, "Smart label calculated for this clip", 36) {
		public Object getValue(SClip clip) {			
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	static public ClipAttribute CLIPUSER = new ClipAttribute("OWNER", "Clip Owner", NULLABLE|QUERYABLE, "clip", "userID", "user", 12, 4, "Which user created the clip", 34) {
		// Returns the clip's own userID, not the catalog owner that CATALOGUSER reports.
		public Object getValue(SClip clip) {			
			return clip.userID;
		}
	};
	
	
	/*-----------------------------------------------
	advanced 
	-----------------------------------------------*/
	
	static public ClipAttribute RECDATEGMT = new ClipAttribute("RD2", "GMT Date", EDITABLE|SIMPLE_SEARCH, "clip", "gmtDate", "datetime", 6, 3, "Source date/original record date (corrected for GMT)", 18) {
		// Returns gmtDate as stored.
		public Object getValue(SClip clip) {			
			return clip.gmtDate;
		}
	};
	
	static public ClipAttribute RECDATESHOT = new ClipAttribute("RD3", "Location Date", EDITABLE|SIMPLE_SEARCH, "clip", "locationDate", "datetime", 6, 3, "Source date/record date (corrected for shot location)", -1) {
		public Object getValue(SClip clip) {			
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	static public ClipAttribute CLOCKADJUST = new ClipAttribute("TZC", "Clock Adjustment", QUERYABLE, "clip", "clockAdjust", "datetime", 12, 4, "Timezone that the camera clock was set to", 24) {
		// Returns clockAdjust as stored.
		public Object getValue(SClip clip) {			
			return clip.clockAdjust;
		}
	};
	
	static public ClipAttribute LOCATIONTIMEZONE = new ClipAttribute("TZL", "Location Timezone", QUERYABLE, "clip", "_locationTimezone", "text", 0, 4, "Timezone of the shot location") {
		public Object getValue(SClip clip) {			
			throw new RuntimeException( "Not Implemented");
		}
	};
	
	static public ClipAttribute AUXTC = new ClipAttribute("AX", "Aux T/C", NULLABLE|QUERYABLE, "clip", "_auxTC", "text", 2, 6, "User-settable time of day timecode (DV only)") {
		public Object getValue(SClip clip) {			
			throw new RuntimeException( "Not Implemented");
		}
	};

	
	static public ClipAttribute TIMECODEMARKERS = new ClipAttribute("TCEVT", "Event Markers", EDITABLE|NULLABLE|SORTABLE|QUERYABLE, "clip", "markers", "markers", 25, 6, "List of timecode markers within the clip", 32) {
		public Object getValue(SClip clip) {			
			throw new RuntimeException( "Not Implemented");
		}
	};	
	
	static public ClipAttribute REMOTEID = new ClipAttribute("RID", "Clip ID", EDITABLE|SORTABLE, "clip", "ID", "number", 8, 6, "Unique database id of this clip on the server", 26) {
		// Returns the clip's database ID field.
		public Object getValue(SClip clip) {			
			return clip.ID;
		}	
	};

	static public ClipAttribute ARCHIVESTATUS = new ClipAttribute("ARCHV", "Archive Details", NULLABLE|QUERYABLE, "media", "archiveStatus", "text", 8, 1, "Has the media been archived to tape?", 110) {
		// Returns the raw archive status text; ARCHIVESUMMARY and ARCHIVETAPE parse this same
		// field.
		public Object getValue(SClip clip) {			
			return clip.sSourceMedia != null ? clip.sSourceMedia.archiveStatus : null;
		}	
	};
	
	static public ClipAttribute ARCHIVESUMMARY = new ClipAttribute("ARCHS", "Archive Summary", NULLABLE|SORTABLE, "media", "archiveSummary", "text", 0, 4, "Has the media been archived to tape?") {
		// Parses a summary out of the archive status text through ArchiveUtils.
		public Object getValue(SClip clip) {			
			return clip.sSourceMedia != null ? ArchiveUtils.parseArchiveSummary(clip.sSourceMedia.archiveStatus) : null;
		}	
	};
	
	static public ClipAttribute ARCHIVETAPE = new ClipAttribute("ARCHT", "Archive Tape", NULLABLE|SORTABLE, "media", "archiveTape", "text", 0, 4, "Which tape has the media been archived to") {
		// Extracts the tape name from the same archive status text, passing false as the second
		// argument.
		public Object getValue(SClip clip) {			
			return clip.sSourceMedia != null ? ArchiveUtils.parseArchiveTape(clip.sSourceMedia.archiveStatus,false) : null;
		}	
	};

	public static ClipAttribute PHYSICALTAPE = new ClipAttribute("TPP", "Physical Tape", QUERYABLE, "media", "physicalTape", "text", 9, 8, "Same as Tape field unless tape has timecode breaks, in which case latter defines separate 'virtual' tapes", 2) {
		// Reads clip.tape exactly as TAPE does.
		public Object getValue(SClip clip) {
			return clip.tape;
		}		
	};
	

	/*-----------------------------------------------
	tape info attributes 
	-----------------------------------------------*/
	
	static public ClipAttribute TAPEDESCRIPTION = new ClipAttribute("TPD", "Tape Description", SIMPLE_SEARCH, "tapeInfo", "description", "text", 8, 1, "Description of the whole tape's contents", 250) {
		// Each tape info attribute reads through clip.sTapeInfo and returns null when the clip has
		// no tape record.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.description : null;
		}
	};
	
	static public ClipAttribute TAPENOTES = new ClipAttribute("TPN", "Tape Notes", SIMPLE_SEARCH, "tapeInfo", "notes", "text", 8, 1, "Notes about the physical tape", 251) {
		// Returns the tape record's notes.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.notes : null;
		}
	};
	
	static public ClipAttribute TAPEFORMAT = new ClipAttribute("TPFMT", "Tape Format", SIMPLE_SEARCH, "tapeInfo", "format", "text", 8, 8, "Format of the physical tape", 253) {
		// Returns the tape record's format.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.format : null;
		}
	};
	
	static public ClipAttribute TAPELOCATION = new ClipAttribute("TPLOC", "Tape Location", SIMPLE_SEARCH, "tapeInfo", "location", "text", 8, 8, "Shelf location of the physical tape", 252) {
		// Returns the tape record's location.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.location : null;
		}
	};
	
	static public ClipAttribute TAPEREEL = new ClipAttribute("REEL", "Barcode", SIMPLE_SEARCH, "tapeInfo", "reelNumber", "text", 8, 1, "Reel number or barcode number of the physical tape", 255) {
		// Returns the tape record's reelNumber under the name Barcode.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.reelNumber : null;
		}
	};
	
	static public ClipAttribute TAPEPROJECT = new ClipAttribute("TPROJ", "Tape Project", SIMPLE_SEARCH, "tapeInfo", "project", "text", 8, 8, "Project or department the physical tape relates to", 257) {
		// Returns the tape record's project.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.project : null;
		}
	};
	
	static public ClipAttribute TAPESUBJECT = new ClipAttribute("TPSUBJ", "Tape Subject", SIMPLE_SEARCH, "tapeInfo", "subject", "text", 8, 8, "Tape subject", 259) {
		// Returns the tape record's subject.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.subject : null;
		}
	};
	
	static public ClipAttribute TAPESTATUS = new ClipAttribute("TPSTAT", "Tape Status", QUERYABLE, "tapeInfo", "status", "text", 8, 8, "Tape status (eg. master or not)", 258) {
		// Returns the tape record's status.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.status : null;
		}
	};
	
	static public ClipAttribute TAPEHISTORY = new ClipAttribute("TPHIST", "Tape History", QUERYABLE, "tapeInfo", "history", "text", 8, 1, "Who edited the tape record", 254) {
		// Returns the tape record's history.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.history : null;
		}
	};
	
	static public ClipAttribute TAPECREATED = new ClipAttribute("TPCREAT", "Tape Created", QUERYABLE, "tapeInfo", "createdDate", "datetime", 8, 3, "When the tape record was created", 261) {
		// Boxes the tape record's whenCreated as a Long.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? Long.valueOf(clip.sTapeInfo.whenCreated) : null;
		}
	};
	
	static public ClipAttribute TAPEMODIFIED = new ClipAttribute("TPMODF", "Tape Modified", QUERYABLE, "tapeInfo", "modifiedDate", "datetime", 8, 3, "When the tape record was last modified", 263) {
		// Boxes the tape record's whenModified as a Long.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? Long.valueOf(clip.sTapeInfo.whenModified) : null;
		}
	};
	
	static public ClipAttribute TAPEVIDEOGRAPHER = new ClipAttribute("TPVIDG", "Tape Videographer", QUERYABLE, "tapeInfo", "videographer", "text", 8, 1, "Videographer or shooter who originally recorded the tape", 256) {
		// Returns the tape record's videographer.
		public Object getValue(SClip clip) {
			return clip.sTapeInfo != null ? clip.sTapeInfo.videographer : null;
		}
	};

	
	/*-----------------------------------------------
	all clip attributes 
	-----------------------------------------------*/
	
	public static final ClipAttribute[] allClipAttributes = {

		MARK, HIDDEN, POSTER, THUMBNAILSIZE, PREVIEWICON, PREVIEW_TEXT, BIN,
		EVENTNAME, EVENTTIME, EVENTNOTES, EVENTHISTORY, EVENTMETADATA, 
		TAPE, NAME, LONGNAME, IN, OUT, DURATION, INOUT, IN2, OUT2, INOUT2, DURATION2, START, END, ENDMINUS1, LENGTH, MEDIASTART, MEDIAEND, MEDIADURATION, 
		GOOD, RATING, RATING_TYPE_GPS, TYPE_GPS, MARK_HIDDEN, STATUS, STATUSCODE, NOTES, BIGNOTES, 
		IMPORTSOURCE, IMPORTSOURCE_FILE, SRCDATE, SRCDATE_LONG, DATEONLY, FIRSTDATE, MONTH, 
		CLIPTYPE, CLIPTYPEICON, DERIVEDTYPEICON, CLIPTYPEICON2, CLIPTYPE2, POSTERFRAME, MICROTHUMBNAIL, IMPORTDATE, IMPORTDATE_LONG, EXPOSURE, RECDATE, DVINFODEBUG, IMPORTTIME, DVTC2,
		MODDATE, VIDEO, AUDIO, IMPORTER, AUDIORATE, AUDIOCHANS, AUDIOBITS, QTTRACKS, DATARATE, 
		DEBUG, QTDEBUG, MEDIAFORMAT, MEDIAFORMAT2, MEDIAFORMAT3, FRAMERATE, FRAMESIZE, ASPECTRATIO, MEGAPIXELS, 
		ERRORS, HISTORY, SOURCEMEDIA, MEDIAEXT, EXTYPE, MEDIADATE, MEDIASIZE, MEDIAPATH, MEDIAFOLDER, USAGES, TCTYPE, 
		ORIENTATION, MEDIA_METADATA, ALLUSERFIELDS, IMPORTSOURCE_METADATA, SEQNUM, TRANSITION, 
		RANDOM, SIZEORLENGTH, NAMEORTAPE, NAMEORLENGTH, TAPEORMEDIA, PREVIEWFILE, TOTALCHARS, SIGNATURE, CLIPREF, NOTIFICATIONS, LASTNOTIF, 
		LABEL, CATALOG, CATALOGNOTES, CATALOGUSER, CATALOGGROUP, CLIPUSER, RECDATEGMT, RECDATESHOT, CLOCKADJUST, LOCATIONTIMEZONE, AUXTC,
		TIMECODEMARKERS, REMOTEID, ARCHIVESTATUS, ARCHIVETAPE, ARCHIVESUMMARY,
		PHYSICALTAPE, TAPEDESCRIPTION, TAPENOTES, TAPEFORMAT, TAPELOCATION, TAPEREEL, TAPEPROJECT, TAPESUBJECT, TAPESTATUS, TAPEHISTORY, TAPECREATED, TAPEMODIFIED, TAPEVIDEOGRAPHER
	};
	
	
	/*-----------------------------------------------
	aggregated attributes 
	-----------------------------------------------*/
	
	public static final ClipAttribute[] NAMEORNOTES = {NAME, NOTES};
	/**
	 * Twelve attributes: NAMEORNOTES's two plus text, media path, format and archive fields.
	 */
	public static final ClipAttribute[] ANYSIMPLEFIELD = {NAME, NOTES, BIGNOTES, BIN, TAPE, STATUS, CLIPREF, TRANSITION, MEDIAPATH, VIDEO, AUDIO, ARCHIVESTATUS};
	/**
	 * Keeps the first eight of ANYSIMPLEFIELD apart from TRANSITION, drops VIDEO, AUDIO and
	 * ARCHIVESTATUS, and adds ALLUSERFIELDS, giving nine.
	 */
	public static final ClipAttribute[] ANYLOGFIELD = {NAME, NOTES, BIGNOTES, BIN, TAPE, STATUS, CLIPREF, MEDIAPATH, ALLUSERFIELDS};
	/**
	 * ANYLOGFIELD plus VIDEO, AUDIO, ARCHIVESTATUS and MEDIA_METADATA, giving thirteen; TRANSITION
	 * is again left out.
	 */
	public static final ClipAttribute[] ANYLOGMEDIAFIELD = {NAME, NOTES, BIGNOTES, BIN, TAPE, STATUS, CLIPREF, MEDIAPATH, VIDEO, AUDIO, ARCHIVESTATUS, ALLUSERFIELDS, MEDIA_METADATA};
	/**
	 * These four read catalog data through a clip; the CatalogAttribute constants below read the
	 * same kinds of data directly from an SCatalog.
	 */
	public static final ClipAttribute[] clipCatalogAttributes = {CATALOG, CATALOGNOTES, CATALOGUSER, CATALOGGROUP};
	
	
	/*-----------------------------------------------
	Catalog Attributes
	-----------------------------------------------*/
	
	public static CatalogAttribute CATALOG_NAME = new CatalogAttribute("CAT_NM", "Name", SORTABLE|QUERYABLE, "catalog", "name", "text", 29, 4, "Name of catalog containing catalog", 200) {
		// Unlike the clip-side CATALOG, there is no null guard, so a null catalog throws
		// NullPointerException.
		public Object getValue(SCatalog catalog) {			
			return catalog.name;
		}
	};
	
	public static CatalogAttribute CATALOG_NOTES = new CatalogAttribute("CAT_NT", "Notes", NULLABLE|SIMPLE_SEARCH, "catalog", "comment", "multiline", 9, 1, "Catalog comments", 201) {
		// Returns the catalog comment directly from the SCatalog.
		public Object getValue(SCatalog catalog) {			
			return catalog.comment;
		}
	};
	
	public static CatalogAttribute CATALOG_USER = new CatalogAttribute("CAT_USR", "Owner", NULLABLE|QUERYABLE, "catalog", "userID", "select-user", 8, 4, "Which user owns the catalog", 202) {
		public Object getValue(SCatalog catalog) {			
			// Returns the owner ID, while the display value below is the user name.
			return catalog.userID;
		}
		public Object getDisplayValue(SCatalog catalog) {
			// Provides the readable owner name in place of the ID.
			return catalog.userName;
		}
	};
	
	public static CatalogAttribute CATALOG_GROUP = new CatalogAttribute("CAT_GRP", "Group", NULLABLE|QUERYABLE, "catalog", "groupID", "select-group", 28, 4, "Which group owns the catalog", 203) {
		public Object getValue(SCatalog catalog) {			
			// Returns the group ID; getDisplayValue swaps in the group name.
			return catalog.groupID;
		}
		public Object getDisplayValue(SCatalog catalog) {
			// Provides the readable group name in place of the ID.
			return catalog.groupName;
		}
	};
	
	public static CatalogAttribute CATALOG_CREATED = new CatalogAttribute("CAT_CRE", "Created Date", NULLABLE|QUERYABLE, "catalog", "whenCreated", "datetime", 4, 3, "Date/Time catalog was created", 204) {
		public Object getValue(SCatalog catalog) {			
			// Value and display value are the same field here and in the three date attributes
			// that follow.
			return catalog.whenCreated;
		}
		public Object getDisplayValue(SCatalog catalog) {
			// Returns the same whenCreated value as getValue.
			return catalog.whenCreated;
		}
	};
	
	public static CatalogAttribute CATALOG_EXTENDED = new CatalogAttribute("CAT_EXT", "Extended Date", NULLABLE|QUERYABLE, "catalog", "whenExtended", "datetime", 4, 3, "Date/Time catalog was extended", 205) {
		public Object getValue(SCatalog catalog) {			
			// Returns the catalog's whenExtended field.
			return catalog.whenExtended;
		}
		public Object getDisplayValue(SCatalog catalog) {
			return catalog.whenExtended;
		}
	};
	
	public static CatalogAttribute CATALOG_SAVED = new CatalogAttribute("CAT_MOD", "Modified Date", NULLABLE|QUERYABLE, "catalog", "whenSaved", "datetime", 4, 3, "Date/Time catalog last saved", 206) {
		public Object getValue(SCatalog catalog) {			
			// Returns the catalog's whenSaved field.
			return catalog.whenSaved;
		}
		public Object getDisplayValue(SCatalog catalog) {
			return catalog.whenSaved;
		}
	};
	
	public static CatalogAttribute CATALOG_PUBLISHED = new CatalogAttribute("CAT_PUB", "Published Date", NULLABLE|QUERYABLE, "catalog", "whenPublished", "datetime", 4, 3, "Date/Time catalog published", 207) {
		public Object getValue(SCatalog catalog) {			
			// Returns the catalog's whenPublished field.
			return catalog.whenPublished;
		}
		public Object getDisplayValue(SCatalog catalog) {
			return catalog.whenPublished;
		}
	};
	
	
	/**
	 * The only source for getCatalogAttribute and the catalog part of getAnyAttributeByID; a
	 * CatalogAttribute not listed here cannot be found by either.
	 */
	public static final CatalogAttribute[] catalogAttributes = {
		CATALOG_NAME, CATALOG_NOTES, CATALOG_USER, CATALOG_GROUP, 
		CATALOG_CREATED, CATALOG_EXTENDED, CATALOG_SAVED, CATALOG_PUBLISHED
	};

	
	/*-----------------------------------------------
	Custom Object Attributes
	-----------------------------------------------*/
	
	public static CustomObjectAttribute OBJ_NAME = new CustomObjectAttribute("OBJ_NM", "Name", SORTABLE|QUERYABLE, "*", "name", "text", 4, 1, "Name", 402) {
		// Guards against a null object and returns null, unlike the catalog getters.
		public Object getValue(SCustomObject object) {			
			return object != null ? object.name : null;
		}
	};
	
	/**
	 * Holds the one custom object attribute; it feeds getCustomObjectAttribute and
	 * getAnyAttributeByID.
	 */
	public static final CustomObjectAttribute[] customObjectAttributes = {
		OBJ_NAME 
	};
	
	
	/*-----------------------------------------------
	filterable regular clip attributes
	-----------------------------------------------*/
	
	public static final ClipAttribute[] filterableAttributes = { 
		ASPECTRATIO, AUDIO, BIN, CATALOG, CATALOGGROUP, CLIPUSER, 
		RECDATE, MEDIAFORMAT, HIDDEN, IMPORTDATE, IMPORTSOURCE_FILE, MARK, ORIENTATION, RATING, STATUS, TAPE, CLIPTYPE2 /*not the typeicon*/, VIDEO
	};

	
	
	/*-----------------------------------------------
	 * Look up table for clip attributes
	-----------------------------------------------*/
	
	static private Map<String,ClipAttribute> clipAttributeLookupByStringID = null;
	
	/**
	 * Builds the map once, on the first call, from allClipAttributes keyed by attributeID, and
	 * then only reads it. An unknown or null ID returns null. Entries added to the array after the
	 * first call are not seen.
	 */
	static public ClipAttribute getClipAttribute(String attributeID) {
		// A null map means not yet built, so the loop below runs only on the first call.
		if(clipAttributeLookupByStringID==null) {
			clipAttributeLookupByStringID = new HashMap<String,ClipAttribute>();
			// When two entries share an attributeID, the one later in allClipAttributes replaces
			// the earlier one in the map.
			for(ClipAttribute cattr : allClipAttributes) 
				clipAttributeLookupByStringID.put(cattr.attributeID, cattr);
		}
		
		return clipAttributeLookupByStringID.get(attributeID);
	}
	

	/**
	 * Built on demand by getClipAttribute(int), keyed by each attribute's queryAttributeID.
	 */
	static private Map<Integer,ClipAttribute> clipAttributeLookupByIntID = null;
	
	/**
	 * Resolves by numeric query ID. Many constants pass the same number, such as -1 or -2, or 2
	 * for both TAPE and PHYSICALTAPE. For any shared key, the lookup returns only the entry placed
	 * last in allClipAttributes.
	 */
	static public ClipAttribute getClipAttribute(int attributeID) {
		if(clipAttributeLookupByIntID ==null) {
			clipAttributeLookupByIntID = new HashMap<Integer,ClipAttribute>();
			// Boxes each queryAttributeID as the map key, so each repeated number keeps just one
			// entry.
			for(ClipAttribute cattr : allClipAttributes) 
				clipAttributeLookupByIntID.put(cattr.queryAttributeID, cattr);
		}
		
		// Boxes the argument so it matches the Integer keys; an ID no attribute uses returns null.
		return clipAttributeLookupByIntID.get(Integer.valueOf(attributeID));
	}
	
	/**
	 * Outer key is memberOf, such as "clip" or "media"; the inner map goes from identifier to
	 * attribute.
	 */
	static private Map<String,Map<String,ClipAttribute>> clipAttributeLookupByClassAndIdentifier = null;
	
	/**
	 * Builds the two-level map on first use, then resolves the class first and the identifier
	 * second. Returns null if either level has no entry.
	 */
	static public ClipAttribute getClipAttribute(String memberOf, String identifier) {
		if(clipAttributeLookupByClassAndIdentifier==null) {
			clipAttributeLookupByClassAndIdentifier = new HashMap<String,Map<String,ClipAttribute>>();
			for(ClipAttribute cattr : allClipAttributes) {
				// Looks for an existing inner map for this class so that every attribute of that
				// class goes into one shared map.
				Map<String, ClipAttribute> classMembers = clipAttributeLookupByClassAndIdentifier.get(cattr.memberOf);
				// Creates and registers the inner map the first time a class is met; without this,
				// put below would fail on null.
				if(classMembers==null) {
					classMembers = new HashMap<String,ClipAttribute>();
					clipAttributeLookupByClassAndIdentifier.put(cattr.memberOf, classMembers);
				}
				// A later attribute with the same class and identifier replaces an earlier one.
				// For example, DATEONLY, FIRSTDATE and MONTH all pass "clip" and "firstDate", so
				// MONTH, listed last, is the one found if those become equal keys.
				classMembers.put(cattr.identifier, cattr);
			}
		}
	
		// A memberOf value with no attributes gives null here, which the next line turns into a
		// null result instead of an exception.
		Map<String, ClipAttribute> classMembers = clipAttributeLookupByClassAndIdentifier.get(memberOf);
		return classMembers!=null ? classMembers.get(identifier) : null;
	}
	
	
	/*-----------------------------------------------
	 * Look up table for catalog attributes
	-----------------------------------------------*/
	
	static private Map<String,CatalogAttribute> catalogAttributeLookupByIdentifier = null; 
	
	/**
	 * Keyed by identifier rather than attributeID, and filled once from catalogAttributes on the
	 * first call. An unknown identifier returns null.
	 */
	static public CatalogAttribute getCatalogAttribute(String identifier) {
		if(catalogAttributeLookupByIdentifier==null) {
			catalogAttributeLookupByIdentifier = new HashMap<String,CatalogAttribute>();
			// Each catalog attribute is stored under its identifier; equal identifiers would keep
			// the later one.
			for(CatalogAttribute cattr : catalogAttributes) 
				catalogAttributeLookupByIdentifier.put(cattr.identifier, cattr);
		}
		
		return catalogAttributeLookupByIdentifier.get(identifier);
	}
	
	
	/*-----------------------------------------------
	 * Look up table for custom object attributes
	-----------------------------------------------*/
	
	static private Map<String,CustomObjectAttribute> customObjectAttributeLookupByIdentifier = null; 
	
	/**
	 * Keyed by identifier and built once from customObjectAttributes on first use; returns null
	 * when nothing matches.
	 */
	static public CustomObjectAttribute getCustomObjectAttribute(String identifier) {
		if(customObjectAttributeLookupByIdentifier==null) {
			customObjectAttributeLookupByIdentifier = new HashMap<String,CustomObjectAttribute>();
			for(CustomObjectAttribute cattr : customObjectAttributes) 
				customObjectAttributeLookupByIdentifier.put(cattr.identifier, cattr);
		}
		
		return customObjectAttributeLookupByIdentifier.get(identifier);
	}
	
	
	/*-----------------------------------------------
	 * Any attribute of any type
	-----------------------------------------------*/
	
	static private Map<String,Attribute<?>> anyAttributeLookupByStringID = null;
	
	/**
	 * Merges all three attribute arrays into one map keyed by attributeID on the first call, so
	 * one ID can resolve to a clip, catalog or custom object attribute. Callers get Attribute<?>
	 * and must check the concrete type before use.
	 */
	static public Attribute<?> getAnyAttributeByID(String attributeID) {
		if(anyAttributeLookupByStringID==null) {
			anyAttributeLookupByStringID = new HashMap<String,Attribute<?>>();
			// Clip attributes go in first, so an equal ID in a catalog or custom object attribute
			// would replace the clip entry.
			for(ClipAttribute cattr : allClipAttributes) 
				anyAttributeLookupByStringID.put(cattr.attributeID, cattr);
			// Catalog IDs begin with "CAT_", which keeps them apart from the clip-side "CAT",
			// "CNT", "CUSR" and "CGRP".
			for(CatalogAttribute cattr : catalogAttributes)
				anyAttributeLookupByStringID.put(cattr.attributeID, cattr);
			// Custom object attributes go in last, so they would win any ID clash.
			for(CustomObjectAttribute cattr : customObjectAttributes)
				anyAttributeLookupByStringID.put(cattr.attributeID, cattr);
		}
		
		// An ID missing from all three arrays returns null.
		return anyAttributeLookupByStringID.get(attributeID);
	}	
	
}
