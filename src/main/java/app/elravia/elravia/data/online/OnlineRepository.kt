/*
 * Turns YouTube search, playlist, channel and stream data fetched through NewPipe Extractor into
 * the app's Song and Hit models, builds mood and personal home shelves, and resolves playable
 * audio URLs. init must run first: it wires NewPipe's downloader and localization and sets the
 * ready flag that the prefetch helpers check. Songs carry an msonline handle from uriFor. At play
 * time streamUrl fetches StreamInfo through a shared, time-limited cache, picks an audio stream by
 * codec setting and network quality tier, and pins it per page so repeat plays and cache keys stay
 * stable. Home shelves come from parallel searches merged by compose, with TasteStore supplying
 * ranking, blocking and history; the caches are process-wide maps.
 */
package app.elravia.elravia.data.online

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.telephony.TelephonyManager
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabs
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * Online music layer built on NewPipe Extractor.
 *
 * Each playable result is a [Song] whose `contentUri` is the synthetic
 * `msonline://stream?url=<page-url>` handle; it is resolved to an actual
 * audio URL at play time via [streamUrl].
 */
object OnlineRepository {

    /**
     * Scheme of the handles built by uriFor; pageUrlOf returns null for any URI with another
     * scheme.
     */
    const val SCHEME = "msonline"

    // Shelf titles.
    const val QUICK_PICKS = "Quick picks"
    /**
     * Shelf titles double as lookup keys: buildForYou reorders shelves by matching these strings
     * and styleOf maps them to a ShelfStyle, so renaming one changes both.
     */
    const val TRENDING_NOW = "Trending now"
    const val NEW_RELEASES = "New releases"
    const val CHILL = "Chill & lofi"
    const val FOR_YOU = "For You"
    const val TRENDING = "Trending"
    const val ARTISTS_FOR_YOU = "Artists for you"
    const val FEATURED = "Featured playlists"
    const val REDISCOVER = "Rediscover"

    /** Mood shelves never expire on their own; a forced load rebuilds them. */
    private const val SHELF_TTL_MS = Long.MAX_VALUE
    /** Tracks per shelf. */
    private const val SHELF_SIZE = 20
    /** How long a resolved stream stays pinned by default. */
    private const val PIN_TTL_MS = 1_200_000L
    /** Pin lifetime when the stream-start setting is 2. */
    private const val STREAM_TTL_MS = 10_800_000L

    /** Source stream quality in use (manual pick, or auto pick at resolve time). */
    enum class LiveQuality { AUTO, BEST, BALANCED, DATA_SAVER }

    /**
     * Supervisor scope on IO for background and shared work: a failing child does not cancel its
     * siblings, and jobs here outlive the coroutine that started them.
     */
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Deadline for a related-tracks lookup. */
    private const val RELATED_TIMEOUT_MS = 3_500L
    /** Deadline for a whole pool search. */
    private const val POOL_TIMEOUT_MS = 9_000L
    /**
     * Result cap for each For You pool search, compared with SHELF_SIZE for plain mood shelves.
     */
    private const val POOL_SIZE = 40

    /**
     * Set at the end of init, and the prefetch helpers do nothing until it is true. Volatile so
     * the write made under init's lock is seen by readers that take no lock.
     */
    @Volatile private var ready = false

    /**
     * Built lazily on first use, which is the NewPipe.init call in init; this one client carries
     * every extractor request.
     */
    private val client: OkHttpClient by lazy {
        val dispatcher = Dispatcher().apply {
            // Lets up to 16 requests run at once against one host, so the many parallel shelf
            // searches are not queued behind each other.
            maxRequests = 64
            maxRequestsPerHost = 16
        }
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .dispatcher(dispatcher)
            .build()
    }

    /**
     * English display name of the country chosen in init.
     */
    internal var countryName = ""

    private const val SEARCH_TTL_MS = 600_000L      // 10 min — song-search cache.

    /** Song-search results per query. */
    internal val searchCache: MutableMap<String, Timed<List<Song>>> =
        Collections.synchronizedMap(LinkedHashMap<String, Timed<List<Song>>>())

    /**
     * Shelves per mood label as built, before blocked songs are removed; readers go through
     * withoutHidden so later blocks also apply to cached shelves.
     */
    private val moodCache = ConcurrentHashMap<String, Timed<List<Shelf>>>()

    /** Raw StreamInfo cache; concurrent requests for one page share a single fetch. */
    private const val INFO_TTL_MS = 3_600_000L
    /**
     * Entries older than INFO_TTL_MS are fetched again; invalidateStream and a forced streamInfo
     * drop a page early.
     */
    private val infoCache = ConcurrentHashMap<String, Timed<StreamInfo>>()
    /**
     * Fetches in progress per page; an entry exists only while its fetch runs and is removed by
     * the fetch itself when it ends or fails.
     */
    private val infoInflight = ConcurrentHashMap<String, Deferred<StreamInfo>>()

    /** Resolved channel tabs, keyed by channel URL. */
    internal val channelTabs = ConcurrentHashMap<String, ListLinkHandler>()

    // Size suffixes of googleusercontent/ggpht image URLs.
    private val sizedTail = Regex("""=w\d+-h\d+[^/?#]*$""")
    /**
     * Matches a trailing =s<size> suffix; sizedTail is tried before it in sharpen.
     */
    private val squareTail = Regex("""=s\d+[^/?#]*$""")

    /**
     * A resolved stream pinned for a page. When a better stream exists it is
     * kept as `upgrade` and exposed via [hasUpgrade]/[applyUpgrade].
     */
    internal class Pin(val stream: AudioStream, val upgrade: AudioStream?, val at: Long)
    /**
     * Page URL to its chosen stream; entries expire after pinTtl, and keepPins prunes pages that
     * are no longer needed.
     */
    internal val pinned = ConcurrentHashMap<String, Pin>()

    /**
     * Playlist URL to the songs of its first page; only non-empty lists are stored.
     */
    private val songsCache = ConcurrentHashMap<String, List<Song>>()

    /**
     * Playlist URL to its track count; unknown counts are never stored, so they are fetched again.
     */
    internal val countCache = ConcurrentHashMap<String, Long>()

    /** Query variants so back-to-back refreshes mine different results. */
    private val VARIANTS = listOf(
        "latest", "hits", "best", "mix", "popular", "new", "top", "playlist", "jukebox"
    )

