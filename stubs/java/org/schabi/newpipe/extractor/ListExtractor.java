/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A paged list: the fetched answer is the first page, getPage reads a later one.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;

public abstract class ListExtractor<R extends InfoItem> extends Extractor {

    protected ListExtractor(String request) {
        super(request);
    }

    public InfoItemsPage<R> getInitialPage() {
        return StandIn.page(data(), request());
    }

    public InfoItemsPage<R> getPage(Page page) throws IOException {
        return StandIn.more(page);
    }

    /** One page of items; nextPage is null on the last page. */
    public static class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        public Page getNextPage() {
            return nextPage;
        }

        public boolean hasNextPage() {
            return nextPage != null;
        }
    }
}
