/*
 * Streams clip media to HTTP clients as a whole file, a byte range, an ffmpeg-cut MP4 subclip, or
 * a zip of a metaclip's original files. serveClipMedia checks download permission, loads the clip,
 * and picks the metaclip, sequence or single-file path. Single files go through locateMediaFile,
 * then serveFile or servePartialFile. serveFile's boolean result decides whether a play or
 * download is logged. Static fields read from system properties at class load set the copy buffer
 * size and an optional cap on open streams per session and file; openConnections is the state
 * shared across request threads.
 */
package telvabex.catdv.server.restapi.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.NotFoundException;
import telvabex.util.Log;
import telvabex.util.PathUtils;
import telvabex.util.Timecode;

public class DownloadManager {

	/**
	 * Size of the copy buffer in serveFile, read once from the web.bufferSize system property and
	 * defaulting to 1 MiB.
	 */
	private static int bufferSize = Integer.getInteger("web.bufferSize", 1*1024*1024);
    /**
     * Null when web.maxConnections is unset, which turns off the per-session, per-file stream
     * limit in serveFile.
     */
    private static Integer maxConnections = Integer.getInteger("web.maxConnections");
    private static boolean debugWrites = Boolean.getBoolean("web.debugWrites");
    /**
     * Maps "sessionId-filePath" to the response streams currently being written for that pair,
     * oldest first; every access synchronizes on the map itself.
     */
    private static Map<String,List<OutputStream>> openConnections = new HashMap<String,List<OutputStream>>();
	
