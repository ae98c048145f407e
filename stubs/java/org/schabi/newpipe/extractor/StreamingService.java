/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Hands out the extractors; each one reads the stand-in server when fetched.
 */
package org.schabi.newpipe.extractor;

import java.util.List;
import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabExtractor;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.suggestion.SuggestionExtractor;

public class StreamingService {

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return new SearchQueryHandlerFactory();
    }

    public SuggestionExtractor getSuggestionExtractor() {
        return new SuggestionExtractor();
    }

    public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter) {
        return new SearchExtractor(getSearchQHFactory().fromQuery(query, contentFilter, sortFilter));
    }

    /**
     * This stub passes the URL on unchecked, unlike NewPipe Extractor, which parses it into a link
     * handler and throws on an unsupported URL.
     */
    public PlaylistExtractor getPlaylistExtractor(String url) {
        return new PlaylistExtractor(url);
    }

    public ChannelExtractor getChannelExtractor(String url) {
        return new ChannelExtractor(url);
    }

    public ChannelTabExtractor getChannelTabExtractor(ListLinkHandler tab) {
        return new ChannelTabExtractor(tab);
    }
}
