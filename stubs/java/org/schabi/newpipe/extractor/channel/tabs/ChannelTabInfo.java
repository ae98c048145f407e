/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. The first page of a channel tab, and its later pages.
 */
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StandIn;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelTabInfo extends ListInfo<InfoItem> {
    private ChannelTabInfo(InfoItemsPage<InfoItem> first) {
        super(first);
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab) throws IOException {
        ChannelTabExtractor e = new ChannelTabExtractor(tab);
        e.fetchPage();
        return new ChannelTabInfo(e.getInitialPage());
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page)
            throws IOException {
        return StandIn.more(page);
    }
}
