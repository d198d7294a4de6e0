/*
 * Wraps a server clip record, with its source media and catalog, so plugins can read and edit them
 * through the Clip interface. makeClips builds these wrappers from parallel query-result arrays
 * and matches media and catalogs by ID. It then folds metaclip members into their parent metaclip
 * and drops them from the top-level list. Setters change the wrapped records in place and raise
 * clipModified or mediaModified, which package code reads together with the record getters.
 * Media-level values such as archive status, path and key/value metadata need a media record:
 * their setters throw when it is absent, and their getters return null.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerObject;
import telvabex.util.Util;

class ClipImpl implements Clip {

    private DataContext context;
    private SClip clip;
    private SSourceMedia media;
    private SCatalog catalog;
    private Clip[] members;
    /**
     * Computed once in the constructor from the clip's frames, so later changes to the SClip frame
     * fields are not reflected here.
     */
    private Timecode in, out, duration;
    /**
     * Set by the setters; nothing in this class clears them.
     */
    private boolean clipModified;
    private boolean mediaModified;
    /**
     * Attached by makeClips from the parallel files array, or later through setFile.
     */
    private String file;
    
    
    ClipImpl(DataContext context, SClip clip, SSourceMedia media, SCatalog catalog) {
        this.context = context;
        this.clip = clip;
        this.media = media;
        this.catalog = catalog;
        in = makeTimecode(clip.inFrame, clip.tcFmt);
        out = makeTimecode(clip.outFrame, clip.tcFmt);
        // Duration is out frames minus in frames; for example, in 100 and out 350 give 250 frames
        // in the clip's timecode format.
        duration = makeTimecode(clip.outFrame - clip.inFrame, clip.tcFmt);
    }
    
    ClipImpl(DataContext context, SClip clip, ClipImpl old) {
    	// Wraps a new SClip but keeps the media and catalog of old; when old is null both stay
    	// null, so the media setters throw.
    	this(context, clip, (SSourceMedia)null, (SCatalog)null);
    	if (old != null) {
	    	this.media = old.media;
	    	this.catalog = old.catalog;
    	}
    }
    
    static Clip[] makeClips(DataContext context, SClip[] clips, String[] files, SSourceMedia[] medias, SCatalog[] catalogs, SMetaclipMember[] metaclipMembers) {
    	
    	// A null clip array returns null. When files is given it must be at least as long as
    	// clips, because it is indexed in step with them.
    	if (clips == null) {
    		return null;
    	}
    	
        Clip[] ret = new Clip[clips.length];
        for (int i = 0; i < clips.length; i++) {
            // Media and catalogs are found by a linear ID search; a missing one leaves that
            // wrapper with null media or catalog.
            SSourceMedia media = (SSourceMedia)lookup(medias, clips[i].sourceMediaID);
            SCatalog catalog = (SCatalog)lookup(catalogs, clips[i].catalogID);
            ret[i] = new ClipImpl(context, clips[i], media, catalog);
            
            if (files != null) {
            	ret[i].setFile(files[i]);
            }
        }
        
        if (metaclipMembers == null || metaclipMembers.length == 0) {
        	return ret;
        }
        
        // find metaclips, stash their members away, and remove them from list
        HashMap<Integer, Integer> clipIdToIndex = new HashMap<Integer, Integer>(ret.length);
        for (int i = 0; i < ret.length; i++) {
        	// If a clip ID appears more than once, the later index overwrites the earlier one in
        	// the map.
        	clipIdToIndex.put(ret[i].getClipID(), i);
        }
        
        for (int i = 0; i < metaclipMembers.length; i++) {
        	Integer metaclipIndex = clipIdToIndex.get(metaclipMembers[i].metaclipID);
        	Integer memberIndex = clipIdToIndex.get(metaclipMembers[i].subclipID);
        	// A pair is resolved only when both clips are in this result set; other pairs are
        	// printed to standard output and skipped.
        	if (metaclipIndex != null && memberIndex != null) {
        		
        		ClipImpl metaclip = (ClipImpl)ret[metaclipIndex]; // will fail now if ret[] contains non-ClipImpl objects
        		Clip member = ret[memberIndex];
        		
        		// Fires when a slot was already emptied by an earlier pair, for example when the
        		// same subclip is listed twice or when a metaclip was itself taken as a member.
        		if (metaclip == null || member == null) {
        			throw new NullPointerException("inconsistent " + metaclipMembers[i]);
        		}
        		
        		// Each member is appended by copying into an array one entry longer, so members
        		// keep the order of metaclipMembers.
        		if (metaclip.members == null) {
        			metaclip.members = new Clip[] { member };
        		} else {
        			Clip[] old = metaclip.members;
        			metaclip.members = new Clip[metaclip.members.length + 1];
        			System.arraycopy(old, 0, metaclip.members, 0, old.length);
        			metaclip.members[old.length] = member;
        		}
        		
        		// The member stays reachable through its metaclip but leaves the top-level result.
        		ret[memberIndex] = null;
        		
        	} else {
        		System.out.println("can't resolve " + metaclipMembers[i]);
        	}
        }
        
        // Drops the emptied member slots and keeps the order of the remaining clips.
        ArrayList<Clip> a = new ArrayList<Clip>(ret.length);
        for (int i = 0; i < ret.length; i++) {
        	if (ret[i] != null) {
        		a.add(ret[i]);
        	}
        }
        
        return a.toArray(new Clip[a.size()]);
    }
    
    private static ServerObject lookup(ServerObject[] data, int id) {
        // A null array or no match returns null; the first entry with a matching ID wins.
        if (data == null) return null;
        for (int i = 0; i < data.length; i++) {
            if (data[i].ID == id) {
                return data[i];
            }
        }
        return null;
    }
    
    private static Timecode makeTimecode(int frames, short tcFmt) {
        telvabex.util.Timecode tc = telvabex.util.Timecode.newTimecode(frames, tcFmt);
        return new Timecode(frames, tcFmt, tc.toString(), tc.getSecondsF());
    }
    
    boolean isClipModified() {
        return clipModified;
    }
    
    boolean isMediaModified() {
        return mediaModified;
    }
    
    SClip getClip() {
        return clip;
    }
    
    SSourceMedia getSourceMedia() {
        return media;
    }

    SCatalog getCatalog() {
        return catalog;
    }
    
    
    public String getName() {
        return clip.name;
    }

    public void setName(String name) {
        clip.name = name;
        clipModified = true;
    }

    public String getStatus() {
        return clip.status;
    }

    public void setStatus(String status) {
        
        // append status change to history if it was actually changed
        if (clip.status == null ? status != null : !clip.status.equals(status)) {
        	// Existing history is trimmed and given a trailing newline, while missing history
        	// starts empty, so each entry lands on its own line.
        	clip.history = clip.history == null ? "" : clip.history.trim() + "\n";
        	String who = "Plugin command"; // maybe get plugin identifier
        	String what = "Changed status to '" + status +"'";
        	// Tabs and newlines are replaced because each entry is tab-separated and the history
        	// is newline-separated.
        	what = what.replace('\t', ' ').replace('\n',' ');
        	// Each entry is the epoch milliseconds, the source and the description, joined by
        	// tabs.
        	clip.history += System.currentTimeMillis() + "\t" + who + "\t" + what;
        }
        
        // The status is stored and flagged as modified even when it did not change.
        clip.status = status;
        clipModified = true;
    }

    public String getNotes() {
        return clip.notes;
    }

    public void setNotes(String notes) {
        clip.notes = notes;
        clipModified = true;
    }

    public Timecode getIn() {
        return in;
    }

    public Timecode getOut() {
        return out;
    }

    public Timecode getDuration() {
        return duration;
    }

    public String getArchiveStatus() {
        return media != null ? media.archiveStatus : null;
    }

    public void setArchiveStatus(String archiveStatus) {
        if (media == null) {
            throw new RuntimeException("can't set archiveStatus, missing media object");
        }
        media.archiveStatus = archiveStatus;
        mediaModified = true;
    }

    
    public String getMediaPath() {
        return media != null ? media.file : null;
    }

    public void setMediaPath(String path) {
        if (media == null) {
            throw new RuntimeException("can't set mediaPath, missing media object");
        }
        media.file = path;
        mediaModified = true;
    }
    
    public File getMediaFile() {
    	
    	if (media == null || media.file == null) {
    		return null;
    	}
    	
    	//look for absolute path
		File originalFile = new File(media.file);
		// A path that exists as given, whether absolute or relative to the working directory, is
		// used directly; otherwise MediaLocator searches for the original.
		if (originalFile.exists()) {
			return originalFile;
		}
    	
    	return MediaLocator.locateOriginalMedia(context, media.file);
    }
    
    public File getProxyFile() {

		if (media == null || media.file == null) {
			return null;
		}

		// Proxies are always resolved through MediaLocator, without the direct-path check used for
		// originals.
		return MediaLocator.locateProxyMedia(context, media.file);
	}
    
    public long getModifiedTimestamp() {
        return clip.modifyDate;
    }

    public String getVideo() {
        return media != null ? media.video : null;
    }

    public String getAudio() {
        return media != null ? media.audio : null;
    }

    public String getImporter() {
        return media != null ? media.importer : null;
    }

    public String getFormatSummary() {
        return clip.format;
    }

    public String getQTTracks() {
        return media != null ? media.tracks : null;
    }
    
    public int getClipID() {
        return clip.ID;
    }

    public int getSourceMediaID() {
        return media == null ? -1 : media.ID;
    }

    public String getUser(int index) {
        // An index past the end, or having no user fields at all, reads as null.
        return (clip.userFields != null && index < clip.userFields.length) ? clip.userFields[index] : null;
    }

    public void setUser(int index, String value) {
        // Grows the array to exactly index+1 entries and copies the existing values; for example,
        // length 3 and index 5 give length 6 with slots 3 and 4 null.
        if (clip.userFields == null || index >= clip.userFields.length) {
            String[] tmp = new String[index+1];
            if (clip.userFields != null) {
                System.arraycopy(clip.userFields, 0, tmp, 0, clip.userFields.length);
            }
            clip.userFields = tmp;
        }
        clip.userFields[index] = value;
        clipModified = true;
    }
    
    public String getType() {
        return clip.type;
    }
    
    public boolean isMarked() {
        return clip.mark;
    }
    
    public boolean isHidden() {
        return clip.hidden;
    }
    
    public short getRating() {
        return clip.rating;
    }
    
    public Date getRecDate() {
        // A timestamp of zero or less means there is no recording date.
        return clip.gmtDate <= 0 ? null : new Date(clip.gmtDate);
    }

    public int getCatalogID() {
        return clip.catalogID;
    }

    public int getGroupID() {
        // Without a catalog record the group ID is -1 and the names are null.
        return catalog == null ? -1 : catalog.groupID;
    }

    public String getGroupName() {
        return catalog == null ? null : catalog.groupName;
    }
    
    public String getCatalogName() {
        return catalog == null ? null : catalog.name;
    }
    
    public String getCatalogNotes() {
        return catalog == null ? null : catalog.comment;
    }
    
    
    public Clip[] getMetaclipMembers() {
    	return members;
    }
    
    public void setFile(String file) {
    	this.file = file;
    }

	public String getFile() {
		return file;
	}

	public String getMetaData(String fieldName) {
    	
    	if (media == null || media.userData == null || fieldName == null) {
    		return null;
    	}
    	
    	// Entries are stored as lines of "name = value"; adding the separator stops a name from
    	// matching a longer name that merely starts with it.
    	fieldName += " = ";
    	String[] kvps = Util.split(media.userData, '\n');
    	for (int i = 0; i < kvps.length; i++) {
    		if (kvps[i].startsWith(fieldName)) {
    			// Carriage returns inside a stored value stand for newlines and are turned back
    			// into newlines here.
    			return kvps[i].substring(fieldName.length()).replace('\r', '\n');
    		}
    	}
    	
    	return null;
    }

    public void setMetaData(String fieldName, String value) {
    	if (media == null) {
            throw new RuntimeException("can't set metadata, missing media object");
        }
    	media.userData = setMetaData(media.userData, fieldName, value);
    	mediaModified = true;
    }
    
	public Set<String> getPermissions() {
		// A null ACL value returns null rather than an empty set; otherwise each set bit adds one
		// code, so for example 0x03 gives rd and wr.
		if (clip.aclPermissions != null) {
			Set<String> perms = new HashSet<String>();
			
			if ((clip.aclPermissions & 0x01) != 0) {
				perms.add("rd");
			}
			if ((clip.aclPermissions & 0x02) != 0) {
				perms.add("wr");
			}
			if ((clip.aclPermissions & 0x04) != 0) {
				perms.add("do");
			}
			if ((clip.aclPermissions & 0x08) != 0) {
				perms.add("dm");
			}
			if ((clip.aclPermissions & 0x10) != 0) {
				perms.add("dp");
			}
			
			return perms;
		}
		return null;
	}
    
    
    /**
     * Keeps the userData lines sorted: the existing lines are sorted first, and then the entry is
     * removed, replaced, or inserted before the first line that sorts after the key.
     */
    private static String setMetaData(String userData, String key, String value) {
    	// An equals sign or a newline in the key would break the line format, so they become a
    	// colon and a space.
    	key = key.replace('=', ':').replace('\n', ' ');
    	key += " = ";
    	
        String[] values = userData == null ? new String[0] : Util.split(userData, '\n');
        Arrays.sort(values);
        
    	if (value == null) {
    		// A null value deletes the first matching line; if no line matches, nothing changes
    		// apart from the sort.
    		for (int i = 0; i < values.length; i++) {
    			if (values[i].startsWith(key)) {
    				String[] tmp = new String[values.length - 1];
    				System.arraycopy(values, 0, tmp, 0, i);
    				System.arraycopy(values, i+1, tmp, i, tmp.length - i);
    				values = tmp; // only strings removed, still sorted
    				break;
    			}
    		}
    	} else {
    		int index = -1;
    		for (int i = 0; i < values.length; i++) {
    			if (values[i].startsWith(key)) {
    				index = i;
    				break;
    			} else if (values[i].compareTo(key) > 0) {
    				String[] tmp = new String[values.length + 1];
    				System.arraycopy(values, 0, tmp, 0, i);
    				System.arraycopy(values, i, tmp, i+1, values.length - i);
    				values = tmp; // still sorted
    				index = i;
    				break;
    			}
    		}
    		if (index < 0) {
    			String[] tmp = new String[values.length + 1];
				System.arraycopy(values, 0, tmp, 0, values.length);
				values = tmp; // key sorts after all existing entries, so append
				index = values.length - 1;
    		}
    		// Carriage returns become spaces and newlines become carriage returns, so a multi-line
    		// value stays on one line; for example, a value of a, newline, b is stored as key plus
    		// a, carriage return, b, and getMetaData turns it back.
    		values[index] = key + value.replace('\r', ' ').replace('\n', '\r');
    	}
    	
    	return Util.join(values, "\n");
    }
    
    public String toString() {
    	return clip + " " + media + " " + catalog;
    }

	
}
