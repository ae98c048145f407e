/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Base of list items, read from an item of the server's JSON.
 */
package org.schabi.newpipe.extractor;

import java.util.List;
import org.json.JSONObject;

public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(JSONObject o) {
        url = o.optString("url", null);
        name = o.optString("name", null);
        thumbnails = StandIn.images(o.optJSONArray("thumbnails"));
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }
}