    /**
     * Each mood maps shelf titles to search queries. For You has none because loadMood builds it
     * with buildForYou; the labels are the keys of moodCache.
     */
    val moods: List<Mood> = listOf(
        Mood(FOR_YOU, emptyList()),
        Mood(TRENDING, listOf(
            TRENDING_NOW to "trending songs this week",
            NEW_RELEASES to "new songs 2026",
            "Top hits" to "top hits 2026",
            "Viral songs" to "viral songs this week"
        )),
        Mood("Bangla", listOf(
            "Bangla trending" to "bangla trending songs",
            "New Bangla" to "new bangla songs 2026",
            "Bangla romantic" to "bangla romantic songs",
            "Band & folk" to "bangla band folk songs"
        )),
        Mood("Hindi", listOf(
            "Hindi trending" to "hindi trending songs",
            "New Hindi" to "new hindi songs 2026",
            "Arijit Singh" to "arijit singh best songs",
            "Retro classics" to "old hindi classic songs"
        )),
        Mood("English", listOf(
            "English trending" to "english pop trending songs",
            "New English" to "new english songs 2026",
            "Acoustic" to "acoustic english songs",
            "Throwbacks" to "2000s english hits"
        )),
        Mood("Lofi", listOf(
            "Lofi beats" to "lofi beats",
            "Study music" to "study focus music",
            "Late night" to "late night chill songs"
        )),
        Mood("Romantic", listOf(
            "Love songs" to "romantic love songs",
            "Slow & soft" to "slow romantic songs",
            "Duets" to "romantic duet songs"
        )),
        Mood("Sad", listOf(
            "Sad songs" to "sad songs",
            "Heartbreak" to "heartbreak songs",
            "Rainy day" to "rainy day songs"
        )),
        Mood("Party", listOf(
            "Party hits" to "party songs",
            "Dance floor" to "dance songs",
            "Workout" to "gym workout songs"
        ))
    )

    /**
     * Application context from init. While it is null, network checks report no connection and
     * autoTier falls back to BALANCED.
     */
    @Volatile
    private var appCtx: android.content.Context? = null

    /**
     * compose drops any shelf with fewer songs than this, and applies the recently-shown filter
     * only when that filter leaves at least this many.
     */
    private const val MIN_SHELF = 4
    private const val PREFETCH_MIN = 25
    private const val PREFETCH_PAGES = 2
    private const val CHART_SIZE = 8  // keep the top-8 charts in order.

    internal val yt: YoutubeService
        get() = ServiceList.YouTube

    /**
     * False when there is no context, no active network or no internet capability; caps turns any
     * lookup error into null.
     */
    val isOnline: Boolean
        get() = caps()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /**
     * Uses the Song already attached to the hit when there is one; otherwise builds one from the
     * hit fields, with the same negative id and msonline URI that toSong gives that page.
     */
    fun songOf(h: Hit): Song = h.song ?: Song(
        idFor(h.url), h.title, h.artist, "", 0L, h.durationMs, uriFor(h.url), h.thumb, h.url
    )

    /**
     * Call once before any request. Wires OkHttp as NewPipe's downloader and
     * localizes to the device country.
     */
    @Synchronized
    fun init(context: Context) {
        // Repeat calls return at once; the method is synchronized so two concurrent first calls
        // cannot both initialize NewPipe.
        if (ready) return
        appCtx = context.applicationContext
        app.elravia.elravia.data.online.TasteStore.init(context)
        val tm = context.applicationContext.getSystemService(TelephonyManager::class.java)
        // Takes the network country, then the SIM country, whichever is first to be exactly two
        // letters; otherwise the default locale's country.
        val cc = listOfNotNull(tm?.networkCountryIso, tm?.simCountryIso).firstOrNull { it.length == 2 }
            ?: Locale.getDefault().country
        // A blank country, as from a locale without a region, falls back to US.
        val country = cc.uppercase(Locale.ROOT).ifBlank { "US" }
        countryName = Locale("", country).getDisplayCountry(Locale.ENGLISH)
        val lang = Locale.getDefault().language.ifBlank { "en" }
        // Must happen before any extractor call; ready is set only afterwards, so the prefetch
        // helpers never reach an uninitialized NewPipe.
        NewPipe.init(OkHttpDownloader(client), Localization(lang, country), ContentCountry(country))
        ready = true
    }

    /** Runs [block] in the background scope and waits at most [ms] for it; null on timeout. */
    suspend fun <T> withDeadline(ms: Long, block: suspend () -> T): T? {
        // The block runs in bg, so a timeout only stops the waiting: the block keeps running and
        // its result is discarded.
        val d = bg.async { block() }
        return withTimeoutOrNull(ms) { d.await() }
    }

    // ── URI helpers ──────────────────────────────────────────────────────────

    fun uriFor(pageUrl: String): Uri =
        Uri.Builder().scheme(SCHEME).authority("stream").appendQueryParameter("url", pageUrl).build()

    /**
     * Returns the page URL decoded from the query parameter, or null for a non-msonline URI or a
     * missing parameter.
     */
    fun pageUrlOf(uri: Uri): String? =
        if (uri.scheme == SCHEME) uri.getQueryParameter("url") else null

    /** Stable negative id, kept apart from the ids of local songs. */
    private fun idFor(pageUrl: String): Long = -(abs(pageUrl.hashCode().toLong())) - 1

    // ── Streams ──────────────────────────────────────────────────────────────

    /** Cached StreamInfo; concurrent callers for one page share a single fetch. */
    suspend fun streamInfo(pageUrl: String, force: Boolean = false): StreamInfo {
        // force drops the cached entry first, so this call and any call joining it fetch anew.
        if (force) infoCache.remove(pageUrl)
        else infoCache[pageUrl]?.let { if (fresh(it.at, INFO_TTL_MS)) return it.value }
        // computeIfAbsent makes all concurrent callers for one page share one Deferred; only the
        // first caller creates it.
        val d = infoInflight.computeIfAbsent(pageUrl) {
            // The lazy start means the fetch, and the finally that removes it from infoInflight,
            // cannot run before computeIfAbsent has stored it. Running in bg keeps the shared
            // fetch alive if one waiting caller is cancelled.
            bg.async(start = CoroutineStart.LAZY) {
                try {
                    // Caches on success only; an exception reaches every awaiter and leaves no
                    // cache entry, so the next call retries.
                    StreamInfo.getInfo(yt, pageUrl).also { infoCache[pageUrl] = Timed(now(), it) }
                } finally {
                    // Removal on both success and failure lets a later call start a new fetch once
                    // this one is over.
                    infoInflight.remove(pageUrl)
                }
            }
        }
        // start can be called more than once, so every caller calls it; the first call launches
        // the lazy fetch and later ones have no effect.
        d.start()
        return d.await()
    }

