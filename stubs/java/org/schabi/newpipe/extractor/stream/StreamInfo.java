/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. One track's page: its audio streams, length and related items.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StandIn;
import org.schabi.newpipe.extractor.StreamingService;

public class StreamInfo {
    private final long duration;
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<InfoItem> relatedItems;

    private StreamInfo(JSONObject o) {
        duration = o.optLong("duration", -1);
        JSONArray a = o.optJSONArray("audioStreams");
        for (int i = 0; i < a.length(); i++) audioStreams.add(new AudioStream(a.optJSONObject(i)));
        relatedItems = StandIn.items(o.optJSONArray("related"));
    }

    /** [url] is the track's page URL, as items carry it. */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        return new StreamInfo(StandIn.object(StandIn.url("/music/stream", "url", url)));
    }

    /** Seconds; 0 or less when unknown. */
    public long getDuration() {
        return duration;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
