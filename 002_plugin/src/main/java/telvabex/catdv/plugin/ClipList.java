/*
 * Declares a named, described list of clips along with its field names.
 */
package telvabex.catdv.plugin;

public interface ClipList {

    int getClipListID();

    String getName();

    String getDescription();

    Clip[] getClips();

    String[] getFieldNames();

    String getField(String clipID);

}