    public static void serveClipMedia(CatDVRestRequestContext context, int clipID, String mediaType, boolean isDownload, boolean checkAccess) throws Exception {

    	Log.debug("DownloadManager.serveClipMedia(clipID:" + clipID + ",mediaType:" + mediaType + ")");

    	// A null media type is treated as "proxy", so the proxy permission check and the proxy
    	// logging flag below apply.
    	mediaType = mediaType != null ? mediaType : "proxy";
    	
    	// check permission to download originals/proxies
    	if (mediaType.equals("orig") || mediaType.equals("hires"))  {
    		if (!ServerSettings.allowWebOriginalsDownloads())  {
    			throw new PermissionException("Downloading originals is not allowed");
    		}
    	}
    	else  {
    		if (!ServerSettings.allowWebProxyDownloads())  {
    			throw new PermissionException("Downloading proxies is not allowed");
    		}
    	}
    		
    	SClip clip = ClipData.getClipNoMetadata(context, clipID);
    	if (clip == null)  {
    		throw new NotFoundException(context);
    	}

    	// Only original or hires requests on a metaclip are zipped; a proxy request on a metaclip
    	// falls through to the single-file path below.
    	if (ClipType.isMetaclip(clip) && (mediaType.equals("orig") || mediaType.equals("hires")))  {
    		serveMetaClipOrigMedia(context, clip, checkAccess);
    	}
    	else if (ClipType.isSequence(clip) || ClipType.isImageSequence(clip))  {
    		serveSequence(context, clip, mediaType, checkAccess);
    	}
    	else  {
        	// The source media lookup is done here rather than by getClipNoMetadata, with
        	// checkAccess passed on so the caller decides whether access is enforced.
        	clip.sSourceMedia = MediaData.getSourceMedia(context, clip.sourceMediaID, checkAccess);

    		if (clip.sSourceMedia == null)  {
    			throw new NotFoundException(context); 
    		}
    		
    		String mediaPath = clip.sSourceMedia.file;

    		File mediaFile = locateMediaFile(context, mediaPath, mediaType);
    		String extension = PathUtils.getExtension(mediaFile.getName()).toLowerCase();
    		
    		Log.debug("mediaFile:" + mediaFile + ",extension:" + extension);

    		String ffmpegPath = System.getProperty("catdv.ffmpegPath");    		
    		Timecode inTC = Timecode.newTimecode(clip.inFrame, clip.tcFmt);
    		Timecode outTC = Timecode.newTimecode(clip.outFrame, clip.tcFmt);
    		Timecode mediaStartTC = Timecode.newTimecode(clip.sSourceMedia.start, clip.sSourceMedia.tcFmt);
    		Timecode mediaEndTC = Timecode.newTimecode(clip.sSourceMedia.end, clip.sSourceMedia.tcFmt);
    		// A clip counts as a subclip based on its in/out timecodes compared with the source
    		// media's start/end, so ffmpeg is used only when part of the media is wanted.
    		boolean isSubclip = ClipType.isSubclip(clip, inTC, outTC, mediaStartTC, mediaEndTC);

    		Log.debug("ffmpegPath:" + ffmpegPath + ",inTC:" + inTC + ",outTC:" + outTC + ",mediaStartTC:" + mediaStartTC + ",mediaEndTC:" + mediaEndTC + ",isSubclip:" + isSubclip);

    		boolean downloadOk;
    		// mp4 subclips are cut out of the media with ffmpeg
        	if (ffmpegPath != null && isSubclip && extension.equals("mp4"))  {
        		// Start and end are offsets in seconds from the media start; e.g. media starting
        		// at 10:00:00:00 with in 10:00:05:00 and out 10:00:12:00 gives start 5.0 and end
        		// 12.0.
        		double start = Timecode.diffInSeconds(inTC, mediaStartTC);
        		double end = Timecode.diffInSeconds(outTC, mediaStartTC);
    			String downloadName = clip.name + ".mp4";
    			downloadOk = servePartialFile(context, mediaFile, start, end, downloadName, isDownload);
    		}
    		else  {
    			downloadOk = serveFile(context, mediaFile, null, isDownload);
    		}
    		
    		// serveFile returns true only for a response that began at byte 0, so a player's later
    		// range requests for the same clip are not logged again.
    		if (downloadOk)  {
    			
    			// log clip play
    			if (!isDownload)  {
    				ClipData.logClipPlay(context, clipID, mediaPath);
    			}
    			
    			// log source media download
    			MediaData.logMediaDownload(context, clip.sSourceMedia.ID, mediaType.equals("proxy"), isDownload, mediaPath);
    		}
    	}
    }
    
    
    /**
     * Returns the result of serveZippedFiles; a missing member media record aborts the whole
     * request with NotFoundException.
     */
    private static boolean serveMetaClipOrigMedia(CatDVRestRequestContext context, SClip clip, boolean checkAccess) throws Exception {
    	
    	Log.debug("DownloadManager.serveMetaClipOrigMedia(clipID:" + clip.ID + ",name:" + clip.name + ")");
    	
    	// Loaded again with getClip, because getClipNoMetadata's result is not used here for the
    	// member list in sMetaclipMembers.
    	SClip metaclip = ClipData.getClip(context, clip.ID, false, false, true);
    	if (metaclip == null)  {
    		throw new NotFoundException(context);
    	}
    	
		metaclip.sSourceMedia = MediaData.getSourceMedia(context, clip.sourceMediaID, checkAccess);
		if (metaclip.sSourceMedia == null)  {
			throw new NotFoundException(context); 
		}

    	List<File> metaclipFiles = new ArrayList<File>();
    	
    	for (SClip member : metaclip.sMetaclipMembers)  {
    		// Members with a negative source media ID have no media and are skipped.
    		if (member.sourceMediaID >= 0)  {

    			SSourceMedia media = MediaData.getSourceMedia(context, member.sourceMediaID, checkAccess);
    			if (media == null)  {
    				throw new NotFoundException(context);
    			}
    			
    			// locate media file
    			File mediaFile = locateMediaFile(context, media.file, "orig");
    			if (mediaFile != null)  {
    				metaclipFiles.add(mediaFile);
    				
    				// log download of source media
        			MediaData.logMediaDownload(context, media.ID, false, true, media.file);
    			}
    			else  {
    				Log.info("serveMetaClip - '" + media.file + "' not found");
    			}
    		}
    	}
    	
    	// find common root
    	String rootFolder = "";
    	// The metaclip's own media folder seeds the common root; when its file is null the root
    	// stays empty and entries keep their full paths.
    	if (metaclip.sSourceMedia.file != null)  {
    		rootFolder = PathUtils.parsePath(metaclip.sSourceMedia.file).folderPath;
    	}
    	for (File file : metaclipFiles)  {
    		String folderPath = PathUtils.parsePath(file.getAbsolutePath()).folderPath;
    		if (rootFolder == null)  {
    			rootFolder = folderPath;
    		}
    		else  {
    			// The root is shortened to the longest shared character prefix; e.g. root
    			// "/media/a/b/" and folder "/media/a/c/" give "/media/a/". Matching is per
    			// character, so "/media/ab/" and "/media/ac/" give "/media/a".
    			if (!folderPath.startsWith(rootFolder))  {
    				// folder doesn't start with root... find common root up to this point
    				int i = 0;
    				while (i < rootFolder.length() && i < folderPath.length() && rootFolder.charAt(i) == folderPath.charAt(i))   {
    					i++;
    				}
    				rootFolder = folderPath.substring(0, i);
    			}
    		}
    	}

    	// Only the filename part of the clip name is used as the zip name, so path separators in
    	// the name don't reach the Content-Disposition header.
    	PathUtils.PathComponents pathComponents = PathUtils.parsePath(clip.name);
    	
    	return serveZippedFiles(context, pathComponents.filename, rootFolder, metaclipFiles, null);
    }

    
    private static boolean serveSequence(CatDVRestRequestContext context, SClip clip, String mediaType, boolean checkAccess) {

    	throw new UnsupportedOperationException();
    }

    
    /**
     * Locates the media file for the specified media type (e.g. proxy, thumb).
     * @param mediaPath the file location of the source media file
     * @param mediaType the kind of media to return (thumb, proxy, etc)
     * @throws Exception
     */
    private static File locateMediaFile(CatDVRestRequestContext context, String mediaPath, String mediaType) throws Exception {
    	
    	// Returns a file that exists or throws NotFoundException; it never returns null.
    	File file = null;
    	
    	// if orig requested check for an alt-orig first
    	if (mediaType.equalsIgnoreCase("orig")) {
    	    // An "orig" request first tries the original-media lookup (matched
    	    // case-insensitively), then falls back to the general locator below if nothing is
    	    // found there.
    	    file = MediaLocator.locateOriginalMedia(context, mediaPath);
    	}

        if (file == null || !file.exists()) {
        	file = MediaLocator.locateMedia(context, mediaPath, mediaType, null, "file", null);
        	if (file == null || !file.exists()) {
        		System.out.println("locateMediaFile (mediaType:" + mediaType + ",mediaPath:'" + mediaPath + "' not found");
        		throw new NotFoundException(context);
        	}
        }
        return file;
    }

    
    
