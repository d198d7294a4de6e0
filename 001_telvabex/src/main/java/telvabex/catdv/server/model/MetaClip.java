/*
 * Combines a list of member clips, such as the files of one camera-card recording, into a single
 * clip whose timecode range, media path, source-media description and card layout are worked out
 * from those members. Everything is computed by revalidate, which scans the member list twice and
 * then writes the results into this clip and into its source media. The constructor calls
 * revalidate while the list is still empty, so the real work happens when addAllMembers appends
 * members and rescans. asSequence and getFakeVideoClip read the fields and the in/out range that
 * revalidate left behind, so they give meaningful results only after members have been added.
 */
package telvabex.catdv.server.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.common.io.text.OtherFileSupport;
import telvabex.util.PathUtils;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 * A MetaClip is a collection of physical media clips which together make up
 * a complex group, such as P2 (MXF) or RED clips.
 */
public class MetaClip extends Clip {		
	
	/**
	 * Card layouts that revalidate recognises from the first non-proxy video path, using file
	 * extensions and folder names; the chosen value is also stored as "ComplexType" metadata.
	 */
	public enum ComplexType {
		AVID, RED, P2, MP4EX, XDCAM_HD, XDCAM_SAM, XAVC, XAVC_RAW, XAVC_S, XAVC_MP4, XF, XF_AVC, AVCHD 
	}
	
	/**
	 * revalidate does not clear this before detection, so a value found on an earlier pass stays
	 * when no branch matches on a later pass.
	 */
	private ComplexType complexType;

	private boolean isMXFSpanClip;
	private boolean separateVideoAndAudio;
	/**
	 * Set from videoCount == 1, where videoCount counts only non-proxy video members.
	 */
	private boolean hasPreciselyOneVideoClip;
	/**
	 * Highest number of audio-only members that share one in point; asSequence creates this many
	 * audio tracks.
	 */
	private int numAudioTracks;
	/**
	 * Path that may end in a "***" wildcard standing for the group of member files, rather than
	 * one real file.
	 */
	private File mediaFile;
		
	/**
	 * Member order matters: it decides the first tape, the first video path, the MD5 concatenation
	 * and whether video members count as consecutive.
	 */
	private List<Clip> clipList = new ArrayList<Clip>();
	private File commonRoot;

	/**
	 * clipList is still empty here, so revalidate only prints its incomplete message; members
	 * arrive through addAllMembers.
	 */
	public MetaClip(SClip sClip, SCatalog sCat, EventDescription desc, SourceMedia media, ImportSource source, Tape t) {
		super(sClip, sCat, desc, media, source, t);
		revalidate();
	}
	
