package app.elravia.elravia.data.online

import android.os.SystemClock
import app.elravia.elravia.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeSearchQueryHandlerFactory
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Online music "repository" backed by the bundled NewPipeExtractor.
 *
 * Search returns ready-to-play hits; [streamUrl] resolves an audio stream on demand.
 */
object OnlineRepository {

    // ---- Models ----

    /** What the user is searching for. */
    enum class SearchKind(internal val filter: String, val asSongs: Boolean) {
        /**
         * asSongs is passed to toHit for every item; only PLAYLISTS passes false.
         */
        TRACKS(YoutubeSearchQueryHandlerFactory.MUSIC_SONGS, true),
        VIDEOS(YoutubeSearchQueryHandlerFactory.MUSIC_VIDEOS, true),
        PLAYLISTS(YoutubeSearchQueryHandlerFactory.MUSIC_ALBUMS, false)
    }

    /** A search result: live singles, videos or playlists. */
    data class Hit(
        val title: String,
        val uploader: String,
        val durationMs: Long,
        @Suppress("unused") val views: Long,
        val thumbnailUrl: String?,
        val url: String,
        val isPlaylist: Boolean
    )

    /** Snapshot of a resolved online track's metadata. */
    data class OnlineSpecs(
        val format: String,
        val bitrateKbps: Int,
        val sizeBytes: Long,
        val fallbackEstimate: Boolean
    )

    /** A working extractor bundle returned by [resolve]. */
    private class Extractor(val yt: StreamingService)

    // ---- State ----

    /** Holds the live, already-configured [StreamingService]. */
    private var extractor: Extractor? = null
    val yt: StreamingService get() = requireExtractor().yt
    /**
     * Every access to yt goes through resolve(); a failed Result is rethrown to the caller.
     */
    private fun requireExtractor(): Extractor = resolve().getOrElse { throw it }

    /** The user's current performance tier. */
    fun tierNow(): Tier = tierFor(SettingsStore.performanceMode)

    fun now() = SystemClock.elapsedRealtime()
    /**
     * A zero stamp counts as never set, so it is never fresh. elapsedRealtime is monotonic, so
     * wall-clock changes don't affect ages. At 1000 with ttl 500, it stays fresh until 1500.
     */
    fun fresh(at: Long, ttl: Long) = at != 0L && now() - at <= ttl
    class Timed<T>(val at: Long, val value: T)

    /** A stream resolved for a page url; [prefetch] is the better stream kept for later when playback starts lighter. */
    class Pin(val stream: AudioStream, val prefetch: AudioStream?, val at: Long)

    internal const val INFO_CACHE_MAX = 12
    /**
     * Not self-limiting; streamInfo guards it with synchronized(infoCache) and evicts the oldest
     * stamp once 12 are held.
     */
    internal val infoCache = LinkedHashMap<String, Timed<StreamInfo>>()
    private const val PIN_MAX = 12
    /**
     * Access order (true) makes get() count as a use, so the least recently used url is dropped
     * when a 13th is added.
     */
    internal val pinned = object : LinkedHashMap<String, Pin>(PIN_MAX, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Pin>) = size > PIN_MAX
    }

    /**
     * Search hits for [query]. Without [page], the first page is topped up with one more page
     * (without duplicate urls) while it holds fewer than 25 hits.
     */
    suspend fun searchHits(query: String, kind: SearchKind, page: Page?): HitPage = withContext(Dispatchers.IO) {
        // The same handler is reused for follow-up pages so they keep the kind's filter.
        val handler = yt.searchQHFactory.fromQuery(query, listOf(kind.filter), "")

        // Tracks shorter than 1 minute or longer than 15 minutes are dropped.
        fun convert(items: List<InfoItem>): List<Hit> = items
            .mapNotNull { toHit(it, kind.asSongs) }
            .filter { kind != SearchKind.TRACKS || it.durationMs in 60_000L..900_000L }

        if (page == null) {
            val info = SearchInfo.getInfo(yt, handler)
            val out = ArrayList(convert(info.relatedItems))
            var next = info.nextPage
            var pages = 1
            // pages < 2 allows at most one extra page. With 18 hits it fetches once, even if the
            // total stays under 25.
            while (next != null && pages < 2 && out.size < 25) {
                // A failed extra page keeps the hits so far; next still points at that page, so a
                // later call can retry it.
                val more = runCatching { SearchInfo.getMoreItems(yt, handler, next!!) }.getOrNull() ?: break
                // Urls are compared against everything collected so far, not within the new page
                // itself.
                val known = out.map { it.url }.toHashSet()
                out.addAll(convert(more.items).filter { it.url !in known })
                next = more.nextPage
                pages++
            }
            HitPage(out, next)
        } else {
            // An explicit page gets no top-up and no dedup against earlier pages, and its errors
            // propagate.
            val more = SearchInfo.getMoreItems(yt, handler, page)
            HitPage(convert(more.items), more.nextPage)
        }
    }
}