    /**
     * Serves up a zip of files
     * @param context the REST context
     * @param downloadName the name of the zip file to download
     * @param rootFolder the root folder of the zipped files (not zipped)
     * @param files the files to zip
     * @param contents the contents of the Contents.txt file (or null to omit)
     * @throws Exception
     */
    public static boolean serveZippedFiles(CatDVRestRequestContext context, String downloadName, String rootFolder, List<File> files, String contents) throws Exception
    {
    	Log.debug("DownloadManager.serveZippedFiles(downloadName:" + downloadName + ",rootFolder:" + rootFolder + ")");
    	
    	HttpServletResponse response = context.getResponse();
    	response.setContentType("application/octet-stream");
    	// ".zip" is appended to downloadName. No Content-Length is set, because the compressed
    	// size is not known until streaming ends.
    	response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + ".zip\"");

    	OutputStream httpResponseStream = response.getOutputStream();
    	ZipOutputStream zipStream = new ZipOutputStream(httpResponseStream);

    	// create entry for Contents.txt file
    	if (contents != null)  {
    		// getBytes uses the platform default charset, so non-ASCII text in Contents.txt
    		// depends on the server's locale.
    		byte[] contentsBytes = contents.toString().getBytes();
    		ZipEntry contentsEntry = new ZipEntry("Contents.txt");
    		contentsEntry.setMethod(ZipEntry.DEFLATED);
    		contentsEntry.setSize(contentsBytes.length);
    		zipStream.putNextEntry(contentsEntry);
    		zipStream.write(contentsBytes, 0, contentsBytes.length);
    		zipStream.closeEntry();
    	}

