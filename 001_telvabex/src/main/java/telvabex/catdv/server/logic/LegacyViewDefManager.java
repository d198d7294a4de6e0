/*
 * Loads the view definitions of a group from its stored settings XML and caches the parsed result.
 * getViewDefinitions builds a cache key from the group, the caller's role and the hidden-views
 * flag. On a cache miss it fetches the group's settings through LegacySettingsManager and hands
 * the first entry to parseViewDefinitionXML. That method runs the XML bytes through a SAX parser
 * into ViewDefinitionSAXHandler, which collects one LegacyViewDefinition per VIEW element, and
 * wraps the list with the settings' ID, sequence number, name and group. Failures are never
 * cached, so a missing or unparsable definition is looked up again on the next call.
 */
package telvabex.catdv.server.logic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.LegacyViewDefinition;
import telvabex.catdv.server.model.LegacyViewDefinitionSet;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.util.Util;
import telvabex.util.XMLUtils;
import telvabex.util.caching.CachedMap;

public class LegacyViewDefManager {

    /**
     * Shared by all requests and keyed by the strings built in getViewDefinitions; only sets that
     * parsed successfully are stored in it.
     */
    private static CachedMap<String, LegacyViewDefinitionSet> viewDefinitionCache = new CachedMap<>(new int[]{3, 4});

    public static LegacyViewDefinitionSet getViewDefinitions(CatDVRestRequestContext context, Integer groupId, boolean includeHiddenViews) {
        // A negative group ID returns null before the cache or the settings are touched, so no key
        // is ever built for it.
        if (groupId < 0) {
            System.out.println("*** Not getting view definitions for groupID -1");
            return null;
        }

        // The result is cached per group, per role of the logged in user and per includeHiddenViews setting.
        SUser loggedInUser =  PermissionsData.getUser(context, context.getCurrentUserID());
        // Example: group 5, a user with role 2 and includeHiddenViews true give "G5R2Itrue". When
        // the user lookup returns null the role part is dropped, giving "G5Itrue", so all such
        // callers share one entry.
        String cacheKey = "G" + groupId + (loggedInUser != null ? "R" + loggedInUser.roleID : "") + "I" + includeHiddenViews;
        LegacyViewDefinitionSet viewDefinitionSet = viewDefinitionCache.get(cacheKey);
        if (viewDefinitionSet == null) {
            List<SSettings> settingsList = LegacySettingsManager.getSettings(context, (short) 0, null, groupId, false);
            // Null is returned without caching, so every later request for this group queries the
            // settings again.
            if (settingsList.size() == 0) {
                System.out.println("*** View definitions for groupId " + groupId + " NOT FOUND");
                return null;
            }

            // Only the first settings entry is parsed; any further entries are ignored.
            SSettings settings = settingsList.get(0);

            // Parse the XML representation into a set of view definition objects.
            viewDefinitionSet = parseViewDefinitionXML(settings);
            System.out.println("Loaded view definitions: name=" + settings.name + ", groupId=" + groupId + ", views=" + viewDefinitionSet.viewDefinitions.size());

            viewDefinitionCache.put(cacheKey, viewDefinitionSet);
        }
        return viewDefinitionSet;
    }

