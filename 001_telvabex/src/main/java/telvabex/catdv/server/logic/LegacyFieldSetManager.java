/*
 * Builds a LegacyFieldSet from legacy field-set XML and chooses which stored field set applies to
 * a group. getFieldSet reads the group's preferences through LegacyPanelDefManager to learn the
 * field set name, looks that up through LegacySettingsManager, and otherwise falls back to the
 * primary set at settings ID 0. parseFieldDefinitionXML runs a SAX handler that collects user
 * field definitions and linked-field pairs in local collections. After parsing it attaches the
 * links to picklists and places the definitions in an array by index.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.shared.SSettings;

/**
 * Reads legacy field sets (settings type 2): USERCOLUMNS (NAMEn, TYPEn, LOCKEDn, MANDATORYn, GROUPn
 * and MULTIn for user field n, counting from 1), PICKLISTS (PICKLIST with ITEM values), as
 * LegacySettingsManager writes them, plus the new names of built-in fields (elements in ATTRIBUTES
 * with ID and NAME) and MARKERCATEGORIES (elements with NAME, COLOR and TYPE "chapter" or
 * "marker").
 */
public class LegacyFieldSetManager {

    /**
     * With loadFromGroup, the field set that the group's preferences name (GENERAL FIELDSET), or
     * the group's own one when they name none; otherwise, or when that is missing, the primary field
     * set. Null when there is none.
     */
    public static LegacyFieldSet getFieldSet(DataContext context, boolean loadFromGroup, int groupID) {
        // A negative group ID skips the group lookup and goes straight to the primary field set.
        if (loadFromGroup && groupID >= 0) {
            SSettings prefs = SettingsData.getGroupSettings(context, groupID);
            // Preferences that are missing or have no value are not parsed, which counts the same
            // as naming no field set.
            String name = prefs != null && prefs.value != null ? LegacyPanelDefManager.parsePanelDefinitionXML(prefs).fieldSetName : null;
            // An empty name or "*" means the group's own set, searched as "*" with this group's
            // ID. A real name is searched with group -1 instead.
            boolean groupsOwn = name == null || name.length() == 0 || name.equals("*");
            List<SSettings> found = LegacySettingsManager.getSettings(context, (short) 2, groupsOwn ? "*" : name, groupsOwn ? groupID : -1, true);
            // Only the first match is used, and no match falls through to the primary set.
            if (found.size() > 0) {
                return parseFieldDefinitionXML(found.get(0));
            }
        }
        return getPrimaryFieldSet(context);
    }

    /** The "All Fields" field set (settings ID 0), or null. */
    public static LegacyFieldSet getPrimaryFieldSet(DataContext context) {
        SSettings settings = LegacySettingsManager.getSettings(context, 0);
        // A row that exists but has no value also gives null, not an empty field set.
        return settings == null || settings.value == null ? null : parseFieldDefinitionXML(settings);
    }

    /** Indexed by user field index, with null gaps; null without a field set. */
    public static UserFieldDefinition[] extractUserFieldDefinitions(LegacyFieldSet fieldSet) {
        return fieldSet == null ? null : fieldSet.userFields;
    }

