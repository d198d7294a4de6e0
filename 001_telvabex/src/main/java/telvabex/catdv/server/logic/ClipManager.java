/*
 * Turns one flat clip query result into linked server-side clip objects. Each kind of related
 * record (source media, import sources, catalogs, events, metaclip membership, clip usages and
 * tape info) is first indexed by its ID or name. Each result clip is then built as a Sequence,
 * MetaClip or plain Clip, with its related objects attached. Only after every clip exists are
 * sequences given their clip usages and metaclips given their member clips, because both refer to
 * other clips by ID.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.EventDescription;
import telvabex.catdv.server.model.ImportSource;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.Tape;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;

public class ClipManager {


	/**
	 * Being static and synchronized, this runs for only one caller at a time across the whole
	 * class.
	 */
	public synchronized static List<Clip> doClipQuery( DataContext dc, QueryDefinition qd, String sortBy, String sortDirection ) throws Exception {

		SResultSet queryResults = ClipData.performQuery( dc, qd, false, true, 0L );

		// build a map so we can actually do something useful with the results
		Map<Integer, SSourceMedia> sSourceMediaLookup = new HashMap<Integer, SSourceMedia>();
		for ( SSourceMedia sSourceMedia : queryResults.sourceMedias ) {
			sSourceMediaLookup.put( sSourceMedia.ID, sSourceMedia );
		}

		Map<Integer, SImportSource> sImportSourceLookup = new HashMap<Integer, SImportSource>();
		for ( SImportSource sImportSource : queryResults.importSources ) {
			sImportSourceLookup.put( sImportSource.ID, sImportSource );
		}

		Map<Integer, SCatalog> sCatalogLookup = new Hashtable<Integer, SCatalog>();
		for ( SCatalog sCatalog : queryResults.catalogs ) {
			sCatalogLookup.put( sCatalog.ID, sCatalog );
		}

		Map<Integer, SEvent> sEventLookup = new Hashtable<Integer, SEvent>();
		for ( SEvent sEvent : queryResults.events ) {
			sEventLookup.put( sEvent.ID, sEvent );
		}

		// map of subclipID to metaclipID
		Map<Integer, Integer> metaclipMap = new HashMap<Integer, Integer>();
		for ( SMetaclipMember sMetaclipMember : queryResults.metaclipMembers ) {
			metaclipMap.put( sMetaclipMember.subclipID, sMetaclipMember.metaclipID );
		}


		// Usages are grouped by the ID of the sequence that contains them.
		Map<Integer, List<SClipUsage>> clipUsageMap = new HashMap<Integer, List<SClipUsage>>();

		for ( SClipUsage sClipUsage : queryResults.clipUsages ) {
			List<SClipUsage> clipUsages = clipUsageMap.get( sClipUsage.seqID );
			if ( clipUsages == null ) {
				clipUsages = new ArrayList<SClipUsage>();
				clipUsageMap.put( sClipUsage.seqID, clipUsages );
			}
			clipUsages.add( sClipUsage );
		}


		Map<String, STapeInfo> sTapeInfoLookup = new HashMap<String, STapeInfo>();
		for ( STapeInfo sTapeInfo : queryResults.tapeInfos ) {
			sTapeInfoLookup.put( sTapeInfo.tapeName, sTapeInfo );
		}

		Map<Integer, Clip> clipLookup = new HashMap<Integer, Clip>();
		Map<Integer, List<Clip>> metaclipMemberMap = new HashMap<Integer, List<Clip>>();
		List<Sequence> sequences = new ArrayList<Sequence>();
		List<Clip> clips = new ArrayList<Clip>();

		for ( SClip sClip : queryResults.clips ) {
			// An ID of zero or less means no link. An ID that is not in the results also gives
			// null.
			SCatalog sCatalog = ( ( sClip.catalogID > 0 ) ? sCatalogLookup.get( sClip.catalogID ) : null );
			SEvent sEvent = ( ( sClip.eventID > 0 ) ? sEventLookup.get( sClip.eventID ) : null );
			SSourceMedia sSourceMedia = ( ( sClip.sourceMediaID > 0 ) ? sSourceMediaLookup.get( sClip.sourceMediaID ) : null );
			SImportSource sImportSource = ( ( sClip.importSourceID > 0 ) ? sImportSourceLookup.get( sClip.importSourceID ) : null );
			STapeInfo sTapeInfo = ( ( sClip.tapeInfo != null && sClip.tapeInfo.length() > 0 ) ? sTapeInfoLookup.get( sClip.tapeInfo ) : null );

			Clip clip;
			Clip.Type clipType = Clip.typeForID( sClip.typeID );
			if ( clipType == Clip.SEQUENCE ) {
				// Sequences get only the catalog; event, media, import source and tape are not
				// attached to them.
				clip = new Sequence( sClip, sCatalog );
				sequences.add( (Sequence) clip );
			} else {
				EventDescription eventDescription = sEvent != null ? new EventDescription( sEvent ) : null;
				SourceMedia sourceMedia = new SourceMedia( sSourceMedia );
				ImportSource importSource = new ImportSource( sImportSource );
				Tape tape = ( sTapeInfo != null ) ? Tape.getTape( sTapeInfo.tapeName ) : null;

				if ( clipType.isMetaclip() ) {
					clip = new MetaClip( sClip, sCatalog, eventDescription, sourceMedia, importSource, tape );
				} else {
					clip = new Clip( sClip, sCatalog, eventDescription, sourceMedia, importSource, tape );
				}
			}

			// Member clips are kept out of the returned list and are reachable only through their
			// metaclip.
			if ( metaclipMap.containsKey( sClip.ID ) ) {
				Integer metaclipID = metaclipMap.get( sClip.ID );
				List<Clip> metaclipMembers = metaclipMemberMap.get( metaclipID );
				if ( metaclipMembers == null ) {
					metaclipMembers = new ArrayList<Clip>();
					metaclipMemberMap.put( metaclipID, metaclipMembers );
				}
				metaclipMembers.add( clip );
			} else {
				clips.add( clip );
			}

			// Every built clip is registered here, members and sequences included, so that the
			// linking steps below can find usage sources and metaclips.
			clipLookup.put( clip.getId(), clip );

		}

		// This linking runs after the loop because a usage or a membership may refer to a clip
		// that appears later in the results.
		if ( clipUsageMap.size() > 0 ) {
			for ( Integer sequenceID : clipUsageMap.keySet() ) {
				Sequence sequence = (Sequence) clipLookup.get( sequenceID );
				// Usages whose sequence is not among the built clips are dropped.
				if ( sequence != null ) {

					List<SClipUsage> sClipusages = clipUsageMap.get( sequenceID );
					for ( SClipUsage sClipusage : sClipusages ) {

						Clip srcClip = clipLookup.get( sClipusage.srcClipID );
						// A usage whose source clip is not in this result set is skipped.
						if ( srcClip != null ) {
							sequence.add( new ClipUsage( sClipusage, srcClip, srcClip.getSourceMedia(), sequence.getTcFormat() ) );
						}
					}

				}
			}
		}

		if ( metaclipMemberMap.size() > 0 ) {
			for ( Integer metaclipID : metaclipMemberMap.keySet() ) {
				MetaClip metaclip = (MetaClip) clipLookup.get( metaclipID );
				// Members of a metaclip that is not in the results stay unattached and are not
				// returned.
				if ( metaclip != null ) {
					metaclip.addAllMembers( metaclipMemberMap.get( metaclipID ) );
				}
			}
		}

		// Holds every clip that is not a metaclip member, in result order, with sequences
		// included.
		return clips;

	}

}
