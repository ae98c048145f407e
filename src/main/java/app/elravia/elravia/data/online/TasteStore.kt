package app.elravia.elravia.data.online

import android.content.Context
import android.content.SharedPreferences
import app.elravia.elravia.data.Song
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Learns what the user likes to listen to, then ranks online songs toward that taste.
 *
 * Played/searched/favourited tracks build a weighted taste profile, and [profile].rank
 * adds that to a small random jitter so suggestions lean personal yet vary. Everything
 * is local and bounded so nothing grows without limit.
 */
object TasteStore {
    private const val FILE = "taste"
    private const val K_ARTISTS = "artists"      // "artist\tweight"
    private const val K_QUERIES = "queries"      // "query\tweight" — search terms
    private const val K_LIKED = "liked"          // page URLs liked (boosted in score)
    private const val K_LIKED_SONGS = "liked_songs" // full songs liked in-app
    private const val K_SKIPPED = "skipped"      // page URLs skipped
    private const val K_SHOWN = "shown"          // everything already surfaced
    private const val K_AVOID = "avoid"          // "artist\tcount" — would rather NOT hear again
    private const val K_HIDDEN = "hidden"        // page URLs removed with "Don't recommend again"
    private const val K_RECENT = "recent"        // full songs played

    private var prefs: SharedPreferences? = null