		// copy in the media files
		for (File file : files)  {
			
			// determine entry name in zip (includes any sub-folders)
			String path = file.getAbsolutePath();
			String entryName = file.getName();
			// Entry names are made relative to rootFolder when the path starts with it; e.g. root
			// "/media/a/" and file "/media/a/b/x.mov" give "b/x.mov". Files outside the root get
			// just their bare name.
			if (rootFolder != null && rootFolder.length() > 0) {
				// offer file relative to root path
				if (path.startsWith(rootFolder)) {
					entryName = path.substring(rootFolder.length());
				}
			}

			ZipEntry entry = new ZipEntry(entryName);
			entry.setMethod(ZipEntry.DEFLATED);
			// The uncompressed size is set up front; for a DEFLATED entry ZipOutputStream compares
			// it with the bytes actually written when the entry is closed.
			entry.setSize(file.length());
			zipStream.putNextEntry(entry);

			// copy content
			FileInputStream is = new FileInputStream(file);

			byte[] buffer = new byte[64*1024];
			int len;
			while ((len = is.read(buffer)) > 0) {
				zipStream.write(buffer, 0, len);
			}
			zipStream.closeEntry();
			is.close();
		}

		// Closing the zip stream writes the central directory; without it the client receives an
		// unreadable archive.
		zipStream.close();
		httpResponseStream.close();
				
