/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Base of the extractors: fetchPage reads one JSON answer from the stand-in server.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import org.json.JSONObject;

public abstract class Extractor {
    private final String request;
    private JSONObject data;

    /** [request] is the full URL of the answer this extractor reads. */
    protected Extractor(String request) {
        this.request = request;
    }

    /** Reads the answer once; later calls keep the first one. */
    public void fetchPage() throws IOException {
        if (data == null) data = StandIn.object(request);
    }

    protected String request() {
        return request;
    }

    /** The fetched answer; reading it before fetchPage is a caller error. */
    protected JSONObject data() {
        if (data == null) throw new IllegalStateException("fetchPage() was not called");
        return data;
    }
}
