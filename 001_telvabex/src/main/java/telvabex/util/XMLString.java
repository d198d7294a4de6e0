/*
 * Writes XML text straight into a StringBuilder, one element per XMLString, with child elements
 * held as nested XMLString objects. An element starts with its start tag left open so attributes
 * can be appended. The first child, body or startTags call closes the tag with '>' and switches
 * the element to writing each value as its own child element. A child made by newTag or
 * newAttributeTag, or passed to addTag, is kept as pending. It is rendered by its own toString
 * only when the next item is added or the parent is closed, so callers may keep filling it until
 * then.
 */
package telvabex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds strings of XML.  This is not a DOM implementation; the output is
 * appended directly to a string buffer.
 *
 */
public class XMLString {

    public static final int USE_TAGS = 1;
    public static final int USE_ATTRIBUTES = 2;
    /**
     * Holds all output so far; a pending child is not in it until it is flushed.
     */
    StringBuilder buff = new StringBuilder(256);
    String tag;
    /**
     * Starts as given and only moves from USE_ATTRIBUTES to USE_TAGS, in startTags or
     * startTagsNoIndent.
     */
    int mode;
    /**
     * At most one child waits here; adding anything else, or calling toString, renders it into
     * buff and clears it.
     */
    XMLString pending;
    boolean strict;
    /**
     * Nesting depth: the element's own tags are indented by this many two-space steps, and its
     * direct values by one step more.
     */
    int indent;

    /**
     * Create a XMLString with no id.
     */
    public XMLString(String tag) {
        this(USE_ATTRIBUTES, tag, null);
    }

    /**
     * Create a XMLString.
     *
     * @param id Tag id attribute. A negative value will omit the id
     */
    public XMLString(String tag, int id) {
        this(USE_ATTRIBUTES, tag, id);
    }

    /**
     * Create a XMLString.
     *
     * @param id Tag id attribute or null. A null string will omit the id
     */
    public XMLString(String tag, String id) {
        this(USE_ATTRIBUTES, tag, id);
    }

    /**
     * Create a XMLString
     *
     * @param id Tag id attribute. A negative value will omit the id
     */
    public XMLString(int mode, String tag, int id) {
        this(mode, tag, id < 0 ? null : Integer.toString(id));
    }

    public XMLString(int mode, String tag, String id) {
        this(mode, tag, id, 0);
    }

    /**
     * In attributes mode the start tag is left open, e.g. mode 2, tag "a", id "5", indent 1 leaves
     * '  <a id="5"' waiting for attributes or '>'.
     */
    public XMLString(int mode, String tag, String id, int indent) {
        this.mode = mode;
        this.tag = tag;
        this.indent = indent;
        indent(indent);
        buff.append("<");
        buff.append(tag);
        if (id != null) {
            buff.append(" id=\"");
            buff.append(xmlEncode(id, true));
            buff.append("\"");
        }
        if (mode == USE_TAGS) {
            buff.append(">\n");
        }
    }

    public XMLString newTag(String tag) {
        return newTag(tag, null);
    }

    public XMLString newTag(String tag, String id) {
        startTags();
        // Flushes any earlier child first, so siblings keep the order they were created in.
        maybeAppendPending();
        pending = new XMLString(USE_TAGS, tag, id, indent + 1);
        pending.strict = true;
        return pending;
    }

    /**
     * The child is not attached here; it must later be passed to addTag, or it never appears in
     * this element's output.
     */
    public XMLString newDeferredTag(String tag) {
        XMLString newTag = new XMLString(USE_TAGS, tag, null, indent + 1);
        newTag.strict = true;
        return newTag;
    }

    public XMLString newAttributeTag(String tag) {
        startTags();
        maybeAppendPending();
        pending = new XMLString(USE_ATTRIBUTES, tag, null, indent + 1);
        return pending;
    }

    /**
     * "Strict" mode means that control characters that are illegal in XML are
     * replaced by '?' when values are encoded.
     */
    public void setStrict() {
        strict = true;
    }

    /**
     * Null and empty strings add nothing, unlike the numeric overloads, which always write.
     */
    public void addValue(String attr, String value) {
        if (value != null && value.length() != 0) {
            addQuoted(attr, xmlEncode(value));
        }
    }