    public static LegacyViewDefinitionSet parseViewDefinitionXML(SSettings settings) {
        try {

            byte[] settingsXML = settings.value;
            SAXParserFactory parserFactory = Util.getSaxParserFactory();
            SAXParser parser = parserFactory.newSAXParser();
            // Parsers whose class name starts with org.apache.crimson get the raw bytes. Every
            // other parser gets the bytes after they pass through XMLUtils.xmlLint and are encoded
            // again as UTF-8.
            if (!parser.getClass().getName().startsWith("org.apache.crimson")) {
                settingsXML = XMLUtils.xmlLint(new String(settingsXML)).getBytes("UTF-8");
            }

            // Parse the XML representation into a set of view definition objects.
            InputStream prefStream = new ByteArrayInputStream(settingsXML);
            ViewDefinitionSAXHandler handler = new ViewDefinitionSAXHandler();

            InputSource source = new InputSource(prefStream);
            try {
                parser.parse(source, handler);
            } catch (SAXParseException pe) {
                // The position of the parse error is printed before the exception goes on to the
                // outer handler.
                System.out.println("publicID=" + pe.getPublicId() + " line=" + pe.getLineNumber() + " col=" + pe.getColumnNumber());
                throw pe;
            }
            // handler.views is passed in directly, so the set holds the very list the handler
            // filled.
            return new LegacyViewDefinitionSet(settings.ID, settings.seqNo, settings.name, settings.groupID, handler.views);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is printed and rethrown as a RuntimeException that carries only the
            // message, so getViewDefinitions caches nothing for it. This includes a
            // NumberFormatException from a non-numeric TYPE attribute.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Tracks one open VIEW at a time: currentViewDefinition and currentFields are non-null only
     * between a VIEW start and its end. ATTR elements outside a VIEW are ignored.
     */
    private static class ViewDefinitionSAXHandler extends DefaultHandler {
        List<LegacyViewDefinition> views = new ArrayList<LegacyViewDefinition>();
        private LegacyViewDefinition currentViewDefinition = null;
        private List<LegacyViewDefinition.Field> currentFields = null;

        ViewDefinitionSAXHandler() {
        }

        @Override
        public void startElement(
                String uri, String localName,
                String tag, Attributes attributes) throws SAXException {

            // Tags are matched on the qualified-name argument, so an element written with a
            // namespace prefix does not match.
            if (tag.equals("VIEWS")) {
                // Start of document - clear the list of view definitions.
                views.clear();
            } else if (tag.equals("VIEW")) {
                // Start of a view definition
                currentViewDefinition = new LegacyViewDefinition();
                currentViewDefinition.name = attributes.getValue("VIEWNAME");
                currentViewDefinition.type = getIntegerValue(attributes, "TYPE");
                currentViewDefinition.isPredefined = getBoolValue(attributes, "PREDEFINED");
                currentViewDefinition.options = attributes.getValue("OPTIONS");
                currentFields = new ArrayList<>();
            } else if (tag.equals("ATTR") && currentViewDefinition != null) {
                String fieldAttributeID = attributes.getValue("ID");
                String altID = attributes.getValue("ALTID");
                // ALTID replaces ID only when it contains "[" after its first character. For
                // example, ALTID "clip[notes]" is used, while "[notes]" (bracket at index 0) or a
                // missing ALTID leaves ID in place.
                if (altID != null && altID.indexOf("[") > 0) {
                    fieldAttributeID = altID;
                }
                String fieldWidth = attributes.getValue("WIDTH");
                currentFields.add(new LegacyViewDefinition.Field(fieldAttributeID, fieldWidth));
            }
        }

        private int getIntegerValue(Attributes attributes, String name) {
            String value = attributes.getValue(name);
            // A missing attribute yields 0. A non-numeric value throws NumberFormatException,
            // which aborts the whole parse.
            return value != null ? Integer.parseInt(value) : 0;
        }

        private boolean getBoolValue(Attributes attributes, String name) {
            String value = attributes.getValue(name);
            // A missing attribute yields false, as does any value other than "true" in any letter
            // case.
            return value != null ? Boolean.parseBoolean(value) : false;
        }

        @Override
        public void endElement(String uri, String localName, String tag) throws SAXParseException {
            if (tag.equals("VIEW") && currentViewDefinition != null) {
                // Fields become an array in document order. Resetting both fields afterwards lets
                // the next VIEW start empty.
                currentViewDefinition.fields = currentFields.toArray(new LegacyViewDefinition.Field[currentFields.size()]);
                views.add(currentViewDefinition);
                currentViewDefinition = null;
                currentFields = null;
            }
        }
    }

}
