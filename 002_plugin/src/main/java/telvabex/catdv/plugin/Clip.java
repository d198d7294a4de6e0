/*
 * Declares the view of a single clip that plugins read and update: name, status, notes, timecodes,
 * media and proxy files, catalog and group membership, metaclip members, numbered user fields and
 * named metadata. Only some properties have setters; type, timecodes, IDs and catalog details are
 * read only through this interface.
 */
package telvabex.catdv.plugin;

import java.io.File;
import java.util.Date;
import java.util.Set;

public interface Clip {

	public String getName();

	public void setName(String name);

	public String getStatus();

	public void setStatus(String status);

	public String getNotes();

	public void setNotes(String notes);

	public String getType();

	public Timecode getIn();

	public Timecode getOut();

	public Timecode getDuration();

	public String getArchiveStatus();

	public void setArchiveStatus(String archiveStatus);

	public String getMediaPath();

	public void setMediaPath(String mediaPath);

	public File getMediaFile();
	
	public File getProxyFile();

	public long getModifiedTimestamp();

	public String getVideo();

	public String getAudio();

	public String getFormatSummary();

	public String getImporter();

	public String getQTTracks();

	public int getClipID();

	public int getSourceMediaID();

	public String getUser(int number);

	public void setUser(int number, String value);

	public boolean isMarked();
	
	public boolean isHidden();

	public short getRating();

	public Date getRecDate();

	public int getCatalogID();

	public String getCatalogName();

	public String getCatalogNotes();

	public int getGroupID();

	public String getGroupName();

	public Clip[] getMetaclipMembers();

	public String getFile();

	public void setFile(String filename);

	/**
	 * Metadata is looked up by field name, a separate route from the numbered user fields.
	 */
	public String getMetaData(String name);

	public void setMetaData(String name, String value);

	public Set<String> getPermissions();

}
