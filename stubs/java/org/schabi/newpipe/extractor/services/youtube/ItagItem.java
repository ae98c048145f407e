/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Per-stream details; only the byte length is used.
 */
package org.schabi.newpipe.extractor.services.youtube;

public class ItagItem {
    private final long contentLength;

    public ItagItem(long contentLength) {
        this.contentLength = contentLength;
    }

    /** Bytes; 0 or less when unknown. */
    public long getContentLength() {
        return contentLength;
    }
}
