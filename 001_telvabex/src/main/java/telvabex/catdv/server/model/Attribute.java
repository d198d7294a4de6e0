/*
 * Describes one field of a model object. A built-in field takes its properties from constructor
 * arguments and a flag bitmask; a user field copies them from an SFieldDefinition. Subclasses
 * supply getValue and may override setValue, which otherwise rejects every write. The type code
 * feeds a set of overlapping predicates (grouping, multi, hierarchy, linked, fixed, extensible),
 * and getUserType combines them into one of the USERTYPE codes in Attributes. isFilterable checks
 * a lazily built static set of attribute IDs that all instances share.
 */
package telvabex.catdv.server.model;

import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.server.restapi.logic.FieldTypes;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.util.I18N;

/**
 * Representation of an attribute of a model object.
 * 
 * The main distinction is between user field attributes, which wrap a Field Definition (SFieldDefinition),
 * and "Built-In" field attributes, which are part of the object's class itself.
 *
 */
public abstract class Attribute<T> {

    // field types
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_TIMECODE = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_GROUPING = 4;
    public static final int TYPE_THUMBNAIL = 5;
    public static final int TYPE_OTHER = 6;
    public static final int TYPE_ICON = 7;
    /**
     * This is the only negative type code, and no predicate below accepts it, so getUserType
     * yields USERTYPE_TEXT for it.
     */
    public static final int TYPE_INTERNAL = -1;
    public static final int TYPE_EXTENSIBLE_GROUPING = 8;
    public static final int TYPE_MULTI = 9;
    public static final int TYPE_EXTENSIBLE_MULTI = 10;
    public static final int TYPE_BOOLEAN = 11;
    public static final int TYPE_FIXED_GROUPING = 12;
    public static final int TYPE_FIXED_MULTI = 13;
    public static final int TYPE_HIERARCHY = 14;
    public static final int TYPE_FIXED_HIERARCHY = 15;
    public static final int TYPE_MULTI_HIERARCHY = 16;
    public static final int TYPE_FIXED_MULTI_HIERARCHY = 17;

    public static final int TYPE_USER_DATE = 18;
    public static final int TYPE_USER_TIME = 19;
    public static final int TYPE_USER_NUMBER = 20;
    public static final int TYPE_USER_IDENTIFIER = 21;
    public static final int TYPE_MULTI_CHECKBOX = 22;

    public static final int TYPE_RADIO = 23;

    public static final int TYPE_LINKED_HIERARCHY = 24;
    public static final int TYPE_FIXED_LINKED_HIERARCHY = 25;

    public static final int TYPE_NOT_SHOWN = 26;
    public static final int TYPE_COMPOUND = 27;

    public static final int TYPE_MULTILINE_TEXT = 28;
    public static final int TYPE_LINKED_MULTI_HIERARCHY = 29;
    public static final int TYPE_FIXED_LINKED_MULTI_HIERARCHY = 30;

    public static final int TYPE_AUTO_SUGGEST = 31;
    public static final int TYPE_AUTO_SUGGEST_MULTI = 32;

    public static final int TYPE_HTML_FORMATTED = 33;
    public static final int TYPE_VARIABLE = 34;
    public static final int TYPE_OBJECT_LINK = 35;
    public static final int TYPE_MULTI_OBJECT_LINK = 36;
    public static final int TYPE_USER_NOPUNC = 37;
    public static final int TYPE_USER_REGEX = 38;
    public static final int TYPE_SELECT_BUTTONS = 39;
    public static final int TYPE_MULTI_SELECT_BUTTONS = 40;

    /**
     * Each flag is a distinct power of two so flags can be ORed into the constructor's flags
     * argument; for example 1|4|8 = 13 makes an editable, sortable, queryable attribute that is
     * not nullable, searchable or filterable.
     */
    public static final int FLAG_EDITABLE = 1;
    public static final int FLAG_NULLABLE = 2;
    public static final int FLAG_SORTABLE = 4;
    public static final int FLAG_QUERYABLE = 8;
    public static final int FLAG_SIMPLE_SEARCH = 16;
    public static final int FLAG_FILTER = 32;

