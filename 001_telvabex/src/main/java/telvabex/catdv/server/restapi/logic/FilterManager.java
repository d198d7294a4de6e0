/*
 * Builds the list of filter choices shown for a list of clips and applies a filter string to such
 * a list. getFilters first checks for a view of filters; if one exists, only the fields it names
 * are offered, in its order, and each may have more values. For each built-in entry in
 * FILTER_FIELDS it reads values from the clips by reflection through getAllValues, turns them into
 * FilterValue trees with one of the build methods, and keeps the filter only if the number of
 * distinct values falls in range. buildUserFieldFilters then adds filters for user-defined clip
 * fields. filter and filterHiddenClips return new lists and leave the input list unchanged.
 */
package telvabex.catdv.server.restapi.logic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.dto.metadata.BaseViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.dto.metadata.ViewField;
import telvabex.catdv.server.restapi.dto.query.Filter;
import telvabex.catdv.server.restapi.dto.query.FilterValue;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.util.ByRef;
import telvabex.util.DateTime;

/**
 * Dynamically generates filters for list of clips.
 */
public class FilterManager {

    // Maximum number of distinct values for a filter to be returned; filters
    // explicitly listed in a "Filters" view may have four times as many.
    private static final int MAX_FILTER_VALUES = 64; 
    /**
     * Equals 256. Both limits are exclusive upper bounds: a filter is kept only while its
     * distinct-value count is strictly below the limit in force.
     */
    private static final int MAX_FILTER_SET_FILTER_ITEMS = MAX_FILTER_VALUES * 4;
    /**
     * Applies only to user-defined field values. A longer value drops the whole field's filter
     * unless the view of filters names that field.
     */
    private static final int MAX_FILTER_VALUE_LENGTH = 42;

    /**
     * Local codes that pick the value collector and builder in getFilters' switch. The field types
     * compared in buildUserFieldFilters come from field definitions instead and are a separate set
     * of numbers.
     */
    private static final int FIELD_TYPE_TEXT = 1;
    private static final int FIELD_TYPE_NUMBER = 2;
    private static final int FIELD_TYPE_BOOL = 3;
    private static final int FIELD_TYPE_DATE = 4;
    private static final int FIELD_TYPE_FORMAT = 5;
    private static final int FIELD_TYPE_USER = 6;
    private static final int FIELD_TYPE_CATALOG = 7;
    private static final int FIELD_TYPE_GROUP = 8;
    private static final int FIELD_TYPE_CLIP_TYPE = 9;
    private static final int FIELD_TYPE_ASPECT_RATIO = 10;

    /**
     * One built-in filter: the label sent to the client, a selector path that getAllValues
     * resolves by reflection ("object.field" or "clip.field"), and a type code from the constants
     * above.
     */
    private static class FilterInfo
    {
        public String name;
        public String field;
        public int fieldType;
        
        public FilterInfo(String name, String field, int fieldType) {
            this.name = name;
            this.field = field;
            this.fieldType = fieldType;
        }
    }
    
