/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A playlist or album in a list.
 */
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    public PlaylistInfoItem(JSONObject o) {
        super(o);
        uploaderName = o.optString("uploaderName", null);
        streamCount = o.optLong("streamCount", -1);
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** Negative when unknown. */
    public long getStreamCount() {
        return streamCount;
    }
}
