/*
 * Turns stored view sets, view definitions and their fields into REST DTOs for one request
 * context. ViewData supplies the shared S* objects. ObjectClassData turns class IDs into class
 * identifiers, and FieldTypes maps field types to JSON names. ViewDefinitionFactory then picks the
 * DTO subclass from viewDefType. The FORM_TYPES table drives form-set lookup. getViewDefinitions
 * reads the static builtInFieldNamesCache of renamed built-in fields and shapes each field
 * according to ViewData.ViewIncludeParams, including event-marker digests.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.logic.LegacyFieldSetManager;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.metadata.BaseViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.dto.metadata.FormDefinition;
import telvabex.catdv.server.restapi.dto.metadata.PanelDefinition;
import telvabex.catdv.server.restapi.dto.metadata.Picklist;
import telvabex.catdv.server.restapi.dto.metadata.ViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.ViewField;
import telvabex.catdv.server.restapi.dto.metadata.ViewSet;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.common.rest.NotFoundException;
import telvabex.util.SetOfInts;
import telvabex.util.caching.CachedValue;

public class ViewManager {
  /**
   * One row of the form-type table: the numeric view definition type, the string name used to ask
   * for it, the view set name that holds those forms, and the object class IDs it applies to.
   */
  public static class FormTypeInfo {
    public int viewDefType;
    public String formType;
    public String viewSetName;
    public Set<Integer> objectClasses;

    public FormTypeInfo(int viewDefType, String formType, String viewSetName, Set<Integer> objectClasses) {
      this.viewDefType = viewDefType;
      this.formType = formType;
      this.viewSetName = viewSetName;
      this.objectClasses = objectClasses;
    }
  }

  /**
   * Scanned in order by both getFormType overloads and by getFormSets, so this order is the order
   * form sets are returned. Each viewDefType and formType is distinct, so each lookup matches at
   * most one row. Only "search" lists classes 2 and 1; the others list only 2.
   */
  public static final FormTypeInfo[] FORM_TYPES = new FormTypeInfo[] {
  new FormTypeInfo(3, "search", "Search Forms", new SetOfInts(2, 1)),
  new FormTypeInfo(7, "navsearch", "Navigation Search Forms", new SetOfInts(2)),
  new FormTypeInfo(4, "upload", "Upload Forms", new SetOfInts(2)),
  new FormTypeInfo(5, "subclip", "Subclip Forms", new SetOfInts(2)),
  new FormTypeInfo(6, "filter", "Filter Sets", new SetOfInts(2)),
  };

  /**
   * Exact, case-sensitive match; an unknown or null name matches nothing and throws
   * IllegalArgumentException instead of returning null.
   */
  public static FormTypeInfo getFormType(String formType) {
    for (FormTypeInfo ft : FORM_TYPES) {
      if (ft.formType.equals(formType)) {
        return ft;
      }
    }
    throw new IllegalArgumentException("Unknown form type '" + formType + "'");
  }

  /**
   * For example, 7 returns the "navsearch" row, while 1 or 2 throw because panels and views have
   * no row in the table.
   */
  public static FormTypeInfo getFormType(int viewDefType) {
    for (FormTypeInfo ft : FORM_TYPES) {
      if (ft.viewDefType == viewDefType) {
        return ft;
      }
    }
    throw new IllegalArgumentException("Unknown view definition type '" + viewDefType + "'");
  }

  public static class ViewDefinitionFactory {
    // Create a ViewDefinition object of the appropriate subclass
    public static BaseViewDefinition createViewDefinition(SViewDefinition srcView, ViewField[] fields,
        String objectClass, boolean includeVisibility) {
      // Type 1 gives a panel and 2 a view; any other value, including the form types 3 to 7, falls
      // through to FormDefinition.
      switch (srcView.viewDefType) {
        case 1:
          return new PanelDefinition(srcView, fields, objectClass, includeVisibility);
        case 2:
          return new ViewDefinition(srcView, fields, objectClass, includeVisibility);
      }
      return new FormDefinition(srcView, fields, objectClass, includeVisibility);
    }
  }

  /**
   * A null adminGroups means no filtering. Otherwise a set is kept only if its visibility rules
   * apply to those groups, so sets without rules are dropped.
   */
  public static List<ViewSet> getViewSets(CatDVRestRequestContext context, int objectClassID, int viewDefType, boolean includeViews, Set<Integer> adminGroups) {
    List<SViewSet> src = ViewData.getViewSets(context, objectClassID, viewDefType, includeViews);
    List<ViewSet> viewSets = new ArrayList<ViewSet>();
    for (SViewSet vs : src) {
      if (adminGroups == null || (vs.visibilityRules != null && vs.visibilityRules.appliesToGroups(adminGroups))) {
        String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, vs.objectClassID);
        viewSets.add(new ViewSet(vs, objectClass));
      }
    }
    return viewSets;
  }

  /**
   * Returns one set for each form-type row whose objectClasses contain objectClassID, in table
   * order. An unmatched class ID gives an empty list.
   */
  public static List<ViewSet> getFormSets(CatDVRestRequestContext context, int objectClassID, boolean includeForms, Set<Integer> adminGroups) {
    // Inject canned form set definitions
    List<ViewSet> formSets = new ArrayList<ViewSet>();
    for (FormTypeInfo ft : FORM_TYPES) {
      if (ft.objectClasses.contains(objectClassID)) {
        // The set is created if it does not exist yet, so this read can add stored view sets.
        SViewSet viewSet = ViewData.getOrCreateFormsViewSet(context, objectClassID, ft.viewSetName, ft.viewDefType);
        // When includeForms is false, viewDefinitions keeps whatever getOrCreateFormsViewSet
        // returned.
        if (includeForms) {
          if (adminGroups != null) {
            // Replaces the list with only the forms whose visibility rules apply to adminGroups,
            // the same rule getViewSets uses for sets.
            viewSet.viewDefinitions = new ArrayList<SViewDefinition>();
            List<SViewDefinition> forms = ViewData.getViewSetViewDefinitions(context, viewSet.ID, new ViewData.ViewIncludeParams());
            for (SViewDefinition vd : forms) {
              if (vd.visibilityRules != null && vd.visibilityRules.appliesToGroups(adminGroups)) {
                viewSet.viewDefinitions.add(vd);
              }
            }
          } else {
            viewSet.viewDefinitions = ViewData.getViewSetViewDefinitions(context, viewSet.ID, new ViewData.ViewIncludeParams());
          }
        }
        String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, viewSet.objectClassID);
        formSets.add(new ViewSet(viewSet, objectClass));
      }
    }
    return formSets;
  }

  public static List<BaseViewDefinition> getViewDefinitions(CatDVRestRequestContext context, int objectClassID, int viewDefType,
      Integer groupID, String viewSetName, ViewData.ViewIncludeParams includeParams) {

    List<SViewDefinition> src;

    // For non-panel types the groupID argument is not used in the lookup, though it still decides
    // canEditLockedFields below.
    if (viewDefType != 1) {
      Set<Integer> groupIDs = PermissionsData.getCurrentGroups(context);
      src = ViewData.getViewDefinitions(context, objectClassID, viewDefType, groupIDs, viewSetName, includeParams);
    } else {
      // Panels are looked up for the given group rather than the current groups
      src = ViewData.getViewDefinitions(context, objectClassID, viewDefType, groupID, viewSetName, includeParams);
    }

    List<BaseViewDefinition> dst = new ArrayList<>();

    // All standard fields can be overridden (renamed) by editing the default field set
    // Collect these name overrides so that it's easy to substitute the overridden name
    // TODO: Consider caching the definitions for each field
    
    Map<String, String> builtInFieldOverrides = builtInFieldNamesCache.getValue();
    // On a cache miss the primary field set is read. If there is none, nothing is cached,
    // overrides stay null and built-in names are left as they are, so the next call tries again.
    if (builtInFieldOverrides == null) {
      LegacyFieldSet defaultFieldSet = LegacyFieldSetManager.getPrimaryFieldSet(context);
      if (defaultFieldSet != null) {
        builtInFieldOverrides = defaultFieldSet.builtInFieldOverrides;
        builtInFieldNamesCache.setValue(builtInFieldOverrides);
      }
    }

    // Fields marked as read-only are ALWAYS read-only, even if the field definition otherwise permits editing
    // Permission 1024 lets locked (non-editable) fields be edited anyway
    
    boolean canEditLockedFields = (groupID != null) && PermissionsData.hasPermission(context, 1024, groupID);

    for (SViewDefinition srcView : src) {
      ViewField[] fields = null;
      // A view with null fields is passed to the factory with a null array, not an empty one.
      if (srcView.fields != null) {
        fields = new ViewField[srcView.fields.size()];
        for (int i = 0; i < fields.length; i++) {
          SViewField vf = srcView.fields.get(i);

          FieldDefinition fieldDef = null;
          ViewField[] fieldsDigest = null;

          // When includeFieldDefs is false, every ViewField gets a null definition and a null
          // digest.
          if (includeParams.includeFieldDefs) {
            if (vf.fieldDefinition != null) {
              String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, vf.fieldDefinition.memberOfClassID);
              String fieldType = FieldTypes.getJsonFieldType(vf.fieldDefinition.fieldType);
              String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, vf.fieldDefinition.valueClassID);
              fieldDef = new FieldDefinition(vf.fieldDefinition, memberOf, fieldType, valueClass, includeParams.includePicklists, includeParams.includePicklistValues, context.getApiVersion());
              
              // If we're accessing the clip catalog, force all editable catalog fields to be uneditable
              boolean isClipCatalogField = objectClassID == 2 && fieldDef.memberOf.equals("catalog");
              // For example, with objectClassID 2 and memberOf "catalog" the result is false even
              // if the field was editable. A locked field (isEditable false) becomes editable only
              // when canEditLockedFields is true, the view field is not read-only and it is not
              // such a catalog field.
              fieldDef.isEditable = (fieldDef.isEditable || canEditLockedFields) && !vf.isReadOnly() && !isClipCatalogField;
            } else if (vf.attributeID != null) {
              // We have a built-in field definition for the given attribute id
              Attribute<?> fieldAttr = StandardAttributes.getAnyAttributeByID(vf.attributeID);
              if (fieldAttr != null) {
                fieldDef = new FieldDefinition(fieldAttr);

                if (builtInFieldOverrides != null) {
                  // Overrides are keyed by the attribute ID, and the value is the replacement
                  // display name.
                  String overriddenName = builtInFieldOverrides.get(fieldAttr.getAttributeID());
                  if (overriddenName != null) {
                    fieldDef.name = overriddenName;
                  }
                }

                // Attach the built-in field's picklist, or just its values, if requested
                if (vf.builtinFieldPicklist != null && (includeParams.includePicklists || includeParams.includePicklistValues)) {
                  // A full Picklist DTO takes precedence. The bare values are attached only when
                  // includePicklistValues is set without includePicklists.
                  if (includeParams.includePicklists) {
                    fieldDef.picklist = new Picklist(vf.builtinFieldPicklist, includeParams.includePicklistValues);
                  } else {
                    fieldDef.values = vf.builtinFieldPicklist.values;
                  }
                }
                
                // Special case to populate event marker fields from definitions
                if (vf.attributeID.equals("TCEVT")) {
                  fieldsDigest = getEventMarkerViewFields(context);
                } 
              }
            }
          }

          // Built with the requested viewDefType rather than srcView.viewDefType.
          fields[i] = new ViewField(viewDefType, vf, fieldDef, fieldsDigest);
        }
      }
      String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, srcView.objectClassID);
      dst.add(ViewDefinitionFactory.createViewDefinition(srcView, fields, objectClass, includeParams.includeVisibility));
    }
    return dst;
  }


  /**
   * Static, so it is shared by every call of getViewDefinitions whatever the context. It holds the
   * override map and reads as null until getViewDefinitions fills it.
   */
  private static CachedValue<Map<String, String>> builtInFieldNamesCache = new CachedValue<>(2);

  /**
   * An unknown ID throws NotFoundException. Unlike getViewDefinitions, fields come from
   * getViewFields, with no edit adjustment, picklists or name overrides, and visibility is always
   * included.
   */
  public static BaseViewDefinition getViewDefinition(CatDVRestRequestContext context, int viewDefinitionID) throws Exception {
    SViewDefinition src = ViewData.getViewDefinition(context, viewDefinitionID);
    if (src == null) {
      throw new NotFoundException(context);
    }
    ViewField[] fields = getViewFields(context, viewDefinitionID, src.viewDefType);
    String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, src.objectClassID);
    return ViewDefinitionFactory.createViewDefinition(src, fields, objectClass, true);
  }


  /**
   * Keeps the order from ViewData.getFields. A field whose attribute ID is not a known standard
   * attribute gets a null definition.
   */
  public static ViewField[] getViewFields(CatDVRestRequestContext context, int viewDefinitionID, int viewDefType) {
    List<SViewField> fieldDefs = ViewData.getFields(context, viewDefinitionID);
    ViewField[] fields = new ViewField[fieldDefs.size()];
    for (int i = 0; i < fields.length; i++) {
      SViewField vf = fieldDefs.get(i);
      FieldDefinition fieldDef = null;
      if (vf.fieldDefinition != null) {
        String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, vf.fieldDefinition.memberOfClassID);
        String fieldType = FieldTypes.getJsonFieldType(vf.fieldDefinition.fieldType);
        String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, vf.fieldDefinition.valueClassID);
        fieldDef = new FieldDefinition(vf.fieldDefinition, memberOf, fieldType, valueClass);
      } else if (vf.attributeID != null) {
        // We have a built-in field definition for the given attribute id
        Attribute<?> fieldAttr = StandardAttributes.getAnyAttributeByID(vf.attributeID);
        if (fieldAttr != null) {
          fieldDef = new FieldDefinition(fieldAttr);
        }
      }
      // fieldDefs.get(i) is the same object as vf.
      fields[i] = new ViewField(viewDefType, fieldDefs.get(i), fieldDef);
    }

    return fields;
  }

  /**
   * Queries field definitions with the int array filter {3} and keeps only those whose field group
   * is visible to this context. Each one is wrapped in a ViewField built from a bare SViewField
   * with viewDefID 0 and type 2.
   */
  private static ViewField[] getEventMarkerViewFields(CatDVRestRequestContext context) {
    // Return a list of marker field definitions of all the user-defined marker fields
    List<SFieldDefinition> markerFields = FieldData.queryFieldDefinitions(context, null, null,
        new int[] { 3 }, false, false, false);
    List<ViewField> eventMarkerFields = new ArrayList<>();
    for (SFieldDefinition markerField : markerFields) {
      if (FieldData.isFieldGroupVisible(context, markerField.fieldGroup)) {
        // Use a cheapo viewField to construct a new FieldDefinition  
        SViewField vf = new SViewField();
        vf.fieldDefID = markerField.ID;
        vf.viewDefID = 0;
        vf.fieldDefinition = markerField;
        String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, vf.fieldDefinition.memberOfClassID);
        String fieldType = FieldTypes.getJsonFieldType(vf.fieldDefinition.fieldType);
        String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, vf.fieldDefinition.valueClassID);
        FieldDefinition fieldDef = new FieldDefinition(vf.fieldDefinition, memberOf, fieldType, valueClass);
        eventMarkerFields.add(new ViewField(2, vf, fieldDef));
      }
    }

    // Gives an empty array when no marker field is visible.
    return eventMarkerFields.toArray(new ViewField[eventMarkerFields.size()]);
  }

}
