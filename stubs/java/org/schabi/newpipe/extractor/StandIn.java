/*
 * Stand-in for NewPipe Extractor, written from the app's calls (notes/ONLINE.md 1.3), not from the
 * library. Not a library class: the shared request and JSON-reading helpers of the stand-in.
 * The server's base URL is the system property elravia.standin.url, read each time a request URL
 * is built.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class StandIn {
    public static final String URL_PROPERTY = "elravia.standin.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8790";

    private StandIn() {
    }

    /** base + path + "?k=v&..." with the values URL-encoded; params come in key, value pairs. */
    public static String url(String path, String... params) {
        String base = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        StringBuilder sb = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        sb.append(path);
        for (int i = 0; i < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET through the Downloader given to NewPipe.init; anything but 200 is an IOException. */
    public static String get(String url) throws IOException {
        Downloader d = NewPipe.getDownloader();
        if (d == null) throw new IllegalStateException("NewPipe.init was not called");
        Map<String, List<String>> headers = new LinkedHashMap<>();
        Localization l = NewPipe.getPreferredLocalization();
        if (l != null) {
            headers.put("Accept-Language", Collections.singletonList(l.getLanguageCode() + "-" + l.getCountryCode()));
        }
        Response r = d.execute(new Request("GET", url, headers, null));
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode() + " for " + url);
        return r.responseBody();
    }

    /** The JSON object answered at [url]; an answer that is not one is an IOException. */
    public static JSONObject object(String url) throws IOException {
        String body = get(url);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("Not a JSON object from " + url, e);
        }
    }

    /** The JSON array answered at [url]; an answer that is not one is an IOException. */
    public static JSONArray array(String url) throws IOException {
        String body = get(url);
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new IOException("Not a JSON array from " + url, e);
        }
    }

    /** A page of [o]'s items; its next page continues the list read from [request]. */
    @SuppressWarnings("unchecked")
    public static <T extends InfoItem> ListExtractor.InfoItemsPage<T> page(JSONObject o, String request) {
        List<T> out = (List<T>) items(o.optJSONArray("items"));
        Page next = o.isNull("nextPage") ? null : new Page(request, o.optString("nextPage"));
        return new ListExtractor.InfoItemsPage<>(out, next);
    }

    /** Reads the page after [page]'s token. */
    public static <T extends InfoItem> ListExtractor.InfoItemsPage<T> more(Page page) throws IOException {
        String url = page.getUrl() + (page.getUrl().indexOf('?') < 0 ? '?' : '&') + "page=" + encode(page.getId());
        return page(object(url), page.getUrl());
    }

    /** Items by their "type"; types the stand-in does not know are skipped. */
    public static List<InfoItem> items(JSONArray a) {
        List<InfoItem> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            switch (o.optString("type")) {
                case "stream": out.add(new StreamInfoItem(o)); break;
                case "playlist": out.add(new PlaylistInfoItem(o)); break;
                case "channel": out.add(new ChannelInfoItem(o)); break;
                default: break;
            }
        }
        return out;
    }

    public static List<Image> images(JSONArray a) {
        List<Image> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            out.add(new Image(o.optString("url"), o.optInt("height", -1)));
        }
        return out;
    }
}
