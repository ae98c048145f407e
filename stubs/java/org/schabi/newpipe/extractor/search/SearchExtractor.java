/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Search results, paged by the server.
 */
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

public class SearchExtractor extends ListExtractor<InfoItem> {
    public SearchExtractor(SearchQueryHandler handler) {
        super(handler.getUrl());
    }
}
