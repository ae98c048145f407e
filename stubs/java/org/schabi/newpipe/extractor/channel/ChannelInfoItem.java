/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A channel (artist) in a list.
 */
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    private final long subscriberCount;

    public ChannelInfoItem(JSONObject o) {
        super(o);
        subscriberCount = o.optLong("subscriberCount", -1);
    }

    /** Negative when unknown. */
    public long getSubscriberCount() {
        return subscriberCount;
    }
}
