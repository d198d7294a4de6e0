/*
 * Reads a gzip-compressed, serialized array or collection of rows into typed vectors, then gives
 * every row a new repository ID and rewrites the references between rows to match. parse reads the
 * stream once and fills the vectors that the getters return. Renumbering follows dependency order.
 * Media, import sources and events come first, then thumbnails, which need media, then clips,
 * which need all four, and last usages and metaclip members, which need clips. Each stage records
 * an old-to-new ID map that later stages look up, and rows whose required references are missing
 * are removed from their vector in place.
 */
package telvabex.catdv.server.logic;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;

/**
 * Reads a catalog sent to the server (RMI importCatalog) in the form the RMI replies use (see
 * ObjectZipper): gzip-compressed Java serialization of one object, an array or collection of rows
 * holding one SCatalog and any number of SClip, SSourceMedia, SImportSource, SEvent, SThumbnail,
 * SClipUsage, SMetaclipMember and STapeInfo rows. The IDs in the rows are the sender's; parse gives
 * each row a new server ID and points the references between rows at the new IDs.
 */
public class CatalogParser {

	/**
	 * Fallback name for a catalog row without one, and the name used in every error message.
	 */
	private final String name;
	private final String user;
	private final InputStream stream;

	/**
	 * Holds the last SCatalog row read, since a later one replaces an earlier one; parse fails if
	 * no row sets it.
	 */
	private SCatalog catalog;
	private final Vector<SClip> clips = new Vector<SClip>();
	private final Vector<SSourceMedia> sourceMedias = new Vector<SSourceMedia>();
	private final Vector<SImportSource> importSources = new Vector<SImportSource>();
	private final Vector<SEvent> events = new Vector<SEvent>();
	private final Vector<SThumbnail> thumbnails = new Vector<SThumbnail>();
	private final Vector<SClipUsage> clipUsages = new Vector<SClipUsage>();
	private final Vector<SMetaclipMember> metaclipMembers = new Vector<SMetaclipMember>();
	private final Vector<STapeInfo> tapeInfos = new Vector<STapeInfo>();
	/**
	 * Counts clips dropped because a positive media or import source reference matched no sent
	 * row.
	 */
	private int invalidClips;

	/** The name is the catalog's name when the catalog row has none; the user its owner when it has none. */
	public CatalogParser(String name, String user, InputStream stream) {
		this.name = name;
		this.user = user;
		this.stream = stream;
	}

