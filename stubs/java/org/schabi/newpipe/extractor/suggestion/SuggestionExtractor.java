/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Search suggestions for a typed prefix.
 */
package org.schabi.newpipe.extractor.suggestion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.schabi.newpipe.extractor.StandIn;

public class SuggestionExtractor {
    public List<String> suggestionList(String query) throws IOException {
        JSONArray a = StandIn.array(StandIn.url("/music/suggestions", "q", query));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