    /**
     * Gets already encoded text; in tag mode, attr "n" with value "3" at indent 0 gives '
     * <n>3</n>' and a newline.
     */
    private void addQuoted(String attr, String value) {
        maybeAppendPending();
        if (mode == USE_ATTRIBUTES) {
            buff.append(" ");
            buff.append(attr);
            buff.append("=\"");
            buff.append(value);
            buff.append("\"");
        } else {
            indent(indent + 1);
            buff.append("<");
            buff.append(attr);
            buff.append(">");
            buff.append(value);
            buff.append("</");
            buff.append(attr);
            buff.append(">\n");
        }
    }

    /**
     * The body goes on its own line, after a newline, one step deeper; a null body still closes
     * the start tag and flushes the pending child.
     */
    public void addBody(String value) {
        startTags();
        maybeAppendPending();
        if (value != null) {
            buff.append("\n");
            indent(indent + 1);
            buff.append(xmlEncode(value)).append("\n");
        }
    }

    public void addBodyNoIndent(String value) {
        startTagsNoIndent();
        maybeAppendPendingNoIndent();
        if (value != null) 
            buff.append(xmlEncode(value));

        // Zeroing indent makes the closing tag from toString, and anything added later, start with
        // no leading spaces, so the body text runs straight up to '</tag>'.
        indent = 0;
    }

    public void addValue(String attr, XMLSerializable value) {
        String xml = value == null ? null : value.toXMLValue();
        if (xml != null) {
            addQuoted(attr, xmlEncode(xml));
        }
    }

    public void addValue(String attr, Object value) {
        if (value instanceof XMLSerializable) {
            addValue(attr, (XMLSerializable) value);
        } else if (value != null) {
            addQuoted(attr, xmlEncode(value.toString()));
        }
    }

    public void addValue(String attr, long value) {
        addQuoted(attr, Long.toString(value));
    }

    public void addValue(String attr, float value) {
        addQuoted(attr, Float.toString(value));
    }

    public void addValue(String attr, double value) {
        addQuoted(attr, Double.toString(value));
    }

    /**
     * In tag mode true becomes an empty element like '<flag/>' and false writes nothing; in
     * attributes mode both values are written.
     */
    public void addValue(String attr, boolean value) {
        if (mode == USE_ATTRIBUTES) {
            buff.append(" ");
            buff.append(attr);
            buff.append("=\"").append(value).append("\"");
        } else {
            if (value) {
                maybeAppendPending();
                indent(indent + 1);
                buff.append("<");
                buff.append(attr);
                buff.append("/>\n");
            }
        }
    }

    /**
     * In attributes mode the id goes through the long overload as a plain attribute, e.g. attr
     * "ref" and id 7 give ' ref="7"'.
     */
    public void addRef(String attr, int id) {
        if (mode == USE_TAGS) {
            maybeAppendPending();
            indent(indent + 1);
            buff.append("<");
            buff.append(attr);
            buff.append(" id=\"");
            buff.append(id);
            buff.append("\"/>\n");
        } else {
            addValue(attr, id);
        }
    }

    @Override
    public String toString() {
        maybeAppendPending();

        // Setting tag to null after closing makes repeated toString calls return the same text
        // instead of appending a second end tag.
        if (tag != null) {
            if (mode == USE_TAGS) {
                indent(indent);
                buff.append("</");
                buff.append(tag);
                buff.append(">");
            } else {
                buff.append("/>");
            }
            tag = null;
        }

        return buff.toString();
    }

    // Snapshot of the buffer without closing the tag or appending a pending tag
    public String toPartialString() {
        return buff.toString();
    }

    /**
     * Closes the start tag as a side effect, so values added later are written as child elements.
     */
    public String toStartTag() {
        startTags();
        return buff.toString();
    }

    public void startTags() {
        if (mode == USE_TAGS) {
            return;
        }
        buff.append(">\n");
        mode = USE_TAGS;
    }

    public void startTagsNoIndent() {
        if (mode == USE_TAGS) {
            return;
        }
        buff.append(">");
        mode = USE_TAGS;
    }

    private void indent(int level) {
        for (int i = 0; i < level; i++) {
            buff.append("  ");
        }
    }

    private void maybeAppendPending() {
        if (pending != null) {
            // Keeps each child on its own line, even after body text that has no trailing newline.
            if (!buff.toString().endsWith("\n")) {
                buff.append("\n");
            }
            // Appending the child calls its toString, which closes it.
            buff.append(pending).append("\n");
            pending = null;
        }
    }