    @Synchronized
    fun init(context: Context) {
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ').trim()

    /** A song was played — store it for "recently played" and boost its artist. */
    @Synchronized
    fun played(song: Song) {
        val page = song.pageUrl ?: return
        val p = prefs ?: return
        val line = lineOf(song, page)
        val old = (p.getString(K_RECENT, "") ?: "").split('\n').filter { it.isNotBlank() && !it.startsWith("$page\t") }
        p.edit().putString(K_RECENT, (listOf(line) + old).take(MAX_RECENT).joinToString("\n")).apply()
        bump(song.artist, 1.0)
    }

    /** A song was listened to — boost its artist more and clear any earlier skip. */
    @Synchronized
    fun listened(song: Song) {
        val page = song.pageUrl ?: return
        bump(song.artist, 3.0)
        val s = readSet(K_SKIPPED); if (s.remove(page)) writeSet(K_SKIPPED, s)
    }

    /** Liking / un-liking an online song nudges its artist up / down. */
    @Synchronized
    fun favorited(song: Song, on: Boolean) { if (song.isOnline) bump(song.artist, if (on) 6.0 else -6.0) }

    private fun readArtists(): MutableMap<String, Double> {
        val map = LinkedHashMap<String, Double>()
        for (line in (prefs?.getString(K_ARTISTS, "") ?: "").split('\n')) {
            val parts = line.split('\t')
            if (parts.size == 2) parts[1].toDoubleOrNull()?.let { map[parts[0]] = it }
        }
        return map
    }

    /** Adds [points] to an artist's weight and gently decays the rest so taste evolves. */
    private fun bump(artist: String, points: Double) {
        val a = clean(artist)
        if (a.isEmpty() || a.equals("Unknown artist", ignoreCase = true)) return
        val map = readArtists()
        // decay everything slightly per update → recent behaviour outweighs old
        for (key in map.keys.toList()) map[key] = (map[key] ?: 0.0) * 0.98
        map[a] = max((map[a] ?: 0.0) + points, 0.0)
        val kept = map.entries.sortedByDescending { it.value }.take(MAX_ARTISTS)
        prefs?.edit()?.putString(K_ARTISTS, kept.joinToString("\n") { "${it.key}\t${it.value}" })?.apply()
    }

    private fun readQueries(): MutableMap<String, Double> {
        val map = LinkedHashMap<String, Double>()
        for (line in (prefs?.getString(K_QUERIES, "") ?: "").split('\n')) {
            val parts = line.split('\t')
            if (parts.size == 2) parts[1].toDoubleOrNull()?.let { map[parts[0]] = it }
        }
        return map
    }

    /**
     * The user searched [query]. Decays the rest of the search history and counts this
     * term, so the profile tracks what they're looking for now.
     */
    @Synchronized
    fun searched(query: String) {
        val q = clean(query).lowercase()
        if (q.length < 2) return
        val map = readQueries()
        for (key in map.keys.toList()) map[key] = (map[key] ?: 0.0) * 0.97
        map[q] = (map[q] ?: 0.0) + 2.0
        val kept = map.entries.sortedByDescending { it.value }.take(MAX_QUERIES)
        prefs?.edit()?.putString(K_QUERIES, kept.joinToString("\n") { "${it.key}\t${it.value}" })?.apply()
    }

    /** The user's strongest recent search terms. */
    fun topQueries(limit: Int): List<String> =
        readQueries().entries.sortedByDescending { it.value }.take(limit).map { it.key }

    /** Top artists by learned weight. */
    fun topArtists(limit: Int): List<String> =
        readArtists().entries.filter { it.value > 0.5 }.sortedByDescending { it.value }.take(limit).map { it.key }

    /** Top artists with their weights. */
    fun topArtistWeights(limit: Int): List<Pair<String, Double>> =
        readArtists().entries.filter { it.value > 0.5 }.sortedByDescending { it.value }.take(limit).map { it.key to it.value }

    /** Top search terms with their weights. */
    fun topQueryWeights(limit: Int): List<Pair<String, Double>> =
        readQueries().entries.sortedByDescending { it.value }.take(limit).map { it.key to it.value }

    /** True once anything has been played. */
    fun hasTaste(): Boolean = !(prefs?.getString(K_RECENT, "") ?: "").isBlank()

    // MARK: - Recently played / Liked songs (stored whole)

    private fun parseSongs(raw: String): List<Song> =
        raw.split('\n').filter { it.isNotBlank() }.mapNotNull { line ->
            val f = line.split('\t')
            if (f.size < 5) return@mapNotNull null
            val id = -abs(f[0].hashCode().toLong()) - 1   // stable negative id derived from the page URL
            Song(id, f[1], f[2], "", 0L, f[4].toLongOrNull() ?: 0L, OnlineRepository.uriFor(f[0]), f[3].takeIf { it.isNotBlank() }?.let { OnlineRepository.sharpen(it) }, f[0])
        }

    private fun lineOf(song: Song, page: String): String =
        listOf(page, clean(song.title), clean(song.artist), song.artUrl ?: "", song.durationMs.toString()).joinToString("\t")

    /** Recently played, newest first. */
    fun recent(limit: Int): List<Song> = parseSongs(prefs?.getString(K_RECENT, "") ?: "").take(limit)

    /** Songs the user liked in-app, newest first. */
    fun likedSongs(limit: Int): List<Song> = parseSongs(prefs?.getString(K_LIKED_SONGS, "") ?: "").take(limit)

    private fun norm(s: String) = clean(s).lowercase()

    /** A self-contained snapshot of the taste profile, for ranking on any thread. */
    @Synchronized
    fun profile(): Profile {
        // artist weights keyed by normalized (trimmed, lower-case) name
        val art = readArtists().mapKeys { norm(it.key) }
        val avoid = HashMap<String, Int>()
        for (line in (prefs?.getString(K_AVOID, "") ?: "").split('\n')) {
            val p = line.split('\t'); if (p.size == 2) p[1].toIntOrNull()?.let { avoid[p[0]] = it }
        }
        return Profile(
            artists = art,
            queries = readQueries().entries.sortedByDescending { it.value }.take(12).map { it.key to it.value },
            liked = readSet(K_LIKED),
            skipped = readSet(K_SKIPPED),
            hidden = readSet(K_HIDDEN),
            avoid = avoid,
            lastPlayed = recent(12).mapNotNull { it.pageUrl }.toSet(),
        )
    }

    private fun bumpAvoid(artist: String, delta: Int) {
        val a = norm(artist); if (a.isEmpty() || a == "unknown artist") return
        val m = LinkedHashMap<String, Int>()
        for (line in (prefs?.getString(K_AVOID, "") ?: "").split('\n')) { val p = line.split('\t'); if (p.size == 2) p[1].toIntOrNull()?.let { m[p[0]] = it } }
        val n = (m[a] ?: 0) + delta
        if (n <= 0) m.remove(a) else m[a] = n
        prefs?.edit()?.putString(K_AVOID, m.entries.toList().takeLast(100).joinToString("\n") { "${it.key}\t${it.value}" })?.apply()
    }

    /**
     * Remember a skip. Skipped songs are down-weighted by [Profile.score] but NOT
     * hard-blocked. Permanent removal is [hide].
     */
    @Synchronized
    fun skipped(song: Song) {
        val page = song.pageUrl ?: return
        val s = readSet(K_SKIPPED); s.add(page); writeSet(K_SKIPPED, s)
        bump(song.artist, -0.7)   // skipping softly sinks the artist
    }

    // MARK: - Shown tracking
    fun shown(): Set<String> = (prefs?.getString(K_SHOWN, "") ?: "").split('\n').filter { it.isNotBlank() }.toHashSet()

    @Synchronized
    fun markShown(pages: Collection<String>) {
        val p = prefs ?: return
        val old = (p.getString(K_SHOWN, "") ?: "").split('\n').filter { it.isNotBlank() }
        val merged = (old + pages).distinct().takeLast(MAX_SHOWN)
        p.edit().putString(K_SHOWN, merged.joinToString("\n")).apply()
    }

    private fun readSet(key: String): MutableSet<String> =
        (prefs?.getString(key, "") ?: "").split('\n').filter { it.isNotBlank() }.toMutableSet()

    private fun writeSet(key: String, set: Set<String>) {
        prefs?.edit()?.putString(key, set.toList().takeLast(MAX_SHOWN).joinToString("\n"))?.apply()
    }

    /** Whether the user has liked this specific recording. */
    fun isInterested(song: Song): Boolean = song.pageUrl?.let { readSet(K_LIKED).contains(it) } ?: false

    /** True when a specific recording was removed with "don't recommend again". */
    fun isHidden(song: Song): Boolean = song.pageUrl?.let { readSet(K_HIDDEN).contains(it) } ?: false

    /** All hidden page URLs. */
    fun hidden(): Set<String> = readSet(K_HIDDEN)

    /**
     * Toggle "liked" on a recording: stores the song in the liked list and boosts its
     * artist, or removes it and lowers the artist again. Returns the new state.
     */
    @Synchronized
    fun toggleInterested(song: Song): Boolean {
        val page = song.pageUrl ?: return false
        val liked = readSet(K_LIKED)
        val nowOn = liked.add(page)
        val songs = parseSongs(prefs?.getString(K_LIKED_SONGS, "") ?: "").filter { it.pageUrl != page }
        if (!nowOn) {
            liked.remove(page)
            bump(song.artist, -3.0)
            prefs?.edit()?.putString(K_LIKED_SONGS, songs.mapNotNull { s -> s.pageUrl?.let { lineOf(s, it) } }.joinToString("\n"))?.apply()
        } else {
            bump(song.artist, 6.0)
            bumpAvoid(song.artist, -1)   // explicitly wanting it cancels a prior "less of this"
            readSet(K_SKIPPED).also { it.remove(page); writeSet(K_SKIPPED, it) }
            readSet(K_HIDDEN).also { it.remove(page); writeSet(K_HIDDEN, it) }
            val updated = (listOf(song) + songs).take(100)
            prefs?.edit()?.putString(K_LIKED_SONGS, updated.mapNotNull { s -> s.pageUrl?.let { lineOf(s, it) } }.joinToString("\n"))?.apply()
        }
        writeSet(K_LIKED, liked)
        return nowOn
    }

    /** "Don't recommend again" — hides the recording, unlikes it and lowers its artist. */
    @Synchronized
    fun hide(song: Song) {
        val page = song.pageUrl ?: return
        readSet(K_HIDDEN).also { it.add(page); writeSet(K_HIDDEN, it) }
        readSet(K_LIKED).also { it.remove(page); writeSet(K_LIKED, it) }
        readSet(K_LIKED_SONGS).also { songs -> songs.removeAll { it.startsWith("$page\t") }; writeSet(K_LIKED_SONGS, songs) }
        bump(song.artist, -2.0)
        // count toward avoiding the artist (liking one of its songs again lowers the count)
        bumpAvoid(song.artist, +1)
    }

    /**
     * An immutable scoring model snapshot, safe to rank with on any thread.
     */
    class Profile(
        val artists: Map<String, Double>,
        val queries: List<Pair<String, Double>>,
        val liked: Set<String>,
        val skipped: Set<String>,
        val hidden: Set<String>,
        val avoid: Map<String, Int>,
        val lastPlayed: Set<String>,
    ) {
        fun isAvoided(artist: String): Boolean {
            val a = artist.replace('\t', ' ').trim().lowercase()
            val avoidCount = avoid[a] ?: return false
            if (avoidCount < 2) return false
            val learned = artists[a] ?: 0.0
            // avoided at least twice, unless the artist still carries a high learned weight
            return learned < 6.0
        }

        fun blocked(song: Song): Boolean =
            (song.pageUrl?.let { hidden.contains(it) } ?: false) || isAvoided(song.artist)

        /**
         * Affinity for a song, higher = better. Learned artist weight and matching search
         * terms raise it; skipped and recently played recordings lower it. Hidden recordings
         * and avoided artists are blocked outright.
         */
        fun score(song: Song): Double {
            if (blocked(song)) return -100.0
            val artist = song.artist.replace('\t', ' ').trim().lowercase()
            val title = song.title.lowercase()
            // exact artist match, else a real "Artist - Song" title containing the artist
            val aff = artists[artist]
                ?: artists.entries.firstOrNull { it.key.length > 3 && (artist.contains(it.key) || title.contains(it.key)) }?.value
                ?: 0.0
            var s = 0.0
            // learned affinity, damped so one heavy artist can't wall out everything else
            s += ln(max(aff, 0.0) + 1.0) * 2.0
            // what they actually search for — full phrase beats a partial word overlap
            for ((q, w) in queries) {
                val direct = title.contains(q) || artist.contains(q)
                val overlap = q.split(' ').filter { it.length > 2 }
                val cover = if (direct || overlap.isEmpty()) (if (direct) 1.0 else 0.0)
                            else overlap.count { title.contains(it) || artist.contains(it) }.toDouble() / overlap.size * 0.6
                s += min(w / 3.0, 1.5) * cover
            }
            song.pageUrl?.let { p ->
                if (p in liked) s += 3.0       // a specific recording they chose
                if (p in skipped) s -= 3.0
                if (p in lastPlayed) s -= 1.5
            }
            return s
        }

        /**
         * Rank [songs] by personal affinity, dropping anything hidden/avoided.
         * [variety] scales a random jitter added to each score, so the order varies
         * between refreshes.
         */
        fun rank(songs: List<Song>, variety: Double = 2.5): List<Song> =
            songs.filter { !blocked(it) }
                .map { it to score(it) + Random.nextDouble() * variety }
                .sortedByDescending { it.second }
                .map { it.first }
    }

    private const val MAX_ARTISTS = 40
    private const val MAX_QUERIES = 30
    private const val MAX_SHOWN = 500
    private const val MAX_RECENT = 60
}
