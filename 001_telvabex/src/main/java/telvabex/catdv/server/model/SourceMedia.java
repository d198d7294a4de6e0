/*
 * Keeps one media file's description, filled either from a stored SSourceMedia row or from
 * explicit values. Format questions such as audio tracks, sample rate and frame size are answered
 * by parsing the stored video and audio strings with MediaFormatUtil. The frame rate comes from
 * the timecode format. copy and copyFrom duplicate every value and give the copy its own MetaData,
 * so later metadata edits to one do not reach the other.
 */
package telvabex.catdv.server.model;

import java.io.File;

import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.PathUtils;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 * A media file: its path, timecode range, formats and metadata. A SourceMedia built from a null
 * row is empty, and a clip given one has no media.
 */
public class SourceMedia {

	/**
	 * True only when built from a null row. copyFrom carries it over, and the explicit constructor
	 * leaves it false.
	 */
	private boolean empty;
	private String path, video, audio, tracks, importer, omfRef, archiveStatus;
	private Timestamp mtime;
	private long size;
	private Tape tape;
	private Timecode start, end;
	/**
	 * The timecode format of start and end, from which getFrameDuration takes the frame rate.
	 */
	private short tcFmt;
	private int dataRate, movieStart, movieDuration, movieFrames, startFrame;
	private boolean still;
	private float aspectRatio;
	private MetaData metadata;

	public SourceMedia(SSourceMedia sm) {
		empty = sm == null;
		if (sm != null) {
			path = sm.file;
			// An mtime of 0 or below stays unknown (null) rather than becoming a timestamp.
			mtime = sm.mtime > 0 ? new Timestamp(sm.mtime) : null;
			size = sm.size;
			// Tape.getTape returns the one shared Tape for the name, or null for a missing or
			// empty name.
			tape = Tape.getTape(sm.tape);
			tcFmt = sm.tcFmt;
			start = Timecode.fromRemote(sm.start, sm.tcFmt);
			end = Timecode.fromRemote(sm.end, sm.tcFmt);
			video = sm.video;
			audio = sm.audio;
			tracks = sm.tracks;
			importer = sm.importer;
			still = sm.still;
			dataRate = sm.dataRate;
			omfRef = sm.omfRef;
			movieStart = sm.movieStart;
			movieDuration = sm.movieDuration;
			movieFrames = sm.movieFrames;
			startFrame = sm.startFrame;
			aspectRatio = sm.aspectRatio;
			archiveStatus = sm.archiveStatus;
			// Field rows are used when present, otherwise the packed userData is parsed. Since
			// MetaData(null) gives an empty set, a media built from a non-null row never has null
			// metadata.
			metadata = sm.fields != null ? new MetaData(sm.fields) : new MetaData(sm.userData);
		}
	}

	public SourceMedia(String path, Timestamp mtime, long size, Tape tape, Timecode start, Timecode end, String video, String audio,
			String tracks, String importer, int dataRate, boolean still, int movieStart, int movieDuration, int movieFrames,
			int startFrame, String omfRef, MetaData metadata) {
		this.path = path;
		this.mtime = mtime;
		this.size = size;
		this.tape = tape;
		this.start = start;
		this.end = end;
		// The format comes from start, else from end, else Timecode.DefaultFormat when neither is
		// known.
		this.tcFmt = start != null ? start.getFormat() : end != null ? end.getFormat() : Timecode.DefaultFormat;
		this.video = video;
		this.audio = audio;
		this.tracks = tracks;
		this.importer = importer;
		this.dataRate = dataRate;
		this.still = still;
		this.movieStart = movieStart;
		this.movieDuration = movieDuration;
		this.movieFrames = movieFrames;
		this.startFrame = startFrame;
		this.omfRef = omfRef;
		this.metadata = metadata;
	}

	boolean isEmpty() {
		return empty;
	}

	public SourceMedia copy() {
		// Starting from an empty media is enough, because copyFrom then overwrites every field,
		// including empty.
		SourceMedia copy = new SourceMedia(null);
		copy.copyFrom(this);
		return copy;
	}