    /** The pinned stream URL for a page, or null. */
    fun pinnedUrl(pageUrl: String): String? = pinned[pageUrl]?.stream?.content

    /**
     * Resolve and pin a stream for a page in the background, unless a fresh pin
     * already exists. [then] runs once the attempt finishes.
     */
    fun prefetchStream(pageUrl: String?, then: () -> Unit = {}) {
        // Skipped before init or when there is no URL.
        if (pageUrl.isNullOrEmpty() || !ready) return
        // A pin still inside pinTtl needs no work, and then is not called in that case.
        pinned[pageUrl]?.takeIf { fresh(it.at, pinTtl()) }?.let { return }
        bg.launch {
            // Failures are ignored; then still runs after a failed attempt.
            runCatching { streamUrl(pageUrl) }
            then()
        }
    }

    /** Warm the stream-info cache for a page unless it is already fresh. */
    fun prefetch(pageUrl: String?) {
        // Skipped before init, and when a fresh cache entry already exists.
        if (pageUrl.isNullOrEmpty() || !ready) return
        infoCache[pageUrl]?.let { if (fresh(it.at, INFO_TTL_MS)) return }
        // Errors are swallowed; this only warms infoCache, through infoInflight, for a later
        // streamInfo.
        bg.launch { runCatching { streamInfo(pageUrl) } }
    }

    /** Drop caches. */
    fun clearCache() {
        // Empties every cache, pins included, so the next play resolves its stream again;
        // channelTabs and the stored stream keys are kept.
        searchCache.clear(); moodCache.clear(); pinned.clear(); infoCache.clear()
        artistCache.clear(); songsCache.clear(); countCache.clear()
    }

    /** Removes blocked songs; shelves left without songs are dropped. */
    private fun withoutHidden(shelves: List<Shelf>): List<Shelf> {
        // Read on each call, so a song blocked after its shelves were cached is still filtered out
        // on the next read.
        val taste = app.elravia.elravia.data.online.TasteStore.profile()
        // Shelves with no songs, such as the playlist-only Featured shelf, pass through unchanged;
        // a song shelf whose songs are all blocked is dropped.
        return shelves.mapNotNull { s ->
            if (s.songs.isEmpty()) s
            else (s.songs.filter { !taste.blocked(it) })
                .let { if (it.isEmpty()) null else s.copy(songs = it) }
        }
    }

    /**
     * Never expires because SHELF_TTL_MS is Long.MAX_VALUE; returns null only when the mood has
     * not been loaded since the last clearCache.
     */
    fun cached(mood: Mood): List<Shelf>? =
        moodCache[mood.label]?.takeIf { fresh(it.at, SHELF_TTL_MS) }?.value?.let { withoutHidden(it) }

    suspend fun loadMood(mood: Mood, force: Boolean = false): List<Shelf> {
        // A call that is not forced returns cached shelves however old they are.
        if (!force) cached(mood)?.let { return it }
        // Both builders are always called with force true, so every build skips the search cache,
        // adds a random query variant and avoids recently shown pages.
        val fresh = if (mood.label == FOR_YOU) {
            buildForYou(true)
        } else {
            buildMood(mood, true)
        }
        // An empty build throws instead of being cached, so a failed load leaves any earlier
        // shelves in moodCache.
        if (fresh.isEmpty()) throw IllegalStateException("Couldn't load music")
        // Records every built page, blocked ones included, as shown, so the next forced build
        // prefers other results.
        app.elravia.elravia.data.online.TasteStore
            .markShown(fresh.flatMap { it.songs }.mapNotNull { it.pageUrl })
        // Stores the unfiltered shelves; filtering happens on each read.
        moodCache[mood.label] = Timed(now(), fresh)
        return withoutHidden(fresh)
    }

    /** One bounded single-page search into a Song pool; empty on failure or timeout. */
    internal suspend fun pool(query: String, force: Boolean): List<Song> =
        runCatching { withTimeoutOrNull(POOL_TIMEOUT_MS) { search(query, POOL_SIZE, force, maxPages = 1) } }
            .getOrNull().orEmpty()

    /** Plain mood: one search per shelf. */
    private suspend fun buildMood(mood: Mood, force: Boolean): List<Shelf> {
        // Recently shown pages are avoided only when forced, and compose applies this only when it
        // leaves at least MIN_SHELF songs in a shelf.
        val avoid = if (force) app.elravia.elravia.data.online.TasteStore.shown() else emptySet()
        // A random suffix such as "hits" makes consecutive forced loads search for different text;
        // trim removes the trailing space when there is no variant.
        val variant = if (force) VARIANTS.random() else ""
        // Shelf searches run in parallel; a failed search becomes null and only its shelf is
        // dropped.
        val pools = coroutineScope {
            mood.shelves.map { (label, q) ->
                async { runCatching { label to search("$q $variant".trim(), SHELF_SIZE, force, maxPages = 1) }.getOrNull() }
            }.awaitAll()
        }.filterNotNull()
        // chartFirst keeps the first shelf's top CHART_SIZE songs in result order.
        return compose(pools, avoid, chartFirst = true)
    }

