/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Tab content filter names.
 */
package org.schabi.newpipe.extractor.channel.tabs;

public final class ChannelTabs {
    public static final String TRACKS = "tracks";
    public static final String VIDEOS = "videos";

    private ChannelTabs() {
    }
}
