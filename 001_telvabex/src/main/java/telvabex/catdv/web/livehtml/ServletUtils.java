package telvabex.catdv.web.livehtml;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Util;

public class ServletUtils {		


    /**
     * Preview directory listings keyed by tape or media name, shared by all requests. Entries are
     * never removed, so a directory that was missing at first lookup stays cached as empty.
     */
    private static Map<String, String[]> cacheByTape = new ConcurrentHashMap<String,String[]>();

    
    /** User display string */
	public static String getDebugDesc() {
		return "ServletUtils[" +
				"database=" + ServerSettings.getDbConnectionInfo() +
				",mediadir=" + ServerSettings.getMediaDir() +
				"]";
	}

	public static String getVersion() {
		return BuildVersion.getVersion();
	}


	/** User display string */
	public static String getSecInfo() {
		if (!ServerSettings.isEnterpriseServer()) {
			return "No access control";
		} else {
			String webUser = ServerSettings.getLiveHtmlUserName();
			if (webUser==null || webUser.length()==0) {
				return "web.user not specified";
			} else {
				return "Connect as '" + webUser + "'";
			}
		}
	}


	/** Appends a user display description of the settings to buff */
	public static void appendStats(StringBuffer buff) {
		buff.append("Licensed To: ").append(ServerSettings.getRegisteredUser()).append("\n");
		buff.append("preview.dir: ").append(ServerSettings.getPreviewDir());
		if (ServerSettings.getPreviewDir()!=null) {
			String[] files = new File(ServerSettings.getPreviewDir()).list();
			if (files==null) {
				buff.append(" (not found)");
			} else {
				buff.append(" (contains " + files.length + " files)");
			}
		}
		buff.append("\npreview.url: ").append(ServerSettings.getPreviewUrl());
		buff.append("\nmedia.dir: ").append(ServerSettings.getMediaDir());
		if (ServerSettings.getMediaDir()!=null) {
			File f = new File(ServerSettings.getMediaDir());
			String[] files = f.list();
			if (files==null) {
				buff.append(" (not found)");
			} else {
				buff.append(" (contains " + files.length + " files)");
			}
		}
		buff.append("\nmedia.equiv: ").append(ServerSettings.getMediaEquiv());
		if (ServerSettings.getMediaEquiv()!=null) {
			File f = new File(ServerSettings.getMediaEquiv());
			String[] files = f.list();
			if (files==null) {
				buff.append(" (not found)");
			} else {
				buff.append(" (contains " + files.length + " files)");
			}
		}
		buff.append("\nmedia.url: ").append(ServerSettings.getMediaUrl());
		buff.append("\nSecurity: ").append(getSecInfo());
		buff.append("\nConfig: ").append(ServerSettings.getPropertyFilePath()).append("\n");
	}

	
	/** null if not available */
	public static String getMediaURL (ServletContext context, String path) {

		// Returns null when there is no path or no media.url.
		if (path == null || ServerSettings.getMediaUrl()==null) return null;


		System.out.println("getMediaURL " + path);

		
		// The containment test is a plain string prefix match. In flat mode only the file name is
		// kept and placed directly under media.dir, e.g. "C:\in\a.mov" with media.dir "/media/"
		// becomes "/media/a.mov". Backslashes are normalised first so the last '/' finds the file
		// name.
		if (ServerSettings.getMediaDir()!=null && !path.startsWith(ServerSettings.getMediaDir())) {
			if (!ServerSettings.getMediaIsFlat()) {
				System.out.println("...not within media dir");
				return null;
			}
			// Special case, media dir is "flat", namely the catdv server stores media files in
			// one single directory all together and the filename is the only thing that matters.
			// So, base URL is defined wrt media.url instead of media.dir
			path = normalisePath(path, false);
			int p = path.lastIndexOf('/');
			path = ServerSettings.getMediaDir() + path.substring(p+1);
			System.out.println("...flatten to " + path);
		}

		/*
		 * But what if http servers master location is different (like on a different
		   drive/path?) The map dir replaces the media dir to translate locations
		 */
		if (ServerSettings.getMediaEquiv()!=null) {
			if (ServerSettings.getMediaDir()!=null) {
				// Swaps the media.dir prefix for media.equiv, e.g. with "/media/" and "/srv/www/",
				// "/media/x/a.mov" becomes "/srv/www/x/a.mov".
				path = path.substring(ServerSettings.getMediaDir().length());
			}
			path = ServerSettings.getMediaEquiv() + path;
			System.out.println("...mapped to " + path);
		}


		File f = new File(path);

		/*
		 * If the file doesn't exist, see whether a file with the same name
		   and a .mov or .mp4 extension can be found instead
		 */

		int p = path.lastIndexOf('.');
		if (p>0 && !f.exists()) {
			path = path.substring(0, p);
			path = path + ".mov";
			f = new File(path);
			if (!f.exists()) {
				// p is still valid here because the path is now the original stem plus ".mov". So
				// "a.avi" tries "a.mov" and then "a.mp4".
				path = path.substring(0, p);
				path = path + ".mp4";
				f = new File(path);
			}
		}

		if (!f.exists()) {
			System.out.println("...file not found");
			return null;
		} else {
			// The prefix is stripped by length only, so it must match the start of the path
			// exactly. Only the remaining relative part is URL-encoded.
			path = path.replace(File.separatorChar, '/');
			if (ServerSettings.getMediaEquiv()!=null) {
				path = path.substring(ServerSettings.getMediaEquiv().length());
			} else if (ServerSettings.getMediaDir()!=null) {
				path = path.substring(ServerSettings.getMediaDir().length());
			}
			path = ServerSettings.getMediaUrl() + Util.urlEncode(path);
			System.out.println("...url " + path);
			return path;
		}


	}


