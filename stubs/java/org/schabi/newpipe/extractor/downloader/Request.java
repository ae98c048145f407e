/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. An HTTP request as the extractor hands it to the Downloader.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.dataToSend = dataToSend;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    /** Header name to its values. */
    public Map<String, List<String>> headers() {
        return headers;
    }

    /** The body, or null when there is none. */
    public byte[] dataToSend() {
        return dataToSend;
    }
}