    /**
     * The result follows this order unless a view of filters reorders it. Each field string must
     * name a public field reachable from Clip, or getAllValues throws.
     */
    private static final FilterInfo[] FILTER_FIELDS = new FilterInfo[] {
        new FilterInfo("Aspect Ratio", "media.aspectRatio", FIELD_TYPE_ASPECT_RATIO), 
        new FilterInfo("Audio", "media.audioFormat", FIELD_TYPE_FORMAT), 
        new FilterInfo("Bin", "clip.bin", FIELD_TYPE_TEXT),
        new FilterInfo("Catalog", "catalog.name", FIELD_TYPE_CATALOG),
        new FilterInfo("Catalog Group", "catalog.groupID", FIELD_TYPE_GROUP),
        new FilterInfo("Clip Owner", "clip.userID", FIELD_TYPE_USER),
        new FilterInfo("Date", "clip.recordedDate", FIELD_TYPE_DATE), 
        new FilterInfo("Format", "clip.format", FIELD_TYPE_FORMAT),
        new FilterInfo("Hidden", "clip.hidden", FIELD_TYPE_BOOL), 
        new FilterInfo("Import Date", "importSource.importedDate", FIELD_TYPE_DATE), 
        new FilterInfo("Marked", "clip.marked", FIELD_TYPE_BOOL), 
        new FilterInfo("Orientation", "clip.orientation", FIELD_TYPE_NUMBER),
        new FilterInfo("Rating", "clip.rating", FIELD_TYPE_NUMBER),
        new FilterInfo("Status", "clip.status", FIELD_TYPE_TEXT),
        new FilterInfo("Tape", "clip.tape", FIELD_TYPE_TEXT),
        new FilterInfo("Type", "clip.typeID", FIELD_TYPE_CLIP_TYPE),
        new FilterInfo("Video", "media.videoFormat", FIELD_TYPE_FORMAT)
    };

    
    /**
     * Get all available filters for a list of clips.
     */
    public static List<Filter> getFilters(CatDVRestRequestContext context,
            List<Clip> clips) throws Exception
    {
        // filterSetFields keeps the view's field order for the final reordering, and
        // filterSetFieldsSet gives fast membership tests. Both are either null together or set
        // together, so a null check on either one means no view was found.
        List<Filter> filters = new ArrayList<Filter>();
        List<String> filterSetFields = null;
        Set<String> filterSetFieldsSet = null;

        // If there is a corresponding "Filters" view then we don't return
        // all available filters, we just return the filters in that view.
        ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
        includeParams.includeFields = true;
        includeParams.includeFieldDefs = true;
        // Only the first definition returned is used. Its fields give the UIDs that both built-in
        // selectors and "clip[identifier]" user-field keys are matched against.
        List<BaseViewDefinition> filterDefinitions = ViewManager.getViewDefinitions(context, 
                2, 6, null, null, includeParams);
        if (filterDefinitions.size() > 0)
        {
            filterSetFieldsSet = new HashSet<String>();
            filterSetFields = new ArrayList<String>();
            BaseViewDefinition filtersDefinition = filterDefinitions.get(0);
            for (ViewField filterField : filtersDefinition.fields)
            {
                String filterableField = filterField.fieldDefinition.getUID();
                filterSetFields.add(filterableField);
                filterSetFieldsSet.add(filterableField);
            }
        }

        // Each matching built-in filter gets a fresh counter that its build method increments once
        // per distinct value kept. The count decides below whether the filter is offered.
        for (FilterInfo filterInfo : FILTER_FIELDS)
        {
            // Use this filter if it was included in a "Filters" view definition.
            // We allow 4 times as many values to be returned for filters in a
            // "Filters" view - they are being explicity defined.
            if (filterSetFieldsSet == null || filterSetFieldsSet.contains(filterInfo.field))
            {
                // Passed by reference so the build methods can report the count while returning
                // only the value array.
                ByRef<Integer> numDistinctValues = new ByRef<Integer>(0);
                Filter filter;
                switch (filterInfo.fieldType)
                {
                    // User and group ids are read as Integer and shown by name. The "eq" value is
                    // the id as a string, for example id 7 becomes value "7".
                    case FIELD_TYPE_USER:
                        List<FilterValue> userValues = getAllUsers(context, clips, filterInfo.field);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "eq", buildFilter(userValues, numDistinctValues));
                        break;
                        
                    case FIELD_TYPE_GROUP:
                        List<FilterValue> groupValues = getAllGroups(context, clips, filterInfo.field);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "eq", buildFilter(groupValues, numDistinctValues));
                        break;
    
                    case FIELD_TYPE_CATALOG:
                        List<FilterValue> catalogValues = getAllCatalogs(clips);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "eq", buildFilter(catalogValues, numDistinctValues));
                        break;
                        
                    // Each value carries a comma-separated list of type ids, hence "isOneOf"
                    // rather than "eq".
                    case FIELD_TYPE_CLIP_TYPE:
                        List<FilterValue> clipTypeValues = getAllClipTypes(context, clips);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "isOneOf", buildFilter(clipTypeValues, numDistinctValues));
                        break;
    