    /**
     * For You: artist, taste-query and related pools interleaved into Quick picks,
     * plus Rediscover, Featured playlists and the trending/new/chill shelves.
     */
    private suspend fun buildForYou(force: Boolean): List<Shelf> {
        // Top artists feed the playlist query; recent plays feed the history seed and Rediscover.
        val topArtists = app.elravia.elravia.data.online.TasteStore.topArtists(10)
        val recent = app.elravia.elravia.data.online.TasteStore.recent(40)
        val avoid = if (force) app.elravia.elravia.data.online.TasteStore.shown() else emptySet()
        val variant = if (force) VARIANTS.random() else ""
        val taste = app.elravia.elravia.data.online.TasteStore.profile()
        // Up to four artists drawn by listening weight, the top one always included.
        val listenedArtists = weightedPicks(app.elravia.elravia.data.online.TasteStore.topArtistWeights(10), 4)
        // Seeds must be online-playable.
        val favSeeds = app.elravia.elravia.data.FavoritesStore.list().filter { it.isOnline }
        // Up to 30 favorites plus up to 30 liked songs, de-duplicated by id; used for related
        // seeds and for Rediscover.
        val likeSeeds = (favSeeds.take(30) +
            app.elravia.elravia.data.online.TasteStore.likedSongs(30)).distinctBy { it.id }
        val historySeed = recent.firstOrNull()
        // At most two seeds, the first recent play and one random liked song, merged into one when
        // they are the same song.
        val seedPool = listOfNotNull(historySeed, likeSeeds.randomOrNull()).distinctBy { it.id }
        val adventureQs = weightedPicks(app.elravia.elravia.data.online.TasteStore.topQueryWeights(6), 2)
        // Without listening history a generic query is used; the variant is appended even when
        // empty, which leaves a trailing space.
        val playlistQ = ((if (topArtists.isEmpty()) "top hits playlist"
                          else "${topArtists.first()} best songs playlist") + " " + variant)

        var artistHits: List<List<Song>> = emptyList(); var relatedHits: List<Song> = emptyList()
        var trendingHits: List<Song> = emptyList(); var adventureHits: List<List<Song>> = emptyList()
        var newReleaseHits: List<Song> = emptyList(); var chillHits: List<Song> = emptyList()
        var playlistHits: List<Hit> = emptyList()
        // Every pool starts before any await, so all of them run concurrently; pool and the
        // runCatching wrappers turn failures and timeouts into empty lists, so one bad source
        // cannot fail the scope.
        coroutineScope {
            val artistDefs = listenedArtists.map { artist -> async { pool("$artist best songs $variant".trim(), force) } }
            val adventureDefs = adventureQs.map { q -> async { pool("$q $variant".trim(), force) } }
            val relatedDef = async {
                // Related lookups for the seeds run one after another inside this job, each cut
                // off after RELATED_TIMEOUT_MS.
                seedPool.flatMap { seed ->
                    runCatching { withTimeoutOrNull(RELATED_TIMEOUT_MS) { related(seed) } }.getOrNull().orEmpty()
                }
            }
            val trendingDef = async { pool("trending songs this week $variant".trim(), force) }
            val newReleaseDef = async { pool("new songs 2026 $variant".trim(), force) }
            val chillDef = async { pool("lofi beats $variant".trim(), force) }
            val playlistDef = async { runCatching { playlistsFor(playlistQ) }.getOrNull().orEmpty() }

            artistHits = artistDefs.awaitAll()
            adventureHits = adventureDefs.awaitAll()
            relatedHits = relatedDef.await()
            trendingHits = trendingDef.await()
            newReleaseHits = newReleaseDef.await()
            chillHits = chillDef.await()
            playlistHits = playlistDef.await()
        }
        // Lanes in priority order: artist pools, then taste-query pools, then all related tracks
        // as a single lane.
        val lanes = artistHits + adventureHits + listOf(relatedHits)
        // Round-robin interleave of all lanes → Quick picks.
        val mixed = buildList {
            var idx = 0
            // The size check runs once per round, so a round can pass 80 by up to one item per
            // lane before the loop stops. Example: lanes [a1,a2], [b1] and [c1,c2,c3] give
            // a1,b1,c1,a2,c2,c3.
            while (size < 80) {
                var any = false
                for (pool in lanes) {
                    val element = pool.getOrNull(idx)
                    if (element != null) { add(element); any = true }
                }
                // Stops once a whole round finds no lane with an item at this index.
                if (!any) break; idx++
            }
        }.distinctBy { it.id }
        // Falls back to trending when every lane is empty, such as with no history or after failed
        // searches.
        val quick = if (mixed.isEmpty()) trendingHits else taste.rank(mixed, 2.0)
        // ranked keeps each ranked pool's order and takes its first SHELF_SIZE songs; compose also
        // removes songs already placed on an earlier shelf, so Quick picks claims songs first.
        val shelves = compose(listOf(
            QUICK_PICKS to quick,
            TRENDING_NOW to taste.rank(trendingHits, 4.0),
            NEW_RELEASES to taste.rank(newReleaseHits, 4.0),
            CHILL to taste.rank(chillHits, 4.0)
        ), avoid, chartFirst = false, ranked = true)
        val composed = shelves.associateBy { it.title }
        val ordered = mutableListOf<Shelf>()
        // Output order is Quick picks, Rediscover, Featured playlists, then trending, new and
        // chill; any shelf that compose dropped is skipped.
        shelves.firstOrNull { it.title == QUICK_PICKS }?.let { ordered.add(it) }
        // "Rediscover": older plays and liked songs that are not in Quick picks.
        val onQuick = composed[QUICK_PICKS]?.songs?.map { it.id }.orEmpty().toSet()
        // Skips the first six recent entries, adds liked songs and leaves out anything on Quick
        // picks or blocked; the shelf appears only with at least four candidates, as the best 20
        // by taste score.
        val rediscover = (recent.drop(6) + likeSeeds)
            .distinctBy { it.id }
            .filter { it.id !in onQuick && !taste.blocked(it) }
        if (rediscover.size >= 4)
            ordered.add(Shelf(REDISCOVER, rediscover.sortedByDescending { taste.score(it) }.take(20), ShelfStyle.COVERS))
        // Featured needs at least two playlists; it holds no songs, so withoutHidden passes it
        // through.
        if (playlistHits.size >= 2) ordered.add(
            Shelf(FEATURED, emptyList(), ShelfStyle.PLAYLISTS, playlistHits)
        )
        composed[TRENDING_NOW]?.let { ordered.add(it) }
        composed[NEW_RELEASES]?.let { ordered.add(it) }
        composed[CHILL]?.let { ordered.add(it) }
        return ordered
    }

    /**
     * Weighted draw without replacement: the first item always leads, the rest
     * are drawn with probability proportional to their weight.
     */
    private fun weightedPicks(items: List<Pair<String, Double>>, count: Int): List<String> {
        // No items give no picks, even when count is positive.
        if (items.isEmpty()) return emptyList()
        val left = items.drop(1).toMutableList()
        val out = arrayListOf(items.first().first)
        while (out.size < count && left.isNotEmpty()) {
            // Example: left holds B with weight 3 and C with weight 1, so the sum is 4 and r falls
            // in [0,4). r at or below 3 picks B, otherwise C, so B wins three times in four.
            var r = Random.nextDouble() * left.sumOf { it.second }
            // left.last() covers rounding where r stays just above zero after every weight has
            // been subtracted.
            val pick = left.firstOrNull { r -= it.second; r <= 0.0 } ?: left.last()
            left.remove(pick); out.add(pick.first)
        }
        return out
    }

