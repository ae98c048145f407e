/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A list to read: a channel tab's page URL, or the server URL of a search, and its content
 * filters.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class ListLinkHandler {
    private final String url;
    private final List<String> contentFilters;

    public ListLinkHandler(String url, List<String> contentFilters) {
        this.url = url;
        this.contentFilters = contentFilters;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getContentFilters() {
        return contentFilters;
    }
}
