/*
 * Turns a field name or full identifier into an Attribute. It either picks a built-in attribute
 * from StandardAttributes or loads a user field's SFieldDefinition through FieldData and wraps it
 * in the subclass for the target object class. A lookup that finds nothing throws RuntimeException
 * instead of returning null. The class also holds the USERTYPE codes that getUserType in Attribute
 * and BaseAttribute return.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SFieldDefinition;

public class Attributes {

    /**
     * Each USERTYPE constant is a distinct code from 0 to 26, and getUserType maps TYPE codes onto
     * a subset of them.
     */
    public static final int USERTYPE_TEXT = 0;
    public static final int USERTYPE_GROUPING = 1;
    public static final int USERTYPE_MULTIGROUPING = 2;
    public static final int USERTYPE_HIERARCHY = 3;
    public static final int USERTYPE_MULTI_HIERARCHY = 4;
    public static final int USERTYPE_DATE = 5;
    public static final int USERTYPE_TIME = 6;
    public static final int USERTYPE_NUMBER = 7;
    public static final int USERTYPE_IDENTIFIER = 8;
    public static final int USERTYPE_CHECKBOX = 9;
    public static final int USERTYPE_MULTI_CHECKBOX = 10;
    public static final int USERTYPE_RADIO = 11;
    public static final int USERTYPE_LINKED_HIERARCHY = 12;
    public static final int USERTYPE_NOT_SHOWN = 13;
    public static final int USERTYPE_MULTILINE = 14;
    public static final int USERTYPE_LINKED_MULTI_HIERARCHY = 15;
    public static final int USERTYPE_AUTO_SUGGEST = 16;
    public static final int USERTYPE_AUTO_SUGGEST_MULTI = 17;
    public static final int USERTYPE_HTML = 18;
    public static final int USERTYPE_CALCULATED = 19;
    public static final int USERTYPE_OBJECT_LINK = 20;
    public static final int USERTYPE_MULTI_OBJECT_LINK = 21;
    public static final int USERTYPE_NO_PUNCTUATION = 22;
    public static final int USERTYPE_REGEX_VALIDATION = 23;
    public static final int USERTYPE_CALCULATED_PICKLIST = 24;
    public static final int USERTYPE_SELECT_BUTTONS = 25;
    public static final int USERTYPE_MULTI_SELECT_BUTTONS = 26;

    /**
     * Accepts three spellings of a clip field, tested in this order: user field ID, native
     * attribute ID, then full identifier.
     */
    public static ClipAttribute getClipAttributeByName(final DataContext dbc, final String field) {

        // This test comes first because an ID like "U12" also matches the native pattern below;
        // "U12" therefore loads user field index 12 as a clip user field. A digit run too long for
        // an int makes parseInt throw NumberFormatException.
        if (Pattern.matches("^U[0-9]+$", field)) {
            // User field
            final int userFieldIndex = Integer.parseInt(field.substring(1));
            final SFieldDefinition fieldDef = FieldData.getFieldDefinitionForUserFieldIndex(dbc, userFieldIndex);
            if (fieldDef == null) {
                throw new RuntimeException("Field Definition '" + field + "' not found");
            }
            return new ClipFieldAttribute(fieldDef, "clip");
        } else if (Pattern.matches("^[A-Z][A-Z0-9]{1,4}$", field)) {
            // Native field, looked up by its attribute ID

            final ClipAttribute attr = StandardAttributes.getClipAttribute(field);
            // Native IDs are 2 to 5 characters, an uppercase letter followed by uppercase letters
            // or digits, such as "AB12"; an unknown ID throws instead of returning null.
            if (attr == null) {
                throw new RuntimeException("Field Definition '" + field + "' not found");
            }
            return attr;

        } else {

            // Anything else, such as a lowercase or dotted name, is parsed as a full identifier,
            // and its isBuiltIn flag chooses the branch.
            final SFieldDefinition.FieldIdentifier fieldIdentifier = SFieldDefinition.parseFieldIdentifier(field);

            if (fieldIdentifier.isBuiltIn) {
                final ClipAttribute attr = StandardAttributes.getClipAttribute(fieldIdentifier.memberOf, fieldIdentifier.identifier);
                if (attr == null) {
                    throw new RuntimeException("Field Definition '" + field + "' not found");
                }
                return attr;
            } else {
                // Custom field
                final int memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(dbc, fieldIdentifier.memberOf);
                // The textual memberOf is first resolved to a class ID, and the definition is
                // looked up within that class; the returned attribute keeps the textual memberOf.
                final SFieldDefinition fieldDef =
                        FieldData.getFieldDefinition(dbc, memberOfClassID, fieldIdentifier.identifier);
                if (fieldDef == null) {
                    throw new RuntimeException("Field Definition '" + field + "' not found");
                }
                return new ClipFieldAttribute(fieldDef, fieldIdentifier.memberOf);
            }
        }
    }

    public static Attribute<?> getAttributeByFullIdentifier(final DataContext dbc, final int objectClassID, final String fieldID) {

        // Unlike getClipAttributeByName, fieldID must be a full identifier, and objectClassID
        // rather than memberOf decides which kind of attribute is built.
        final SFieldDefinition.FieldIdentifier fieldIdentifier = SFieldDefinition.parseFieldIdentifier(fieldID);
        Attribute<?> attr = null;

        if (fieldIdentifier.isBuiltIn) {

            // 1 = catalog, 2 = clip, 100 and above = custom objects
            switch (objectClassID) {

                case 1:
                    // Catalog built-ins are found by identifier alone, while clip built-ins also
                    // use memberOf.
                    attr = StandardAttributes.getCatalogAttribute(fieldIdentifier.identifier);
                    break;
                case 2:
                    attr = StandardAttributes.getClipAttribute(fieldIdentifier.memberOf, fieldIdentifier.identifier);
                    break;
                default:
                    // Class IDs 3 to 99 and negative IDs match no case here, which leaves attr
                    // null so the lookup throws.
                    if (objectClassID >= 100) {
                        attr = StandardAttributes.getCustomObjectAttribute(fieldIdentifier.identifier);
                    }
            }
        } else {

            // Resolve memberof classname to an integer.
            final int classID = ObjectClassData.getClassIDFromClassIdentifier(dbc, fieldIdentifier.memberOf);
            // The definition comes from the class named in the identifier, which may differ from
            // objectClassID; objectClassID only chooses the wrapper subclass.
            final SFieldDefinition sfd = FieldData.getFieldDefinition(dbc, classID, fieldIdentifier.identifier);

            if (sfd != null) {

                switch (objectClassID) {
                    case 1:
                        attr = new CatalogFieldAttribute(sfd, fieldIdentifier.memberOf);
                        break;
                    case 2:
                        attr = new ClipFieldAttribute(sfd, fieldIdentifier.memberOf);
                        break;
                    default:
                        if (objectClassID >= 100) {
                            attr = new CustomObjectFieldAttribute(sfd, fieldIdentifier.memberOf);
                        }
                }
            }
        }

        // Unknown built-ins, missing definitions and unsupported class IDs all arrive here as
        // null.
        if (attr == null) {
            throw new RuntimeException("Attribute not found for field " + fieldID + "'");
        }

        return attr;
    }

    public static ClipAttribute[] getClipFieldAttributes(CatDVRestRequestContext context) {
        // Each non-null definition becomes a clip user field attribute, kept in the order of the
        // definition array.
        SFieldDefinition[] userFields = FieldData.getUserFieldDefinitions(context, false);

        List<ClipAttribute> userFieldAttributes = new ArrayList<ClipAttribute>();

        for (SFieldDefinition userField : userFields) {
            // The array has null gaps where user field indexes are not contiguous.
            if (userField != null) {
                userFieldAttributes.add(new ClipFieldAttribute(userField, "clip"));
            }
        }

        // The backing array is a ClipFieldAttribute[] returned as ClipAttribute[]. This works
        // because every element added is a ClipFieldAttribute; storing any other ClipAttribute
        // subclass into the returned array would throw ArrayStoreException.
        return userFieldAttributes.toArray(new ClipFieldAttribute[userFieldAttributes.size()]);
    }

}
