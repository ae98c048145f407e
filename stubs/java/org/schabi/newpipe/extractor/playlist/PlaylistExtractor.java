/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A playlist or album's tracks, paged by the server.
 */
package org.schabi.newpipe.extractor.playlist;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StandIn;

public class PlaylistExtractor extends ListExtractor<InfoItem> {
    /** [url] is the playlist's page URL, as items carry it. */
    public PlaylistExtractor(String url) {
        super(StandIn.url("/music/playlist", "url", url));
    }

    /** Number of tracks; negative when unknown. */
    public long getStreamCount() {
        return data().optLong("streamCount", -1);
    }
}
