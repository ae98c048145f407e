/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A channel's page: the tabs it has.
 */
package org.schabi.newpipe.extractor.channel;

import java.util.List;
import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.StandIn;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelExtractor extends Extractor {
    /** [url] is the channel's page URL, as items carry it. */
    public ChannelExtractor(String url) {
        super(StandIn.url("/music/channel", "url", url));
    }

    public List<ListLinkHandler> getTabs() {
        return ChannelInfo.tabsOf(data());
    }
}
