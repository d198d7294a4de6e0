/*
 * Builds a word index for clips so that clips can be found by the words in their text. indexClip
 * gathers text from the clip itself, its searchable user fields, its markers, its source media and
 * its import source. Each piece of text is split into lower-case words, and stop words or words of
 * the wrong length are dropped. Each remaining word is mapped to a shared indexed-text ID, and one
 * entry per distinct word and attribute pair is written for the clip in a single repository call.
 * Word IDs are cached in a static map that every call shares.
 */
package telvabex.catdv.server.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SIndexedText;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Metaphone;
import telvabex.util.caching.CachedMap;

public class TextIndexData {	
	/**
	 * isStopWord rejects words shorter than 3 or longer than 64 characters, so only words of 3 to
	 * 64 characters are indexed.
	 */
	private static final int	MIN_WORD_LENGTH			= 3;
	private static final int	MAX_WORD_LENGTH			= 64;
	private static final String [] stopWordList = { "http" , "https" , "www" };
	
  /**
   * Static word-to-ID cache that getIndexedTextID checks before it queries the repository.
   */
  private static CachedMap<String, Integer> indexedWords = new CachedMap<String, Integer>(5);
	private static Set<String> stopWords = null;
	private static final boolean DEBUG = false;
	
	/**
	 * Empties the index tables in the repository first, then invalidates cached data through
	 * CacheManager.
	 */
	public static void clearIndexTables(ServerDataContext context) {
		SQLRepository sql = context.getRepository();
		sql.clearIndexTables();
		CacheManager.invalidate(context, 5);
	}
	
	/**
	 * The map is keyed by word ID and attribute, so a word that occurs in several places with the
	 * same attribute gives a single entry; update is passed unchanged to replaceClipIndexEntries.
	 */
	public static void indexClip(DataContext context, SClip clip, boolean update) {
		SQLRepository sql = context.getRepository();
		Map<Integer,SIndexedClip> clipIndex = new HashMap<Integer,SIndexedClip>();
		// The clip's own text columns are indexed with attribute 1; fields, markers, file names
		// and source texts use 2 or 3.
		index(context, clipIndex, clip.ID, (short) 1, clip.name);
		index(context, clipIndex, clip.ID, (short) 1, clip.notes);
		index(context, clipIndex, clip.ID, (short) 1, clip.bigNotes);
		index(context, clipIndex, clip.ID, (short) 1, clip.bin);
		index(context, clipIndex, clip.ID, (short) 1, clip.tape);
		index(context, clipIndex, clip.ID, (short) 1, clip.status);
		index(context, clipIndex, clip.ID, (short) 1, clip.clipref);
		if (clip.fields!=null) {
			for (SField clipField : clip.fields) {
				// A missing field definition is looked up and stored back on the field, so later
				// readers of the clip see it; a field is skipped if its definition is still
				// missing or is not searchable.
				if (clipField.fieldDefinition==null)
					clipField.fieldDefinition = FieldData.getFieldDefinition(context, clipField.fieldDefID);
				if (clipField.fieldDefinition!=null && clipField.fieldDefinition.isSearchable)
				  index(context, clipIndex, clip.ID, (short) 2, clipField.value);
			}
		}
		SMarker [] markers = clip.markers;
		if (markers!=null) {
			for (SMarker marker : markers) {
				index(context, clipIndex, clip.ID, (short) 2, marker.name);
				index(context, clipIndex, clip.ID, (short) 2, marker.description);
				index(context, clipIndex, clip.ID, (short) 2, marker.category);
				if (marker.fields!=null) {
					for (SField markerField : marker.fields) {
						if (markerField.fieldDefinition.isSearchable)
							index(context, clipIndex, clip.ID, (short) 2, markerField.value);
					}
				}
			}
		}
		// Source media is only read for a positive ID; its file name is indexed with attribute 2
		// and its searchable field values with attribute 3.
		if (clip.sourceMediaID>0) {
			SSourceMedia sourceMedia = MediaData.getSourceMediaWithMetadata(context, clip.sourceMediaID, false);
			if (sourceMedia!=null) {
				index(context, clipIndex, clip.ID, (short) 2, sourceMedia.file);
				if (sourceMedia.fields!=null) {
				  for (SField sourceMediaField : sourceMedia.fields) {
				  	if (sourceMediaField.fieldDefinition.isSearchable)
				  		index(context, clipIndex, clip.ID, (short) 3, sourceMediaField.value);
				  }
				}
			}
		}		
		if (clip.importSourceID>0) {
			SImportSource importSource = ImportSourceData.getImportSourceWithMetadata(context, clip.importSourceID, false);
			if (importSource!=null) {
				index(context, clipIndex, clip.ID, (short) 2, importSource.file);
				if (importSource.fields!=null) {
				  for (SField importSourceField : importSource.fields) {
				  	if (importSourceField.fieldDefinition.isSearchable)
				  		index(context, clipIndex, clip.ID, (short) 3, importSourceField.value);
				  }
				}
			}
		}		
		// All entries collected above are written in one call.
		sql.replaceClipIndexEntries(clip.ID, clipIndex.values().toArray(new SIndexedClip[clipIndex.size()]), update);
	}
	
