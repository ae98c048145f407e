/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. The first page of a search, and its later pages.
 */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StandIn;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

public class SearchInfo extends ListInfo<InfoItem> {
    private SearchInfo(InfoItemsPage<InfoItem> first) {
        super(first);
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler handler) throws IOException {
        SearchExtractor e = new SearchExtractor(handler);
        e.fetchPage();
        return new SearchInfo(e.getInitialPage());
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler handler, Page page)
            throws IOException {
        return StandIn.more(page);
    }
}