	/**
	 * Results come from side effects: _setIn/_setOut/_setDuration, the source media, bin, rec
	 * date, orientation, import errors and the ComplexType metadata.
	 */
	public void revalidate() {
		if (clipList.size() == 0) {
			System.out.println("** METACLIP IS INCOMPLETE **");
			return;
		}
		String mxfTimecode;
		mediaFile = null;
		String commonPath = null, commonName = null, firstVideo = null;
		String shortestMXFName = null, commonBin = null;
		int videoCount = 0;
		Timestamp recDate = null;
		Map<Timecode,Integer> audioIndex = new HashMap<Timecode,Integer>();
		ImportSource firstImportSource = null;
		
		String importErrors = getImportErrors();
		StringBuilder md5Total = new StringBuilder(); 
		Tape tape = null;
		boolean tapeValid = true;
		
		Boolean partAnalysed =  null;
		
		// First pass: tape becomes the first non-null member tape, and tapeValid drops as soon as
		// another member has a different non-null tape object (compared by identity).
		for (int i = 0; i < clipList.size(); i++) {
			Clip clip = clipList.get(i);
			Tape t = clip.getTape();
			if (tape == null) {
				tape = t;
			}
			if (t != null && t != tape) {
				tapeValid = false;
			}
			String md5 = clip.getMetaData("MD5");
			if (md5 != null) {
				md5Total.append(md5);
			}
			// Only a member that is neither part-analysed nor non-media can set this to FALSE; a
			// part-analysed member sets TRUE only while nothing has been recorded yet.
			if (clip.getType() != PART_ANALYSED && clip.getType() != NON_MEDIA) {
				partAnalysed = Boolean.FALSE;
			} else if (clip.getType() == PART_ANALYSED && partAnalysed == null) {
				partAnalysed = Boolean.TRUE;
			}
		}
		if (!tapeValid) {
			tape = null;
		}
		
		Timecode min = null, max = null;
		double totalDuration = 0, totalVideoDuration = 0;
		long totalSize = 0;
		Timestamp mtime = null;
		String video = null, audio = null, qtTracks = null;
		float aspectRatio = 0;
		int audioCount = 0;
		numAudioTracks = 0;
		MetaData mediaMeta = new MetaData((String)null);
		short orientation = 0;
		boolean hasBIM = false, hasMP4 = false, hasCIF = false, hasMTS = false,  
				hasV01MXF = false, hasNonP2Video = false, hasVideoMXF = false, hasClipMXF = false;
		separateVideoAndAudio = getType() == MXF_METACLIP;
		boolean isStill = getType() == STILL_METACLIP;
		Timecode mediaStartMin = null, mediaStartMax = null, mediaEndMin = null, mediaEndMax = null;
		Timecode lastVideoOut = null;
		Timecode inMin = null, inMax = null;
		Timecode outMin = null, outMax = null;
		boolean consecutiveVideo = true;
		mxfTimecode = null;
		Clip videoClip = null;
		Timecode minDuration = null, maxDuration = null;
		boolean allPathsSame = true;
		
		// Second pass gathers ranges, media facts and path clues; a proxy member is kept out of
		// the video counts, the media start/end range and the audio count, but may still supply
		// the video description when no other video has been seen.
		for (Clip clip : clipList) {
			Timecode in = clip.getIn();
			Timecode out = clip.getOut();
			String t = Util.toString(clip.getTape());
			// When the tape name equals the member's UMID metadata, the member is treated as being
			// on the shared tape.
			boolean ignoreTape = t.equals(clip.getMetaData("UMID"));
			if ((clip.getTape() == tape || ignoreTape) && !clip.isEvent()) {
				if (in != null && (min == null || in.compareTo(min) < 0)) {
					min = in;
				}
				if (out != null && (max == null || out.compareTo(max) > 0)) {
					max = out;
				}
			}
			// inMin/inMax and outMin/outMax let the range step later test whether every media
			// member shares the same in and the same out.
			if (!clip.isNonMediaOrPartAnalysed()) {
				if (in != null && (inMin == null || in.compareTo(inMin) < 0)) {
					inMin = in;					
				}
				if (in != null && (inMax == null || in.compareTo(inMax) > 0)) {
					inMax = in;					
				}
				if (out != null && (outMin == null || out.compareTo(outMin) < 0)) {
					outMin = out;					
				}
				if (out != null && (outMax == null || out.compareTo(outMax) > 0)) {
					outMax = out;					
				}
			}
			importErrors = Util.mergeText(importErrors, clip.getImportErrors());
			Timestamp rec = clip.getRecDate();
			// A null recDate is replaced by whatever the next member has, so the result is the
			// earliest non-null rec date.
			if (recDate == null || (rec != null && rec.compareTo(recDate) < 0)) {
				recDate = rec;
			}
			String bin = clip.getBin();
			// commonBin turns into "" once two differing non-null bins are seen; "" is later
			// treated as no common bin.
			if (commonBin == null) {
				commonBin = bin;
			} else if (bin != null && !commonBin.equals(bin)) {
				commonBin = "";
			}
			ImportSource is = clip.getImportSource();
			// Keeps taking each non-null import source until firstVideo is set, so it ends as the
			// last such source up to the member that supplied the first video path.
			if (firstImportSource == null || (is != null && firstVideo == null)) {
				firstImportSource = is;
			}
			if (orientation == 0) {
				orientation = clip.getOrientation();
			}
			Timecode duration = clip.getDuration();
			if (duration != null) {
				totalDuration += duration.getSecondsF();
				if (minDuration == null || duration.compareTo(minDuration) < 0) {
					minDuration = duration;
				}
				if (maxDuration == null || duration.compareTo(maxDuration) > 0) {
					maxDuration = duration;
				}
			}

			File f = null;
			String parentFolder =  clip.getFolderName(); 
			// Upper-cased so folder tests such as PROXY, SUB, CLIP, STREAM and VIDEO ignore case.
			parentFolder = parentFolder == null ? "" : parentFolder.toUpperCase();
			SourceMedia sm = clip.getSourceMedia();
			if (mxfTimecode == null) {
				mxfTimecode = clip.getMetaData("MXF Timecode");
			}
			boolean isVideo = false;
			if (sm != null) {
				String p = sm.getMediaPath();
				if (p != null) {
					f = new File(p);
				}
				mediaMeta.merge(sm.getMetaData());
				if (mtime == null || (sm.getLastModified() != null && sm.getLastModified().compareTo(mtime) > 0)) {
					mtime = sm.getLastModified();
				}
				totalSize += sm.getSize();
				String tmp = sm.getVideo();
				// In an MXF metaclip, files in PROXY or SUB folders or named <folder>S01.MXF are
				// proxies; in a RED metaclip, every member that is not RED_MOVIE is.
				boolean isProxy = (getType() == MXF_METACLIP && 
						(parentFolder.equals("PROXY") || parentFolder.equals("SUB") || clip.getName().equalsIgnoreCase(parentFolder+"S01.MXF")))
						||
						(getType() == RED_METACLIP && clip.getType() != RED_MOVIE);
				if (tmp != null && !sm.isStill() && getType() != STILL_METACLIP) {
					isVideo = true;
					if (video == null || !isProxy) {
						video = tmp;
						if (aspectRatio == 0 || Float.isNaN(aspectRatio)) {
							aspectRatio = sm.getAspectRatio();
						}
					}
					if (!isProxy) {
						videoCount++;
						videoClip = clip;
						// Each non-proxy video must start exactly where the previous one ended;
						// for example out 10:00:10:00 followed by in 10:00:10:00 keeps this true,
						// while any gap clears it.
						if (lastVideoOut != null && !lastVideoOut.equals(clip.getIn())) {
							consecutiveVideo = false;
						}
						lastVideoOut = clip.getOut();
						if (firstVideo == null && f != null) {
							firstVideo = f.getPath();
						}
					}
					if (duration != null && !isProxy) {
						totalVideoDuration += duration.getSecondsF();
					}
					// Video outside VIDEO and PROXY folders rules out the P2 branch later.
					if (!Util.equals(parentFolder, "VIDEO") && !Util.equals(parentFolder, "PROXY")) {
						hasNonP2Video = true;
					}					
					// separateVideoAndAudio starts true only for MXF metaclips, and any video
					// member that also carries audio clears it.
					if (sm.getAudio() != null) {
						separateVideoAndAudio = false;
					}
				}
				if (tmp != null && video == null && getType() == STILL_METACLIP && clip.getType() == STILL_IMAGE) {
					video = tmp;
				}
				tmp = sm.getAudio();
				if (tmp != null && !isProxy) {
					if (audio == null) {
						audio = tmp;
					}
					if (tmp.equals(audio) && !isProxy) {
						audioCount++;
					}
					// Audio-only members sharing an in point are numbered 1, 2, 3...; four mono
					// files all starting at 10:00:00:00 give tracks 1 to 4 and numAudioTracks 4.
					if (!clip.isEvent() && !isVideo) {
						Integer index = audioIndex.get(clip.getIn());
						int track = index == null ? 1 : index.intValue() + 1;
						audioIndex.put(clip.getIn(), new Integer(track));
						if (track > numAudioTracks) {
							numAudioTracks = track;
						}
					}
				}				
				tmp = sm.getTracks();
				// Distinct track descriptions are joined with newlines; one already contained in
				// the text is skipped.
				if (tmp != null) {
					if (qtTracks == null) {
						qtTracks = tmp;
					} else if (qtTracks.indexOf(tmp) < 0) {
						if (!qtTracks.endsWith("\n")) {
							qtTracks += "\n";
						}
						qtTracks += tmp;
					}						
				}
				// These four bounds feed the media start/end adjustment after the clip range is
				// set.
				if (!sm.isStill() && !clip.isEvent() && !isProxy) {
					Timecode s = sm.getStart();
					Timecode e = sm.getEnd();
					if (s != null && (mediaStartMin == null || s.compareTo(mediaStartMin) < 0)) {
						mediaStartMin = s;
					}
					if (s != null && (mediaStartMax == null || s.compareTo(mediaStartMax) > 0)) {
						mediaStartMax = s;
					}
					if (e != null && (mediaEndMin == null || e.compareTo(mediaEndMin) < 0)) {
						mediaEndMin = e;
					}
					if (e != null && (mediaEndMax == null || e.compareTo(mediaEndMax) > 0)) {
						mediaEndMax = e;
					}
				}
			}					
			if (f != null) {
				String path = f.getPath();
				// commonPath shrinks to the common character prefix; /v/CONTENTS/VIDEO/A.MXF and
				// /v/CONTENTS/AUDIO/A00.MXF leave /v/CONTENTS/.
				if (commonPath == null) {
					commonPath = path;
				} else if (!commonPath.equals(path)) {
					allPathsSame = false;
					
					for (int j = 0; j < path.length() && j < commonPath.length(); j++) {
						if (path.charAt(j) != commonPath.charAt(j)) {
							commonPath = commonPath.substring(0, j);
							break;
						}
					}
				}
				// Separators are normalised so getName splits the path correctly on this platform.
				char c = PathUtils.guessSeparatorChar(path);
				if (c != File.separatorChar) {
					path = path.replace(c, File.separatorChar);
					f = new File(path);
				}
				String name = f.getName();
				// With no dot, lastIndexOf gives -1 and the whole name becomes the extension.
				String ext = name.substring(name.lastIndexOf('.')+1).toUpperCase();
				if (ext.equals("CIF")) {
					hasCIF = true;
				}
				if (ext.equals("BIM")) {
					hasBIM = true;
				}
				if (isVideo && ext.equals("MTS")) {
					hasMTS = true;
				}
				if (isVideo && ext.equals("MP4")) {
					hasMP4 = true;
				}
				if (isVideo && ext.equals("MXF")) {
					hasVideoMXF = true;
					if (parentFolder.equals("CLIP")) {
						hasClipMXF = true;
					}
				}
				// An XML file in CLIP or an MTS file in STREAM names the group, minus its
				// four-character extension.
				if ((name.toUpperCase().endsWith(".XML") && parentFolder.equals("CLIP")) || (name.toUpperCase().endsWith(".MTS") && parentFolder.equals("STREAM"))) {
					commonName = name.substring(0, name.length()-4);
				}
				// A <folder>V01.MXF or <folder>01.MXF video names the group after its folder;
				// otherwise a video name without extension replaces the current one only when it
				// is a prefix of it.
				if (isVideo && name.equalsIgnoreCase(parentFolder+"V01.MXF")) {
					shortestMXFName = parentFolder;
					hasV01MXF = true;
				}					
				if (isVideo && name.equalsIgnoreCase(parentFolder+"01.MXF")) {
					shortestMXFName = parentFolder;
				}
				if (isVideo && (name.toUpperCase().endsWith(".MXF") || name.toUpperCase().endsWith(".MP4"))) {
					name = name.substring(0, name.length()-4);
					if (shortestMXFName == null || shortestMXFName.startsWith(name)) {
						shortestMXFName = name;
					}					
				}
			}
		}
		
		// Splits the first video path into its last six components; components[0] is the file
		// name, and paths[i] is the path whose last component is components[i]. For
		// /v/CONTENTS/VIDEO/A.MXF, components[2] is CONTENTS and paths[3] is /v.
		String volumeRoot = null;
		if (getType() == MXF_METACLIP && firstVideo != null) {
			char c = PathUtils.guessSeparatorChar(firstVideo);
			String[] components = new String[6];
			String[] paths = new String[6];
			for (int i = 0; i < 6; i++) {
				paths[i] = firstVideo;
				int p = firstVideo.lastIndexOf(c);				
				components[i] = p < 0 ? "" : firstVideo.substring(p + 1);
				firstVideo = p < 0 ? "" : firstVideo.substring(0, p);					
			}
			// Branches are tried in order and only the first match sets the type and the volume
			// root.
			if (hasVideoMXF && !hasNonP2Video) {	// P2 
				volumeRoot = components[2].equals("CONTENTS") ? paths[3] : null;
				complexType = ComplexType.P2;
				
			} else if (hasVideoMXF && components[1].startsWith("CLIPS0") && components[2].equals("CONTENTS")) {	// XF-AVC 
				volumeRoot = paths[3];
				complexType = ComplexType.XF_AVC;
			
			} else if (hasVideoMXF && hasCIF) {	// XF
				volumeRoot = components[3].equals("CONTENTS") ? paths[4] : null;
				complexType = ComplexType.XF;
				
			} else if (hasClipMXF) {		// XDCAM HD or XAVC
				if (components[2].equals("XDROOT")) {
					volumeRoot = paths[3];		// XAVC
					complexType = ComplexType.XAVC;
				} else {
					volumeRoot = paths[2];		// XDCAM HD
					complexType = ComplexType.XDCAM_HD;
				}
				
			} else if (hasV01MXF) {		// XDCAM SAM
				volumeRoot = components[3].equals("PROAV") ? paths[4] : null;
				complexType = ComplexType.XDCAM_SAM;
				
			} else if (hasMP4 && components[2].equals("M4ROOT")) {	// XAVC S series
				volumeRoot = components[3].equals("PRIVATE") ? paths[4] : paths[3];
				complexType = ComplexType.XAVC_S;
				
			} else if (hasMP4 && components[2].equals("MP_ROOT")) {	// XAVC MP4
				volumeRoot = paths[3];
				complexType = ComplexType.XAVC_MP4;
				
			} else if (hasMP4) {	// MP4 EX
				volumeRoot = components[3].equals("BPAV") ? paths[4] : null;
				complexType = ComplexType.MP4EX;
				
			} else if (hasMTS && firstVideo != null) {	// AVCHD
				volumeRoot = components[4].equals("PRIVATE") ? paths[5] : (components[3].equals("AVCHD") ? paths[4] : null);
				complexType = ComplexType.AVCHD;
			
			} else if (hasVideoMXF && components[0].equals(components[1]+".mxf")) {  // XAVC RAW
				volumeRoot = components[3].equals("CINEROOT") ? paths[4] : (components[2].equals("Clip") ? paths[3] : null);
				complexType = ComplexType.XAVC_RAW;
				
			}
			System.out.println("complex type " + complexType);
		} else if (getType() == RED_METACLIP && firstVideo != null) {
			complexType = ComplexType.RED;
		}
		
		hasPreciselyOneVideoClip = videoCount == 1;
		
		// A spanned clip needs more than one non-proxy video member, plus either a layout that
		// splits recordings or one tape with back-to-back video.
		isMXFSpanClip = (complexType == ComplexType.P2 || complexType == ComplexType.XF || complexType == ComplexType.XDCAM_SAM || complexType == ComplexType.RED || (tapeValid && consecutiveVideo)) 
							&& videoCount > 1;
		// Trims commonPath to its parent folder. A prefix ending in "." such as /v/CLIP/C0001.
		// yields commonName C0001 and folder /v/CLIP.
		if (commonPath != null) {
			char c = PathUtils.guessSeparatorChar(commonPath);
			int p = commonPath.lastIndexOf(c);
			if (p > 0) {
				if (commonPath.endsWith(".") && commonName == null) {
					commonName = commonPath.substring(p + 1, commonPath.length()-1);
				} 
				commonPath = commonPath.substring(0, p);
			}
			// A folder or file stem longer than three characters from the MXF/MP4 scan overrides
			// the name taken from the path.
			if (commonName == null || shortestMXFName != null && shortestMXFName.length() > 3) {
				commonName = shortestMXFName;
			}
			if (commonName == null) {
				commonName = getName();
			}
			// Only when the mxf.newpath system property is true does the path hang off the volume
			// root, and the bin becomes the root folder's name.
			if (volumeRoot != null && volumeRoot.length() > 0 && Boolean.getBoolean("mxf.newpath")) {
				mediaFile = new File(volumeRoot + c + commonName + ".***");
				commonBin = volumeRoot.substring(volumeRoot.lastIndexOf(c)+1);
			} else if (allPathsSame) {
				mediaFile = new File(commonPath);
			} else if (commonPath.length() >= 2) {
				if (getType() == RED_METACLIP && commonPath.endsWith(c+commonName+".RDC")) {
					mediaFile = new File(commonPath.substring(0, commonPath.length()-4)+".***");
				} else if (getType() == MXF_METACLIP && commonPath.endsWith(c+commonName)) {
					mediaFile = new File(commonPath+".***");
				} else if (getType() == MXF_METACLIP || getType() == STILL_METACLIP || getType() == RED_METACLIP) {
					mediaFile = new File(commonPath+c+commonName+".***");
				} else {
					mediaFile = new File(commonPath+c+"***");
				}
			}
		}		
		if (volumeRoot != null) {
			commonRoot = new File(volumeRoot);
		} else if (commonPath != null) {
			commonRoot = new File(commonPath);
		}
		
		// With no summed duration, or for a card manifest, the import source file replaces the
		// media file when the common path lies inside it or no path was found.
		if ((totalDuration == 0 || getType() == CARD_MANIFEST) && importSource != null && importSource.getFile() != null) {
			try {
				if (commonPath == null || commonPath.startsWith(importSource.getFile().getPath()) || commonPath.startsWith(importSource.getFile().getCanonicalPath())) {
					if (Boolean.getBoolean("mxf.newpath")) {
						mediaFile = new File(importSource.getFile(), "***");
					} else {
						mediaFile = importSource.getFile();
					}
				}
			} catch (IOException io) {
				System.out.println(io);
			}
		}
		
		System.out.println("metaclip: min=" + min + " max=" + max + " videoCount=" + videoCount + " audioCount="+audioCount+" total=" + totalDuration + " " + mediaFile);
		
		// When the two ends use different timecode formats, a zero-frame start is rebuilt in max's
		// format; otherwise max is converted to min's format.
		if (min != null && max != null && min.getFormat() != max.getFormat()) {
			if (min.getFrames() == 0) {
				min = Timecode.newTimecode(0, max.getFormat());
			} else {
				max = Timecode.convert(max, min.getFormat());
			}
		}
		
		// With no member on the shared tape, the range is taken over all members, but it is kept
		// only if it collapses to one point; otherwise it becomes zero to null.
		if (min == null) {
			for (Clip clip : clipList) {
				Timecode in = clip.getIn();
				Timecode out = clip.getOut();
				if (out == null) {
					out = in;
				}
				if (in != null && (min == null || in.compareTo(min) < 0)) {
					min = in;
				}
				if (out != null && (max == null || out.compareTo(max) > 0)) {
					max = out;
				}
			}
			if (min == null || !min.equals(max)) {
				min = Timecode.ZERO;
				max = null;
			}
		}
		
		// Range priority: members that all share one in and one out; then a single video member
		// when all durations are equal; then, for MXF, zero up to the common duration.
		if (inMin != null && outMin != null && inMin.equals(inMax) && outMin.equals(outMax)) {
			min = inMin;
			max = outMax;
		} else if (hasPreciselyOneVideoClip && Util.equals(minDuration, maxDuration)) {
			min = videoClip.getIn();
			max = videoClip.getOut();
		} else if (getType() == MXF_METACLIP && minDuration != null && Util.equals(minDuration, maxDuration)) {
			min = Timecode.newTimecode(0, minDuration.getFormat());
			max = maxDuration;
		}
		
		Timecode duration = Timecode.subtract(max, min);
		Timecode total = Timecode.newTimecode(totalDuration, min.getFormat());
		Timecode totalVideo = Timecode.newTimecode(totalVideoDuration, min.getFormat());
		// The timecode range is kept when its length equals the summed durations (all members or
		// video only), for MXF or RED, with one video member, or when it is zero length; otherwise
		// the clip runs from zero for the summed length. Three 10-second files spanning
		// 10:00:00:00 to 10:00:30:00 keep their range.
		if (Util.equals(total, duration) || Util.equals(duration, totalVideo) || getType() == MXF_METACLIP || getType() == RED_METACLIP || hasPreciselyOneVideoClip || min.equals(max)) {
			_setTape(tape);
			_setIn(min);
			_setOut(max);
			_setDuration(duration);
		} else {
			if (total == null) {
				total = Timecode.newTimecode(0, getTcFormat());
			}
			_setIn(Timecode.newTimecode(0, total.getFormat()));
			_setOut(total);
			_setDuration(total);
		}
		
		SourceMedia existingMedia = getSourceMedia();
		
		if (mediaFile == null && existingMedia == null) {
		}
		
		// Without a derived path, an existing source media supplies one through createMovieFile.
		if (mediaFile == null) {
			mediaFile = existingMedia == null ? null : existingMedia.createMovieFile();
		}

		if (existingMedia != null) {
			mediaMeta.merge(existingMedia.getMetaData());
		}
		
		mediaMeta.mergeClean();
		mediaMeta.put("MXF Timecode",  mxfTimecode);
		String importer = getType().toString();
		// Repeated mono audio becomes " mono xN"; with 8 mono files over 2 spanned video files N
		// is 4, and with no spanning N is 8. The +5 skips " mono".
		if (audioCount > 1 && (audio.indexOf(" mono)") > 0 || audio.indexOf(" mono,") > 0)) {
			int p = audio.indexOf(" mono");
			int chans = isMXFSpanClip ? audioCount/videoCount : audioCount;
			audio = audio.substring(0, p) + " mono x" + chans + audio.substring(p+5);
		}
		
		Timecode in = getIn();
		Timecode out = getOut();
		Timecode mediaStart = in, mediaEnd = out;
		// Media start/end move only when every member has one media start and the media range
		// covers this clip's in and out.
		if (mediaStartMin != null && mediaStartMin.equals(mediaStartMax) && mediaEndMin != null && mediaStartMin.compareTo(in) <= 0 && mediaEndMax.compareTo(out) >= 0) {
			mediaStart = mediaStartMin;
			mediaEnd = mediaEndMax;
			if (!mediaStart.equals(in) || !mediaEnd.equals(out)) {
				System.out.println("Adjusting media start/end " + in + " - " + out + " to " + mediaStartMin + " - " + mediaEndMax);
			}
		} else {
			System.out.println("Not adjusting media start/end " + in + " - " + out + " to " + mediaStartMin + "/" + mediaStartMax + " - " + mediaEndMin + "/" + mediaEndMax);
		}
		// Track text longer than 2047 characters is cut to 2000 plus a "..." line.
		if (qtTracks != null && qtTracks.length() > 2047) {
			qtTracks = qtTracks.substring(0, 2000) + "\n...";
		}
		if (video == null && audio == null && totalDuration == 0) {
			video = "Metaclip (" + clipList.size() + " files)"; 
		}
		SourceMedia newMedia = new SourceMedia(mediaFile == null ? null : mediaFile.getPath(), mtime, totalSize, tape, mediaStart, mediaEnd, 
				video, audio, qtTracks, importer, 0, isStill, 0, 0, 0, 0, null, mediaMeta);
		newMedia.setArchiveStatus(getArchiveStatus());
		
		// Hashes the member MD5s joined in list order, so reordering members changes the result.
		if (md5Total.length() > 0) {
			String md5 = OtherFileSupport.calculateMD5(md5Total.toString());
			MetaData meta = newMedia.getMetaData();
			if (meta == null) {
				meta = new MetaData((String)null);
				newMedia.setMetaData(meta);
			}
			meta.put("MD5", md5);
		}
		// A valid aspect ratio already on the existing media wins over the first video member's
		// ratio.
		if (existingMedia != null && !Float.isNaN(existingMedia.getAspectRatio()) && existingMedia.getAspectRatio() != 0) {
			newMedia.setAspectRatio(existingMedia.getAspectRatio());
		} else if (aspectRatio != 0 && !Float.isNaN(aspectRatio)) {
			newMedia.setAspectRatio(aspectRatio);
		}
		// Copying into the existing object lets every holder of that SourceMedia see the new
		// values.
		if (existingMedia != null) {
			existingMedia.copyFrom(newMedia);
		} else {
			_setSourceMedia(newMedia);
		}
				
		super.setRecDate(recDate);
		Timecode in1 = super.getIn();
		Timecode out1 = super.getOut();
		Timecode in2 = super.getIn2();
		Timecode out2 = super.getOut2();
		// The second in/out pair is dropped when either end falls outside the new range or uses
		// another timecode format.
		if ((in2 != null && (in2.compareTo(in1) < 0 || in2.compareTo(out1) > 0 || in2.getFormat() != getTcFormat())) ||
				(out2 != null && (out2.compareTo(in1) < 0 || out2.compareTo(out1) > 0 || out2.getFormat() != getTcFormat()))) {
			_setIn2(null);
			_setOut2(null);
		}
		super.setOrientation(orientation);
		
		// An empty commonBin means the members disagreed, so the bin falls back to the media
		// file's parent, or its grandparent for P2.
		if (super.getBin() == null && commonBin != null && commonBin.length() > 0) {
			super.setBin(commonBin);
		} else if (super.getBin() == null && mediaFile != null) {
			File parent = mediaFile.getParentFile();
			if (parent != null) {
				super.setBin((complexType == ComplexType.P2 && parent.getParentFile() != null) ? parent.getParentFile().getName() : parent.getName());
			}
		}
		
		if (importSource == null) {
			importSource = firstImportSource;
		}
		
		setImportErrors(importErrors);
		setMetaData("ComplexType", complexType == null ? null : complexType.toString());
	}
	