    	return true;
    }
	
    
	public static boolean servePartialFile(CatDVRestRequestContext context, File file, double start, double end, String downloadName, boolean isDownload) throws Exception   {
		
		Log.debug("DownloadManager.servePartialFile(file:" + file + ",start:" + start + ",end:" + end + ")");

		// Read again, because this method is public and may be called without serveClipMedia's
		// check.
		String ffmpegPath = System.getProperty("catdv.ffmpegPath");
		if (ffmpegPath == null) {
			throw new Exception("Configuration for 'ffmpeg.path' not set");
		}
		
		// generate the subclip with ffmpeg into a temporary file
		File tempFile = File.createTempFile("catdv", ".mp4");

		// fastest - no decoding/reencoding
		String args[] = {
				ffmpegPath,
				"-noaccurate_seek",
				"-ss", Double.toString(start), 
				"-i", file.getAbsolutePath(), 
				"-t", Double.toString(end-start), 
				"-vcodec", "copy", 
				"-acodec", "copy", 
				"-y", 
				"-v", "16",
				tempFile.getAbsolutePath()
		};
		
		ProcessUtils.exec(args, true);
		
		// The temp file is served with the caller's download name, because its own name is a
		// random temp name.
		boolean initialRequst = serveFile(context, tempFile, downloadName, isDownload);
    	tempFile.delete();
    	return initialRequst;
	}
    
    
    /**
     * Returns true only when the body was fully sent starting at byte 0; it returns false for a
     * non-zero start, an unsatisfiable or unsupported range, or a client abort.
     */
    public static boolean serveFile(CatDVRestRequestContext context, File file, String downloadName, boolean isDownload) throws Exception {

        Log.debug("DownloadManager.serveFile(file:" + file + ",isDownload:" + isDownload + ")");

        long start = 0;
        long length = file.length();
        int status = HttpServletResponse.SC_OK;
        
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        
        if (isDownload)  {
	    	response.setContentType("application/octet-stream");
	        // When no downloadName is given, the file's own name is offered for download.
	        response.setHeader("Content-Disposition", "attachment; filename=\"" + (downloadName != null ? downloadName : file.getName()) + "\"");
        }
        else  {
        	
        	// determine media type
        	String ext = file.getName();
			int p = ext.lastIndexOf('.');
			// A dot at position 0 (a name like ".mov") yields an empty extension, which
			// getMimeType maps to application/octet-stream.
			ext = p > 0 ? ext.substring(p + 1).toLowerCase() : "";
			
			// determine mime type
			String mimeType = getMimeType(ext);
            response.setContentType(mimeType);
        }

        // handle range requests, e.g. "Range: bytes=2097152-4194303"
        String range = request.getHeader("range");
        if (range != null) {
            range = range.trim();
            if (range.startsWith("bytes="))  {
                range = range.substring(6).trim();
                int p = range.indexOf('-');
                // Without a '-' the whole value is the start and the end is empty, so it runs to
                // the end of the file.
                String _start = p < 0 ? range : range.substring(0, p);
                String _end = p < 0 ? "" : range.substring(p+1);
                long end;
                // Suffix range: e.g. "bytes=-500" on a 1000-byte file gives start 500 and end
                // 1000; a suffix larger than the file is clamped to start 0.
                if (_start.length() == 0 && _end.length() > 0) {
                    // suffix range, e.g. "bytes=-500" for the last 500 bytes
                    start = Math.max(0, length - Long.parseLong(_end));
                    end = length;
                }
                else {
                    start = Long.parseLong(_start);
                    // end is exclusive here; e.g. "bytes=2097152-4194303" on a 10000000-byte file
                    // gives start 2097152, end 4194304, and sends 2097152 bytes.
                    end = (_end.length() == 0) ? length : Math.min(length, Long.parseLong(_end) + 1);
                }
                // e.g. "bytes=1500-" on a 1000-byte file has start >= length and gets 416.
                // Non-numeric values make parseLong throw NumberFormatException instead.
                if (start >= length || end <= start || start < 0) {
                    System.out.println("getMedia '" + file.getAbsolutePath() + "' range not satisfiable");
                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return false;
                }
                // Content-Range uses the inclusive last byte, hence end-1; length becomes the
                // number of bytes actually sent.
                response.setHeader("Content-Range", "bytes " + start + "-" + (end-1) + "/" + length);
                status = HttpServletResponse.SC_PARTIAL_CONTENT;
                length = end - start;
            }
            else {
                System.out.println("getMedia '" + file.getAbsolutePath() + "' - range not implemented");
                response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                return false;
            }
        }

        System.out.println("GET api/media/" + context.getFirstSelector() + " range=" + range + " (" + length + " bytes), file='" + file + "' (" + file.length() + " bytes)");
        
        response.setHeader("Content-Length", Long.toString(length));
        response.addDateHeader("Last-Modified", file.lastModified());
        response.setStatus(status);

        long totalBytes = 0;
		long t0 = System.currentTimeMillis();

		FileInputStream is = new FileInputStream(file);
		OutputStream os = response.getOutputStream();
		
		// limit the number of open connections per session and file
		List<OutputStream> connections = null;
		String key = null;
		if (maxConnections != null)  {
			List<OutputStream> toClose = new ArrayList<OutputStream>();
			// The key combines the session ID and file path, so separate sessions, or different
			// files in one session, are limited independently.
			key = request.getSession().getId() + "-" + file;
			synchronized (openConnections)  {
				connections = openConnections.get(key); 
				if (connections == null)  {
					connections = new ArrayList<OutputStream>();
					openConnections.put(key, connections);
				}
				// With maxConnections 2, a third request for the same key removes the oldest
				// stream so that at most 2 remain, counting the new one.
				while (connections.size() >= maxConnections)  {
					OutputStream s = connections.remove(0);
					toClose.add(s);
				}
				connections.add(os);
				System.out.println("There are " + (connections.size() + toClose.size()) + " open connection(s)");
			}

			// close outside sync block
			if (toClose.size() > 0)  {
				System.out.println("**** Exceeded " + maxConnections + " connections... forcibly closing old streams! ****");
				for (OutputStream s : toClose)  {
					try {
						s.close();
					}
					catch (Exception ex)  {
						ex.printStackTrace();
					}
				}
			}
		}

		try {
			if (start > 0) {
				// The skip count is only logged; copying then starts wherever the stream actually
				// is.
				long skipped = is.skip(start);
				System.out.println("skipped " + skipped);
			}

			byte[] buffer = new byte[bufferSize];
			int len;
			while ((len = is.read(buffer)) > 0) {
				// The last read is trimmed to the bytes still owed; e.g. a 1.5 MiB range with a 1
				// MiB buffer writes 1 MiB, then 0.5 MiB, then stops.
				if (totalBytes + len > length)   {
					len = (int)(length - totalBytes);
				}
				totalBytes += len;
				os.write(buffer, 0, len);
				// Flushing after each buffer pushes data to the client as it is read rather than
				// holding it in the servlet's buffer.
				os.flush();
				
				if (debugWrites)  {
					System.out.println("Wrote " + totalBytes);
				}

				if (totalBytes >= length)  {
					break;
				}
			}

			os.flush();
			is.close();
    	
			long t1 = System.currentTimeMillis();
			System.out.println("GET api/media/" + context.getFirstSelector() + (length == totalBytes ? " sent " + length :  " sent " + totalBytes + " of " + length) + " in " + (t1-t0)/1000.0 + "s");

			return start == 0;
		}

		catch (ClientAbortException ex) {
			long t1 = System.currentTimeMillis();
			System.out.println("Aborted: api/media/" + context.getFirstSelector() + " path=" + file + ", sent "
					+ totalBytes + " of " + length + "/" + file.length() + " in " + (t1-t0)/1000.0 + "s");
			is.close();
			return false;
		}
		catch (IOException ex)  {
			long t1 = System.currentTimeMillis();
			System.out.println("FAILED getMedia id=" + context.getFirstSelector() + " path=" + file + ", after " + totalBytes + " of " + length 
    				+ " and " + (t1-t0)/1000.0 + "s: " + ex);
        	is.close();
        	throw ex;
		}
		finally {
			// Entries are removed only when the stream limit is active; the key is dropped once
			// its list is empty so the map doesn't keep old keys.
			if (connections != null)  {
				try {
					// remove from connections list
					synchronized (openConnections)  {
						connections.remove(os);

						// remove item on last download (to prevent build-up of keys!)
						if (connections.size() == 0)  {
							openConnections.remove(key);
						}
					}
					is.close();
				}
				catch (Exception ex)  {
					ex.printStackTrace();
				}
			}
		}
    }
    
    
    /**
     * Expects a lower-case extension without the dot; anything not listed falls back to
     * application/octet-stream.
     */
    private static String getMimeType(String ext) {
    	
		if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe")) {
	        return "image/jpeg";
		}
		if (ext.equals("tiff") || ext.equals("tif")) {
	        return "image/tiff";
		}
		if (ext.equals("gif")) {
	        return "image/gif";
		}
		if (ext.equals("png")) {
	        return "image/png";
		}
		if (ext.equals("mov")) {
	        return "video/quicktime"; // Apple Quicktime
		}
		if (ext.equals("mp4") || ext.equals("m4v")) {
	        return "video/mp4";
		}
		if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2v")) {
	        return "video/mpeg";
		}
		if (ext.equals("wmv")) {
	        return "video/x-ms-wmv"; 
		}
		if (ext.equals("webm")) {
	        return "video/webm"; // WebM open media format
		}
		if (ext.equals("ogv")) {
	        return "video/ogg"; // Ogg Theora format
		}
		if (ext.equals("mkv")) {
	        return "video/x-matroska"; // mkv - Matroska video format
		}
		if (ext.equals("dv")) {
	        return "video/x-dv"; // DV video format
		}
		if (ext.equals("3gp")) {
	        return "video/3gpp"; // 3gp - 3G phone format
		}
		if (ext.equals("avi")) {
	        return "video/x-msvideo";
		}
		if (ext.equals("mxf")) {
	        return "application/mxf"; 
		}
		if (ext.equals("pdf")) {
	        return "application/pdf";
		}
		if (ext.equals("psd")) {
	        return "image/x-photoshop";
		}
		if (ext.equals("bmp")) {
	        return "image/x-bmp";
		}
		if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc")) {
	        return "audio/x-aiff";
		}
		if (ext.equals("wav")) {
	        return "audio/x-wav"; 
		}
		if (ext.equals("au") || ext.equals("snd")) {
	        return "audio/basic"; 
		}
		if (ext.equals("mid") || ext.equals("midi")) {
	        return "audio/midi";
		}
		if (ext.equals("mp3")) {
	        return "audio/mpeg";
		}
		if (ext.equals("m4a") || ext.equals("m4p")) {
	        return "audio/mp4";
		}
		
		// unknown
		return "application/octet-stream";
    }
}
