/*
 * Parses a group's legacy preferences XML into a LegacyPanelDefinitionSet of detail panels and
 * their fields, and holds the SAX helpers that LegacyFieldSetManager also uses.
 * getPanelDefinitions fetches the group's first type 0 settings row, parses it, and can remove
 * hidden panels. The parsing handler keeps the current panel and its field list between the start
 * and end events. Panels are collected only after a DETAILDEFS element has been seen.
 */
package telvabex.catdv.server.logic;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SSettings;
import telvabex.util.Util;
import telvabex.util.XMLUtils;

/**
 * Reads the details panels from a group's legacy preferences XML (settings type 0): the DETAILDEFS
 * element, as LegacySettingsManager writes it, and the field set named by GENERAL FIELDSET.
 */
public class LegacyPanelDefManager {

    /** Null for a negative group or a group without preferences. */
    public static LegacyPanelDefinitionSet getPanelDefinitions(CatDVRestRequestContext context, int groupId, boolean includeHiddenPanels) {
        if (groupId < 0) {
            return null;
        }
        // Only the first row found is used.
        List<SSettings> settingsList = LegacySettingsManager.getSettings(context, (short) 0, null, groupId, false);
        if (settingsList.size() == 0) {
            return null;
        }
        LegacyPanelDefinitionSet panelDefSet = parsePanelDefinitionXML(settingsList.get(0));
        // Hidden panels are removed from the parsed list itself. The null check covers preferences
        // without DETAILDEFS.
        if (!includeHiddenPanels && panelDefSet.panelDefinitions != null) {
            for (Iterator<LegacyPanelDefinition> i = panelDefSet.panelDefinitions.iterator(); i.hasNext();) {
                if (!i.next().isVisible) {
                    i.remove();
                }
            }
        }
        return panelDefSet;
    }

    /** panelDefinitions stays null when the XML has no DETAILDEFS element. */
    public static LegacyPanelDefinitionSet parsePanelDefinitionXML(SSettings settings) {
        final LegacyPanelDefinitionSet panelDefSet = new LegacyPanelDefinitionSet();
        panelDefSet.name = settings.name;
        panelDefSet.groupId = settings.groupID;
        parseSettingsXML(settings, new DefaultHandler() {
            private LegacyPanelDefinition panel;
            private List<LegacyPanelDefinition.Field> fields;

            @Override
            public void startElement(String uri, String localName, String tag, Attributes attributes) {
                if (tag.equals("GENERAL")) {
                    // Read wherever GENERAL appears, so LegacyFieldSetManager can use this parse
                    // only to learn the field set name.
                    panelDefSet.fieldSetName = attributes.getValue("FIELDSET");
                } else if (tag.equals("DETAILDEFS")) {
                    panelDefSet.panelDefinitions = new ArrayList<LegacyPanelDefinition>();
                } else if (tag.equals("PANELDEFN") && panelDefSet.panelDefinitions != null) {
                    panel = new LegacyPanelDefinition();
                    panel.name = attributes.getValue("NAME");
                    // A panel is visible unless VISIBLE is "false" in any case, so a missing
                    // attribute means visible, while the other flags default to false.
                    panel.isVisible = !"false".equalsIgnoreCase(attributes.getValue("VISIBLE"));
                    panel.isHTML = isTrue(attributes, "HTML");
                    panel.isCustomised = isTrue(attributes, "CUSTOMISED");
                    fields = new ArrayList<LegacyPanelDefinition.Field>();
                } else if (tag.equals("ATTR") && panel != null) {
                    LegacyPanelDefinition.Field field = new LegacyPanelDefinition.Field();
                    // As for views, an ALTID such as "clip[notes]" wins over the ID.
                    String altID = attributes.getValue("ALTID");
                    // The '[' must come after the first character. ALTID "clip[notes]" is used,
                    // but "[x]" or an ALTID without a bracket falls back to ID.
                    field.attributeID = altID != null && altID.indexOf("[") > 0 ? altID : attributes.getValue("ID");
                    field.readOnly = isTrue(attributes, "RDONLY");
                    field.hideIfBlank = isTrue(attributes, "SUPPBLK");
                    field.twoCols = isTrue(attributes, "TWOCOL");
                    field.wrap = isTrue(attributes, "WRAP");
                    fields.add(field);
                }
            }

            @Override
            public void endElement(String uri, String localName, String tag) {
                // The field array is built when the panel closes, after all of its ATTR children
                // have been added, and only then is the panel listed.
                if (tag.equals("PANELDEFN") && panel != null) {
                    panel.fields = fields.toArray(new LegacyPanelDefinition.Field[fields.size()]);
                    panelDefSet.panelDefinitions.add(panel);
                    panel = null;
                }
            }
        });
        return panelDefSet;
    }

    static boolean isTrue(Attributes attributes, String name) {
        // Only "true", in any case, counts; a missing or any other value is false.
        return "true".equalsIgnoreCase(attributes.getValue(name));
    }

    /** Runs the handler over the settings XML; any failure is rethrown as a RuntimeException. */
    static void parseSettingsXML(SSettings settings, DefaultHandler handler) {
        try {
            SAXParser parser = Util.getSaxParserFactory().newSAXParser();
            // The stored bytes are decoded as UTF-8, passed through XMLUtils.xmlLint, and encoded
            // again as UTF-8, so the parser gets bytes in a known encoding.
            byte[] xml = XMLUtils.xmlLint(new String(settings.value, "UTF-8")).getBytes("UTF-8");
            parser.parse(new InputSource(new ByteArrayInputStream(xml)), handler);
        } catch (Exception ex) {
            // The message carries the settings name, and the original exception is kept as the
            // cause.
            throw new RuntimeException("Bad settings XML '" + settings.name + "': " + ex.getMessage(), ex);
        }
    }
}
