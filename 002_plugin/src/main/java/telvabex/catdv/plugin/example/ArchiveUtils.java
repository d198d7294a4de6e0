/*
 * Checks media files before an archive or restore and records each step in the clips' archive
 * status text. collectFiles validates the selection and removes duplicate paths. setArchiveDetails
 * finds every clip with a given media path and rewrites their status. When it is given no volume
 * or asset ID, it reuses the ones in the first clip's old status, which getVolumeId and the asset
 * parsing read back.
 */
package telvabex.catdv.plugin.example;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;

/**
 * Shared by TestArchiveFile and TestRestoreFile. The archive status written has the form the
 * server parses: "Copied to 'Tape 5' at 11/10/2017 02:44:20 (asset id); online".
 */
public class ArchiveUtils
{
	/**
	 * Indexed by the status passed to setArchiveDetails: 1 archive started, 2 archive done, 3 restore
	 * started, 4 restore done.
	 */
	private static final String[] STATUS_TEXT = { null, "Copying to", "Copied to", "Restoring from", "Restored from" };

	/**
	 * Uses the same index as STATUS_TEXT; index 0 is unused and index 1 adds nothing after the
	 * asset ID.
	 */
	private static final String[] STATUS_SUFFIX = { null, "", "; online", "; offline", "; online" };

	/**
	 * The distinct media paths of the clips and their metaclip members. Archiving needs each media
	 * file online; restoring needs each file to have been archived.
	 */
	public static String[] collectFiles(Clip[] clips, boolean archive) throws Exception
	{
		// LinkedHashSet drops paths shared by several clips but keeps the order in which they were
		// first seen.
		Set<String> paths = new LinkedHashSet<String>();
		for (Clip clip : clips)
		{
			// A clip that is no metaclip counts as its own single member.
			Clip[] members = clip.getMetaclipMembers() != null ? clip.getMetaclipMembers() : new Clip[] { clip };
			for (Clip c : members)
			{
				String path = c.getMediaPath();
				if (path == null)
				{
					// The first bad clip ends the whole call with an exception, so the caller gets
					// either every path or none.
					throw new Exception("Clip '" + c.getName() + "' has no media file");
				}
				File file = c.getMediaFile();
				if (archive && (file == null || !file.exists()))
				{
					throw new Exception("Media file " + path + " is offline");
				}
				// A status without a quoted volume name counts as never archived.
				if (!archive && getVolumeId(c.getArchiveStatus()) == null)
				{
					throw new Exception("Media file " + path + " has not been archived");
				}
				paths.add(path);
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Sets the archive status of every clip using mediaPath, as the given user. A null volumeId or
	 * assetID keeps the one already recorded.
	 */
	public static void setArchiveDetails(ServerContext context, int userId, String mediaPath, int status, String volumeId, String assetID) throws Exception
	{
		// Escapes the characters that would break the single-quoted XML attribute; & is replaced
		// first so the entities added after it are not escaped again.
		String path = mediaPath.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
		Clip[] clips = context.performQuery("<QUERY><TERM ATTR='107' OP='1' PARAMS='" + path + "'></TERM></QUERY>", userId);
		if (clips.length == 0)
		{
			return;
		}
		// Only the first match's old status supplies missing values, and every match then gets the
		// same new text.
		String oldStatus = clips[0].getArchiveStatus();
		if (volumeId == null)
		{
			volumeId = getVolumeId(oldStatus);
		}
		if (assetID == null && oldStatus != null && oldStatus.lastIndexOf(" (") >= 0)
		{
			int p = oldStatus.lastIndexOf(" (") + 2;
			// For an old status "Copied to 'V' at ... (A1); online", p points just past " (" and
			// the next ')' ends the ID, giving "A1"; if no ')' follows, Math.max keeps the end at
			// p and the ID is empty.
			assetID = oldStatus.substring(p, Math.max(p, oldStatus.indexOf(')', p)));
		}
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		// For status 2, volume "Tape 5" and asset "X", this builds "Copied to 'Tape 5' at <date>
		// (X); online".
		String archiveStatus = STATUS_TEXT[status] + " '" + volumeId + "' at " + date + " (" + assetID + ")" + STATUS_SUFFIX[status];
		for (Clip clip : clips)
		{
			clip.setArchiveStatus(archiveStatus);
		}
		context.saveChanges(clips, userId);
	}

	/**
	 * The quoted volume name of an archive status, or null.
	 */
	private static String getVolumeId(String archiveStatus)
	{
		int p = archiveStatus == null ? -1 : archiveStatus.indexOf('\'');
		int q = p < 0 ? -1 : archiveStatus.indexOf('\'', p + 1);
		// For "Copied to 'Tape 5' at ...", p and q are the first two quotes, giving "Tape 5"; a
		// status with fewer than two quotes gives null.
		return q < 0 ? null : archiveStatus.substring(p + 1, q);
	}
}