	public static String getTapeOrMedia(String tape, SSourceMedia media) {
		if (tape!=null) {
			// Slashes become underscores so the tape name forms a single directory name.
			return tape.replace('/', '_');
		}
		if (media!=null && media.file!=null) {
			String f = media.file;
			int p = f.lastIndexOf('/');
			if (p<0) {
				p = f.lastIndexOf('\\');
			}
			// Takes the file name after the last '/' or, failing that, '\'. A name with neither
			// separator is returned whole.
			return f.substring(p+1);
		}
		return null;
	}

	/** null if not available */
	public static String getPreviewURL (ServletContext context, String tapeOrMedia, int inFrame, int outFrame, short tcFmt) {

		/*
		 * Check to see if we have a preview
		 */

		if (tapeOrMedia==null || 
				inFrame==-1 || 
				ServerSettings.getPreviewDir()==null || 
				ServerSettings.getPreviewUrl()==null) {
			// Returns null without a tape or media name, without an in point (-1), or when
			// preview.dir or preview.url is unset.
			return null;
		}

		/*
		 * List the preview files for this tape, caching the listing
		 */

		String[] files = cacheByTape.get(tapeOrMedia);
		if (files==null) {
			// preview.dir is joined directly to the name, so it needs a trailing separator.
			File dir = new File(ServerSettings.getPreviewDir() + tapeOrMedia);
			files = dir.list();
			if (files==null) {
				// not yet
				files=new String[0];
			}
			cacheByTape.put(tapeOrMedia, files);
		}

		/*
		 * Look for an exact match. If the exact preview is not found
		 * then pick the preview with least surplus
		 */

		String bestmatch=null;
		int bestSurplus=Integer.MAX_VALUE;

		/*
		 * Preview files are named according to the tcFmt and in-out frames,
		   separated by commas or dots (tcFmt,in,out...)
		 */

		for (int i=0; i<files.length; i++) {
			try {
				// Names look like "25,100,200.mov" (tcFmt, in, out). Names that cannot be parsed
				// throw and are skipped.
				StringTokenizer st = new StringTokenizer(files[i], ".,");
				short t = (short)Integer.parseInt(st.nextToken());
				if (t==tcFmt) {
					int s = Integer.parseInt(st.nextToken());
					int e = Integer.parseInt(st.nextToken());
					if (s==inFrame && e==outFrame) {
						bestmatch=files[i];
						bestSurplus=0;
						break;
					}

					// Counts extra frames before in and after out. Only previews that cover the
					// whole range count, e.g. in 110 and out 190 against a 100–200 file gives 20.
					int surplus = (inFrame-s) + (e-outFrame);
					if (s<=inFrame && e>=outFrame && surplus<bestSurplus) {
						bestmatch=files[i];
						bestSurplus=surplus;
					}
				}
			} catch (Exception ex) {
				// not a preview file name
			}
		}

		/*
		 * Allow at most 60 frames of surplus
		 */ 


		if (bestSurplus>60) {
			// This also covers the no-candidate case, where bestSurplus is still MAX_VALUE.
			return null;
		}

		return bestmatch==null ? 
				null :
					ServerSettings.getPreviewUrl() + Util.urlEncode(tapeOrMedia) + "/" + Util.urlEncode(bestmatch);
	}


	/**
	 * Converts backslashes to '/' and, when terminate is set, ensures a trailing '/'. Null input
	 * gives null.
	 */
	private static String normalisePath(String orig, boolean terminate) {
		if (orig==null) {
			return null;
		}
		String path = orig.replace('\\', '/');
		if (terminate && !path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}



}
