/*
 * Holds one distinct indexed word and two phonetic keys for it. The two-argument constructor sets
 * only the ID and text and leaves the phonetic keys null.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the indexedText table: a word of the text index with its phonetic keys. */
public class SIndexedText extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String text;
	@DbColumn public String phonetic1;
	@DbColumn public String phonetic2;

	public SIndexedText() {
		super(-1);
	}

	public SIndexedText(int ID, String text) {
		super(ID);
		this.text = text;
	}
}
