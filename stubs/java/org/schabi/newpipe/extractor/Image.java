/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. An image URL with its height; the level is estimated from the height.
 */
package org.schabi.newpipe.extractor;

public class Image {
    /** Ordered from unknown to high, so a larger ordinal means a larger image. */
    public enum ResolutionLevel { UNKNOWN, LOW, MEDIUM, HIGH }

    private final String url;
    private final int height;

    public Image(String url, int height) {
        this.url = url;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    /** 0 or less when unknown. */
    public int getHeight() {
        return height;
    }

    public ResolutionLevel getEstimatedResolutionLevel() {
        if (height <= 0) return ResolutionLevel.UNKNOWN;
        if (height < 175) return ResolutionLevel.LOW;
        return height < 720 ? ResolutionLevel.MEDIUM : ResolutionLevel.HIGH;
    }
}