	/**
	 * True for P2, XF and RED layouts, where getFakeVideoClip supplies a single video clip for the
	 * group.
	 */
	public boolean usesFakeVideoClip() {
		return complexType == ComplexType.P2 || complexType == ComplexType.XF || complexType == ComplexType.RED;
	}
	
	public boolean isSpannedClip() {
		return isMXFSpanClip;
	}

	public boolean isSeparateVideoAndAudioClip() {
		return separateVideoAndAudio;
	}
	
	/**
	 * Appends and then rescans the whole list, so every derived value is rebuilt from scratch.
	 */
	public void addAllMembers(List<Clip> members) {
		clipList.addAll(members);
		revalidate();
	}
	
	public Clip getClip(int index) { return clipList.get(index); }
	
	public int getNumClips() { return clipList.size(); }
	
	/**
	 * Returns the live list; changes made through it are not reflected until revalidate runs
	 * again.
	 */
	public List<Clip> asList() { return clipList; }

	/**
	 * Derived from the members each time rather than stored on this clip.
	 */
	@Override
	public String getArchiveStatus() {	
		return ArchiveUtils.consolidateArchiveStatus(clipList);
	}
	
	/**
	 * Builds a QT_MOVIE clip carrying this clip's fields and range, with the media path and MXF
	 * UMID tags taken from the first video member. It relies on getSourceMedia() being non-null,
	 * which revalidate arranges once members exist.
	 */
	public Clip getFakeVideoClip() {
		Clip firstVideo = getFirstVideoClip();
		if (firstVideo == null) {
			return null;
		}
		SourceMedia fakeMedia = getSourceMedia().copy();
		fakeMedia.setMediaPath(firstVideo.getMediaPath());
		Clip fakeClip = new Clip(QT_MOVIE, getName(), getBin(), getNotes(), 
				getIn(), getOut(), getIn2(), getOut2(), 
				getMark(), getGood(), getOrientation(), getTransition(), 
				getSequenceNumber(), getClockAdjustment(), 
				getUserFields(), fakeMedia, getImportSource(), getTape(),
				getDVInfo());
		fakeClip.setTimecodeEvents(getTimecodeEvents());
		fakeClip.setMetaData("MXF UMID", firstVideo.getMetaData("MXF UMID"));
		fakeClip.setMetaData("MXF File UMID", firstVideo.getMetaData("MXF File UMID"));
		fakeClip.setMetaData("ComplexType",  getMetaData("ComplexType"));
		return fakeClip;
	}
	