    /**
     * The following fields describe the field attribute, mirroring the properties of an SFieldDefinition.
     */
    public String attributeID;
    public String name;
    public String description;
    public String memberOf;
    public String identifier;
    public String jsonType;
    public int length;
    public int type;
    public int queryAttributeID;
    public boolean isBuiltIn;
    public boolean isEditable;
    public boolean isNullable;
    public boolean isSortable;
    public boolean canQuery;
    public boolean canSimpleSearch;
    public boolean canFilter;
    public boolean isList;
    public boolean isMultiValue;
    /**
     * Only the SFieldDefinition constructor sets this, so built-in attributes return null from
     * getFieldDefinition.
     */
    protected SFieldDefinition fieldDefinition;

    public Attribute(final String attributeID, final String name,
                     final int length, final String memberOf, final String jsonName,
                     final String jsonType, final int flags, final int type, final String description) {
        // Delegates with a queryAttributeID of -1, so built-ins made this way return -1 from
        // getRemoteID; the jsonName argument ends up stored as identifier.
        this(attributeID, name, length, memberOf, jsonName, jsonType, flags, type, description, -1);
    }

    public Attribute(final String attributeID, final String name,
                     final int length, final String memberOf, final String identifier,
                     final String jsonType, final int flags, final int type, final String description, final int queryAttributeID) {
        super();
        this.attributeID = attributeID;
        this.name = name;
        this.description = description;
        this.memberOf = memberOf;
        this.identifier = identifier;
        this.jsonType = jsonType;
        this.length = length;
        this.type = type;
        this.queryAttributeID = queryAttributeID;
        // Being built-in makes getFullIdentifier use the dotted form instead of brackets.
        isBuiltIn = true;

        // Each boolean reads one bit of flags, and bits outside the six FLAG values are ignored.
        isEditable = (flags & FLAG_EDITABLE) != 0;
        isNullable = (flags & FLAG_NULLABLE) != 0;
        isSortable = (flags & FLAG_SORTABLE) != 0;
        canQuery = (flags & FLAG_QUERYABLE) != 0;
        canSimpleSearch = (flags & FLAG_SIMPLE_SEARCH) != 0;
        canFilter = (flags & FLAG_FILTER) != 0;

        // A jsonType containing a pipe is looked up as the compound type; jsonType must be
        // non-null because contains is called on it. isList and isMultiValue come from the
        // FieldTypes entry, not from flags.
        final FieldTypes.FieldType ft = FieldTypes.getFieldTypeByJsonType(jsonType.contains("|") ? "compound" : jsonType);
        isList = ft.isList;
        isMultiValue = ft.isMultiValue;
    }

    // Attribute that is not built in
    protected Attribute() {
        // Every other field keeps its Java default (null, 0 or false), so the subclass must fill
        // them in; type 0 matches no TYPE constant.
        isBuiltIn = false;
    }

    // Used as basis for user field attributes that use Field Definitions as source.
    public Attribute(final SFieldDefinition sfd, final String sfdMemberOf) {
        super();
        fieldDefinition = sfd;
        // A user field index of 7 gives "U7", which isUserField accepts; a definition without an
        // index gets "N/A", which it rejects.
        attributeID = fieldDefinition.userFieldIndex != null ? "U" + fieldDefinition.userFieldIndex : "N/A";
        name = sfd.name;
        description = sfd.description;
        memberOf = sfdMemberOf;
        identifier = sfd.identifier;
        jsonType = FieldTypes.getJsonFieldType(sfd.fieldType);
        // User fields report no length.
        length = 0;
        type = sfd.fieldType;

        isEditable = sfd.isEditable;
        isList = sfd.isList;
        isMultiValue = sfd.isMultivalue;
        // Nullability, sorting, querying, searching and filtering are all switched on for user
        // fields, whatever the definition says, while editability, list and multi-value come from
        // the definition.
        isNullable = true;
        isSortable = true;
        canQuery = true;
        canSimpleSearch = true;
        canFilter = true;

        // Query attribute for the user fields of the owning object class
        switch (sfd.memberOfClassID) {
            case 1:
                queryAttributeID = 504;
                break;
            case 2:
                queryAttributeID = 501;
                break;
            case 3:
                queryAttributeID = 505;
                break;
            case 4:
                queryAttributeID = 502;
                break;
            case 5:
                queryAttributeID = 503;
                break;
            case 6:
                queryAttributeID = 506;
                break;
            default:
                // Class IDs 1 to 6 each map to their own ID, and every other class ID shares this
                // default.
                queryAttributeID = 510;
                break;
        }

    }

