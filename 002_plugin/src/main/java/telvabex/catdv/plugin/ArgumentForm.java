/*
 * Describes a form of input items shown to the user, with a title, a flags string and a tree of
 * items in which any item may hold children. The ArgumentType constants name each kind of field by
 * a string tag. getAllItems walks the tree depth first, so callers can see every nested item in
 * one flat array.
 */
package telvabex.catdv.plugin;

import java.util.ArrayList;
import java.util.List;

public class ArgumentForm {

    /**
     * Holds the string tag of a field kind; it does not override equals, so two instances with the
     * same tag are distinct objects.
     */
    public static class ArgumentType {
        public String type;
        public ArgumentType(String type) {
            this.type = type;
        }
    }

    public static final ArgumentType TYPE_TEXT = new ArgumentType("text");
    public static final ArgumentType TYPE_MULTILINE = new ArgumentType("multiline");
    public static final ArgumentType TYPE_LIST = new ArgumentType("list");
    public static final ArgumentType TYPE_COMBO = new ArgumentType("combo");
    public static final ArgumentType TYPE_MULTILIST = new ArgumentType("multilist");
    public static final ArgumentType TYPE_PASSWORD = new ArgumentType("password");
    public static final ArgumentType TYPE_RADIO = new ArgumentType("radio");
    public static final ArgumentType TYPE_LABEL = new ArgumentType("label");
    public static final ArgumentType TYPE_CHECKBOX = new ArgumentType("checkbox");
    public static final ArgumentType TYPE_SUBMIT = new ArgumentType("submit");
    public static final ArgumentType TYPE_MULTISELECT = new ArgumentType("multiselect");
    public static final ArgumentType TYPE_AUTOLIST = new ArgumentType("autolist");
    public static final ArgumentType TYPE_HTML = new ArgumentType("html");
    public static final ArgumentType TYPE_BUTTONS = new ArgumentType("buttons");
    public static final ArgumentType TYPE_DATATABLE = new ArgumentType("datatable");
    public static final ArgumentType TYPE_PROGRESS = new ArgumentType("progress");
    public static final ArgumentType TYPE_TAB = new ArgumentType("tab");
    public static final ArgumentType TYPE_ROW = new ArgumentType("row");
    public static final ArgumentType TYPE_PANEL = new ArgumentType("panel");

    public String title;
    public String flags;
    public ArgumentFormItem[] items;

    public ArgumentForm(String title, String flags, ArgumentFormItem[] items) {
        this.title = title;
        this.flags = flags;
        this.items = items;
    }
    
    public ArgumentForm(ArgumentFormItem[] items) {
        this.title = null;
        this.flags = "";
        this.items = items;
    }
    
    /**
     * Order is pre-order: for items [A with children [B], C] the result is A, B, C. Throws
     * NullPointerException if items is null, since flatten iterates it directly.
     */
    public ArgumentFormItem[] getAllItems() { 
        List<ArgumentFormItem> flattenedList = new ArrayList<>();
        flatten(items, flattenedList);
        return flattenedList.toArray(new ArgumentFormItem[flattenedList.size()]);
    }

    private void flatten(ArgumentFormItem[] items, List<ArgumentFormItem> flattenedList) {
        for (ArgumentFormItem item : items) {
            flattenedList.add(item);
            // Children are visited right after their parent, so each parent precedes its
            // descendants; a null entry in any array would throw here.
            if (item.children != null) {
                flatten(item.children, flattenedList);
            }
        }
    }

}