	private static void index(DataContext context, Map<Integer,SIndexedClip> clipIndex, int clipID, 
			short indexedAttribute, String text) {
		// Null, empty or whitespace-only text adds nothing.
		if (text==null || text.trim().length()==0)
			return;
		Set<String> words = tokenize(text);
		for (String word : words) {
			if (isStopWord(word))
				continue;
			int indexedTextID = getIndexedTextID(context, word);
			// Packs the word ID above a 4-bit attribute slot, e.g. ID 10 with attribute 2 gives
			// 160 + 2 = 162.
			int key = (indexedTextID << 4) + indexedAttribute;
			// If the same word and attribute pair comes up again, the first entry is kept.
			if (!clipIndex.containsKey(key))
				clipIndex.put(key, new SIndexedClip(indexedTextID, indexedAttribute, clipID));
		}
	}
	
	/**
	 * Resolves a word in three steps: static cache, then the repository row, then a newly inserted
	 * row.
	 */
	private static int getIndexedTextID(DataContext context, String word) {
		SQLRepository sql = context.getRepository();
		Integer textIndexID = indexedWords.get(word);
		if (textIndexID==null) {
			SIndexedText textIndex = sql.getIndexedText(word);
			if (textIndex==null) {
				// A new word gets an ID from getNextID and its double metaphone codes; phonetic2
				// is set only when more than one code is returned.
				textIndex = new SIndexedText(sql.getNextID(), word);
	      String[] metaphones = Metaphone.calculateDoubleMetaphone(word);
	      if (metaphones!=null) {
	      	textIndex.phonetic1 = metaphones[0];
	      	textIndex.phonetic2 = metaphones.length>1 ? metaphones[1] : null;
	      }
	      sql.insertIndexedText(textIndex);
			}
			textIndexID = Integer.valueOf(textIndex.ID);
			// Found and newly inserted IDs are both cached, so later calls for the word skip the
			// repository.
			indexedWords.put(word, Integer.valueOf(textIndex.ID));
		}
		return textIndexID;
	}
	
	private static Set<String> tokenize(String text) {
		Set<String> tokens = new HashSet<String>(16 + text.length()/5);
		// Lower-cases the text and splits it on whitespace, control characters, slashes and the
		// listed punctuation; '-', '_' and ':' are not separators here, so compound words stay
		// whole at this step.
		String []words = text.toLowerCase().split("[\\s!\"#£$%&'()*+,.;<=>?@\\[\\]^`{|}~¬\\x00-\\x1F\\\\/]+");
		for (String word : words) {
			// Compound words are split further, e.g. "foo-bar" gives "foo" and "bar".
			String[] wordFields = word.split("[_\\-:]+");
			if (wordFields.length>1) {
				int wordsLen = 0;
				for (String wordField : wordFields) {
					if (wordField.length()>0) {
						tokens.add(wordField);
						wordsLen += wordField.length();
					}
				}
				// The whole compound is also kept when each joiner was a single character, e.g.
				// "foo-bar": 3 + 3 + 1 = 7 = length, but "foo--bar" (8 ≠ 7) is not.
				if (word.length()==(wordsLen+(wordFields.length-1)))
					tokens.add(word);
			} else if (wordFields.length==1 && !wordFields[0].equals(word))
				tokens.add(wordFields[0]);
			else
        tokens.add(word);
		}
		return tokens;
	}

  /**
   * The stop-word set is built on first use; a word is rejected for bad length or for being in
   * stopWordList, e.g. "ab" and "www".
   */
  public static boolean isStopWord(String word) {
  	if (stopWords==null) {
  		stopWords = new HashSet<String>();
  		for (String stopWord : stopWordList) {
  			stopWords.add(stopWord);
  		}
  	}
		return (word.length() < MIN_WORD_LENGTH) || (word.length()>MAX_WORD_LENGTH) || stopWords.contains(word);
	}

}