    public String getAttributeID() {
        return attributeID;
    }

    public int getRemoteID() {
        return queryAttributeID;
    }

    /**
     * Subclasses implement this to read the attribute's value from the given object.
     */
    public abstract Object getValue(T object) throws NullPointerException;

    /**
     * If this attribute supports a write-back function, set the value on the specified object.
     * By default the attribute is read-only and a RuntimeException is thrown.
     * 
     * @param object the object to modify
     * @param value the new value
     */
    public void setValue(final T object, final Object value) {
        // The localized message takes the attribute's name as its argument.
        throw new RuntimeException(I18N.format(ModelMessages.MSG_$1_IS_READ_ONLY, name));
    }

    public Object getDisplayValue(final T object) {
        // Subclasses that format values for display override this; otherwise the raw getValue
        // result is returned.
        return getValue(object);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public int getType() {
        return type;
    }

    public SFieldDefinition getFieldDefinition() {
        return fieldDefinition;
    }

    public int getUserType() {
        // The switch runs first, so types with their own user type never reach the predicate chain
        // below; TYPE_BOOLEAN, for example, which isGrouping also accepts, always yields
        // USERTYPE_CHECKBOX.
        switch (type) {
            case TYPE_BOOLEAN:
                return Attributes.USERTYPE_CHECKBOX;
            case TYPE_USER_DATE:
                return Attributes.USERTYPE_DATE;
            case TYPE_USER_TIME:
                return Attributes.USERTYPE_TIME;
            case TYPE_USER_NUMBER:
                return Attributes.USERTYPE_NUMBER;
            case TYPE_USER_IDENTIFIER:
                return Attributes.USERTYPE_IDENTIFIER;
            case TYPE_MULTI_CHECKBOX:
                return Attributes.USERTYPE_MULTI_CHECKBOX;
            case TYPE_RADIO:
                return Attributes.USERTYPE_RADIO;
            case TYPE_NOT_SHOWN:
                return Attributes.USERTYPE_NOT_SHOWN;
            case TYPE_MULTILINE_TEXT:
                return Attributes.USERTYPE_MULTILINE;
            case TYPE_AUTO_SUGGEST:
                return Attributes.USERTYPE_AUTO_SUGGEST;
            case TYPE_AUTO_SUGGEST_MULTI:
                return Attributes.USERTYPE_AUTO_SUGGEST_MULTI;
            case TYPE_HTML_FORMATTED:
                return Attributes.USERTYPE_HTML;
        }

        // The order of these tests matters because the predicates overlap. TYPE_EXTENSIBLE_MULTI
        // (10) is both extensible and multi-grouping and yields USERTYPE_AUTO_SUGGEST_MULTI.
        // TYPE_FIXED_LINKED_MULTI_HIERARCHY (30) passes the linked, multi-hierarchy, hierarchy and
        // multi-grouping tests, and the first of those to match gives
        // USERTYPE_LINKED_MULTI_HIERARCHY.
        if (isExtensible() && isMultiGrouping()) {
            return Attributes.USERTYPE_AUTO_SUGGEST_MULTI;
        } else if (isExtensible()) {
            return Attributes.USERTYPE_AUTO_SUGGEST;
        } else if (isLinkedHierarchy() && isMultiHierarchy()) {
            return Attributes.USERTYPE_LINKED_MULTI_HIERARCHY;
        } else if (isLinkedHierarchy()) {
            return Attributes.USERTYPE_LINKED_HIERARCHY;
        } else if (isMultiHierarchy()) {
            return Attributes.USERTYPE_MULTI_HIERARCHY;
        } else if (isHierarchy()) {
            return Attributes.USERTYPE_HIERARCHY;
        } else if (isMultiGrouping()) {
            return Attributes.USERTYPE_MULTIGROUPING;
        } else if (isGrouping() && isEditable()) {
            // Reached only for an editable single-value grouping that is not a hierarchy. A
            // non-editable one falls to USERTYPE_TEXT, as do types no test matches, such as
            // TYPE_DATE or TYPE_OBJECT_LINK.
            return Attributes.USERTYPE_GROUPING;
        } else {
            return Attributes.USERTYPE_TEXT;
        }
    }

    public boolean isGrouping() {
        // Hierarchies, multi-groupings and booleans all count as groupings; TYPE_LINKED_HIERARCHY
        // (24), for example, counts through isHierarchy.
        return isSimpleGrouping() || isMultiGrouping() || type == TYPE_BOOLEAN || isHierarchy();
    }

    public boolean isSimpleGrouping() {
        return type == TYPE_GROUPING || type == TYPE_EXTENSIBLE_GROUPING || type == TYPE_FIXED_GROUPING || type == TYPE_RADIO
                || type == TYPE_AUTO_SUGGEST;
    }

    public boolean isMultiGrouping() {
        // Every multi-hierarchy type also counts as a multi-grouping.
        return type == TYPE_MULTI || type == TYPE_EXTENSIBLE_MULTI || type == TYPE_FIXED_MULTI || type == TYPE_MULTI_CHECKBOX
                || type == TYPE_AUTO_SUGGEST_MULTI || isMultiHierarchy();
    }

    public boolean isHierarchy() {
        // Takes in the multi and linked hierarchy variants as well as the two plain hierarchy
        // types.
        return type == TYPE_HIERARCHY || type == TYPE_FIXED_HIERARCHY || isMultiHierarchy() || isLinkedHierarchy();
    }

    public boolean isMultiHierarchy() {
        return type == TYPE_MULTI_HIERARCHY || type == TYPE_FIXED_MULTI_HIERARCHY || type == TYPE_LINKED_MULTI_HIERARCHY
                || type == TYPE_FIXED_LINKED_MULTI_HIERARCHY;
    }

    public boolean isLinkedHierarchy() {
        return type == TYPE_LINKED_HIERARCHY || type == TYPE_FIXED_LINKED_HIERARCHY || type == TYPE_LINKED_MULTI_HIERARCHY
                || type == TYPE_FIXED_LINKED_MULTI_HIERARCHY;
    }

    public boolean isFixedPicklist() {
        // True for six types: fixed grouping, fixed multi, and the four fixed hierarchy variants,
        // including both multi-hierarchy ones.
        return type == TYPE_FIXED_GROUPING || type == TYPE_FIXED_MULTI
                || type == TYPE_FIXED_HIERARCHY || type == TYPE_FIXED_LINKED_HIERARCHY
                || type == TYPE_FIXED_MULTI_HIERARCHY || type == TYPE_FIXED_LINKED_MULTI_HIERARCHY;
    }

    public boolean isExtensible() {
        // Only the two EXTENSIBLE types qualify; the AUTO_SUGGEST types do not, although
        // getUserType maps both groups to the same user types.
        return type == TYPE_EXTENSIBLE_GROUPING || type == TYPE_EXTENSIBLE_MULTI;
    }

    public String getFullIdentifier() {
        if (isBuiltIn) {
            // With memberOf "clip" and identifier "notes", a built-in gives "clip.notes" and a
            // user field gives "clip[notes]".
            return memberOf + "." + identifier;
        } else {
            return memberOf + "[" + identifier + "]";
        }
    }

    /**
     * Static, so the set is built once and shared by every Attribute instance; it stays null until
     * the first isFilterable call.
     */
    private static Set<String> filterableAttributes = null;

    public boolean isFilterable() {
        // The set holds only the IDs from StandardAttributes.filterableAttributes, so the result
        // does not depend on this attribute's canFilter flag.
        if (filterableAttributes == null) {
            filterableAttributes = new HashSet<>();

            for (ClipAttribute filterableAttribute : StandardAttributes.filterableAttributes) {
                filterableAttributes.add(filterableAttribute.attributeID);
            }
        }

        return filterableAttributes.contains(attributeID);
    }

    public Boolean isKeptSorted() {
        return false;
    }

    public Boolean isAuto() {
        // Only extensible attributes count as auto.
        return isExtensible();
    }

    public static boolean isUserField(final String attributeID) {
        // "U12" and "U1a" pass, because only the second character is checked for a digit; "U" and
        // "UX" fail, and a null argument throws NullPointerException.
        return attributeID.startsWith("U") && attributeID.length() > 1 && Character.isDigit(attributeID.charAt(1));
    }

}
