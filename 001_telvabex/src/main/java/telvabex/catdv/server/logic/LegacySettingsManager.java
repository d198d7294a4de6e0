package telvabex.catdv.server.logic;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.LegacyViewDefinition;
import telvabex.catdv.server.model.LegacyViewDefinitionSet;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.Log;
import telvabex.util.StringUtils;

/**
 * Converts between stored settings XML and the structured view and field model, for clients that
 * lack feature 4 (panels and views) or feature 2 (field definitions). Public methods are
 * synchronized on the class, so inject and extract calls never interleave.
 */
public class LegacySettingsManager
{
    /**
     * Entries with a null value are dropped when suppressEmptySettings is set. Every returned
     * entry may have had its value rewritten by processSettings.
     */
    public static synchronized List<SSettings> getSettings(DataContext dc, short type, String clientID, int groupID, boolean suppressEmptySettings)
    {
        List<SSettings> settingsList = SettingsData.findSettings(dc, type, clientID, groupID);
        List<SSettings> processedSettingsList = new ArrayList<SSettings>();
        for (SSettings settings : settingsList)
        {
            if (settings.value == null && suppressEmptySettings)
                continue;

            processSettings(dc, settings);
            processedSettingsList.add(settings);
        }

        return processedSettingsList;
    }

    /**
     * A null result from the lookup is returned as null. processSettings ignores null.
     */
    public static synchronized SSettings getSettings(DataContext dc, int id)
    {
        SSettings settings = SettingsData.getSettings(dc, id);
        processSettings(dc, settings);
        return settings;
    }

