/*
 * Stand-in for the online services the app reaches (the music service behind NewPipe Extractor,
 * LRCLIB lyrics and the update feed): a JDK HTTP server on this machine answering from the small
 * catalogue in Catalogue. Every answer is computed from the catalogue and the request. Tests start
 * it in-process (start(0) returns the port); main starts it for the start command.
 *
 * Music service (JSON, read by the stand-in extractor in stubs/java/org/schabi/newpipe/extractor):
 *   GET /music/search?q=&filter=[&page=]   filter: music_songs, videos, music_videos, music_albums,
 *                                          music_playlists, playlists, music_artists, channels, or
 *                                          empty for all kinds
 *   GET /music/suggestions?q=              names starting with, or holding a word starting with, q
 *   GET /music/stream?url=<page>           audio streams and related items of a track
 *   GET /music/playlist?url=<page>[&page=] an album or playlist and its tracks
 *   GET /music/channel?url=<page>          an artist and its tabs
 *   GET /music/tab?url=<tab>[&page=]       the tracks or albums tab of an artist
 *   GET /audio/<id>/<kbps>.m4a|.opus       the audio files, with byte ranges
 *   GET /image/<id>.png?s=<px>             covers
 * LRCLIB: GET /api/get, GET /api/search. Update feed: GET /update.json (also /elravia.json).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.Catalogue.Album;
import standin.Catalogue.Artist;
import standin.Catalogue.Entry;
import standin.Catalogue.Kind;
import standin.Catalogue.Track;

public final class MusicServer {
    /** Items per list page. */
    static final int PAGE_SIZE = 10;
    /** Audio streams of every playable track: format, extension and nominal kbps. */
    private static final Object[][] STREAMS = {
        {"M4A", "m4a", 128}, {"M4A", "m4a", 48}, {"OPUS", "opus", 160}, {"OPUS", "opus", 70}, {"OPUS", "opus", 50},
    };
    private static final Pattern AUDIO = Pattern.compile("/audio/([^/]+)/(\\d+)\\.(m4a|opus)");
    private static final Pattern IMAGE = Pattern.compile("/image/([^/]+)\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** What the update feed offers as the latest version. */
    public volatile String latestVersion = "2.0";

    private HttpServer server;
    private ExecutorService pool;
    /** Made files by "id.ext" or "id.png.size"; they never change, so they are made once. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1:[port] (0 picks a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The app runs many searches at once, so requests are not queued behind each other.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Starts on the port in args[0], or 8790. */
    public static void main(String[] args) throws IOException {
        int port = new MusicServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("Stand-in music server on http://127.0.0.1:" + port);
    }

    /** A request the server turns down with [code]. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // Absolute URLs in answers point back at the address the client used.
            String host = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host")
                    : "127.0.0.1:" + server.getAddress().getPort());
            Matcher m;
            switch (path) {
                case "/music/search": json(ex, 200, search(q, host)); return;
                case "/music/suggestions": json(ex, 200, suggestions(need(q, "q"))); return;
                case "/music/stream": json(ex, 200, stream(track(need(q, "url")), host)); return;
                case "/music/playlist": json(ex, 200, playlist(q, host)); return;
                case "/music/channel": json(ex, 200, channel(artist(need(q, "url")), host)); return;
                case "/music/tab": json(ex, 200, tab(q, host)); return;
                case "/api/get": json(ex, 200, lyricsGet(q)); return;
                case "/api/search": json(ex, 200, lyricsSearch(q)); return;
                case "/update.json":
                case "/elravia.json": json(ex, 200, update(host)); return;
                default: break;
            }
            if ((m = AUDIO.matcher(path)).matches()) {
                audio(ex, m.group(1), Integer.parseInt(m.group(2)), m.group(3));
            } else if ((m = IMAGE.matcher(path)).matches()) {
                image(ex, m.group(1), q.get("s"));
            } else {
                throw new Fail(404, "No such path: " + path);
            }
        } catch (Fail f) {
            json(ex, f.code, obj("code", f.code, "message", f.getMessage()));
        } finally {
            ex.close();
        }
    }

    // ── Music service ────────────────────────────────────────────────────────

    private Map<String, Object> search(Map<String, String> q, String host) {
        String text = need(q, "q");
        List<Entry> hits = new ArrayList<>();
        switch (q.getOrDefault("filter", "")) {
            case "music_songs": hits.addAll(Catalogue.search(Catalogue.songs(), text)); break;
            case "videos":
            case "music_videos": hits.addAll(Catalogue.search(Catalogue.TRACKS, text)); break;
            case "music_albums": hits.addAll(Catalogue.search(Catalogue.ALBUMS, text)); break;
            case "music_playlists":
            case "playlists": hits.addAll(Catalogue.search(Catalogue.PLAYLISTS, text)); break;
            case "music_artists":
            case "channels": hits.addAll(Catalogue.search(Catalogue.ARTISTS, text)); break;
            case "":
                hits.addAll(Catalogue.search(Catalogue.ARTISTS, text));
                hits.addAll(Catalogue.search(Catalogue.ALBUMS, text));
                hits.addAll(Catalogue.search(Catalogue.songs(), text));
                break;
            default: throw new Fail(400, "Unknown filter: " + q.get("filter"));
        }
        return page(hits, q.get("page"), host, new LinkedHashMap<>());
    }

    private List<String> suggestions(String text) {
        String p = text.trim().toLowerCase(Locale.ROOT);
        Set<String> out = new LinkedHashSet<>();
        if (p.isEmpty()) return new ArrayList<>(out);
        for (Entry e : Catalogue.BY_ID.values()) {
            String name = e.name.toLowerCase(Locale.ROOT);
            if (name.startsWith(p) || (" " + name).contains(" " + p)) out.add(name);
        }
        List<String> list = new ArrayList<>(out);
        return list.size() > 10 ? list.subList(0, 10) : list;
    }

    private Map<String, Object> stream(Track t, String host) {
        List<Object> streams = new ArrayList<>();
        // A live item has no file to serve.
        if (t.kind != Kind.LIVE) {
            // Every track that is not live lists the same five streams from STREAMS, with bitrates
            // that are only labels and files that MediaFiles makes from the track's length, unlike
            // the online service, which lists the streams it actually holds for that track.
            for (Object[] s : STREAMS) {
                streams.add(obj("url", host + "/audio/" + t.id + "/" + s[2] + "." + s[1], "format", s[0],
                        "bitrate", s[2], "contentLength", file(t, (String) s[1]).length,
                        "deliveryMethod", "PROGRESSIVE_HTTP"));
            }
        }
        List<Object> related = new ArrayList<>();
        for (Track r : Catalogue.related(t)) related.add(item(r, host));
        Map<String, Object> o = item(t, host);
        o.put("audioStreams", streams);
        o.put("related", related);
        return o;
    }

    private Map<String, Object> playlist(Map<String, String> q, String host) {
        Entry e = Catalogue.fromPageUrl(need(q, "url"));
        if (!(e instanceof Album)) throw new Fail(404, "No such playlist: " + q.get("url"));
        return page(new ArrayList<Entry>(((Album) e).tracks), q.get("page"), host, item(e, host));
    }

    private Map<String, Object> channel(Artist a, String host) {
        List<Object> tabs = new ArrayList<>();
        tabs.add(obj("url", a.pageUrl() + "/tracks", "contentFilters", Arrays.asList("tracks")));
        if (!a.albums.isEmpty()) tabs.add(obj("url", a.pageUrl() + "/albums", "contentFilters", Arrays.asList("albums")));
        Map<String, Object> o = item(a, host);
        o.put("tabs", tabs);
        return o;
    }

    private Map<String, Object> tab(Map<String, String> q, String host) {
        String url = need(q, "url");
        Artist a = artist(url);
        String tab = Catalogue.tabOf(url);
        List<Entry> items = new ArrayList<>();
        if ("tracks".equals(tab)) {
            for (Track t : a.tracks) if (t.kind == Kind.SONG) items.add(t);
        } else if ("albums".equals(tab)) {
            items.addAll(a.albums);
        } else {
            throw new Fail(404, "No such tab: " + url);
        }
        return page(items, q.get("page"), host, new LinkedHashMap<>());
    }

    /**
     * Adds one page of [all] to [into] as items, from the offset in the page token, and the token
     * of the next page when there is one.
     */
    private Map<String, Object> page(List<Entry> all, String token, String host, Map<String, Object> into) {
        int from = 0;
        if (token != null) {
            try {
                from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8)
                        .substring("offset:".length()));
            } catch (RuntimeException e) {
                throw new Fail(400, "Bad page token: " + token);
            }
        }
        List<Object> items = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) items.add(item(all.get(i), host));
        into.put("items", items);
        if (from + PAGE_SIZE < all.size()) {
            into.put("nextPage", Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(("offset:" + (from + PAGE_SIZE)).getBytes(StandardCharsets.UTF_8)));
        }
        return into;
    }

    /** An entry as a list item of its type. */
    private Map<String, Object> item(Entry e, String host) {
        if (e instanceof Track) {
            Track t = (Track) e;
            boolean live = t.kind == Kind.LIVE;
            return obj("type", "stream", "url", t.pageUrl(), "name", t.name, "thumbnails", thumbs(t.coverId(), host),
                    "uploaderName", t.kind == Kind.SONG ? t.artist.name + " - Topic" : t.artist.name,
                    "duration", live ? -1 : t.seconds, "viewCount", t.views,
                    "streamType", live ? "AUDIO_LIVE_STREAM" : t.kind == Kind.SHORT ? "VIDEO_STREAM" : "AUDIO_STREAM",
                    "shortFormContent", t.kind == Kind.SHORT);
        }
        if (e instanceof Album) {
            Album a = (Album) e;
            return obj("type", "playlist", "url", a.pageUrl(), "name", a.name, "thumbnails", thumbs(a.id, host),
                    "uploaderName", a.uploader(), "streamCount", a.tracks.size());
        }
        Artist a = (Artist) e;
        return obj("type", "channel", "url", a.pageUrl(), "name", a.name, "thumbnails", thumbs(a.id, host),
                "subscriberCount", a.subscribers);
    }

    private List<Object> thumbs(String id, String host) {
        List<Object> out = new ArrayList<>();
        for (int s : new int[] {60, 120, 544}) {
            out.add(obj("url", host + "/image/" + id + ".png?s=" + s, "width", s, "height", s));
        }
        return out;
    }

    private Track track(String pageUrl) {
        Entry e = Catalogue.fromPageUrl(pageUrl);
        if (!(e instanceof Track)) throw new Fail(404, "No such track: " + pageUrl);
        return (Track) e;
    }

    private Artist artist(String pageUrl) {
        Entry e = Catalogue.fromPageUrl(pageUrl);
        if (!(e instanceof Artist)) throw new Fail(404, "No such channel: " + pageUrl);
        return (Artist) e;
    }

    // ── Files ────────────────────────────────────────────────────────────────

    private byte[] file(Track t, String ext) {
        return files.computeIfAbsent(t.id + "." + ext,
                k -> ext.equals("m4a") ? MediaFiles.m4a(t.seconds) : MediaFiles.opus(t.seconds));
    }

    private void audio(HttpExchange ex, String id, int kbps, String ext) throws IOException {
        Entry e = Catalogue.BY_ID.get(id);
        boolean offered = false;
        for (Object[] s : STREAMS) offered |= s[1].equals(ext) && (int) s[2] == kbps;
        if (!(e instanceof Track) || ((Track) e).kind == Kind.LIVE || !offered) {
            throw new Fail(404, "No such audio: " + ex.getRequestURI().getPath());
        }
        bytes(ex, file((Track) e, ext), ext.equals("m4a") ? "audio/mp4" : "audio/ogg");
    }

    private void image(HttpExchange ex, String id, String size) throws IOException {
        if (!Catalogue.BY_ID.containsKey(id)) throw new Fail(404, "No such image: " + id);
        int s;
        try {
            s = size == null ? 120 : Integer.parseInt(size);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad size: " + size);
        }
        if (s < 1 || s > 1024) throw new Fail(400, "Bad size: " + size);
        bytes(ex, files.computeIfAbsent(id + ".png." + s, k -> MediaFiles.png(id, s)), "image/png");
    }

    /** Sends [body] whole, or the part a Range header asks for (206), or 416 when it is outside. */
    private void bytes(HttpExchange ex, byte[] body, String type) throws IOException {
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                // bytes=-N: the last N bytes.
                from = Math.max(0, body.length - (int) Math.min(Long.parseLong(m.group(2)), body.length));
            } else {
                from = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                if (!m.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(m.group(2)), body.length - 1);
            }
            if (from >= body.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int length = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
        ex.sendResponseHeaders(code, head ? -1 : length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body, from, length);
            }
        }
    }

    // ── LRCLIB ───────────────────────────────────────────────────────────────

    /** The record of one track with lyrics: title, artist and duration (±2 s) must match. */
    private Map<String, Object> lyricsGet(Map<String, String> q) {
        String title = Catalogue.norm(need(q, "track_name"));
        String artist = Catalogue.norm(need(q, "artist_name"));
        String album = q.containsKey("album_name") ? Catalogue.norm(q.get("album_name")) : null;
        Double duration = q.containsKey("duration") ? number(q.get("duration")) : null;
        for (Track t : Catalogue.songs()) {
            if (t.lyrics == 'N' || !Catalogue.norm(t.name).equals(title) || !Catalogue.norm(t.artist.name).equals(artist)) continue;
            if (album != null && !album.isEmpty() && !Catalogue.norm(t.album.name).equals(album)) continue;
            if (duration != null && Math.abs(duration - t.seconds) > 2) continue;
            return lyrics(t);
        }
        throw new Fail(404, "Failed to find specified track");
    }

    /**
     * Records of tracks with lyrics: with q, every word of q in title, artist or album; with
     * track_name (and artist_name, album_name), each given name contained in the track's.
     */
    private List<Object> lyricsSearch(Map<String, String> q) {
        if (!q.containsKey("q") && !q.containsKey("track_name")) throw new Fail(400, "q or track_name is required");
        List<Object> out = new ArrayList<>();
        for (Track t : Catalogue.songs()) {
            if (t.lyrics == 'N') continue;
            boolean match;
            if (q.containsKey("q")) {
                List<String> have = Catalogue.tokens(t.name + " " + t.artist.name + " " + t.album.name);
                match = have.containsAll(Catalogue.tokens(q.get("q")));
            } else {
                match = contains(t.name, q.get("track_name")) && contains(t.artist.name, q.get("artist_name"))
                        && contains(t.album.name, q.get("album_name"));
            }
            if (match) out.add(lyrics(t));
        }
        return out;
    }

    private static boolean contains(String have, String want) {
        return want == null || Catalogue.norm(have).contains(Catalogue.norm(want));
    }

    /**
     * The LRCLIB record of [t]. Synced lyrics spread eight lines over the track's length, from 8 s
     * to 12 s before the end; instrumental tracks have no text.
     */
    private static Map<String, Object> lyrics(Track t) {
        // The lyrics follow a fixed eight-line template filled in with the track's name and
        // artist, so every track's text reads alike, unlike LRCLIB, which returns the lyrics
        // stored for that track; for a 200 s track the synced stamps run from [00:08.00] to
        // [03:08.00].
        String[] lines = {
            "Here comes " + t.name, "Every word of it", "Carried by " + t.artist.name, "Softly, as before",
            "Hold on to " + t.name, "Nothing left to say", "One more time", t.name,
        };
        StringBuilder plain = new StringBuilder();
        StringBuilder synced = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            double at = 8 + (t.seconds - 20) * (double) i / (lines.length - 1);
            plain.append(i > 0 ? "\n" : "").append(lines[i]);
            synced.append(i > 0 ? "\n" : "").append(String.format(Locale.ROOT, "[%02d:%05.2f] %s",
                    (int) at / 60, at % 60, lines[i]));
        }
        boolean instrumental = t.lyrics == 'I';
        // The id comes from the hash of the catalogue id on each request, not from a stored
        // record, so it stays the same for a track from run to run but is not an LRCLIB record id.
        return obj("id", Math.abs(t.id.hashCode()), "name", t.name, "trackName", t.name, "artistName", t.artist.name,
                "albumName", t.album.name, "duration", (double) t.seconds, "instrumental", instrumental,
                "plainLyrics", instrumental ? null : plain.toString(),
                "syncedLyrics", t.lyrics == 'S' ? synced.toString() : null);
    }

    // ── Update feed ──────────────────────────────────────────────────────────

    private Map<String, Object> update(String host) {
        String v = latestVersion;
        return obj("latest_version", v, "download_link", host + "/download/ElraVia-" + v + ".apk",
                "update_message", "Version " + v + "\nFaster online search\nFixes for lyrics timing",
                "app_size", "9.6 MB");
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            out.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Fail(400, "Bad query: " + s);
        }
    }

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) throw new Fail(400, name + " is required");
        return v;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }

    /** A JSON object from key, value pairs, keeping their order. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }
}