    /**
     * Copies the identity of the settings row so the field set can be traced back to it. Bad XML
     * surfaces as the RuntimeException thrown by parseSettingsXML.
     */
    public static LegacyFieldSet parseFieldDefinitionXML(SSettings settings) {
        final LegacyFieldSet fieldSet = new LegacyFieldSet();
        fieldSet.name = settings.name;
        fieldSet.groupID = settings.groupID;
        fieldSet.settingsId = settings.ID;
        fieldSet.settingsSeqNum = settings.seqNo;
        // Definitions are collected in document order and placed by index only after parsing,
        // because the highest index is not known until then.
        final List<UserFieldDefinition> userFields = new ArrayList<UserFieldDefinition>();
        // Keyed by "U" plus the 1-based field number, with the text after the name's ':' as the
        // value.
        final Map<String, String> linkedFields = new HashMap<String, String>();
        LegacyPanelDefManager.parseSettingsXML(settings, new DefaultHandler() {
            // Set while inside ATTRIBUTES or MARKERCATEGORIES, so that the children of these
            // elements are read as overrides or categories.
            private String parent;
            private LegacyPicklist picklist;

            @Override
            public void startElement(String uri, String localName, String tag, Attributes attributes) {
                if (tag.equals("USERCOLUMNS")) {
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String attr = attributes.getQName(i);
                        // Only a NAMEn attribute with a digit right after NAME starts a field, and
                        // the TYPEn, LOCKEDn and other attributes are read from it. For example,
                        // NAME3 gives n = "3", while a bare NAME is ignored.
                        if (attr.startsWith("NAME") && attr.length() > 4 && Character.isDigit(attr.charAt(4))) {
                            addUserField(attributes, attr.substring(4));
                        }
                    }
                } else if (tag.equals("PICKLIST")) {
                    picklist = new LegacyPicklist();
                    picklist.isLocked = LegacyPanelDefManager.isTrue(attributes, "LOCKED");
                    // FIXED is negated, so a picklist without it is extensible.
                    picklist.isExtensible = !LegacyPanelDefManager.isTrue(attributes, "FIXED");
                    picklist.savesValues = LegacyPanelDefManager.isTrue(attributes, "AUTO");
                    picklist.isKeptSorted = LegacyPanelDefManager.isTrue(attributes, "SORT");
                    // Keyed by the ID attribute, so a later PICKLIST with the same ID replaces the
                    // earlier one.
                    fieldSet.pickLists.put(attributes.getValue("ID"), picklist);
                } else if (tag.equals("ITEM") && picklist != null) {
                    picklist.values.add(attributes.getValue("VALUE"));
                } else if ("ATTRIBUTES".equals(parent) && attributes.getValue("ID") != null && attributes.getValue("NAME") != null) {
                    fieldSet.builtInFieldOverrides.put(attributes.getValue("ID"), attributes.getValue("NAME"));
                } else if ("MARKERCATEGORIES".equals(parent) && attributes.getValue("NAME") != null) {
                    int type = "chapter".equalsIgnoreCase(attributes.getValue("TYPE")) ? MarkerCategory.CHAPTER_TYPE : MarkerCategory.MARKER_TYPE;
                    fieldSet.markerCategories.add(new MarkerCategory(attributes.getValue("NAME"), attributes.getValue("COLOR"), type));
                }
                // Set after the branches above, so the ATTRIBUTES or MARKERCATEGORIES element
                // itself is not read as one of its own children.
                if (tag.equals("ATTRIBUTES") || tag.equals("MARKERCATEGORIES")) {
                    parent = tag;
                }
            }

            @Override
            public void endElement(String uri, String localName, String tag) {
                if (tag.equals("PICKLIST")) {
                    picklist = null;
                } else if (tag.equals(parent)) {
                    parent = null;
                }
            }

            /**
             * The name may carry values after ':' - the list of a type 10 or 11 field, the format
             * of a type 9 field, or the linked user field of a type 12 or 15 field.
             */
            private void addUserField(Attributes attributes, String n) {
                UserFieldDefinition def = new UserFieldDefinition();
                // Stored 0-based, so NAME1 becomes index 0.
                def.index = Integer.parseInt(n) - 1;
                def.name = attributes.getValue("NAME" + n);
                String type = attributes.getValue("TYPE" + n);
                // A missing TYPEn gives type 0.
                def.type = type != null ? Integer.parseInt(type) : 0;
                def.isEditable = !LegacyPanelDefManager.isTrue(attributes, "LOCKED" + n);
                def.isMandatory = LegacyPanelDefManager.isTrue(attributes, "MANDATORY" + n);
                def.isGrouping = LegacyPanelDefManager.isTrue(attributes, "GROUP" + n);
                def.isMultivalue = LegacyPanelDefManager.isTrue(attributes, "MULTI" + n);
                // The name is split at its first ':' and only for types 9, 10, 11, 12 and 15;
                // other types keep the colon. NAME2="Size:S:M:L" with type 10 gives name "Size"
                // and values {"S","M","L"}. A type 9 "Date:dd:mm" keeps "dd:mm" whole as its
                // single value.
                int p = def.name.indexOf(':');
                if (p >= 0 && (def.type == 9 || def.type == 10 || def.type == 11 || def.type == 12 || def.type == 15)) {
                    String rest = def.name.substring(p + 1);
                    def.name = def.name.substring(0, p);
                    if (def.type == 12 || def.type == 15) {
                        // The link is only recorded here and applied after parsing, because this
                        // field's picklist may come later in the XML.
                        linkedFields.put("U" + n, rest);
                    } else {
                        def.values = def.type == 9 ? new String[] { rest } : rest.split(":");
                    }
                }
                userFields.add(def);
            }
        });
        // Each linked field gets the picklist under the same "U"+n key, and an empty one is
        // created when the XML had none.
        for (Map.Entry<String, String> linked : linkedFields.entrySet()) {
            LegacyPicklist picklist = fieldSet.pickLists.get(linked.getKey());
            if (picklist == null) {
                picklist = new LegacyPicklist();
                fieldSet.pickLists.put(linked.getKey(), picklist);
            }
            picklist.linkedField = linked.getValue();
        }
        // The length is the highest index plus one. For example, fields 1 and 4 give length 4,
        // with slots 1 and 2 null. A repeated field number leaves the last definition in its slot.
        int size = 0;
        for (UserFieldDefinition def : userFields) {
            size = Math.max(size, def.index + 1);
        }
        fieldSet.userFields = new UserFieldDefinition[size];
        for (UserFieldDefinition def : userFields) {
            fieldSet.userFields[def.index] = def;
        }
        return fieldSet;
    }
}
