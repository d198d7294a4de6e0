/*
 * Appends XML to a StringBuilder while a stack holds the names of open elements. Each start tag
 * pushes a name and each end tag pops the innermost one, so end tags take no name. Indentation is
 * one tab per open ancestor, and an element with no content ends as an empty tag. flush closes
 * whatever is still open.
 */
package telvabex.common.rest.serialization;

import java.util.ArrayDeque;
import java.util.Deque;

// Builds indented XML text. A start tag stays open for attributes until content, a child or its end tag follows.
public class XMLWriter {
	private final StringBuilder sb;
	private final Deque<String> openTags = new ArrayDeque<String>();
	private boolean tagOpen = false;	// the last start tag still lacks its '>'
	private boolean hasChildren = false;	// the element being ended has child elements

	public XMLWriter() {
		this(new StringBuilder());
	}

	public XMLWriter(StringBuilder sb) {
		this.sb = sb;
	}

	public void writeStartDocument() {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	public void writeStartTag(String name) {
		closeStartTag();
		// Only nested elements start a new line; the root follows the declaration's own newline.
		if (!openTags.isEmpty()) newLine(openTags.size());
		sb.append('<').append(name);
		openTags.push(name);
		tagOpen = true;
		hasChildren = false;
	}

	public void writeAttribute(String name, String value) {
		if (!tagOpen) throw new IllegalStateException("Attribute '" + name + "' outside a start tag");
		sb.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
	}

	public void write(String text) {
		closeStartTag();
		sb.append(escape(text, false));
	}

	public void writeEndTag() {
		// Needs an open element, since popping an empty deque throws NoSuchElementException. Start
		// a, start b, attribute x=1, end, end gives <a>, newline and tab, <b x="1"/>, newline,
		// </a>.
		String name = openTags.pop();
		if (tagOpen) {
			sb.append("/>");
			tagOpen = false;
		} else {
			if (hasChildren) newLine(openTags.size());
			sb.append("</").append(name).append('>');
		}
		hasChildren = true;	// for the parent
	}

	public void writeCompleteTag(String name, String value) {
		writeStartTag(name);
		if (value != null) write(value);
		writeEndTag();
	}

	// Ends every element still open
	public void flush() {
		while (!openTags.isEmpty()) writeEndTag();
	}

	public String getXMLString() {
		return sb.toString();
	}

	private void closeStartTag() {
		if (tagOpen) sb.append('>');
		tagOpen = false;
	}

	private void newLine(int depth) {
		sb.append('\n');
		for (int i = 0; i < depth; i++) sb.append('\t');
	}

	private static String escape(String s, boolean attribute) {
		if (s == null) return "";
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append(attribute ? "&quot;" : "\""); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
