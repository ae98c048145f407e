/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. It keeps what NewPipe.init was given; every request goes through that Downloader.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization;

    private NewPipe() {
    }

    /** Must run before any extractor call; a later call replaces the earlier settings. */
    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }
}