    /** Playlist hits for a query. */
    suspend fun playlistsFor(query: String): List<Hit> = withContext(Dispatchers.IO) {
        // Album search results keep only playlist hits; any failure gives an empty list.
        runCatching { searchHits(query, SearchKind.ALBUMS).hits.filter { it.kind == HitKind.PLAYLIST } }
            .getOrNull().orEmpty()
    }

    /** Channel hits for artist names, cached by name. */
    internal val artistCache = ConcurrentHashMap<String, Hit>()

    /** The channel hit for an artist name, or null when none is found. */
    suspend fun artistHit(name: String): Hit? = withContext(Dispatchers.IO) {
        // Only found hits are cached, so a miss or a failure is tried again next time; concurrent
        // calls for one name may both search.
        artistCache[name] ?: runCatching { searchHits(name, SearchKind.ARTISTS).hits.firstOrNull() }
            .getOrNull()?.also { artistCache[name] = it }
    }

    private fun compose(pairs: List<Pair<String, List<Song>>>, avoid: Set<String>,
                         chartFirst: Boolean, ranked: Boolean = false): List<Shelf> {
        // Ids of songs placed on an earlier shelf; later shelves skip them, so each song appears
        // once across the result.
        val seen = HashSet<Long>()
        val ordered = mutableListOf<Shelf>()
        pairs.forEachIndexed { i, (title, pool) ->
            var fresh = pool.filter { it.id !in seen }
            // Songs without a page URL count as not shown.
            val unshown = fresh.filter { (it.pageUrl ?: "") !in avoid }
            // Example: 10 unseen songs, 7 of them shown recently, leave 3, which is below
            // MIN_SHELF, so all 10 are kept.
            if (unshown.size >= MIN_SHELF) fresh = unshown
            // The first chart shelf keeps its top entries in source order.
            val slice = when {
                // The chart shelf is not cut to SHELF_SIZE: its top eight stay in order and the
                // rest follow in shuffled order.
                chartFirst && i == 0 -> fresh.take(CHART_SIZE) + fresh.drop(CHART_SIZE).shuffled()
                // Ranked pools keep their order; any other pool gives a random sample of
                // SHELF_SIZE songs.
                ranked -> fresh.take(SHELF_SIZE)
                else -> fresh.shuffled().take(SHELF_SIZE)
            }
            val shelf = Shelf(title, slice, styleOf(title))
            // Only shelves that are kept mark their songs as seen, so songs from a dropped shelf
            // stay available to later ones.
            if (shelf.songs.size >= MIN_SHELF) {
                seen.addAll(shelf.songs.map { it.id })
                ordered.add(shelf)
            }
        }
        return ordered
    }

    /**
     * Titles not listed, including every plain mood shelf, get ROW.
     */
    private fun styleOf(title: String) = when (title) {
        REDISCOVER, CHILL, TRENDING_NOW, NEW_RELEASES -> ShelfStyle.COVERS
        QUICK_PICKS -> ShelfStyle.PICKS
        else -> ShelfStyle.ROW
    }

    /** Tracks related to [song]. */
    suspend fun related(song: Song): List<Song> = withContext(Dispatchers.IO) {
        // A song without a page URL has no related tracks.
        val url = song.pageUrl ?: return@withContext emptyList()
        runCatching {
            // Goes through the cached StreamInfo, so a related lookup also warms the info cache
            // for that page; non-stream items and unplayable streams are dropped.
            streamInfo(url).relatedItems.filterIsInstance<StreamInfoItem>().mapNotNull { toSong(it) }
        }.getOrNull().orEmpty()
    }

    /** Song search over up to [maxPages] result pages, cached per query. */
    suspend fun search(query: String, limit: Int = 30, bypassCache: Boolean = false, maxPages: Int = 3): List<Song> =
        withContext(Dispatchers.IO) {
            // The key includes the limit, so the same query at another limit is cached separately.
            val key = "$query|$limit"
            // bypassCache skips only the read; a non-empty result is still stored.
            if (!bypassCache) {
                searchCache[key]?.takeIf { fresh(it.at, SEARCH_TTL_MS) }?.let { return@withContext it.value }
            }
            val extractor = yt.getSearchExtractor(query, listOf(SearchKind.SONGS.filter), "")
            // fetchPage must run before initialPage is read.
            extractor.fetchPage()
            val out = ArrayList<Song>()
            var page = extractor.initialPage
            var pages = 1
            while (true) {
                // toSong drops shorts, live streams and items with blank URLs.
                page.items.filterIsInstance<StreamInfoItem>().mapNotNullTo(out) { toSong(it) }
                // Counts before de-duplication, so repeats across pages can leave the result short
                // of limit. With maxPages 1 only the first page is read, whatever its size.
                if (out.size >= limit || pages >= maxPages || !page.hasNextPage()) break
                // Extractor errors are not caught here and reach the caller.
                page = extractor.getPage(page.nextPage)
                pages++
            }
            val songs = out.distinctBy { it.id }.take(limit)
            // Empty results are not cached, so they are tried again.
            if (songs.isNotEmpty()) searchCache[key] = Timed(now(), songs)
            songs
        }

