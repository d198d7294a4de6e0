package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMarker;
import telvabex.util.ByRef;
import telvabex.util.Timecode;

/**
 * Handles data tasks associated with markers. 
 * <p>
 * Applies any business rules that we may need to bridge between old and new data models.
 */
public class MarkerData
{
    // Max marker name length in legacy events
    // Longer marker names are split and the remainder moved to the description
    private static final int MAX_MARKER_NAME_LENGTH = 250;
    
    /**
     * Returns the markers for a clip.
     * @param dataContext The data context
     * @param clipID The source clip ID
     * @return The markers found, or zero length if none found
     */
    public static SMarker[] getClipMarkers(DataContext dataContext, int clipID)
    {
        SQLRepository repository = dataContext.getRepository();
        return repository.getClipMarkers(clipID);
    }
    
    public static void replaceMarkers(DataContext dataContext, int clipID, SMarker[] markers, boolean delete)
    {
        SQLRepository repository = dataContext.getRepository();
        repository.replaceMarkers(clipID, markers, FieldData.getFieldDefinitionLookupByID(dataContext), delete);
    }

    /**
     * Attempts to extract markers from the legacy events format. If successful, will return the markers. If no
     * events are present, a zero length array will be returned.
     * @param dataContext The data context
     * @param clip The clip, possibly with legacy events.
     * @return The extracted markers or zero length if there are no events.
     */
    public static SMarker[] convertFromLegacyEvents(DataContext dataContext, SClip clip)
    {
        // Try to parse the events as-is, with the clip in/out to limit range
        SMarker[] markers = parseEvents(clip.ID, clip.events, 
                Timecode.newTimecode(clip.inFrame, clip.tcFmt), 
                Timecode.newTimecode(clip.outFrame, clip.tcFmt), null);
        // parseEvents returns null for null or empty text. Callers here always get an array
        // instead.
        return (markers != null ? markers : new SMarker[0]);
    }
    
    /**
     * Writes the layout that parseEvents reads back, one line per marker. Returns null for a null
     * or empty list. Trailing fields are emitted only as needed, and an empty category slot is
     * kept so later fields stay in position. For example, name "Intro" with only a description "x"
     * gives "<tc> Intro\t\t\tx\n".
     */
    public static String packEvents(List<SMarker> events, short tcFormat)
    {
        if (events == null || events.size() == 0)
            return null;
        
        StringBuffer buff = new StringBuffer();
        for (SMarker event : events)
        {
            buff.append( Timecode.newTimecode(event.inFrame, tcFormat).getText() ).append(" ");
            // The name must not be null. Tabs become spaces so the name cannot open a field.
            buff.append( event.name.replace('\t', ' ') );
            if (event.category != null || event.outFrame != null || event.description != null)
            {
                buff.append("\t");
                if (event.category != null)
                    buff.append(event.category);  
                if (event.outFrame != null || event.description != null)
                {
                    buff.append("\t");
                    if (event.outFrame != null)
                        buff.append( Timecode.newTimecode(event.outFrame, tcFormat).getText() );
                    if (event.description != null)
                    {
                        // A newline would start a new event line, so '\n' becomes a space and '\r'
                        // becomes U+23CE.
                        buff.append("\t").append( event.description.replace('\t', ' ').replace('\n', ' ').replace('\r', '\u23ce') );
                    }
                }
            }
            buff.append("\n");
        }
        
        return buff.toString();
    }
    
    // Characters considered acceptable to end a marker name if we're using legacy events formats
    // Ideally, these should be human-pronounceable if read aloud and hence
    // avoid terminating on punctuation such as # or numeric literal etc.
    private static final char [] ENDINGS = {'\n','.','!','?',';',':',',',' '};