                    // Aspect ratios and dates produce lower and upper bounds, so these filters use
                    // "between".
                    case FIELD_TYPE_ASPECT_RATIO:
                        List<FilterValue> aspectRatioValues = getAllAspectRatios(clips);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "between", buildFilter(aspectRatioValues, numDistinctValues));
                        break;
                    
                    case FIELD_TYPE_BOOL:
                        List<FilterValue> boolValues = getAllBooleanValues(clips, filterInfo);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "eq", buildFilter(boolValues, numDistinctValues));
                        break;
                        
                    // Dates become a year, month and day tree. The counter counts distinct
                    // formatted days, not tree nodes.
                    case FIELD_TYPE_DATE:
                        List<DateTime> dateValues = getAllDates(clips, filterInfo.field);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "between", buildDateFilter(dateValues, numDistinctValues));
                        break;
                        
                    case FIELD_TYPE_FORMAT:
                        List<String> formatValues = getAllTextValues(clips, filterInfo.field);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "startsWith", buildFormatFilter(formatValues, numDistinctValues));
                        break;
                    
                    // Numbers are converted to strings and sorted as text, so "10" comes before
                    // "2" in the list of choices.
                    case FIELD_TYPE_NUMBER:
                        List<String> numericValues = getAllNumericValues(clips, filterInfo.field);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "eq", buildTextFilter(numericValues, numDistinctValues));
                        break;
                        
                    // Any unknown type code falls through to the text handling.
                    default:
                    case FIELD_TYPE_TEXT:
                        List<String> textValues = getAllTextValues(clips, filterInfo.field);
                        filter = new Filter(filterInfo.name, filterInfo.field, 
                                "startsWith", buildTextFilter(textValues, numDistinctValues));
                        break;
                }
                
                // Keeps only filters that offer a real choice. With no view, 1 distinct value is
                // dropped and 2 to 63 are kept; with a view, up to 255 are kept. The user-field
                // filters are appended after this loop and use the same limits.
                if (numDistinctValues.value > 1 && numDistinctValues.value < 
                        (filterSetFields != null ? MAX_FILTER_SET_FILTER_ITEMS : MAX_FILTER_VALUES))
                    filters.add(filter);
            }
        }

        // Add filters for any user-defined fields in data.
        filters.addAll(buildUserFieldFilters(context, clips, filterSetFieldsSet));

        // If we had a "Filters" view, then a new list of filters based 
        // on previous filters but in the same order as the view.
        if (filterSetFields != null)
        {
            // Rebuilds the list in the view's field order. If two filters share a field, the later
            // one wins in the lookup.
            Map<String, Filter> filterLookup = new HashMap<String, Filter>();
            for (Filter filter : filters)
                filterLookup.put(filter.field, filter);
            
            filters = new ArrayList<Filter>();
            for (String field : filterSetFields)
            {
                // View fields that produced no filter, for example because they had too few or too
                // many values, are silently omitted.
                Filter filter = filterLookup.get(field);
                if (filter != null)
                    filters.add(filter);
            }
        }

        return filters;
    }
    
    
    /**
     * Filter list of clips using specified filter string.
     */
    public static List<Clip> filter(CatDVRestRequestContext context, 
            String filters, List<Clip> clips) throws Exception
    {
        // Parses the filter string once, then tests it against each clip. Matching clips keep
        // their original order.
        FilterQuery filterQuery = new FilterQuery(context, filters);
        
        List<Clip> filteredClips = new ArrayList<Clip>();
        for (Clip clip : clips)
        {
            // Any exception from matching propagates and aborts the whole call.
            if (filterQuery.matches(clip))
                filteredClips.add(clip);
        }
        return filteredClips;
    }
    
    
    
    /**
     * Remove clips marked with "hidden" = true from a list of clips.
     */
    public static List<Clip> filterHiddenClips(List<Clip> clips)
    {
        // Builds a new list of the clips whose hidden flag is false, in their original order.
        List<Clip> filteredClips = new ArrayList<Clip>();
        for (Clip clip : clips)
        {
            if (!clip.hidden)
                filteredClips.add(clip);
        }
        return filteredClips;
    }


    
    //--- User-defined fields ------------------------------------------------
    
    private static class UserFieldInfo {
        /**
         * Aggregate for one user field across all clips: name and type come from the field
         * definition, and the distinct values come from the clip data.
         */
        public String name;
        public int fieldType;
        /**
         * A TreeSet keeps values unique and sorted, so the filter's values come out in string
         * order without a separate sort.
         */
        public SortedSet<String> distinctValues = new TreeSet<String>(); 
        public boolean isMultivalue = false;
        /**
         * Once set, this stays set: later clips add no values and the field gets no filter.
         */
        public boolean rejected = false;
        /**
         * Exempts the field from the length limit. When a view exists, the membership check on
         * entry already makes this true for every field that has a definition.
         */
        public boolean explicitlyIncluded = false;
    }

    
    /**
     * Analyse list of clips, extract all user-defined fields, build filters for each field.
     * Version specific code needed to get user-defined fields from clip.
     */
    private static List<Filter> buildUserFieldFilters(CatDVRestRequestContext context, 
               List<Clip> clips, Set<String> filterableFields)
    {
        // Get unique fields - field names and sorted list of distinct values
        // for each field identifier.
        Map<String, UserFieldInfo> userFieldInfoLookup = new HashMap<String, UserFieldInfo>();
        // The first pass gathers distinct values per user-field identifier across all clips. The
        // second pass turns each surviving field into one filter.
        int numClips = clips.size();
        for (Clip clip : clips)
        {
            // Obtain user-defined fields from clip object (differs between API versions)
            // and get list of values for each field (fields can be multi-value).
            MetadataFields userFields = context.getApiVersion() <= 7 ? clip.userFields : clip.fields;
            if (userFields != null)
            {
                for (String userFieldIdentifier : userFields.getMemberNames())
                {
                    // With a view, only user fields listed as "clip[identifier]" are examined at
                    // all. Without a view, every user field on every clip is considered.
                    if (filterableFields == null || filterableFields.contains("clip[" + userFieldIdentifier + "]"))
                    {
                        Object objValue = userFields.get(userFieldIdentifier);
                        String[] values;
                        // Normalises to an array: a multi-value field already arrives as String[],
                        // a single value is converted with toString, and null becomes one empty
                        // string. That empty string then counts as a distinct value.
                        if (objValue != null)
                        {
                            if (objValue instanceof String[])
                                values = (String[])objValue;
                            else
                                values = new String[] { objValue.toString() };
                        }
                        else
                            values = new String[] { "" };
        
                        //  Get unique information for this field.
                        UserFieldInfo userFieldInfo = userFieldInfoLookup.get(userFieldIdentifier);
                        // The field definition is looked up only the first time an identifier is
                        // seen. Later clips reuse the cached info, including a rejection.
                        if (userFieldInfo == null)
                        {
                            // Get unique information for this field.
                            userFieldInfo = new UserFieldInfo();
                            userFieldInfoLookup.put(userFieldIdentifier, userFieldInfo);
    
                            // Filter is applicable if user field identifier matches one of the schema's user fields.
                            SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(
                                    context, 2, userFieldIdentifier);
                            // Identifiers with no schema definition are rejected, so data fields
                            // that are not in the schema never produce a filter.
                            if (fieldDefinition != null)
                            {
                                userFieldInfo.name = fieldDefinition.name;
                                userFieldInfo.fieldType = fieldDefinition.fieldType;
                                userFieldInfo.isMultivalue = fieldDefinition.isMultivalue;
                                userFieldInfo.explicitlyIncluded = filterableFields != null && 
                                        filterableFields.contains("clip[" + userFieldIdentifier + "]");
                            }
                            else
                                userFieldInfo.rejected = true;
                        }
    
                        // Build distinct set of values for this field (as long as they won't be rejected).
                        if (!userFieldInfo.rejected)
                        {
                            // The length is checked before trimming, but the trimmed value is
                            // stored. For example, a 43-character value rejects the field, and "
                            // a " is stored as "a", merging with a plain "a".
                            for (String value : values)
                            {
                                // We won't support filters on text field values longer
                                // than 42 characters since long text values make filter UI confusing.
                                if (value.length() > MAX_FILTER_VALUE_LENGTH && !userFieldInfo.explicitlyIncluded)
                                    userFieldInfo.rejected = true;
                                else
                                    userFieldInfo.distinctValues.add(value.trim());
                            }
                        }
                    }
                }
            }
        }

        // Build filters from field name/value collections.
        List<Filter> filters = new ArrayList<Filter>();
        // Iteration follows HashMap order, so without a view the user-field filters come out in no
        // defined order.
        for (String userFieldIdentifier : userFieldInfoLookup.keySet())
        {
            UserFieldInfo userFieldInfo = userFieldInfoLookup.get(userFieldIdentifier);

            // If total number of unique values exceeds maximum, we don't show a filter for the field.
            int numDistinctValues = userFieldInfo.distinctValues.size();
            // Uses the same exclusive range as the built-in filters: more than 1 value and fewer
            // than 64, or fewer than 256 when a view exists.
            if (!userFieldInfo.rejected && numDistinctValues > 1 && numDistinctValues < 
                    (filterableFields != null ? MAX_FILTER_SET_FILTER_ITEMS : MAX_FILTER_VALUES))
            {
                // Build filter from name/value, assumes no quotes in values (no escaping of quotes).
                Filter filter;
                // Field types 5 and 27 are handled as dates: each distinct string is parsed as an
                // ISO date-time and grouped into a year, month and day tree. A null counter is
                // passed because the count is already known.
                if (userFieldInfo.fieldType == 5 || userFieldInfo.fieldType == 27)
                {
                    // User field is date.
                    List<DateTime> dateValues = new ArrayList<DateTime>();
                    for (String value : userFieldInfo.distinctValues)
                        dateValues.add(DateTime.parseISODateTime(value));
                    filter = new Filter(userFieldInfo.name, "clip[" + userFieldIdentifier + "]", 
                            "between", buildDateFilter(dateValues, null));
                }
                else
                {
                    List<FilterValue> filterValues = new ArrayList<FilterValue>();
                    for (String value : userFieldInfo.distinctValues)
                        filterValues.add(new FilterValue(value, value));
    
                    // Multi-value fields match when any of their values equals the choice, so they
                    // use "includes"; single-value fields use "startsWith". Each value serves as
                    // both label and match value.
                    String filterOp = userFieldInfo.isMultivalue ? 
                            "includes" : "startsWith";
                    filter = new Filter(userFieldInfo.name, "clip[" + userFieldIdentifier + "]", 
                            filterOp, filterValues.toArray(new FilterValue[filterValues.size()]));
                }
                filters.add(filter);
            }
        }

        return filters;
    }
    


    //--- All Users ----------------------------------------------------------
    
    /**
     * Build all users hierarchy.
     */
    private static List<FilterValue> getAllUsers(DataContext context,
            List<Clip> clips, String fieldSelector) throws Exception
    {
        // Produces one entry per clip that has a value. Duplicates are removed later by
        // buildFilter, which merges entries whose names are equal.
        List<FilterValue> users = new ArrayList<FilterValue>();
        List<Object> userIds = getAllValues(clips, fieldSelector); 
        for (Object value : userIds)
        {
            users.add(new FilterValue(PermissionsData.getUserName(context, (Integer)value), value.toString()));
        }
        return users;
    }


    
    //--- All Groups ---------------------------------------------------------
    
    /**
     * Build all groups hierarchy.
     */
    private static List<FilterValue> getAllGroups(DataContext context,
            List<Clip> clips, String fieldSelector) throws Exception
    {
        // Same scheme as getAllUsers, but the ids are resolved to group names.
        List<FilterValue> groups = new ArrayList<FilterValue>();
        List<Object> groupIds = getAllValues(clips, fieldSelector); 
        for (Object value : groupIds)
        {
            groups.add(new FilterValue(PermissionsData.getGroupName(context, (Integer)value), value.toString()));
        }
        return groups;
    }


    
    //--- All Clip Types -----------------------------------------------------
    
    /**
     * Build all clip types hierarchy.
     */
    private static List<FilterValue> getAllClipTypes(DataContext context,
            List<Clip> clips) throws Exception
    {
        // Adds one entry per clip, so a clip type appears as often as clips of that type.
        // buildFilter later collapses entries with the same display name.
        List<FilterValue> groups = new ArrayList<FilterValue>();

        // Build list of clip types.
        for (Clip clip : clips)
        {
            // For clip subtype (marker-only clip) we use type of "clip".
            String clipType = clip.type.equals("subclip") ? "clip" : clip.type; 

            // A "subclip" clip is looked up as "clip", so it shares that type's ids and display
            // name.
            short[] typeIDs = ClipType.getTypeIds(clipType);
            // Joins the ids with commas and no spaces. For example, ids a, b and c give "a,b,c",
            // the value list used by the "isOneOf" operator.
            StringBuilder csv = new StringBuilder();
            for (int i=0; i < typeIDs.length; i++)
            {
                if (i > 0)
                    csv.append(',');
                csv.append(typeIDs[i]);
            }
            groups.add(new FilterValue(ClipType.getDisplayName(clipType), csv.toString()));
        }
        return groups;
    }


    
    //--- All Catalogs -------------------------------------------------------
    
    /**
     * Build all catalogs hierarchy.
     */
    private static List<FilterValue> getAllCatalogs(List<Clip> clips) throws Exception
    {
        // Catalog names serve as both label and value. Clips without a catalog or without a
        // catalog name are skipped.
        List<FilterValue> catalogs = new ArrayList<FilterValue>();
        for (Clip clip : clips)
        {
            if (clip.catalog != null && clip.catalog.name != null)
                catalogs.add(new FilterValue(clip.catalog.name, clip.catalog.name));
        }
        return catalogs;
    }

    

    //--- All Aspect Ratios --------------------------------------------------

    /**
     * Build all aspect ratios hierarchy.
     */
    private static List<FilterValue> getAllAspectRatios(List<Clip> clips) throws Exception
    {
        List<FilterValue> aspectRatios = new ArrayList<FilterValue>();
        for (Clip clip : clips)
        {
            if (clip.media != null && clip.media.aspectRatio != null)
            {
                float aspectRatio = clip.media.aspectRatio;
                String aspectRatioName = SourceMedia.formatAspectRatio(aspectRatio);
                // The range runs from 0.0001 below to 0.0001 above the stored float, so "between"
                // matches ratios equal to this one despite float rounding. For example, 1.5 gives
                // bounds of about 1.4999 and 1.5001.
                aspectRatios.add(new FilterValue(aspectRatioName, Float.toString(aspectRatio - 0.0001f), 
                        Float.toString(aspectRatio + 0.0001f)));
            }
        }
        return aspectRatios;
    }



    //--- All Boolean/Selector Values ----------------------------------------
    
    /**
     * Build all boolean values.
     */
    private static List<FilterValue> getAllBooleanValues(List<Clip> clips,
            FilterInfo filterInfo) throws Exception
    {
        // Produces a true or false entry per clip. The labels are the filter name or "Not " plus
        // the name, and the values are "true" or "false".
        List<FilterValue> users = new ArrayList<FilterValue>();
        List<Object> userIds = getAllValues(clips, filterInfo.field); 
        for (Object value : userIds)
        {
            // Assumes the selected field holds a Boolean. A value of another type fails the cast.
            boolean isTrue = (Boolean)value;
            
            users.add(new FilterValue(isTrue ? filterInfo.name : "Not " + filterInfo.name, value.toString()));
        }
        return users;
    }


    
    //--- All Dates ----------------------------------------------------------
    
    /**
     * Get all date/times.
     */
    private static List<DateTime> getAllDates(List<Clip> clips, 
            String fieldSelector) throws Exception
    {
        // The selected field must hold a Long number of milliseconds. Each value is wrapped in a
        // DateTime for grouping.
        List<DateTime> dates = new ArrayList<DateTime>();
        List<Object> dateTimes = getAllValues(clips, fieldSelector); 
        for (Object value : dateTimes)
        {
            dates.add(new DateTime((Long)value));
        }
        return dates;
    }


    
    //--- All Text Values ----------------------------------------------------

    /**
     * Get all text values.
     */
    private static List<String> getAllTextValues(List<Clip> clips, 
            String fieldSelector) throws Exception
    {
        // Casts each value to String, so the selected field must hold text.
        List<String> textValues = new ArrayList<String>();
        List<Object> textsLists = getAllValues(clips, fieldSelector); 
        for (Object value : textsLists)
            textValues.add((String)value);
        return textValues;
    }


    
    //--- All Numeric Values -------------------------------------------------

    /**
     * Get all numeric values.
     */
    private static List<String> getAllNumericValues(List<Clip> clips, 
            String fieldSelector) throws Exception
    {
        // Uses toString rather than a cast, so any non-null value type is accepted.
        List<String> textValues = new ArrayList<String>();
        List<Object> textsLists = getAllValues(clips, fieldSelector); 
        for (Object value : textsLists)
            textValues.add(value.toString());
        return textValues;
    }


    
    //--- All Values ---------------------------------------------------------
    
    /**
     * Get all values from list of clips for an identifier.
     */
    private static List<Object> getAllValues(List<Clip> clips, 
            String fieldSelector) throws Exception
    {
        // Resolves the selector to one or two public fields with Class.getField. For example,
        // "media.aspectRatio" reads Clip.media and then aspectRatio on that field's declared type,
        // while "clip.bin" reads Clip.bin directly. An unknown name throws NoSuchFieldException.
        Field childObjectField = null;
        Field clipField;
        int dotIndex = fieldSelector.indexOf('.');
        if (dotIndex != -1)
        {
            // "object.field" selects a sub-group of a clip - a string name 
            // to selected Clip child object and then the field in that object.
            String clipFieldName = fieldSelector.substring(0, dotIndex);
            String childObjecFieldName = fieldSelector.substring(dotIndex+1);
            
            // The prefix "clip" means the clip itself, so the part after the dot is read from Clip
            // directly.
            if (!clipFieldName.equals("clip"))
            {
                clipField = Clip.class.getField(clipFieldName);
                childObjectField = clipField.getType().getField(childObjecFieldName);
            }
            else
                clipField = Clip.class.getField(childObjecFieldName);
        }
        else
        {
            // Just use a simple field on a clip.
            clipField = Clip.class.getField(fieldSelector);
        }
        
        // Return values matching field from supplied clips.
        List<Object> values = new ArrayList<Object>();
        for (Clip clip : clips)
        {
            Object value = null;
            
            // Clips whose child object is null, such as a clip with no media, contribute nothing
            // rather than failing.
            if (childObjectField == null)
                value = clipField.get(clip);
            else
            {
                Object childObject = clipField.get(clip);
                if (childObject != null)
                    value = childObjectField.get(childObject);
            }
            
            // Null values are dropped, so the result can be shorter than the clip list and never
            // contains null.
            if (value != null)
                values.add(value);
        }
        
        return values;
    }


    
    //--- Build filter methods -----------------------------------------------
    
    /**
     * Build a filter.
     */
    private static FilterValue[] buildFilter(
            List<FilterValue> values, final ByRef<Integer> numDistinctValues)
    {
        // Sorts the caller's list in place by name, then keeps the first entry of each run of
        // equal names and skips names that are blank after trimming. For example, names "B", "A",
        // "A" and " " give ["A", "B"] and add 2 to the counter.
        List<FilterValue> filterValues = new ArrayList<FilterValue>();
        
        // Sort data.
        Collections.sort(values, new Comparator<FilterValue>() {
            @Override
            public int compare(FilterValue value1, FilterValue value2) {
                // Comparison is by display name only, so two entries with the same name but
                // different values collapse to whichever sorts first.
                return value1.name.compareTo(value2.name);
            }
        });
        
        // Combine multiple values into one that have the same name.
        String lastName = null;
        for (FilterValue value : values)
        {
            // Works only because the list is sorted, since duplicates are detected by comparing
            // with the previous kept name alone.
            if (value != null && value.name.trim().length() != 0 && !value.name.equals(lastName))
            {
                numDistinctValues.value++;
                lastName = value.name;
                filterValues.add(value);
            }
        }
        
        return filterValues.toArray(new FilterValue[filterValues.size()]);
    }


    
    /**
     * Build a textual filter (no compound values).
     */
    private static FilterValue[] buildTextFilter(List<String> values,
            ByRef<Integer> numDistinctValues)
    {
        // Sorts the caller's list in place, then emits one entry per distinct, non-blank string,
        // with the string used as both label and value. The counter rises once per entry kept.
        List<FilterValue> filterValues = new ArrayList<FilterValue>();
        
        // Sort data.
        Collections.sort(values);
        
        // Combine multiple values into one that have the same name.
        String lastValue = null;
        for (String value : values)
        {
            // Blank strings are skipped and do not count, unlike in user-field filters, where an
            // empty value counts as distinct.
            if (value != null && value.trim().length() != 0 && !value.equals(lastValue))
            {
                numDistinctValues.value++;
                lastValue = value;
                filterValues.add(new FilterValue(value, value));
            }
        }
        
        return filterValues.toArray(new FilterValue[filterValues.size()]);
    }


    
    /**
     * Build a date filter using years, months and days.
     */
    private static FilterValue[] buildDateFilter(List<DateTime> dates,
            ByRef<Integer> numDistinctValues)
    {
        // Sort data.
        Collections.sort(dates, new Comparator<DateTime>() {
            @Override
            public int compare(DateTime date1, DateTime date2) {
                return date1.compareTo(date2);
            }
        });
        
        // Returns only the year nodes. Each year holds month nodes, and each month holds day
        // nodes, all with start and end times in milliseconds. For example, two days in one month
        // and one day in the next year give two year nodes, the first with one month of two days.
        List<FilterValue> filterValues = new ArrayList<FilterValue>();

        // Generate filter structure.
        String currentDate = null, currentMonth = null, currentYear = null;
        FilterValue monthNode = null, yearNode = null;
        for (DateTime date : dates)
        {
            if (date == null)
                continue;

            // Days are compared by their string in the server's configured date format, so two
            // times on the same day produce one day node.
            String dateStr = date.format(DateTime.getJavaFormatString(
                    ServerSettings.getDateTimeFormat(), false));
            // This skip relies on the earlier sort: equal days are adjacent, so comparing with the
            // previous day's string is enough.
            if (dateStr.equals(currentDate))
                continue;
            currentDate = dateStr;
            if (numDistinctValues != null)
                numDistinctValues.value++;
            
            // Create new date node.
            int y = date.getYear(), m = date.getMonth(), d = date.getDay();
            // The day's range runs from hour 0 to hour 24 of that date, built from its year, month
            // and day parts.
            DateTime start = new DateTime(y, m, d, 0, 0, 0);
            DateTime end = new DateTime(y, m, d, 24, 0, 0);
            String label = dateStr;
            FilterValue dateNode = new FilterValue(label,
                    Long.toString(start.getMilliseconds()), 
                    Long.toString(end.getMilliseconds()));
            
            // Start new month node as required.
            String month = date.getMonthName();
            // A new month node starts when either the month name or the year changes. This keeps
            // the same month in two different years apart.
            if (!month.equals(currentMonth) || !Integer.toString(y).equals(currentYear))
            {
                start = new DateTime(y, m, 1, 0, 0, 0);
                // A December month ends at the first of January of the following year, not at a
                // thirteenth month.
                end = m == 12 ? new DateTime(y+1, 1, 1, 0, 0, 0) : 
                    new DateTime(y, m+1, 1, 0, 0, 0);
                monthNode = new FilterValue(month,
                        Long.toString(start.getMilliseconds()), 
                        Long.toString(end.getMilliseconds()));
                currentMonth = month;
                
                // Start new year node as required.
                String year = Integer.toString(y);
                // A year node is added to the result only when the year changes. The sorting
                // guarantees each year appears exactly once.
                if (!year.equals(currentYear))
                {
                    start = new DateTime(y, 1, 1, 0, 0, 0);
                    end = new DateTime(y+1, 1, 1, 0, 0, 0);
                    yearNode = new FilterValue(year,
                            Long.toString(start.getMilliseconds()), 
                            Long.toString(end.getMilliseconds()));
                    filterValues.add(yearNode);
                    currentYear = year;
                }
                
                // Runs only when a new month node was just created, so each month is attached to
                // its year once.
                yearNode.addChild(monthNode);
            }

            // monthNode is always set here, because the first date processed starts a month node.
            monthNode.addChild(dateNode);
        }
        
        return filterValues.toArray(new FilterValue[filterValues.size()]);
    }


    
    /**
     * Build a format filter. Format name contains sub-values in parentheses. for example
     * "Video (DVCPro50 NTSC 720x486)".  It is also possible to have "sub-sub-values" in brackets.
     */
    private static FilterValue[] buildFormatFilter(List<String> formats,
            ByRef<Integer> numDistinctValues)
    {
        // Sorts the caller's list in place and splits each distinct format into a main part and a
        // detail part. Consecutive formats with the same main part are grouped under one parent
        // node whose value is the main part; the child's value is the full format string.
        List<FilterValue> filterValues = new ArrayList<FilterValue>();
        
        // Sort data.
        Collections.sort(formats);
        
        // Combine multiple values into one that have the same name.
        FilterValue currentFilterValue = null;
        String lastFormat = null;
        // The counter counts distinct full format strings, not parent nodes. For example, "Video
        // (a)" and "Video (b)" count 2 but produce one parent.
        for (String format : formats)
        {
            if (format != null && !format.equals(lastFormat))
            {
                numDistinctValues.value++;
                lastFormat = format;
                
                // Separate by last " (", unless there are nested brackets
                // '(xxx (yyy) zzz)', in which case separate by the first one.
                String formatMain = null, formatDetails = null;
                // With no '(' at all, both indexes are -1, nested is false and no split occurs.
                int firstOpen = format.indexOf('(');
                int secondOpen = format.indexOf('(', firstOpen + 1);
                int firstClose = format.indexOf(')');
                // Nesting means the second '(' opens before the first ')' closes. For example, in
                // "A (b (c) d)" the opens are at 2 and 5 and the first close is at 7.
                boolean nested = secondOpen > firstOpen && secondOpen < firstClose; 
                // Nested formats split at the first " (", non-nested ones at the last. "A (b (c)
                // d)" gives main "A" and details "b (c) d"; "X (a) (b)" gives main "X (a)" and
                // details "b"; "Video (DVCPro50 NTSC 720x486)" gives main "Video".
                int p = nested ? format.indexOf(" (", 1) : format.lastIndexOf(" (");
                // A split needs a non-empty main part and a closing ')' at the very end; otherwise
                // the whole format becomes a leaf. The detail text drops the " (" and the final
                // ')'.
                if (p > 0 && format.endsWith(")"))
                     {
                    formatMain = format.substring(0, p);
                    formatDetails = format.substring(p + 2, format.length() - 1);
                }
                
                if (formatMain != null && formatDetails != null)
                {
                    // Grouping compares only with the most recent parent. A parent with the same
                    // main part is reused only when its entries are adjacent in sorted order and
                    // no leaf comes between them.
                    if (currentFilterValue == null || !currentFilterValue.name.equals(formatMain))
                    {
                        currentFilterValue = new FilterValue(formatMain, formatMain);
                        filterValues.add(currentFilterValue);
                    }
                    currentFilterValue.addChild(new FilterValue(formatDetails, format));
                }
                else
                {
                    // An unsplit format becomes its own top-level node and becomes the current
                    // parent. A later detailed format with a different main part then starts a new
                    // group.
                    currentFilterValue = new FilterValue(format, format);
                    filterValues.add(currentFilterValue);
                }
            }
        }
        
        return filterValues.toArray(new FilterValue[filterValues.size()]);
    }
    
}