    /** Map an extractor item to ours; null = not usable (blank URL, short, live). */
    internal fun toHit(item: InfoItem?, wantSongs: Boolean): Hit? = when (item) {
        is StreamInfoItem -> {
            val pageUrl = item.url?.takeIf { it.isNotBlank() }
            // Shorts and items without a URL give null.
            if (pageUrl == null || item.isShortFormContent) null
            else if (item.streamType == StreamType.LIVE_STREAM || item.streamType == StreamType.AUDIO_LIVE_STREAM) null
            else {
                // The " - Topic" suffix is removed from the channel name; a blank name becomes
                // Unknown artist.
                val channel = item.uploaderName.orEmpty().removeSuffix(" - Topic").trim().ifBlank { "Unknown artist" }
                // Duration is in seconds; zero or negative means unknown and becomes 0.
                val durationMs = if (item.duration > 0) item.duration * 1000L else 0L
                // Song kinds go through toSong, so the hit carries a playable Song with the same
                // id and URI used elsewhere.
                if (wantSongs) {
                    toSong(item)?.let { song ->
                        Hit(HitKind.SONG, song.title, channel, channel, song.artUrl, pageUrl, durationMs, song)
                    }
                } else {
                    // A negative view count counts as unknown and is left out. Example: channel X
                    // with 1,240,000 views gives the subtitle "X • 1.2M views".
                    val views = if (item.viewCount >= 0) "${compact(item.viewCount)} views" else ""
                    Hit(HitKind.VIDEO, item.name.orEmpty(), channel, listOf(channel, views).filter { it.isNotBlank() }.joinToString(" • "), best(item.thumbnails), pageUrl, durationMs, null)
                }
            }
        }
        is ChannelInfoItem -> {
            item.url?.takeIf { it.isNotBlank() }?.let { url ->
                val sub = if (item.subscriberCount >= 0) "${compact(item.subscriberCount)} subscribers" else "Artist"
                Hit(HitKind.CHANNEL, item.name.orEmpty(), item.name.orEmpty(), sub, best(item.thumbnails), url, 0L, null)
            }
        }
        is PlaylistInfoItem -> {
            item.url?.takeIf { it.isNotBlank() }?.let { url ->
                val artist = item.uploaderName.orEmpty()
                // A negative stream count shows "Album".
                val count = if (item.streamCount >= 0) "${item.streamCount} songs" else "Album"
                Hit(HitKind.PLAYLIST, item.name.orEmpty(), artist, listOf(artist, count).filter { it.isNotBlank() }.joinToString(" • "), best(item.thumbnails), url, 0L, null)
            }
        }
        else -> null
    }

    /** A playable Song for a stream item; null for blank URLs, shorts and live streams. */
    internal fun toSong(item: StreamInfoItem): Song? {
        // Same checks as toHit's stream branch, so both agree on which items are playable.
        val url = item.url?.takeIf { it.isNotBlank() } ?: return null
        if (item.isShortFormContent) return null
        if (item.streamType == StreamType.LIVE_STREAM || item.streamType == StreamType.AUDIO_LIVE_STREAM) return null
        val artist = item.uploaderName.orEmpty().removeSuffix(" - Topic").trim().ifBlank { "Unknown artist" }
        // The id comes from idFor, so a page always maps to the same negative id.
        return Song(idFor(url), item.name.orEmpty(), artist, "", 0L,
            if (item.duration > 0) 1000L * item.duration else 0L,
            uriFor(url), best(item.thumbnails), url)
    }

    /** URL of the largest image (by height, else by resolution level), sharpened. */
    private fun best(images: List<Image>): String? =
        images.maxByOrNull {
            // Height is used when known; an image without one scores its resolution level's
            // ordinal times 100 instead. An empty list gives null.
            if (it.height > 0) it.height else it.estimatedResolutionLevel.ordinal * 100
        }?.url?.let { sharpen(it) }

    /** Rewrites the size suffix of Google-hosted image URLs to a 600px variant. */
    fun sharpen(url: String): String {
        // Only URLs containing these hosts are rewritten; all others come back unchanged.
        if (!url.contains("googleusercontent.com") && !url.contains("ggpht.com")) return url
        return when {
            // The width-height form is tried first; both patterns match only at the end of the
            // URL, with no path, query or fragment after the suffix.
            sizedTail.containsMatchIn(url) -> sizedTail.replace(url, "=w600-h600-l90-rj")
            squareTail.containsMatchIn(url) -> squareTail.replace(url, "=s600")
            else -> url
        }
    }

    /**
     * Negative bitrates count as 0, which the pickers treat as unknown.
     */
    internal fun rate(s: AudioStream): Int = s.averageBitrate.coerceAtLeast(0)

    /** Best stream at or under [cap] kbps; else the lowest known bitrate; else the first. */
    internal fun pickAtMost(audio: List<AudioStream>, cap: Int): AudioStream? =
        audio.filter { rate(it) in 1..cap }
            .maxWithOrNull(compareBy({ rate(it) }, { it.format == MediaFormat.M4A }))
            ?: audio.filter { rate(it) > 0 }.minByOrNull { rate(it) }
            ?: audio.firstOrNull()

    /** Stream whose bitrate is closest to [target], preferring the higher one on ties. */
    private fun pickNear(audio: List<AudioStream>, target: Int): AudioStream? =
        audio.filter { rate(it) > 0 }
            .minWithOrNull(compareBy({ abs(rate(it) - target) }, { -rate(it) }))
            ?: audio.firstOrNull()

    /**
     * Highest bitrate, with M4A preferred on equal bitrates; null only for an empty list.
     */
    private fun pickBest(audio: List<AudioStream>): AudioStream? =
        audio.maxWithOrNull(compareBy({ rate(it) }, { it.format == MediaFormat.M4A }))

    private fun isOpus(s: AudioStream): Boolean =
        s.format == MediaFormat.WEBMA_OPUS || s.format == MediaFormat.WEBMA || s.format == MediaFormat.OPUS

    private fun isAac(s: AudioStream): Boolean = s.format == MediaFormat.M4A

    /** Streams of the preferred codec, or all of them when none match. */
    internal fun byCodec(audio: List<AudioStream>): List<AudioStream> {
        // 1 keeps Opus-family streams, 2 keeps M4A, and any other value keeps all streams.
        val wanted = when (SettingsStore.streamCodec) {
            1 -> audio.filter { isOpus(it) }
            2 -> audio.filter { isAac(it) }
            else -> audio
        }
        // If the preferred codec is absent, all streams are used rather than none.
        return wanted.ifEmpty { audio }
    }

    /**
     * Null without a context, without an active network, or when the lookup throws.
     */
    private fun caps(): NetworkCapabilities? = runCatching {
        appCtx?.getSystemService(ConnectivityManager::class.java)?.let { it.getNetworkCapabilities(it.activeNetwork) }
    }.getOrNull()