    /**
     * Parses legacy events text into markers.
     * @param clipID The clip the markers belong to
     * @param str The legacy events text, one event per line
     * @param in The clip in point, or null to accept any timecode
     * @param out The clip out point
     * @param res If not null, receives any text that could not be parsed.
     * @return The parsed events array, or null if the events text is null or empty.
     * <p>
     * Each line starts with a timecode and a space, followed by one of:
     * <pre>
     * MarkerName                               (no category)
     * MarkerName[Tab]Category                  (no outFrame)
     * MarkerName[Tab]Category[Tab]OutFrame     (no description)
     * MarkerName[Tab]Category[Tab]OutFrame[Tab]Description
     * </pre>
     */
    public static SMarker[] parseEvents(int clipID, String str, Timecode in, Timecode out, ByRef<String> res)
    {
        // Null or empty text returns null, while text with no parsable line returns an empty
        // array.
        if (str == null || str.length() == 0)
            return null;

        String notParsed = null;
        
        List<SMarker> events = new ArrayList<SMarker>();
        
        int start = 0;
        int start2;
        
        int i;
        // Splits on '\n'. A last line with no trailing newline is still processed before the loop
        // ends.
        while (true)
        {
            start2 = str.indexOf('\n', start);
            String p = (start2 < 0) ? str.substring(start) : str.substring(start, start2);
            
            i = p.indexOf(' ');
            // i must be > zero, must have a reasonable length and
            // must start with <timecode><space>
            boolean fail = i < 0 || 
                    p.length() < 8 || 
                    !Character.isDigit(p.charAt(0)) || 
                    p.indexOf(':') < 0; 
            
            Timecode tc = null;
            String eventName = null;
            try 
            {
                if (!fail)
                {
                    // First token before first space is the timecode
                    // Refuse if no timecode or if we have one and it is not within
                    // start and end.
                    tc = in == null ? 
                        Timecode.newTimecode(p.substring(0,i)) :
                        Timecode.newTimecode(in.getFormat(), p.substring(0, i)); 
                                    
                    if (in == null || tc.within(in, out))
                        eventName = p.substring(i+1);
                    else
                        fail = true;
                }
            }
            catch (Exception e) { fail = true; }
            
            // Failed lines are collected in order, joined by '\n', to form the remainder.
            if (fail)
            {
                // Not parsable by us. Assume its a rich string for now
                // We might still want to return it as a remainder
                if (events != null)
                {
                    if (notParsed == null)
                        notParsed = p;
                    else
                        notParsed += "\n" + p;
                }
            }
            else
            {
                int t;
                int u;
                String category = null;
                Timecode outnew = null;
                String desc = null;
                // Extract other data
                // Format is: <tc><space><name>[<tab><cat>[<tab>][<outnew>[<tab>]<desc>]]
                t = eventName.indexOf('\t');
                // The tab must come after at least one character. A line whose name starts with a
                // tab keeps the whole text as its name.
                if (t > 0)
                {
                    u = eventName.indexOf('\t', t+1);
                    if (u > 0)
                    {
                        try
                        {
                            int v;
                            v = eventName.indexOf('\t', u+1);
                            category = eventName.substring(t+1, u);
                            if (v > 0)
                            {
                                String outText = eventName.substring(u+1, v);
                                if (outText.length() > 0)
                                    outnew = in == null ?
                                        Timecode.newTimecode(outText) :
                                        Timecode.newTimecode(in.getFormat(), outText);
                                desc = eventName.substring(v+1);
                            }
                            else
                            {
                                outnew = in == null ?
                                    Timecode.newTimecode(eventName.substring(u+1)) :
                                    Timecode.newTimecode(in.getFormat(), eventName.substring(u+1));
                            }
                            // Remove category and potential out frame/description from main name
                            eventName = eventName.substring(0, t);
                        }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                    else
                    {
                        // Must just be the category
                        category = eventName.substring(t+1);
                        // Remove category from main name
                        eventName = eventName.substring(0, t);
                    }
                }
                
                // Overlong names are split, with the remainder moved into the description
                if (eventName.length() > MAX_MARKER_NAME_LENGTH && eventName != null && eventName.length() > MAX_MARKER_NAME_LENGTH+5)
                {
                    // Truncate the event name at a punctuation mark
                    String subStr = eventName.substring(0, MAX_MARKER_NAME_LENGTH+5);
                    // Each ending is searched in array order, not by earliest position. A '.' at
                    // 200 therefore wins over a ',' at 10. The search starts at index 4 within the
                    // first 255 characters. If no ending is found, the cut falls at 255, keeping
                    // 256 characters.
                    int e = -1;
                    for (char ending : ENDINGS)
                    {
                        // Allow 4 chars at start so we dont get a one or two letter marker name
                        // and an otherwise work line, e.g. using '#' as  a hashtag prefix
                        e = subStr.indexOf(ending, 4);
                        if (e > 0)
                            break;
                            
                        // Not found, try next ending
                    }
                    // Example: a 300-character name with its first '.' at index 120 keeps 121
                    // characters as the name, and the trimmed rest goes in front of any existing
                    // description, joined by U+23CE. Names of 251 to 255 characters are left
                    // whole.
                    e = e < 0 ? MAX_MARKER_NAME_LENGTH+5 : e;
                    String annot = eventName.substring(e+1).trim();
                    eventName = eventName.substring(0, e+1).trim();
                    // Trim event name at this point and stick remainder in as annotation
                    desc = desc == null ? annot : annot + '\u23ce' + desc;
                }
                
                // The out frame is optional and stays null unless a valid out timecode was parsed.
                SMarker event = new SMarker(clipID, eventName, category, tc.getFrames(), (Integer)(outnew != null ? outnew.getFrames() : null), desc);
                if (events.size() == 0 && start > 0)
                {
                    if (notParsed != null)
                        // Already assigned
                        ;
                    else
                        // Hmmm, clip may not be partially parsable so return the part before
                        // though we should try to split further into 'safe' events. Don't fail
                        // on unknown parses unless we do that.
                        notParsed = str.substring(0, start);
                }
                events.add(event);
            }
            
            if (start2 < 0)
                break;
            
            start = start2+1;
        }
        
        // A remainder is logged and returned only when it is not blank. A blank remainder is not
        // logged, and res then receives notParsed as it is.
        if (notParsed != null && notParsed.trim().length() > 0 && events != null)
        {
            System.out.println("** Failed to fully parse events from: " + str);
            System.out.println("** Clip " + in + " - " + out + ", Remainder is '" + notParsed + "'");
            if (res != null)
                res.value = notParsed;
        }
        else
        {
            if (res != null)
            {
                // Did not fail but we could have some weird formatting not caught out previously, most commonly
                // that it was PARTIALLY parsable. Return res only if we found some parsed events or we are
                // not returning any events.
                res.value = (events == null) ? str : notParsed;
            }
        }
        
        // An empty array is returned, not null, when no line parsed.
        return events.toArray(new SMarker[events.size()]);
    }

}