	/**
	 * Clips whose media or import source is not among the rows are invalid and left out, with the
	 * usages and metaclip memberships that refer to them. Missing events and poster thumbnails are
	 * dropped from the clip.
	 */
	public void parse(DataContext context) throws Exception {
		Object data;
		// The anonymous subclass checks each class descriptor before it is resolved. Names that
		// fail isCatalogClass, and every dynamic proxy, make readObject throw
		// InvalidClassException, so reading stops before such a class is loaded.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(stream)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isCatalogClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Not allowed in a catalog");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy", "Not allowed in a catalog");
			}
		}) {
			// Only one top-level object is read. Closing the ObjectInputStream also closes the
			// gzip stream and the stream it wraps.
			data = in.readObject();
		}
		// Anything that is not a Collection is cast to Object[]. An array of a row type such as
		// SClip[] also passes, but any other top-level type throws ClassCastException here.
		Object[] rows = data instanceof Collection ? ((Collection<?>)data).toArray() : (Object[])data;
		for (Object row : rows) {
			// A null row, or a row of any type not listed, stops parsing with
			// IllegalArgumentException naming the catalog.
			if (row instanceof SCatalog) catalog = (SCatalog)row;
			else if (row instanceof SClip) clips.add((SClip)row);
			else if (row instanceof SSourceMedia) sourceMedias.add((SSourceMedia)row);
			else if (row instanceof SImportSource) importSources.add((SImportSource)row);
			else if (row instanceof SEvent) events.add((SEvent)row);
			else if (row instanceof SThumbnail) thumbnails.add((SThumbnail)row);
			else if (row instanceof SClipUsage) clipUsages.add((SClipUsage)row);
			else if (row instanceof SMetaclipMember) metaclipMembers.add((SMetaclipMember)row);
			else if (row instanceof STapeInfo) tapeInfos.add((STapeInfo)row);
			else throw new IllegalArgumentException("Unexpected " + (row == null ? "null" : row.getClass().getName()) + " in catalog '" + name + "'");
		}
		if (catalog == null) {
			throw new IllegalArgumentException("No catalog in '" + name + "'");
		}

		SQLRepository repository = context.getRepository();
		if (catalog.name == null || catalog.name.length() == 0) {
			catalog.name = name;
		}
		if (catalog.owner == null) {
			catalog.owner = user;
		}
		// The publish time is always the server clock at import, replacing whatever the sender
		// set.
		catalog.whenPublished = System.currentTimeMillis();
		// The catalog is numbered first because clips, usages and members below copy catalog.ID.
		catalog.ID = repository.getNextID();

		Map<Integer, Integer> mediaIDs = new HashMap<Integer, Integer>();
		for (SSourceMedia sm : sourceMedias) {
			// The key is evaluated before the assignment, so the map goes from old ID to new ID
			// while the row now holds the new one. For example, sender ID 7 becomes 1042 and
			// mediaIDs maps 7 to 1042. If two rows share an old ID, the last mapping wins.
			mediaIDs.put(sm.ID, sm.ID = repository.getNextID());
		}
		Map<Integer, Integer> sourceIDs = new HashMap<Integer, Integer>();
		for (SImportSource is : importSources) {
			sourceIDs.put(is.ID, is.ID = repository.getNextID());
		}
		Map<Integer, Integer> eventIDs = new HashMap<Integer, Integer>();
		for (SEvent ev : events) {
			eventIDs.put(ev.ID, ev.ID = repository.getNextID());
		}
		Map<Integer, Integer> thumbnailIDs = new HashMap<Integer, Integer>();
		for (Iterator<SThumbnail> i = thumbnails.iterator(); i.hasNext();) {
			SThumbnail tb = i.next();
			// Thumbnails whose media was not sent are removed and get no ID, so a clip poster
			// pointing at one becomes -1 below.
			if (!mediaIDs.containsKey(tb.mediaID)) {
				i.remove();
			} else {
				tb.mediaID = mediaIDs.get(tb.mediaID);
				thumbnailIDs.put(tb.ID, tb.ID = repository.getNextID());
			}
		}
		Map<Integer, Integer> clipIDs = new HashMap<Integer, Integer>();
		for (Iterator<SClip> i = clips.iterator(); i.hasNext();) {
			SClip clip = i.next();
			// Only positive references are checked, so 0 or a negative value means no link and
			// keeps the clip. For example, a clip with sourceMediaID 5 when no media row had ID 5
			// is removed and counted.
			if ((clip.sourceMediaID > 0 && !mediaIDs.containsKey(clip.sourceMediaID))
					|| (clip.importSourceID > 0 && !sourceIDs.containsKey(clip.importSourceID))) {
				i.remove();
				invalidClips++;
				continue;
			}
			clip.catalogID = catalog.ID;
			clip.sourceMediaID = newID(mediaIDs, clip.sourceMediaID);
			clip.importSourceID = newID(sourceIDs, clip.importSourceID);
			// Events and posters are optional: a reference to an unsent row becomes -1 instead of
			// removing the clip.
			clip.eventID = newID(eventIDs, clip.eventID);
			clip.posterID = newID(thumbnailIDs, clip.posterID);
			clipIDs.put(clip.ID, clip.ID = repository.getNextID());
		}
		for (Iterator<SClipUsage> i = clipUsages.iterator(); i.hasNext();) {
			SClipUsage usage = i.next();
			// A usage depends on its sequence clip (seqID), and without that clip it is dropped. A
			// missing source clip or source media only becomes -1.
			if (!clipIDs.containsKey(usage.seqID)) {
				i.remove();
			} else {
				usage.seqID = clipIDs.get(usage.seqID);
				usage.catalogID = catalog.ID;
				usage.srcClipID = newID(clipIDs, usage.srcClipID);
				usage.srcMediaID = newID(mediaIDs, usage.srcMediaID);
			}
		}
		for (Iterator<SMetaclipMember> i = metaclipMembers.iterator(); i.hasNext();) {
			SMetaclipMember member = i.next();
			// A membership needs both of its clips, so if either was invalid or never sent, the
			// row is removed.
			if (!clipIDs.containsKey(member.metaclipID) || !clipIDs.containsKey(member.subclipID)) {
				i.remove();
			} else {
				member.metaclipID = clipIDs.get(member.metaclipID);
				member.subclipID = clipIDs.get(member.subclipID);
				member.catalogID = catalog.ID;
			}
		}
		// Tapes keep the IDs they have on this server, so that loading can tell them apart.
		for (STapeInfo tape : tapeInfos) {
			// Only tapes without a positive ID get a new one, and nothing else on the tape is
			// changed.
			if (tape.ID <= 0) {
				tape.ID = repository.getNextID();
			}
		}
	}

	/** Classes that catalog rows and their fields are made of, and arrays of them. */
	private static boolean isCatalogClass(String className) {
		// Strips the leading array brackets and the L of an object array. For example,
		// "[[Ljava.lang.String;" becomes "java.lang.String;" and "[I" becomes "I". A bracketed
		// name left with one character is a primitive array. Any other name must start with one of
		// the listed package prefixes.
		String n = className.replaceFirst("^\\[+L?", "");
		return (className.startsWith("[") && n.length() == 1) || n.startsWith("telvabex.catdv.")
				|| n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("java.math.");
	}

	/** -1 (no link) for no reference or one to a row that was not sent. */
	private static int newID(Map<Integer, Integer> ids, int oldID) {
		// With ids {3 -> 900}, oldID 3 gives 900, oldID 4 gives -1, and oldID 0 gives -1 without a
		// lookup.
		Integer id = oldID > 0 ? ids.get(oldID) : null;
		return id != null ? id.intValue() : -1;
	}

	/**
	 * The getters return the live vectors that parse filled and pruned, not copies.
	 */
	public SCatalog getCatalog() { return catalog; }
	public Vector<SClip> getClips() { return clips; }
	public Vector<SSourceMedia> getSourceMedias() { return sourceMedias; }
	public Vector<SImportSource> getImportSources() { return importSources; }
	public Vector<SEvent> getEvents() { return events; }
	public Vector<SThumbnail> getThumbnails() { return thumbnails; }
	public Vector<SClipUsage> getClipUsages() { return clipUsages; }
	public Vector<SMetaclipMember> getMetaclipMembers() { return metaclipMembers; }
	public Vector<STapeInfo> getTapeInfos() { return tapeInfos; }
	public int getInvalidClips() { return invalidClips; }
}
