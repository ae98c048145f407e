/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A search: query and content filter, as the server's search URL.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandler extends ListLinkHandler {
    public SearchQueryHandler(String url, List<String> contentFilters) {
        super(url, contentFilters);
    }
}