	/**
	 * Returns the first non-event member with video; proxy members are not skipped here.
	 */
	public Clip getFirstVideoClip() {
		for (int i = 0; i < clipList.size(); i++) {
			Clip clip = clipList.get(i);
			if (clip.getSourceMedia() != null && clip.getSourceMedia().getVideo() != null && !clip.isEvent()) {
				return clip;
			}
		}
		return null;
	}
	
	/**
	 * Lays members out as a sequence: track 0 becomes video (type 1) and numAudioTracks audio
	 * tracks (type 2) are added. Only non-event members inside this clip's in/out, in the
	 * sequence's timecode format and with video or audio, are placed. Audio-only members are
	 * numbered per in point as in revalidate, video goes on track 0, and audio beyond
	 * numAudioTracks is skipped.
	 */
	public Sequence asSequence() {
		Sequence sequence = new Sequence(getSClip(), sCatalog, getIn());
		if (numAudioTracks > 0) {
			sequence.setTrackType(0, 1);
			for (int i = 0; i < numAudioTracks; i++) {
				sequence.newTrack(2);
			}
		}
		Map<Timecode,Integer> audioIndex = new HashMap<Timecode,Integer>();
		for (int i = 0; i< clipList.size(); i++) {
			Clip clip = clipList.get(i);
			SourceMedia sm = clip.getSourceMedia();
			if (!clip.isEvent() && clip.getIn().compareTo(getIn()) >= 0 && clip.getOut().compareTo(getOut()) <= 0 && sm != null && clip.getTcFormat() == sequence.getTcFormat() &&
					(sm.getVideo() != null || sm.getAudio() != null)) {
				File f = clip.getMediaFile();
				String parentFolder = f == null || f.getParent() == null ? null : f.getParentFile().getName().toUpperCase();
				// Same proxy rule as revalidate's MXF case, but the folder comes from the member's
				// media file.
				boolean isProxy = getType() == MXF_METACLIP && parentFolder != null && (parentFolder.equals("PROXY") || parentFolder.equals("SUB") || clip.getName().equalsIgnoreCase(parentFolder+"S01.MXF"));
				if (!isProxy) {
					int track = 0;
					if (sm.getVideo() == null) {
						Integer index = audioIndex.get(clip.getIn());
						track = index == null ? 1 : index.intValue() + 1;
						audioIndex.put(clip.getIn(), new Integer(track));
					}
					if (track <= numAudioTracks) {
						ClipUsage usg = new ClipUsage(clip, clip.getIn(), clip.getOut());
						sequence.add(usg, track);
					}
				}
			}
		}
		sequence.setTimecodeEvents(getTimecodeEvents());
		return sequence;
	}

	public Clip getProxyClip() {
		return null;
	}

}
