/*
 * Links one word of the text index to one clip and to the part of the clip where the word occurs.
 * Unlike most rows here, it has no ID of its own and does not extend ServerObject.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A row of the indexedClip table: a word of the text index found in a clip (attribute 1 clip text, 2 fields, markers and files, 3 media fields). */
public class SIndexedClip implements Serializable {
	private static final long serialVersionUID = 1L;

	public int indexedTextID;
	public short indexedAttribute;
	public int clipID;

	public SIndexedClip(int indexedTextID, short indexedAttribute, int clipID) {
		this.indexedTextID = indexedTextID;
		this.indexedAttribute = indexedAttribute;
		this.clipID = clipID;
	}
}
