/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Builds search handlers; the server knows one content filter per search.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;
import org.schabi.newpipe.extractor.StandIn;

public class SearchQueryHandlerFactory {
    /** The first content filter is sent; none means all kinds. The sort filter is not used. */
    public SearchQueryHandler fromQuery(String query, List<String> contentFilter, String sortFilter) {
        String filter = contentFilter == null || contentFilter.isEmpty() ? "" : contentFilter.get(0);
        return new SearchQueryHandler(StandIn.url("/music/search", "q", query, "filter", filter), contentFilter);
    }
}
