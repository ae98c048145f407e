/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. A track in a list.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;
    private final long viewCount;
    private final boolean shortFormContent;
    private final StreamType streamType;

    public StreamInfoItem(JSONObject o) {
        super(o);
        uploaderName = o.optString("uploaderName", null);
        duration = o.optLong("duration", -1);
        viewCount = o.optLong("viewCount", -1);
        shortFormContent = o.optBoolean("shortFormContent", false);
        streamType = StreamType.valueOf(o.optString("streamType", "AUDIO_STREAM"));
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** Seconds; 0 or less when unknown. */
    public long getDuration() {
        return duration;
    }

    /** Negative when unknown. */
    public long getViewCount() {
        return viewCount;
    }

    public boolean isShortFormContent() {
        return shortFormContent;
    }

    public StreamType getStreamType() {
        return streamType;
    }
}
