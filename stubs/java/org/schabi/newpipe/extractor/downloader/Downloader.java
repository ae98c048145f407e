/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. What the app implements (OkHttpDownloader): one HTTP exchange per Request.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    /** Sends [request] and returns the answer whatever its status code. */
    public abstract Response execute(Request request) throws IOException;
}