	/** Takes every value of the other media; the metadata is copied, not shared. */
	public void copyFrom(SourceMedia o) {
		empty = o.empty;
		path = o.path;
		video = o.video;
		audio = o.audio;
		tracks = o.tracks;
		importer = o.importer;
		omfRef = o.omfRef;
		archiveStatus = o.archiveStatus;
		mtime = o.mtime;
		size = o.size;
		tape = o.tape;
		start = o.start;
		end = o.end;
		tcFmt = o.tcFmt;
		dataRate = o.dataRate;
		movieStart = o.movieStart;
		movieDuration = o.movieDuration;
		movieFrames = o.movieFrames;
		startFrame = o.startFrame;
		still = o.still;
		aspectRatio = o.aspectRatio;
		if (o.metadata == null) {
			metadata = null;
		} else {
			// A fresh set filled by merge: since it starts empty, merge notes no conflicts and
			// copies every key in its order.
			metadata = new MetaData((String)null);
			metadata.merge(o.metadata);
		}
	}

	public String getMediaPath() { return path; }
	public void setMediaPath(String path) { this.path = path; }
	public Timestamp getLastModified() { return mtime; }
	public long getSize() { return size; }
	public Tape getTape() { return tape; }
	public Timecode getStart() { return start; }
	public Timecode getEnd() { return end; }
	public short getTcFormat() { return tcFmt; }
	public String getVideo() { return video; }
	public String getAudio() { return audio; }
	public String getTracks() { return tracks; }
	public boolean isStill() { return still; }
	public String getArchiveStatus() { return archiveStatus; }
	public void setArchiveStatus(String archiveStatus) { this.archiveStatus = archiveStatus; }
	/** 0 or NaN when unknown. */
	public float getAspectRatio() { return aspectRatio; }
	public void setAspectRatio(float aspectRatio) { this.aspectRatio = aspectRatio; }
	public MetaData getMetaData() { return metadata; }
	public void setMetaData(MetaData metadata) { this.metadata = metadata; }

	public String getMetaData(String key) {
		return metadata == null ? null : metadata.get(key);
	}

	/** Null for media that has not been analysed (no start or end). */
	public Timecode getDuration() {
		// Timecode.subtract(end, start) gives the duration.
		return start == null || end == null ? null : Timecode.subtract(end, start);
	}

	/** The media file, or null when the media has no path. */
	public File getQTFile() {
		// The File only wraps the path; whether it exists is not checked here.
		return path == null ? null : new File(path);
	}

	public File createMovieFile() {
		return getQTFile();
	}

	public int getAudioTracks() { return MediaFormatUtil.getAudioTracks(audio); }
	public int getAudioChannelsPerTrack() { return MediaFormatUtil.getAudioChannelsPerTrack(audio); }
	public String getAudioRate() { return MediaFormatUtil.getAudioRate(audio); }
	public int getAudioRateHz() { return MediaFormatUtil.getAudioRateHz(audio); }
	public int getAudioBitDepth() { return MediaFormatUtil.getAudioBits(audio); }
	/**
	 * Stereo means exactly two channels per track, so mono or multichannel tracks return false.
	 */
	public boolean isStereo() { return getAudioChannelsPerTrack() == 2; }
	public String getFrameSize() { return MediaFormatUtil.getFrameSize(video); }

	/** The frame rate as {numerator, denominator}, e.g. {30000, 1001}. */
	public int[] getFrameDuration() {
		return Timecode.getFPSForFormatRational(tcFmt);
	}

	public boolean isDV() {
		return video != null && video.toUpperCase().startsWith("DV");
	}

	/** The picture is shown wider than its stored pixels, e.g. 720x576 shown at 16:9. */
	public boolean isAnamorphic() {
		String frameSize = getFrameSize();
		// An aspect ratio of 0 or NaN counts as unknown, so such media is never reported as
		// anamorphic.
		if (frameSize == null || aspectRatio <= 0 || Float.isNaN(aspectRatio)) {
			return false;
		}
		int p = frameSize.indexOf('x');
		// The frame size is read as "width x height". Example: "720x576" gives a stored ratio of
		// 1.25. A 16:9 ratio of 1.78 is above 1.25 × 1.1 = 1.375, so it is anamorphic; 4:3 (1.33)
		// is not.
		float storedRatio = Float.parseFloat(frameSize.substring(0, p)) / Float.parseFloat(frameSize.substring(p + 1));
		return aspectRatio > storedRatio * 1.1f;
	}

	/** The media file's name. */
	@Override
	public String toString() {
		// Without a path, the importer is shown instead, through Util.toString.
		return path == null ? Util.toString(importer) : PathUtils.getFilename(path);
	}
}
