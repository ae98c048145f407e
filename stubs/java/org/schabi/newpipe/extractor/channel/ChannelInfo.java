/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A channel's tabs, each a list read from the server.
 */
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelInfo {
    private final List<ListLinkHandler> tabs;

    private ChannelInfo(List<ListLinkHandler> tabs) {
        this.tabs = tabs;
    }

    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException {
        ChannelExtractor e = new ChannelExtractor(url);
        e.fetchPage();
        return new ChannelInfo(e.getTabs());
    }

    public List<ListLinkHandler> getTabs() {
        return tabs;
    }

    /**
     * Each tab of a channel answer as a handler holding the tab's page URL; the server URL is built
     * when the tab is read, so a handler the app keeps still works after the base URL changes.
     */
    static List<ListLinkHandler> tabsOf(JSONObject channel) {
        List<ListLinkHandler> out = new ArrayList<>();
        JSONArray a = channel.optJSONArray("tabs");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            JSONArray f = t.optJSONArray("contentFilters");
            List<String> filters = new ArrayList<>();
            for (int j = 0; j < f.length(); j++) filters.add(f.optString(j));
            out.add(new ListLinkHandler(t.optString("url"), filters));
        }
        return out;
    }
}