    private void maybeAppendPendingNoIndent() {
        if (pending != null) {
            buff.append(pending);
            pending = null;
        }
    }

    public void addTag(XMLString s) {
        startTags();
        // Re-adding the child that is already pending leaves it in place rather than writing it
        // twice.
        if (s != pending) {
            maybeAppendPending();
        }
        pending = s;
    }

    public void addTag(String s) {
        startTags();
        maybeAppendPending();
        indent(indent + 1);
        buff.append(s);
        buff.append("\n");
    }

    String xmlEncode(String s) {
        return xmlEncode(s, strict);
    }

    /**
     * Encodes the string for XML use, as either attribute or value
     */
    public static String xmlEncode(String s, boolean strict) {

        return XMLUtils.xmlEncode(s, strict);
    }

    /**
     * Wraps the values in double quotes, e.g. {1, 2, 3} gives "1,2,3" with the quotes included; an
     * empty array gives just two quotes.
     */
    public static String encode(int[] array) {
        if (array == null) {
            return null;
        }

        StringBuffer buff = new StringBuffer();
        buff.append('\"');
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buff.append(',');
            }
            buff.append(array[i]);
        }
        buff.append('\"');
        return buff.toString();
    }

    /**
     * Converts XML encoded attribute or value back to its original form. We turn &amp; back to & &lt; back to < &gt;
     * back to > &quot; back to " &apos; back to ' and decimal &#NN; references back to their character.
     */
    public static String xmlDecode(String s) {
        int index = s.indexOf('&');
        if (index < 0) {
            return s;
        }
        StringBuffer buff = new StringBuffer();

        // Each pass copies text up to the next '&', replaces one reference, and then searches the
        // rest; an '&' that starts no known reference is kept as is.
        while (index >= 0) {
            buff.append(s.substring(0, index));
            s = s.substring(index);
            if (s.startsWith("&amp;")) {
                buff.append('&');
                s = s.substring(5);
            } else if (s.startsWith("&lt;")) {
                buff.append('<');
                s = s.substring(4);
            } else if (s.startsWith("&gt;")) {
                buff.append('>');
                s = s.substring(4);
            } else if (s.startsWith("&quot;")) {
                buff.append('\"');
                s = s.substring(6);
            } else if (s.startsWith("&apos;")) {
                buff.append('\'');
                s = s.substring(6);
            } else if (s.startsWith("&#")) {
                index = s.indexOf(';');
                // Decimal only: "&#65;" gives 'A'. "&#x41;" throws NumberFormatException, a
                // missing ';' throws StringIndexOutOfBoundsException, and values above 0xFFFF are
                // cut to a char.
                char c = (char) Integer.parseInt(s.substring(2, index));
                buff.append(c);
                s = s.substring(index + 1);
            } else {
                buff.append('&');
                s = s.substring(1);
            }
            index = s.indexOf('&');
        }
        buff.append(s);
        return buff.toString();
    }

    /**
     * Reads name="value" pairs after the first space and decodes the values. Example: '<a x="1"
     * y="2"/>' gives name x at index 3 and a value running from 6 up to the '" ' at 7, i.e. "1".
     * The next pass starts at the space at 8 and finds y, which has no '" ' after it, so its value
     * ends at the last quote and is "2".
     */
    public static Map<String, String> parseAttributes(String line) {
        Map<String, String> values = new HashMap<String, String>();
        int start = line.indexOf(' ');
        // Stops when no further space follows the previous value.
        while (start > 0) {
            int eq = line.indexOf('=', start);
            String tag = line.substring(start + 1, eq);
            int end = line.indexOf("\" ", eq + 2);
            if (end < 0) {
                end = line.indexOf('\"', eq + 2);
            }
            String value = XMLString.xmlDecode(line.substring(eq + 2, end));
            values.put(tag, value);
            start = line.indexOf(' ', end + 1);
        }
        return values;
    }

    public static String extractValue(String line, String attr) {

        // attr is looked up as a tag attribute
        attr = " " + attr + "=\"";
        int start = line.indexOf(attr);
        if (start < 0) {
            return null;
        }
        int end = line.indexOf("\"", start + attr.length());
        return xmlDecode(line.substring(start + attr.length(), end));
    }
}
