package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;

/**
 * Return a list of auto highlite suggestions for the given search text
 */
public class SuggestionManager {
    private static final int MIN_MATCH_STRING_LEN=2;
    private static final int MAX_SUGGESTIONS=10;
    
    /*
     * Exec the query within given context
     */
    public static List<String> suggest(CatDVRestRequestContext context,String searchText) {
        SQLRepository repository=context.getRepository();
        
        // set to lower case
        searchText=searchText.toLowerCase();
        
        // exec the suggest
        List<String> suggestions=new ArrayList<String>();
        Set<String> uniqueSuggestions=new HashSet<String>();
        // Text shorter than two characters returns an empty list on both paths.
        if(searchText.length()>=MIN_MATCH_STRING_LEN) {
          if(ServerSettings.useFullTextIndexing()) {
              // theres no point trying to suggest values for 1 character as we'll scan lots of data
              int lastSpace=searchText.lastIndexOf(" ");
              // Only the last word is looked up, and the earlier words are put back in front. "red
              // car" looks up "car" and yields entries like "red carpet".
              String matchWord=lastSpace==-1 ? searchText : searchText.substring(lastSpace+1);
              String prefix=lastSpace==-1 ? "" : searchText.substring(0,lastSpace+1);
              if(matchWord.length()>=MIN_MATCH_STRING_LEN) {
                  // query indexed values from the supplied starting pattern
                  List<String> strings=repository.findIndexedText (matchWord);
                  for (String str : strings) {
                      // Duplicates are detected on the indexed word itself, not on the prefixed
                      // suggestion.
                      if(!uniqueSuggestions.contains(str)) {
                          suggestions.add(prefix+str);
                          uniqueSuggestions.add(str);
                          if(suggestions.size()>=MAX_SUGGESTIONS) {
                              break;
                          }
                      }
                  }
              }
          } else {
              // scan all picklist values for words containing our search text
              List<String> strings=FieldData.getAllPicklistValues(context);
              for(String str:strings) {
                  // match components of the path individually, omitting path separators
                  String[] values=str.split("/");
                  for(String value:values) {
                     String matchValue=value.toLowerCase();
                     // Matching ignores case, but the value's own casing is returned. Dedupe is by
                     // lower-case, so the first casing seen wins.
                     if(matchValue.indexOf(searchText)!=-1 && !uniqueSuggestions.contains(matchValue)) {
                         suggestions.add(value);
                         uniqueSuggestions.add(matchValue);
                         if(suggestions.size()>=MAX_SUGGESTIONS) {
                             return suggestions;
                         }
                     }
                 }  
              }
          }
        }
        
        return suggestions;
    }
}
