/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. One audio file of a track: its URL, format, bitrate and size.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public class AudioStream {
    private final String content;
    private final MediaFormat format;
    private final int averageBitrate;
    private final ItagItem itagItem;
    private final DeliveryMethod deliveryMethod;

    public AudioStream(JSONObject o) {
        content = o.optString("url");
        format = MediaFormat.valueOf(o.optString("format"));
        averageBitrate = o.optInt("bitrate", -1);
        itagItem = o.has("contentLength") ? new ItagItem(o.optLong("contentLength")) : null;
        deliveryMethod = DeliveryMethod.valueOf(o.optString("deliveryMethod", "PROGRESSIVE_HTTP"));
    }

    /** The audio file's URL. */
    public String getContent() {
        return content;
    }

    /** True: content is always a URL here, never a manifest. */
    public boolean isUrl() {
        return true;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /** kbps; negative when unknown. */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    /** Null when the server gave no size. */
    public ItagItem getItagItem() {
        return itagItem;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }
}
