/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. The first page of a list, as the Info classes return it.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class ListInfo<T extends InfoItem> {
    private final List<T> relatedItems;
    private final Page nextPage;

    protected ListInfo(ListExtractor.InfoItemsPage<T> first) {
        relatedItems = first.getItems();
        nextPage = first.getNextPage();
    }

    public List<T> getRelatedItems() {
        return relatedItems;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
