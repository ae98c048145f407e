/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. One tab of a channel, paged by the server.
 */
package org.schabi.newpipe.extractor.channel.tabs;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StandIn;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelTabExtractor extends ListExtractor<InfoItem> {
    public ChannelTabExtractor(ListLinkHandler tab) {
        super(StandIn.url("/music/tab", "url", tab.getUrl()));
    }
}
