/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. The first page of a playlist with its track count, and its later pages.
 */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StandIn;
import org.schabi.newpipe.extractor.StreamingService;

public class PlaylistInfo extends ListInfo<InfoItem> {
    private final long streamCount;

    private PlaylistInfo(PlaylistExtractor e) {
        super(e.getInitialPage());
        streamCount = e.getStreamCount();
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException {
        PlaylistExtractor e = new PlaylistExtractor(url);
        e.fetchPage();
        return new PlaylistInfo(e);
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws IOException {
        return StandIn.more(page);
    }

    public long getStreamCount() {
        return streamCount;
    }
}