    private static void processSettings(DataContext dc, SSettings settings)
    {
        // Only the exact value "false" turns injection off. Any other value, or none, leaves it
        // on.
        if (System.getProperty("catdv.legacyinjection", "true").equals("false"))
            return;

        try
        {
            if (settings != null && settings.value != null)
            {
                // Type 0 = preferences; feature 4 = client uploads panel and list view definitions itself
                if (settings.type == 0 && !dc.clientSupportsFeature(4))
                {
                    // Each step rewrites settings.value and the next step reads the result. The
                    // field set reference is patched on the raw text first. The DETAILDEFS and
                    // VIEWS elements must exist, or the RuntimeException from replaceElement
                    // propagates past the catch below.
                    injectFieldSetReference(dc, settings);
                    injectPanelDefinitions(dc, settings);
                    injectViewDefinitions(dc, settings);

                    // Log it for debugging
                    System.out.println("Synthesising Preferences XML [ID: " + settings.ID + ", name: '" + settings.name + "', size: " + settings.value.length + "]");
                    // Boolean.getBoolean is true only when the system property is set to "true".
                    if (Boolean.getBoolean("catdv.legacydebug"))
                        System.out.println(new String(settings.value, "UTF-8"));
                }
                // Type 2 = field set; feature 2 = client uploads field definitions itself
                else if (settings.type == 2 && !dc.clientSupportsFeature(2))
                {
                    injectFieldSet(dc, settings);

                    System.out.println("Synthesising FieldSet XML [ID: " + settings.ID + ", name: '" + settings.name + "', size: " + settings.value.length + "]");
                    if (Boolean.getBoolean("catdv.legacydebug"))
                        System.out.println(new String(settings.value, "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Only the UTF-8 decoding error is caught here. Java always supports UTF-8, so in
            // practice this is never reached.
            e.printStackTrace();
        }
    }


    /**
     * Preferences are stored before panels and views are extracted from them. The return value is
     * the ID field of settings after saving.
     */
    public static synchronized int saveSettings(DataContext dc, SSettings settings)
    {
        if (settings.type == 0)
        {
            System.out.println("Saving Group Settings");
            SettingsData.savePreferenceSettings(dc, settings);

            if (!dc.clientSupportsFeature(4))
            {
                extractPanelDefinitions(dc, settings);
                extractViewDefinitions(dc, settings);
            }
        }
        else if (settings.type == 2)
        {
            System.out.println("Saving FieldSet");

            // ID 0 is the primary field set
            SSettings primaryFieldSet = SettingsData.getSettings(dc, 0);
            // A null, empty or "*" name marks the default group field set.
            boolean isDefaultGroupFieldSet = (StringUtils.isNullOrEmpty(settings.name) || settings.name.equals("*"));
            // A field set named "All Fields" is always saved as the primary, whatever its ID.
            if (!StringUtils.isNullOrEmpty(settings.name) && settings.name.equals("All Fields"))
            {
                SettingsData.saveAsPrimaryFieldSetSettings(dc, settings);
            }
            else
            {
                // Saving over the primary field set keeps its name
                if (settings.ID == 0)
                    settings.name = "All Fields";

                SettingsData.saveFieldSetSettings(dc, settings);

                // If the primary field set is missing, save this default group field set as the primary too
                if (primaryFieldSet == null && isDefaultGroupFieldSet && settings.groupID != 0)
                    SettingsData.saveAsPrimaryFieldSetSettings(dc, settings);
            }

            // extract fieldset
            if (!dc.clientSupportsFeature(2) && settings.ID == 0)
            {
                extractFieldSet(dc, settings);
            }
        }
        else /// other settings types
        {
            SettingsData.saveSettings(dc, settings);
        }
        return settings.ID;
    }

    public static synchronized void deleteSettings(DataContext dc, int id)
    {
        // ID 0 is reserved for the primary field set and can never be deleted here.
        if (id == 0)
            throw new RuntimeException("Can't delete the primary field set ('All Fields')");

        SettingsData.deleteSettings(dc, id);
    }


    private static void extractPanelDefinitions(DataContext dc, SSettings settings)
    {
        Log.debug("extractPanelDefinitions()");
        LegacyPanelDefinitionSet panelDefSet = LegacyPanelDefManager.parsePanelDefinitionXML(settings);
        // A null panel list leaves the group's existing panels untouched. Nothing is created or
        // deleted.
        if (panelDefSet.panelDefinitions != null)
        {
            Log.debug("FieldSet: '" + panelDefSet.fieldSetName + "'");

            SGroup sGroup = PermissionsData.getGroup(dc, panelDefSet.groupId);

            // Get the current panel views for this group (view type 1 = panel definitions)
            ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
            includeParams.includeAllRoles = true;
            includeParams.includeNotDisplayed = true;
            SViewSet sPanelSet = ViewData.getViewSetForGroup(dc, 1, panelDefSet.groupId, "CDV", includeParams);

            // If none exist, create a panel view for this group
            if (sPanelSet == null)
            {
                SVisibilityRules visibilityRules = new SVisibilityRules();
                visibilityRules.addVisibleToGroup(sGroup.ID);
                sPanelSet = new SViewSet(1, 2, panelDefSet.name, visibilityRules, -1);
                sPanelSet.viewDefinitions = new ArrayList<SViewDefinition>();
                ViewData.saveViewSet(dc, sPanelSet);
            }

            // Build a map of the models panels, indexed by name
            Map<String, List<SViewDefinition>> groupPanels = new HashMap<String, List<SViewDefinition>>();
            for (SViewDefinition existingPanel : sPanelSet.viewDefinitions)
            {
                List<SViewDefinition> panelsWithThisName = groupPanels.get(existingPanel.name);
                if (panelsWithThisName == null)
                {
                    panelsWithThisName = new ArrayList<SViewDefinition>();
                    groupPanels.put(existingPanel.name, panelsWithThisName); // first
                }
                panelsWithThisName.add(existingPanel);  // add many
            }

            // Panel order is pre-incremented and starts at 1. Field order below starts at 0. Null
            // entries are skipped and do not use up an order number.
            int p = 0;
            for (LegacyPanelDefinition panelDef : panelDefSet.panelDefinitions)
            {
                if (panelDef != null)
                {
                    Log.debug("LegacyPanelDefinition - name: " + panelDef.name);

                    // Reuse the first existing panel of the same name, otherwise create a new one.
                    boolean newPanel = false;
                    List<SViewDefinition> panelsWithThisName = groupPanels.get(panelDef.name);
                    SViewDefinition sPanelViewDefinition;
                    if (panelsWithThisName == null)
                    {  // It is a new panel
                        sPanelViewDefinition = new SViewDefinition(-1);
                        sPanelViewDefinition.viewSetID = sPanelSet.ID;
                        sPanelViewDefinition.visibilityRules = new SVisibilityRules();
                        newPanel = true;
                    }
                    else
                    {   // Edit an existing panel
                        sPanelViewDefinition = panelsWithThisName.get(0);
                        // The reused definition is removed from the map so that a second uploaded
                        // panel with the same name takes the next one, or a new one. An emptied
                        // list is dropped so later lookups see null.
                        panelsWithThisName.remove(0);  // delete this or next time...
                        if (panelsWithThisName.size() == 0)
                            groupPanels.remove(panelDef.name);
                    }

                    sPanelViewDefinition.name = panelDef.name;
                    sPanelViewDefinition.viewDefType = 1;
                    // 101 = web (HTML) panel, 100 = standard panel
                    sPanelViewDefinition.viewType = (panelDef.isHTML ? 101 : 100);
                    sPanelViewDefinition.isPredefined = !panelDef.isCustomised;
                    sPanelViewDefinition.viewDefOrder = ++p;

                    // Set the visibility, then resolve it against the panel set's rules
                    sPanelViewDefinition.visibilityRules.notDisplayed = !panelDef.isVisible;
                    sPanelViewDefinition.visibilityRules = SVisibilityRules.resolve(sPanelViewDefinition.visibilityRules, sPanelSet.visibilityRules);

                    // Save the updates, creating the new object where necessary
                    ViewData.saveViewDefinition(dc, sPanelViewDefinition);

                    // Gather the new fields
                    List<SViewField> panelViewFields = new ArrayList<SViewField>();
                    if (panelDef.fields != null)
                    {
                        int seq = 0;
                        for (LegacyPanelDefinition.Field panelField : panelDef.fields)
                        {
                            SViewField sPanelViewField = new SViewField(-1);

                            Log.debug("LegacyPanelDefinition.Field - ID: " + panelField.attributeID);

                            sPanelViewField.viewDefID = sPanelViewDefinition.ID;
                            sPanelViewField.setReadOnly(panelField.readOnly);
                            sPanelViewField.setHideIfBlank(panelField.hideIfBlank);
                            sPanelViewField.setSpanTwoColumns(panelField.twoCols);
                            sPanelViewField.setMultiline(panelField.wrap);

                            // A code that matches a legacy field definition is stored by
                            // fieldDefID. Anything else is kept as a raw attribute ID. Exactly one
                            // of the two is set on each field.
                            SFieldDefinition fieldDefinition = FieldData.getLegacyFieldDefinition(dc,panelField.attributeID, "Legacy panel '" + panelDef.name + "'");

                            if (fieldDefinition != null)
                            {
                                sPanelViewField.fieldDefID = fieldDefinition.ID;
                                sPanelViewField.attributeID = null;
                            }
                            else
                            {
                                // Otherwise, we assume it was an attribute
                                sPanelViewField.attributeID = panelField.attributeID; // e.g. "A1"
                                sPanelViewField.fieldDefID = null;
                            }
                            sPanelViewField.fieldOrder = seq++;

                            panelViewFields.add(sPanelViewField);
                        }
                    }
                    // If this is an old panel, delete any fields in the model that are not in the uploaded set.
                    // If this is a new panel, we just need to upload them all.
                    ViewData.saveViewFields(dc, sPanelViewDefinition.ID, panelViewFields.toArray(new SViewField[panelViewFields.size()]), !newPanel);
                }
            }

            // Delete any panels that were not uploaded
            for (List<SViewDefinition> panelsWithSameName : groupPanels.values())
            {
                for (SViewDefinition panel : panelsWithSameName)
                {
                    ViewData.deleteViewDefinition(dc, panel.ID);
                }
            }
        }
    }

    private static void extractViewDefinitions(DataContext dc, SSettings settings)
    {
        LegacyViewDefinitionSet viewDefSet = LegacyViewDefManager.parseViewDefinitionXML(settings);
        if (viewDefSet.viewDefinitions != null)
        {
            SGroup sGroup = PermissionsData.getGroup(dc, viewDefSet.groupId);

            // Get the current list views for this group (view type 2 = list view definitions)
            ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
            includeParams.includeAllRoles = true;
            includeParams.includeNotDisplayed = true;
            SViewSet sViewSet = ViewData.getViewSetForGroup(dc, 2, viewDefSet.groupId, "CDV", includeParams);

            // If none exist, create a view set for this group
            if (sViewSet == null)
            {
                SVisibilityRules visibilityRules = new SVisibilityRules();
                visibilityRules.addVisibleToClient("CDV");
                visibilityRules.addVisibleToGroup(sGroup.ID);
                // Unlike the panel set, this set is named after the settings record and is also
                // made visible to the "CDV" client.
                sViewSet = new SViewSet(2, 2, settings.name, visibilityRules, -1);
                sViewSet.viewDefinitions = new ArrayList<SViewDefinition>();
                ViewData.saveViewSet(dc, sViewSet);
            }

            // Hash the views sets views by name
            Map<String, List<SViewDefinition>> groupViews = new HashMap<String, List<SViewDefinition>>();
            for (SViewDefinition existingView : sViewSet.viewDefinitions)
            {
                List<SViewDefinition> viewsWithThisName = groupViews.get(existingView.name);
                if (viewsWithThisName == null)
                {
                    viewsWithThisName = new ArrayList<SViewDefinition>();
                    groupViews.put(existingView.name, viewsWithThisName); // first
                }
                viewsWithThisName.add(existingView);  // add many
            }

            int v = 0;
            for (LegacyViewDefinition viewDef : viewDefSet.viewDefinitions)
            {
                if (viewDef != null)
                {
                    boolean newView = false;
                    SViewDefinition sViewDefinition;
                    List<SViewDefinition> viewsWithThisName = groupViews.get(viewDef.name);
                    if (viewsWithThisName == null)
                    {  // It is a new view, so use a new definition object
                        sViewDefinition = new SViewDefinition(-1);
                        sViewDefinition.viewSetID = sViewSet.ID;
                        sViewDefinition.visibilityRules = new SVisibilityRules();
                        newView = true;
                    }
                    else
                    {   // Take the first existing view with a matching name
                        sViewDefinition = viewsWithThisName.get(0);
                        // Same rule as for panels: the first remaining view of a name is reused,
                        // and leftovers are deleted after the loop.
                        viewsWithThisName.remove(0);  // delete this now or next time...
                        if (viewsWithThisName.size() == 0)
                            groupViews.remove(viewDef.name);
                    }

                    sViewDefinition.name = viewDef.name;
                    sViewDefinition.viewDefType = 2;
                    sViewDefinition.viewType = viewDef.type;
                    sViewDefinition.isPredefined = viewDef.isPredefined;
                    sViewDefinition.viewDefOrder = ++v;

                    // We NOW resolve the rules and save the resolved set.
                    sViewDefinition.visibilityRules = SVisibilityRules.resolve(sViewDefinition.visibilityRules, sViewSet.visibilityRules);

                    // Write the JSON options
                    if (viewDef.options != null)
                        sViewDefinition.options = viewDef.options;

                    // Save the updates, creating the new object where necessary
                    ViewData.saveViewDefinition(dc, sViewDefinition);

                    // Gather the new fields
                    List<SViewField> viewViewFields = new ArrayList<SViewField>();
                    if (viewDef.fields != null)
                    {
                        int seq = 0;
                        for (LegacyViewDefinition.Field viewField : viewDef.fields)
                        {
                            String viewFieldAttrID = viewField.attributeID;
                            SViewField sViewViewField = new SViewField(-1);
                            sViewViewField.viewDefID = sViewDefinition.ID;

                            SFieldDefinition fieldDefinition = FieldData.getLegacyFieldDefinition(dc, viewFieldAttrID, "Legacy view '" + viewDef.name + "'");
                            if (fieldDefinition != null)
                            {
                                sViewViewField.fieldDefID = fieldDefinition.ID;
                                sViewViewField.attributeID = null;
                            }
                            else
                            {
                                // Otherwise, we assume it was an attribute
                                sViewViewField.attributeID = viewFieldAttrID; // e.g. "A1"
                                sViewViewField.fieldDefID = null;
                            }
                            sViewViewField.fieldOrder = seq++;

                            // Write the legacy attributes into the JSON options
                            if (viewField.width != null)
                            {
                                Map<String, Object> fieldOptions = new HashMap<String, Object>();
                                fieldOptions.put("width", viewField.width);
                                sViewViewField.options = JSONSerializer.serialise(fieldOptions);
                            }

                            viewViewFields.add(sViewViewField);
                        }
                    }
                    // If this is an old view to be updated, delete any fields in the model that are not in the uploaded set. - or!
                    // If this is a new view, we just need to upload them all for the first time.
                    ViewData.saveViewFields(dc, sViewDefinition.ID, viewViewFields.toArray(new SViewField[viewViewFields.size()]), !newView);
                }
            }

            // Delete any old views not uploaded this time
            for (List<SViewDefinition> viewsWithSameName : groupViews.values())
            {
                for (SViewDefinition view : viewsWithSameName)
                {
                    ViewData.deleteViewDefinition(dc, view.ID);
                }
            }
        }
    }

    private static void extractFieldSet(DataContext dc, SSettings settings)
    {
        // throw a runtime exception and roll back on any error
        try
        {
            LegacyFieldSet fieldSet = LegacyFieldSetManager.parseFieldDefinitionXML(settings);
            Map<String, LegacyPicklist> pickLists = fieldSet.pickLists;

            // Only done for the primary field set
            if (fieldSet.settingsId == 0)
            {
                // Write out the userfields
                if (fieldSet.userFields != null)
                {
                    Map<Integer, SFieldDefinition> fieldDefsByUserFieldIndex = FieldData.getFieldDefsByUserFieldIndex(dc);

                    for (UserFieldDefinition userFieldDef : fieldSet.userFields)
                    {
                        if (userFieldDef != null)
                        {
                            // userFieldDef.index is 0-based
                            if (!"----".equals(userFieldDef.name))
                            {
                                int u = userFieldDef.index;
                                SFieldDefinition fieldDefinition = fieldDefsByUserFieldIndex.get(u);

                                // Create a new field if there's no existing field
                                String fieldName = (userFieldDef.name != null) ? userFieldDef.name : ("User " + (u + 1));
                                if (fieldDefinition == null)
                                {
                                    fieldDefinition = new SFieldDefinition(-1);

                                    // Class 2 = clip
                                    fieldDefinition.memberOfClassID = 2;
                                    fieldDefinition.fieldGroupID = FieldData.getDefaultFieldGroupID(dc, 2);

                                    SFieldGroup sFieldGroup = FieldData.getFieldGroup(dc, fieldDefinition.fieldGroupID);
                                    fieldDefinition.identifier = (!StringUtils.isNullOrEmpty(sFieldGroup.identifierPrefix) ? FieldData.toIdentifier(sFieldGroup.identifierPrefix) + "." : "") + FieldData.toIdentifier(fieldName);

                                    // The default origin is the roughly legacy field set name, DOT the identifier
                                    // this is reset below if a origin already exists, i.e. this is an update to an existing field
                                    fieldDefinition.origin = FieldData.getFieldSetName(dc, fieldSet.name, fieldSet.groupID) + ".U" + (u + 1) + "." + FieldData.toIdentifier(fieldName);
                                }

                                // A stored name is only overwritten when the upload supplies one.
                                if (fieldDefinition.name == null || userFieldDef.name != null)
                                    fieldDefinition.name = fieldName;
                                fieldDefinition.fieldType = userFieldDef.type;
                                fieldDefinition.valueClassID = null;

                                // Determine if it can be edited etc..
                                fieldDefinition.isMultivalue = userFieldDef.isMultivalue;
                                fieldDefinition.isEditable = userFieldDef.isEditable;
                                fieldDefinition.isMandatory  = userFieldDef.isMandatory;
                                fieldDefinition.isList = userFieldDef.isGrouping;
                                // fields of classes 4 and 5 are not searchable
                                fieldDefinition.isSearchable = (fieldDefinition.memberOfClassID != 4) && (fieldDefinition.memberOfClassID != 5);
                                fieldDefinition.userFieldIndex = u;
                                // Values are joined with newlines. injectFieldSet splits on "\n"
                                // to get them back.
                                fieldDefinition.data = (userFieldDef.values != null) ? StringUtils.join(userFieldDef.values, "\n") : null;

                                // An origin that is null, or just a copy of the identifier, is
                                // replaced with a fixed marker.
                                if (fieldDefinition.origin == null || fieldDefinition.origin.equals(fieldDefinition.identifier))
                                    fieldDefinition.origin = "Legacy field set";

                                // save the field
                                FieldData.saveFieldDefinition(dc, fieldDefinition);
                            }
                        }
                    }
                }

                // Save the picklists
                for (String attributeID : pickLists.keySet())
                {
                    LegacyPicklist picklist = pickLists.get(attributeID);

                    System.out.println("picklistField: " + attributeID);
                    Integer fieldDefID =  null;

                    // User field picklist
                    if (ClipAttribute.isUserField(attributeID))
                    {
                        // The digits after the first character are the 1-based user field number.
                        // "U44" gives index 43.
                        int u = Integer.parseInt(attributeID.substring(1)) - 1;
                        SFieldDefinition fieldDef = FieldData.getOrCreateFieldDefinitionForUserFieldIndex(dc, u, true);
                        fieldDefID = fieldDef.ID;
                    }

                    // Create and save the picklist
                    SPicklist sPicklist = new SPicklist();

                    // set user field or attribute
                    if (fieldDefID != null)
                        sPicklist.fieldDefID = fieldDefID;
                    else
                        sPicklist.attributeID = attributeID;

                    // A null picklist entry still creates a picklist, with every flag false and no
                    // values.
                    sPicklist.isExtensible = (picklist != null) ? picklist.isExtensible : false;
                    sPicklist.isKeptSorted = (picklist != null) ? picklist.isKeptSorted : false;
                    sPicklist.isLocked = (picklist != null) ? picklist.isLocked : false;
                    sPicklist.savesValues = (picklist != null) ? picklist.savesValues : false;

                    // array of values, possible null
                    sPicklist.values = (picklist == null || picklist.values == null || picklist.values.size() <= 0)
                            ? null : picklist.values.toArray(new String[picklist.values.size()]);

                    // Linked User field
                    sPicklist.linkedField = (picklist != null) ? picklist.linkedField : null; // e.g. "U44"

                    // now save it updating or creating!!
                    FieldData.savePicklist(dc, sPicklist);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("saveSettings failed: " + ex.toString());
        }
    }


    // Make the group settings reference an existing field set, falling back to the primary field set.
    private static void injectFieldSetReference(DataContext dc, SSettings settings)
    {
        try
        {
            Set<String> namedFieldSets = FieldData.getNamedFieldSets(dc);

            // Parse the XML and attemp to figure out what field set is used, Assume <GENERAL ... FIELDSET....
            String settingsValue = new String(settings.value, "UTF-8");

            // RE-ASSIGN <GENERAL ... FIELDSET="from value" ... to <GENERAL ...
            // or insert reference to 'All Fields'
            int fieldSetStartIndex = settingsValue.indexOf("FIELDSET=");
            if (fieldSetStartIndex == -1)
            {
                // no reference to a field set, so insert a reference to the primary field set
                int generalPos = settingsValue.indexOf("<GENERAL ");
                if (generalPos != -1)
                {
                    // string <GENERAL FIELDSET="xxxxxx" ... >
                    String updatedSettings = settingsValue.substring(0, generalPos + 9) + " FIELDSET=\"" + "All Fields" + "\" " + settingsValue.substring(generalPos + 9);
                    settings.value = updatedSettings.getBytes("UTF-8");
                }
            }
            else
            {
                 // Adding 10 skips the 9 characters of "FIELDSET=" plus one more, which is taken
                 // to be the opening double quote. The name is then read up to the next double
                 // quote; if none follows, the value is left as it is.
                 fieldSetStartIndex += 10;    // Just after the double quote, i.e., in the FS name, or DQUOTE
                 int fieldSetEndIndex = settingsValue.indexOf("\"", fieldSetStartIndex);
                 if (fieldSetEndIndex != -1)
                 {
                     String referencedFieldSet = settingsValue.substring(fieldSetStartIndex, fieldSetEndIndex);
                     // A name not among the named field sets is overwritten in place with "All
                     // Fields"; everything outside the quotes is kept.
                     if (!namedFieldSets.contains(referencedFieldSet))
                     {
                         // invalid field set, insert the primary field set
                         String updatedSettings = settingsValue.substring(0, fieldSetStartIndex) +  "All Fields" + settingsValue.substring(fieldSetEndIndex);
                         settings.value = updatedSettings.getBytes("UTF-8");
                     }
                 }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Do nothing :)
        }
    }


    // Replace the USERCOLUMNS and PICKLISTS elements with ones built from the field definitions.
    private static void injectFieldSet(DataContext dc, SSettings settings)
    {
        // throw a runtime exception and roll back on any error
        try
        {
            XMLWriter userFieldsXml = new XMLWriter();
            userFieldsXml.writeStartTag("USERCOLUMNS");

            XMLWriter picklistsXml = new XMLWriter();
            picklistsXml.writeStartTag("PICKLISTS");

            SFieldDefinition[] userFieldDefinitions = FieldData.getUserFieldDefinitions(dc, settings.ID != 0);

            for (int u = 0; u < userFieldDefinitions.length; u++)
            {
                SFieldDefinition userFieldDefinition = userFieldDefinitions[u];
                String fieldName = null;
                // Array positions are 0-based user field indexes, while the XML attribute suffixes
                // are 1-based (NAME1 for index 0).
                if (userFieldDefinition != null)
                {
                    fieldName = userFieldDefinition.name;

                    SPicklist picklist = FieldData.getPicklist(dc, userFieldDefinition.ID);
                    // User field picklists are written only when they have at least one value.
                    // Built-in picklists below are written even with no values.
                    if (picklist != null && picklist.values != null && picklist.values.length > 0)
                    {
                        // create value picklist for field!
                        picklistsXml.writeStartTag("PICKLIST");
                        {
                            picklistsXml.writeAttribute("ID", "U" + (u + 1));
                            picklistsXml.writeAttribute("NAME", userFieldDefinition.name);
                            picklistsXml.writeAttribute("LOCKED", picklist.isLocked ? "true" : "false");
                            // FIXED is the inverse of isExtensible. extractFieldSet reads it back
                            // into isExtensible.
                            picklistsXml.writeAttribute("FIXED", picklist.isExtensible ? "false" : "true");  // inverted fixed values
                            picklistsXml.writeAttribute("AUTO", picklist.savesValues ? "true" : "false");
                            picklistsXml.writeAttribute("SORT", picklist.isKeptSorted ? "true" : "false");

                            for (String picklistValue : picklist.values)
                            {
                                picklistsXml.writeStartTag("ITEM");
                                picklistsXml.writeAttribute("VALUE", picklistValue);
                                picklistsXml.writeEndTag();
                            }
                        }
                        picklistsXml.writeEndTag();

                        // Types 12 and 15 with a linked field encode the linked field into the name;
                        // types 10 and 11 encode the picklist values into the name
                        if ((userFieldDefinition.fieldType == 12 || userFieldDefinition.fieldType == 15)
                                && !StringUtils.isNullOrEmpty(picklist.linkedField))
                        {
                            // fieldname:Ux - linked field type
                            fieldName += ":" + picklist.linkedField;
                        }
                        else if (userFieldDefinition.fieldType == 10 || userFieldDefinition.fieldType == 11)
                        {
                            fieldName += ":" + StringUtils.join(picklist.values, ":");
                        }
                    }
                    else  // No picklist, so encode the field's own values into the field name
                    {
                        // Encode the codes or the list values (types 10 and 11) into the field name.
                        if (userFieldDefinition.fieldType == 10 || userFieldDefinition.fieldType == 11)
                        {
                            // With no stored data the single empty value still adds a separator,
                            // so "Rating" becomes "Rating:".
                            String[] values = (userFieldDefinition.data != null) ? userFieldDefinition.data.split("\n") : new String[]{""};
                            fieldName += ":" + StringUtils.join(values, ":");
                        }
                        else if (userFieldDefinition.fieldType == 9)
                        {
                            // encode format string, if present (strange case)
                            fieldName += userFieldDefinition.data != null ? (":" + userFieldDefinition.data) : "";
                        }
                    }
                    // User field definitions
                    userFieldsXml.writeAttribute("NAME" + (u + 1), fieldName);  // yes 1 based!!!
                    userFieldsXml.writeAttribute("TYPE" + (u + 1), Integer.toString(userFieldDefinition.fieldType));
                    // LOCKED is the inverse of isEditable.
                    userFieldsXml.writeAttribute("LOCKED" + (u + 1), userFieldDefinition.isEditable ? "false" : "true");
                    userFieldsXml.writeAttribute("MANDATORY" + (u + 1), userFieldDefinition.isMandatory ? "true" : "false");
                    userFieldsXml.writeAttribute("GROUP" + (u + 1), userFieldDefinition.isList ? "true" : "false");
                    userFieldsXml.writeAttribute("MULTI" + (u + 1), userFieldDefinition.isMultivalue ? "true" : "false");
                }
                else
                 {
                     // Empty slots get placeholder attributes only for non-primary field sets. For
                     // the primary set the slot is left out, which leaves a gap in the numbering.
                     if (settings.ID != 0)
                     {
                         // User field definitions
                         userFieldsXml.writeAttribute("NAME" + (u + 1), "-");  // yes 1 based!!!
                         userFieldsXml.writeAttribute("TYPE" + (u + 1), "13");
                         userFieldsXml.writeAttribute("LOCKED" + (u + 1), "false");
                         userFieldsXml.writeAttribute("MANDATORY" + (u + 1), "false");
                         userFieldsXml.writeAttribute("GROUP" + (u + 1), "false");
                         userFieldsXml.writeAttribute("MULTI" + (u + 1), "false");
                     }
                 }
            }

            // Now each of the standard fields in turn that have a picklist...
            List<SPicklist> builtinFieldPicklists = FieldData.getBuiltInPicklists(dc);
            for (SPicklist builtinFieldPicklist : builtinFieldPicklists)
            {
                // Note: only ATO attributes are expected here
                Attribute attribute = StandardAttributes.getClipAttribute(builtinFieldPicklist.attributeID);
                // Picklists whose attribute ID is not a known clip attribute are left out, because
                // the NAME attribute needs the attribute's name.
                if (attribute != null)
                {
                    // need the attribute name, so we need an attribute for any builtin picklist from a builtin field
                    picklistsXml.writeStartTag("PICKLIST");  // <PICKLIST ID="A3" NAME="HRef" LOCKED="false" FIXED="true" AUTO="false" SORT="true">
                    picklistsXml.writeAttribute("ID", builtinFieldPicklist.attributeID);
                    picklistsXml.writeAttribute("NAME", attribute.getName());
                    picklistsXml.writeAttribute("LOCKED", builtinFieldPicklist.isLocked ? "true" : "false");
                    picklistsXml.writeAttribute("FIXED", builtinFieldPicklist.isExtensible ? "false" : "true"); // inverted fixed values
                    picklistsXml.writeAttribute("AUTO", builtinFieldPicklist.savesValues ? "true" : "false");
                    picklistsXml.writeAttribute("SORT", builtinFieldPicklist.isKeptSorted ? "true" : "false");

                    if (builtinFieldPicklist.values != null)
                    {
                        for (String picklistValue : builtinFieldPicklist.values)
                        {
                            picklistsXml.writeStartTag("ITEM");  // <ITEM VALUE="...">
                            picklistsXml.writeAttribute("VALUE", picklistValue);
                            picklistsXml.writeEndTag();
                        }
                    }
                    picklistsXml.writeEndTag();  // eg. </PICKLIST>
                }
            }
            // Insert the two elements
            injectSettingsElement(settings, "USERCOLUMNS", userFieldsXml.getXMLString());
            injectSettingsElement(settings, "PICKLISTS", picklistsXml.getXMLString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("injectUserFields failed: " + ex.toString());
        }
    }

    // Replace the DETAILDEFS element with the group's panel definitions.
    private static void injectPanelDefinitions(DataContext dc, SSettings settings)
    {
        // throw a runtime exception and roll back on any error
        try
        {
            XMLWriter xml = new XMLWriter();

            xml.writeStartTag("DETAILDEFS");

            // Read the panel views and panel definitions for this group AND built-ins
            ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
            includeParams.includeBuiltinViews = true;
            includeParams.includeVisibility = true;
            // Unlike extraction, which includes all roles, only the roles applicable here are read
            // back.
            includeParams.includeAllRoles = false;
            includeParams.includeNotDisplayed = true;
            includeParams.includeFields = true;
            includeParams.includeFieldDefs = true;
            includeParams.includePicklistValues = false; // no code lists in legacy...

            List<SViewDefinition> groupPanelDefinitions = ViewData.getViewDefinitions(dc, 1, settings.groupID, includeParams);
            for (SViewDefinition panelDefinition : groupPanelDefinitions)
            {
                //      <PANELDEFN NAME="General" VISIBLE="true" HTML="false" CUSTOMISED="false" DEFAULTNAME="">
                xml.writeStartTag("PANELDEFN");
                {
                    xml.writeAttribute("NAME", panelDefinition.name);
                    // VISIBLE defaults to true when there are no rules or no notDisplayed value.
                    if (panelDefinition.visibilityRules != null && panelDefinition.visibilityRules.notDisplayed != null)
                        xml.writeAttribute("VISIBLE", Boolean.toString(!panelDefinition.visibilityRules.notDisplayed));
                    else
                        xml.writeAttribute("VISIBLE", "true");
                    // View type 101 is written back as an HTML panel, matching how
                    // extractPanelDefinitions sets it.
                    xml.writeAttribute("HTML", (panelDefinition.viewType == 101 ? "true" : "false"));
                    xml.writeAttribute("CUSTOMISED", (panelDefinition.isPredefined ? "false" : "true"));

                    if (panelDefinition.fields != null)
                    {
                        for (SViewField panelField : panelDefinition.fields)
                        {
                            //<ATTR ID="C25" ALTID="Clip[Source]" RDONLY="false" SUPPBLK="true" TWOCOL="true" WRAP="true" />
                            xml.writeStartTag("ATTR");
                            {
                                // A raw attribute ID takes precedence over a linked field
                                // definition.
                                if (panelField.attributeID != null)
                                {
                                    xml.writeAttribute("ID", panelField.attributeID); // Catscript Attribute format: A1..An, Aa..Am, Ba.. Bm, Ca.. Cl
                                }
                                else if (panelField.fieldDefinition != null)
                                {
                                    // Clip-class fields (class 2) are written as a 1-based user
                                    // field ID, so index 4 becomes "U5". Other classes are written
                                    // as "@" plus the identifier.
                                    if (panelField.fieldDefinition.memberOfClassID == 2)
                                    {
                                        SFieldDefinition fieldDef = FieldData.getFieldDefinition(dc, panelField.fieldDefID);
                                        xml.writeAttribute("ID", "U" + (fieldDef.userFieldIndex + 1)); // 1-based user field ID
                                        xml.writeAttribute("ALTID", "clip[" + panelField.fieldDefinition.identifier + "]");
                                    }
                                    else
                                    {
                                        xml.writeAttribute("ID", "@" + panelField.fieldDefinition.identifier);
                                        String memberOf = ObjectClassData.getClassIdentifierFromClassID(dc, panelField.fieldDefinition.memberOfClassID); // e.g. Clip, Sources etc.
                                        xml.writeAttribute("ALTID", memberOf + "[" + panelField.fieldDefinition.identifier + "]");
                                    }
                                }
                                else
                                    throw new NullPointerException("Missing fieldDef id=" + panelField.fieldDefID);

                                xml.writeAttribute("RDONLY", panelField.isReadOnly() ? "true" : "false");
                                xml.writeAttribute("SUPPBLK", panelField.isHideIfBlank() ? "true" : "false");
                                xml.writeAttribute("TWOCOL", panelField.isSpanTwoColumns() ? "true" : "false");
                                xml.writeAttribute("WRAP", panelField.isMultiline() ? "true" : "false");
                            }
                            xml.writeEndTag();
                        }
                    }
                }
                xml.writeEndTag();
            }

            xml.flush();

            // Insert or replace the panel view element in <DETAILDEFS>...</DETAILDEFS>
            injectSettingsElement(settings, "DETAILDEFS", xml.getXMLString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("injectPanelDefinitions failed: " + ex.toString());
        }
    }

    // Replace the VIEWS element with the group's list view definitions.
    private static void injectViewDefinitions(DataContext dc, SSettings settings)
    {
        // throw a runtime exception and roll back on any error
        try
        {
            XMLWriter xml = new XMLWriter();

            xml.writeStartTag("VIEWS");

            // Read the views for this group, include predefined (i.e., built-in views)
            ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
            includeParams.includeBuiltinViews = true;
            includeParams.includeVisibility = true;
            includeParams.includeAllRoles = false;
            includeParams.includeNotDisplayed = true;
            includeParams.includeFields = true;
            includeParams.includeFieldDefs = true;
            includeParams.includePicklistValues = false; // no code lists in legacy...

            List<SViewDefinition> groupViewDefinitions = ViewData.getViewDefinitions(dc, 2, settings.groupID, includeParams);

            for (SViewDefinition viewDefinition : groupViewDefinitions)
            {
                // <VIEW VIEWNAME="Name" ...>
                xml.writeStartTag("VIEW");
                {
                    xml.writeAttribute("VIEWNAME", viewDefinition.name);
                    // Predefined views are written with only their name and PREDEFINED. Type,
                    // options and fields are omitted.
                    if (viewDefinition.isPredefined)
                    {
                        // <VIEW VIEWNAME="Catalog" PREDEFINED="true">
                        xml.writeAttribute("PREDEFINED", "true");
                    }
                    else
                    {
                        xml.writeAttribute("TYPE", Integer.toString(viewDefinition.viewType));
                        if (viewDefinition.options != null)
                            xml.writeAttribute("OPTIONS", viewDefinition.options);

                        // Generate the fields only for non-predefined views
                        if (!viewDefinition.isPredefined)
                        {
                            if (viewDefinition.fields != null)
                            {
                                for (SViewField viewField : viewDefinition.fields)
                                {
                                    xml.writeStartTag("ATTR");
                                    {
                                        if (viewField.attributeID != null)
                                        {
                                            xml.writeAttribute("ID", viewField.attributeID); // Catscript Attribute format: A1..An, Aa..Am, Ba.. Bm, Ca.. Cl
                                        }
                                        else
                                        {
                                            if (viewField.fieldDefinition.memberOfClassID == 2)
                                            {
                                                SFieldDefinition fieldDef = FieldData.getFieldDefinition(dc, viewField.fieldDefID);
                                                xml.writeAttribute("ID", "U" + (fieldDef.userFieldIndex + 1)); // 1-based user field ID
                                                xml.writeAttribute("ALTID", "clip[" + viewField.fieldDefinition.identifier + "]");
                                            }
                                            else
                                            {
                                                xml.writeAttribute("ID", "@" + viewField.fieldDefinition.identifier);
                                                String memberOf = ObjectClassData.getClassIdentifierFromClassID(dc, viewField.fieldDefinition.memberOfClassID); // e.g. Clip, Sources etc.
                                                xml.writeAttribute("ALTID", memberOf + "[" + viewField.fieldDefinition.identifier + "]");
                                            }
                                        }

                                        if (viewField.options != null)
                                        {
                                            // Field options must deserialize to a JSON object.
                                            // Only "width" is read back.
                                            JSONObject jsonOtherOptions = (JSONObject) JSONDeserializer.deserialise(viewField.options);
                                            if (jsonOtherOptions.containsKey("width"))
                                                xml.writeAttribute("WIDTH", jsonOtherOptions.getString("width"));
                                        }
                                    }
                                    xml.writeEndTag();
                                }
                            }
                        }
                    }
                }
                xml.writeEndTag();  // eg. </VIEW>
            }

            xml.flush();

            // Insert or replace the views element in <VIEWS>...</VIEWS>
            injectSettingsElement(settings, "VIEWS", xml.getXMLString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("injectViewDefinitions failed: " + ex.toString());
        }
    }

    // Utility methods

    private static void injectSettingsElement(SSettings settings, String tagName, String newElement) throws Exception
    {
        // String match and replace
        String settingsXML = new String(settings.value, "UTF-8");
        // The value is decoded as UTF-8 and re-encoded after replacement. A missing element throws
        // and leaves settings.value unchanged.
        settingsXML = replaceElement(settingsXML, tagName, newElement);
        settings.value = settingsXML.getBytes("UTF-8");
    }

    private static String replaceElement(String xml, String tagName, String newElement)
    {
        // Locate the start tag
        int startElement = xml.indexOf("<" + tagName);
        
        if (startElement == -1)
            throw new RuntimeException("Can't find element '" + tagName + "'");
        
        // Find the closing tag.
        int endElement = xml.indexOf("</" + tagName + ">", startElement);
        if(endElement == -1)
        {
            // didn't find a closing tag, check if it's <Element/>
            int endOfTag = xml.indexOf(">", startElement);
            int selfClose = xml.indexOf("/>", startElement);
            
            // if selfClose is right before the closing >
            if (endOfTag == selfClose + 1)
                endElement = selfClose + "/>".length();
            else
                // still did not find a closing tag
                throw new RuntimeException("Can't find end of element '" + tagName + "'");
        }
        else
        {
            // This moves past the closing tag. For "VIEWS" that is 2 + 5 + 1 = 8 characters of
            // "</VIEWS>".
            endElement += "</".length() + tagName.length() + ">".length();
        }
        
        // Now recombine: the text before the element, the new element, then the text after the element
        return xml.substring(0,  startElement) + newElement + xml.substring(endElement);
    }

}
