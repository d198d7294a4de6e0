package telvabex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLUtils {

    
    public static String xmlEncode(String s, boolean strict) {
        return xmlEncode(s, strict, true);
    }
    
    /**
     * Encodes the string for XML use, as either attribute or value
     */
    public static String xmlEncode(String s, boolean strict, boolean encodeWhiteSpace) {
        if (s == null) {
            return null;
        }
        // The first pass counts characters to replace so unchanged input is returned as the same
        // instance without building a copy.
        int badCount = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '&' || c == '<' || c == '>' || c == '\"' || c == '\'' || c < 0x20 || c >= 0x7f) {
                badCount++;
            }
        }
        if (badCount == 0) {
            return s;
        }

        // Capacity is only a hint; "&quot;" adds five characters for one.
        StringBuilder buff = new StringBuilder(len + badCount * 5);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            switch (c) {
                case '&':
                    buff.append("&amp;");
                    break;
                case '<':
                    buff.append("&lt;");
                    break;
                case '>':
                    buff.append("&gt;");
                    break;
                case '\"':
                    buff.append("&quot;");
                    break;
                case '\'':
                    buff.append("&apos;");
                    break;

                default:
                    // In strict mode replace illegal xml characters
                    if (strict) {
                        // In strict mode control characters other than tab, newline and carriage
                        // return, and 0x7F, become '?' instead of a reference.
                        if (c < 0x20 && (c != '\t' && c != '\n' && c != '\r') || c == 0x7F) {
                            buff.append('?');       // Substitute char
                            break;
                        }
                    }
                    // Example: 'é' (0xE9) becomes "&#233;"; '\n' becomes "&#10;" only when
                    // encodeWhiteSpace is set. A surrogate pair gets one reference for its
                    // code point.
                    if (Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1))) {
                        buff.append("&#" + s.codePointAt(i) + ";");
                        i++;
                    } else if (c >= 0x7F || c < 0x20 && (encodeWhiteSpace || (c != '\t' && c!='\n' && c!='\r'))) {
                        buff.append("&#" + (0x0000 + c) + ";");
                    } else {
                        buff.append(c);
                    }
            }
        }
        return buff.toString();
    }
    
    /**
     * Replaces numeric character references to code-points less than 0x20,
     * except \t, \n, and \r, with a \xHH escape.
     */
    public static String xmlLint(String xml) {
        
        // Matches decimal references only; hex forms are left alone. Example: "&#7;" becomes "\x"
        // followed by the hex of 7, while "&#10;" is kept.
        Pattern pattern = Pattern.compile("(&#[0-9]+;)");
        Matcher matcher = pattern.matcher(xml);
        if (!matcher.find()) {
            return xml;
        }
        else {
            StringBuffer sb = new StringBuffer(xml.length());
            int index = 0;
            do {
                final int start = matcher.start();
                final int end = matcher.end();
                final int entity = Integer.parseInt(xml.substring(start + 2, end - 1));
                if (entity < 0x20 && entity != 0x09 && entity != 0x0a && entity != 0x0D) {
                    sb.append(xml.substring(index, start));
                    sb.append("\\x").append(Util.toHexString(entity, 2));
                }
                else {
                    sb.append(xml.substring(index, end));
                }
                index = end;
            } while (matcher.find());
            sb.append(xml.substring(index));
            return sb.toString();
        }
    }
    
}