    /** True on Wi-Fi or Ethernet. */
    private fun onWired(): Boolean {
        // Unknown capabilities count as not wired, so tierNow then reads the mobile setting.
        val c = caps() ?: return false
        return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * True only for a known downstream estimate below 8000 kbps; 0 means unknown and gives false.
     */
    internal fun slowLink(): Boolean {
        val c = caps() ?: return false
        val down = c.linkDownstreamBandwidthKbps
        return down in 1 until 8000
    }

    /** Quality picked from the current network: Data Saver, link type and bandwidth. */
    private fun autoTier(): LiveQuality {
        // BALANCED without a context, without capabilities, or when the lookup fails.
        val ctx = appCtx ?: return LiveQuality.BALANCED
        return runCatching {
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return LiveQuality.BALANCED
            val nc = cm.getNetworkCapabilities(cm.activeNetwork) ?: return LiveQuality.BALANCED
            val wired = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            val down = nc.linkDownstreamBandwidthKbps
            val saver = cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
            // Examples: Data Saver on mobile gives DATA_SAVER at any speed. On Wi-Fi, 2000 kbps
            // gives BALANCED and 0 (unknown) gives BEST. On mobile, 25000 gives BEST, 4000 gives
            // DATA_SAVER and 0 gives BALANCED.
            when {
                saver && !wired -> LiveQuality.DATA_SAVER
                wired -> if (down in 1 until 3000) LiveQuality.BALANCED else LiveQuality.BEST
                down >= 20000 -> LiveQuality.BEST
                down in 1 until 5000 -> LiveQuality.DATA_SAVER
                else -> LiveQuality.BALANCED
            }
        }.getOrDefault(LiveQuality.BALANCED)
    }

    /**
     * 1, 2 and 3 are fixed tiers; any other value, including 0, chooses from the network at call
     * time.
     */
    private fun tierOf(setting: Int): LiveQuality = when (setting) {
        1 -> LiveQuality.BEST
        2 -> LiveQuality.BALANCED
        3 -> LiveQuality.DATA_SAVER
        else -> autoTier()
    }

    /** Quality from the Wi-Fi or mobile setting, depending on the current link. */
    internal fun tierNow(): LiveQuality =
        tierOf(if (onWired()) SettingsStore.streamWifi else SettingsStore.streamCell)

    internal fun pickLive(audio: List<AudioStream>, tier: LiveQuality): AudioStream? {
        val codec = byCodec(audio)
        return when (tier) {
            // tierOf never returns AUTO, but AUTO is treated like BEST.
            LiveQuality.BEST, LiveQuality.AUTO -> pickBest(codec)
            // Example: streams of 48, 128 and 160 kbps give 128 under the 140 cap; with only 160
            // and 256 the lowest, 160, is used; with no known bitrate, the first stream.
            LiveQuality.BALANCED -> pickAtMost(codec, 140)
            LiveQuality.DATA_SAVER -> pickAtMost(codec, 64)
        }
    }

    /**
     * With stream-start setting 2, pins last three hours and keepPins leaves them alone; otherwise
     * they last twenty minutes.
     */
    internal fun pinTtl(): Long = if (SettingsStore.streamStart == SettingsStore.START_FIXED) STREAM_TTL_MS else PIN_TTL_MS

    /**
     * Resolve a playable audio URL on Dispatchers.IO and pin the chosen stream;
     * a better stream, when there is one, is kept as the pin's upgrade.
     */
    suspend fun streamUrl(pageUrl: String): String = withContext(Dispatchers.IO) {
        // A fresh pin is reused, so repeat plays get the same URL.
        pinned[pageUrl]?.takeIf { fresh(it.at, pinTtl()) }?.let { return@withContext it.stream.content }
        val audio = streamInfo(pageUrl).audioStreams
        // The tier is chosen from the network at resolve time; an empty stream list throws.
        val stream = pickLive(audio, tierNow()) ?: throw IllegalStateException("No audio stream")
        // Example: BALANCED picks 128 kbps while the best stream is 160, so the 160 stream is
        // stored as the upgrade. Under BEST the pick already is the best, so upgrade is null.
        val upgrade = pickBest(byCodec(audio))?.takeIf { rate(it) > rate(stream) }
        // Replaces any stale pin for the page and restarts its age.
        pinned[pageUrl] = Pin(stream, upgrade, now())
        stream.content
    }

    /** True while [pageUrl] has a pinned better stream not yet applied. */
    fun hasUpgrade(pageUrl: String): Boolean = pinned[pageUrl]?.upgrade != null

    /** Makes the pinned upgrade the current stream; false when there is none. */
    fun applyUpgrade(pageUrl: String): Boolean {
        val p = pinned[pageUrl] ?: return false
        val up = p.upgrade ?: return false
        // The upgrade becomes the stream, with no further upgrade, and the pin's age restarts.
        pinned[pageUrl] = Pin(up, null, now())
        return true
    }

    /** Drops pins for pages not in [pages], unless the stream-start setting is 2. */
    fun keepPins(pages: Set<String>) {
        // Setting 2 keeps every pin.
        if (SettingsStore.streamStart == SettingsStore.START_FIXED) return
        // Removing through the key view also removes the map entries.
        pinned.keys.removeAll { it !in pages }
    }

    fun clearPins() {
        pinned.clear()
    }

    fun invalidateStream(pageUrl: String) {
        // Dropping both the pin and the info makes the next streamUrl fetch StreamInfo again and
        // pick a new stream.
        pinned.remove(pageUrl)
        infoCache.remove(pageUrl)
    }

    /** "page|format|bitrate" for the pinned stream, or null. */
    fun cacheKeyOf(pageUrl: String): String? =
        pinned[pageUrl]?.stream?.let { s -> "$pageUrl|${s.format?.name ?: "audio"}|${rate(s)}" }

    private fun keyPrefs(): SharedPreferences? =
        appCtx?.getSharedPreferences("stream_keys", Context.MODE_PRIVATE)

    /** Stores the current cache key for a page; the store is wiped past 3000 entries. */
    fun rememberKey(pageUrl: String) {
        // Nothing is stored without a pin, or before init has set a context.
        val key = cacheKeyOf(pageUrl) ?: return
        val prefs = keyPrefs() ?: return
        // Once more than 3000 keys are stored, all of them are dropped and then the current one is
        // written.
        if (prefs.all.size > 3000) prefs.edit().clear().apply()
        prefs.edit().putString(pageUrl, key).apply()
    }

    /**
     * Null before init or when the page has no stored key. It differs from cacheKeyOf when the
     * pinned stream's format or bitrate has changed since it was stored.
     */
    fun rememberedKey(pageUrl: String): String? = keyPrefs()?.getString(pageUrl, null)

    /** Format, bitrate and size of a page's stream. */
    suspend fun specsOf(pageUrl: String): OnlineSpecs? = withContext(Dispatchers.IO) {
        runCatching {
            // Prefers the pinned stream; otherwise works out what streamUrl would pick now,
            // without pinning it.
            val s = pinned[pageUrl]?.stream
                ?: pickLive(streamInfo(pageUrl).audioStreams, tierNow())
                ?: return@runCatching null
            // bytes is -1 when unknown, and approx is true when the stream has no itag item.
            OnlineSpecs(
                s.format?.name ?: "audio",
                rate(s),
                s.itagItem?.contentLength ?: -1L,
                s.itagItem == null,
            )
        }.getOrNull()
    }

    /** Blocking variant of [streamUrl]; only safe off the main thread. */
    fun streamUrlBlocking(pageUrl: String): String = runBlocking { streamUrl(pageUrl) }

    // ── Search / playlists / channels ───────────────────────────────────────

    /** Search suggestions for a query. */
    suspend fun suggestions(query: String): List<String> = withContext(Dispatchers.IO) {
        // Any failure gives no suggestions.
        runCatching { yt.suggestionExtractor.suggestionList(query) }.getOrNull().orEmpty()
    }

    /**
     * One filtered page of typed results. A non-null [page] continues;
     * [HitPage.next] says whether there's more.
     */
    suspend fun searchHits(query: String, kind: SearchKind, page: Page? = null): HitPage =
        withContext(Dispatchers.IO) {
            // The first page needs fetchPage; a continuation goes straight to getPage with the
            // given page.
            val extractor = yt.getSearchExtractor(query, listOf(kind.filter), "")
            val result = if (page == null) { extractor.fetchPage(); extractor.initialPage } else extractor.getPage(page)
            // SONGS and TRACKS give SONG hits; other kinds turn streams into VIDEO hits, while
            // channels and playlists keep their own kinds.
            HitPage(result.items.mapNotNull { toHit(it, kind.asSongs) }, result.nextPage)
        }

    /** A page of a playlist's tracks. */
    suspend fun playlistHits(url: String, page: Page? = null): HitPage =
        withContext(Dispatchers.IO) {
            val extractor = yt.getPlaylistExtractor(url)
            val result = if (page == null) { extractor.fetchPage(); extractor.initialPage } else extractor.getPage(page)
            // Items are always mapped as songs, so playable tracks carry a Song.
            HitPage(result.items.mapNotNull { toHit(it, true) }, result.nextPage)
        }

    fun cachedPlaylistSongs(url: String): List<Song>? = songsCache[url]

    /** Playlist tracks, memoized per URL. */
    suspend fun playlistSongs(url: String): List<Song> {
        // Only the first page is fetched, and hits without a Song are dropped.
        songsCache[url]?.let { return it }
        val songs = playlistHits(url).hits.mapNotNull { it.song }
        if (songs.isNotEmpty()) songsCache[url] = songs
        return songs
    }

    /** Track count of a playlist, cached; -1 when unknown. */
    suspend fun playlistCount(url: String): Long = withContext(Dispatchers.IO) {
        // A failure gives -1, which is not cached.
        countCache[url] ?: runCatching { yt.getPlaylistExtractor(url).apply { fetchPage() }.streamCount }
            .getOrDefault(-1L)
            .also { if (it >= 0) countCache[url] = it }
    }

    /** A page of a channel's tracks; the channel's tab is resolved once and cached. */
    suspend fun channelHits(url: String, page: Page? = null): HitPage =
        withContext(Dispatchers.IO) {
            // Prefers a tracks tab, then a videos tab, then the first tab; first() throws for a
            // channel with no tabs. The chosen tab is cached per channel URL.
            val tab = channelTabs[url] ?: yt.getChannelExtractor(url).let { channel ->
                channel.fetchPage()
                (channel.tabs.firstOrNull { ChannelTabs.TRACKS in it.contentFilters }
                    ?: channel.tabs.firstOrNull { ChannelTabs.VIDEOS in it.contentFilters }
                    ?: channel.tabs.first()).also { channelTabs[url] = it }
            }
            val extractor = yt.getChannelTabExtractor(tab)
            val result = if (page == null) { extractor.fetchPage(); extractor.initialPage } else extractor.getPage(page)
            HitPage(result.items.mapNotNull { toHit(it, true) }, result.nextPage)
        }

    // ── Types ───────────────────────────────────────────────────────────────

    /** One search/browse result: a song, video, playlist or channel. */
    data class Hit(
        val kind: HitKind, val title: String, val artist: String,
        val subtitle: String, val thumb: String?, val url: String,
        val durationMs: Long, val song: Song?
    )

    enum class HitKind { SONG, VIDEO, PLAYLIST, CHANNEL }

    /**
     * next is null on the last page.
     */
    class HitPage(val hits: List<Hit>, val next: Page?)

    /**
     * filter is the search filter name passed to the extractor.
     */
    enum class SearchKind(val label: String, internal val filter: String) {
        SONGS("Songs", "music_songs"),
        TRACKS("More songs", "videos"),
        ALBUMS("Albums", "music_albums"),
        ARTISTS("Artists", "music_artists");

        /**
         * Whether results map to SONG hits with a Song attached.
         */
        val asSongs: Boolean
            get() = this == SONGS || this == TRACKS
    }

    /**
     * Example: 1_240_000 gives 1.2M and 2_000 gives 2K, since a trailing .0 is removed; values
     * below 1000 stay plain numbers.
     */
    fun compact(n: Long): String = when {
        n >= 1_000_000_000 -> "%.1fB".format(Locale.US, n / 1_000_000_000.0)
        n >= 1_000_000 -> "%.1fM".format(Locale.US, n / 1_000_000.0)
        n >= 1_000 -> "%.1fK".format(Locale.US, n / 1_000.0)
        else -> n.toString()
    }.replace(".0", "")

    internal fun now(): Long = System.currentTimeMillis()
    /**
     * Fresh while the age is strictly below ttl; with Long.MAX_VALUE, nothing already stored ever
     * goes stale.
     */
    internal fun fresh(at: Long, ttl: Long): Boolean = now() - at < ttl

    /**
     * A value with the time in ms it was stored, for the TTL checks.
     */
    internal class Timed<T>(val at: Long, val value: T)

    /**
     * songs is empty for the playlist-only shelf, whose content is in hits.
     */
    data class Shelf(val title: String, val songs: List<Song>, val style: ShelfStyle = ShelfStyle.ROW,
                     val hits: List<Hit> = emptyList())
    enum class ShelfStyle { ROW, PICKS, COVERS, ARTISTS, PLAYLISTS }
    /**
     * Each pair in shelves holds a shelf title and its search query.
     */
    data class Mood(val label: String, val shelves: List<Pair<String, String>>)

    /** Format, bitrate and size of a stream. */
    class OnlineSpecs(
        val format: String,
        val kbps: Int,
        val bytes: Long,
        val approx: Boolean,
    )
}
