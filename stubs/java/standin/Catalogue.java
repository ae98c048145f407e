/*
 * Stand-in for the online music service (with MusicServer): the small catalogue every answer of
 * the stand-in server is computed from. Artists, albums, tracks and playlists are made up.
 */
package standin;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalogue {
    /** Host of the page URLs items carry; page URLs are identities and do not depend on the port. */
    static final String PAGE_HOST = "https://music.standin.example";

    /** Anything that can be searched for: words are what a query is matched against. */
    abstract static class Entry {
        final String id;
        final String name;
        final Set<String> words = new HashSet<>();

        Entry(String id, String name) {
            this.id = id;
            this.name = name;
        }

        abstract String pageUrl();
    }

    static final class Artist extends Entry {
        final String tags;
        final long subscribers;
        final List<Track> tracks = new ArrayList<>();
        final List<Album> albums = new ArrayList<>();

        Artist(String id, String name, String tags, long subscribers) {
            super(id, name);
            this.tags = tags;
            this.subscribers = subscribers;
            words.addAll(tokens(name + " " + tags));
        }

        String pageUrl() {
            return PAGE_HOST + "/channel/" + id;
        }
    }

    /** Albums and curated playlists: both are lists of tracks. */
    static final class Album extends Entry {
        /** Null for a curated playlist. */
        final Artist artist;
        final List<Track> tracks = new ArrayList<>();

        Album(String id, String name, Artist artist) {
            super(id, name);
            this.artist = artist;
            words.addAll(tokens(name));
        }

        String uploader() {
            return artist != null ? artist.name : "Stand-in Music";
        }

        String pageUrl() {
            return PAGE_HOST + "/playlist?list=" + id;
        }
    }

    enum Kind { SONG, SHORT, LIVE }

    static final class Track extends Entry {
        final Artist artist;
        final Album album;
        /** Length in seconds; the audio files are this long. */
        final int seconds;
        final Set<String> tags;
        /** S synced lyrics, P plain only, I instrumental, N none at the lyrics service. */
        final char lyrics;
        final Kind kind;
        final long views;

        Track(String id, String name, Artist artist, Album album, int seconds, String tags, char lyrics, Kind kind) {
            super(id, name);
            this.artist = artist;
            this.album = album;
            this.seconds = seconds;
            this.tags = new HashSet<>(tokens(tags));
            this.lyrics = lyrics;
            this.kind = kind;
            // Any fixed spread will do; it only has to differ between tracks.
            this.views = (Math.abs(id.hashCode()) % 97 + 3) * 41_000L;
            words.addAll(tokens(name + " " + tags + " " + artist.name + " " + artist.tags));
            if (album != null) words.addAll(tokens(album.name));
        }

        String pageUrl() {
            return PAGE_HOST + "/watch?v=" + id;
        }

        /** Cover id: the album's, so tracks share their album art. */
        String coverId() {
            return album != null ? album.id : id;
        }
    }

    static final List<Artist> ARTISTS = new ArrayList<>();
    static final List<Album> ALBUMS = new ArrayList<>();
    static final List<Album> PLAYLISTS = new ArrayList<>();
    static final List<Track> TRACKS = new ArrayList<>();
    static final Map<String, Entry> BY_ID = new LinkedHashMap<>();

    static {
        Artist mira = artist("ar1", "Mira Sol", "english pop", 1_240_000);
        Artist rahul = artist("ar2", "Rahul Dev", "hindi romantic", 860_000);
        Artist nodi = artist("ar3", "Nodi Band", "bangla band folk", 312_000);
        Artist quiet = artist("ar4", "Quiet Loops", "lofi chill study", 2_050_000);
        Artist neon = artist("ar5", "Neon Rivers", "english dance party", 97_400);

        Album a = album("al1", "Golden Hour", mira, "2026");
        track("t01", "Golden Hour", a, 203, "trending new 2026 hits top viral love", 'S');
        track("t02", "Summer Letters", a, 187, "new 2026 hits acoustic romantic love", 'S');
        track("t03", "Falling Slow", a, 215, "slow soft sad heartbreak acoustic", 'S');
        track("t04", "City Lights", a, 176, "trending viral party hits gym workout", 'P');
        a = album("al2", "Paper Planes", mira, "2004");
        track("t05", "Paper Planes", a, 198, "2000s throwback hits classic", 'S');
        track("t06", "Rainy Day Window", a, 224, "rainy day sad heartbreak acoustic", 'S');
        a = album("al3", "Dil Ki Baat", rahul, "2026");
        track("t07", "Dil Ki Baat", a, 242, "romantic love trending new 2026", 'S');
        track("t08", "Tere Bina", a, 231, "sad heartbreak slow", 'S');
        track("t09", "Saath Chalo", a, 219, "duet romantic love", 'P');
        track("t10", "Barish", a, 205, "rainy day romantic slow sad heartbreak", 'N');
        a = album("al4", "Purono Gaan", nodi, "1998");
        track("t11", "Nodir Pare", a, 254, "folk classic old retro", 'S');
        track("t12", "Megher Gaan", a, 236, "rainy romantic", 'S');
        track("t13", "Bhalobasha", a, 212, "romantic love trending new 2026", 'S');
        track("t14", "Ghore Phera", a, 199, "folk old", 'N');
        a = album("al5", "Night Shift", quiet, "2025");
        track("t15", "Midnight Tea", a, 148, "beats focus late night", 'I');
        track("t16", "Library Rain", a, 162, "beats focus rainy", 'I');
        track("t17", "Soft Static", a, 139, "late night slow soft", 'I');
        track("t18", "Desk Lamp", a, 155, "beats focus", 'I');
        a = album("al6", "Afterglow", neon, "2026");
        track("t19", "Afterglow", a, 201, "hits new 2026 trending gym workout", 'S');
        track("t20", "Pulse", a, 188, "gym workout viral", 'P');
        track("t21", "Run the Night", a, 195, "gym workout late night", 'S');
        track("t22", "Electric Hearts", a, 207, "viral love duet", 'N');
        // Shown by video searches only; the app drops both kinds.
        add(new Track("t23", "Lofi Radio 24/7", quiet, null, 0, "beats radio live", 'N', Kind.LIVE));
        add(new Track("t24", "Pulse (Dance Challenge)", neon, null, 30, "viral", 'N', Kind.SHORT));

        playlist("pl1", "Top Hits 2026", "hits trending 2026");
        playlist("pl2", "Lofi Study Beats", "lofi study");
        playlist("pl3", "Romantic Evenings", "romantic love");
        playlist("pl4", "Full Catalogue Mix", "");
    }

    private static <T extends Entry> T add(T e) {
        BY_ID.put(e.id, e);
        if (e instanceof Track) {
            Track t = (Track) e;
            TRACKS.add(t);
            t.artist.tracks.add(t);
            if (t.album != null) t.album.tracks.add(t);
        }
        return e;
    }

    private static Artist artist(String id, String name, String tags, long subscribers) {
        Artist a = add(new Artist(id, name, tags, subscribers));
        ARTISTS.add(a);
        return a;
    }

    private static Album album(String id, String name, Artist artist, String year) {
        Album a = add(new Album(id, name, artist));
        a.words.addAll(tokens(artist.name + " " + artist.tags + " " + year + " album"));
        artist.albums.add(a);
        ALBUMS.add(a);
        return a;
    }

    private static void track(String id, String name, Album album, int seconds, String tags, char lyrics) {
        add(new Track(id, name, album.artist, album, seconds, tags, lyrics, Kind.SONG));
        album.words.addAll(tokens(tags));
    }

    /** A playlist of every song whose words hold one of [wanted]; none wanted means all songs. */
    private static void playlist(String id, String name, String wanted) {
        Album p = add(new Album(id, name, null));
        List<String> want = tokens(wanted);
        for (Track t : songs()) {
            if (want.isEmpty() || want.stream().anyMatch(t.words::contains)) p.tracks.add(t);
        }
        p.words.addAll(want);
        p.words.addAll(tokens("playlist mix"));
        PLAYLISTS.add(p);
    }

    static List<Track> songs() {
        List<Track> out = new ArrayList<>();
        for (Track t : TRACKS) if (t.kind == Kind.SONG) out.add(t);
        return out;
    }

    /** Lower-case words of [text]: runs of letters and digits. */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /**
     * Entries matching at least one word of [query], most matched words first; ties keep
     * catalogue order.
     */
    static <T extends Entry> List<T> search(List<T> from, String query) {
        List<String> q = tokens(query);
        List<T> out = new ArrayList<>();
        for (T e : from) if (score(e, q) > 0) out.add(e);
        out.sort(Comparator.comparingInt((T e) -> -score(e, q)));
        return out;
    }

    private static int score(Entry e, List<String> q) {
        int n = 0;
        for (String w : q) if (e.words.contains(w)) n++;
        return n;
    }

    /** Other songs sharing tags with [t], those by the same artist counting two more. */
    static List<Track> related(Track t) {
        List<Track> out = new ArrayList<>();
        for (Track o : songs()) if (o != t && relation(t, o) > 0) out.add(o);
        out.sort(Comparator.comparingInt((Track o) -> -relation(t, o)));
        return out.size() > 10 ? out.subList(0, 10) : out;
    }

    private static int relation(Track t, Track o) {
        Set<String> shared = new HashSet<>(t.tags);
        shared.retainAll(o.tags);
        return shared.size() + (t.artist == o.artist ? 2 : 0);
    }

    /**
     * The entry a page URL names: /watch?v=ID, /playlist?list=ID or /channel/ID[/tab]; the host
     * is not checked. Null when there is none.
     */
    static Entry fromPageUrl(String url) {
        URI u;
        try {
            u = URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String path = u.getPath() == null ? "" : u.getPath();
        String query = u.getQuery() == null ? "" : u.getQuery();
        String id = null;
        if (path.equals("/watch")) id = param(query, "v");
        else if (path.equals("/playlist")) id = param(query, "list");
        else if (path.startsWith("/channel/")) id = path.split("/")[2];
        return id == null ? null : BY_ID.get(id);
    }

    /** The tab part of /channel/ID/TAB, or null. */
    static String tabOf(String url) {
        String[] parts = URI.create(url).getPath().split("/");
        return parts.length == 4 && parts[1].equals("channel") ? parts[3] : null;
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    /** Normal form for lyrics matching: lower-case words joined by single spaces. */
    static String norm(String s) {
        return String.join(" ", tokens(s == null ? "" : s));
    }

    private Catalogue() {
    }
}
