package app.elravia.elravia.playback

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.SimpleCache
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.online.OnlineRepository
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.TreeSet

/**
 * Disk cache for remote playback, keyed by a stable per-track cache key.
 * Every cache touch point stays behind a catch: a missing cache costs a
 * re-fetch, never a crash.
 */
object StreamCache {
    private const val DIR = "stream_cache"
    /**
     * 1 shl 20 = 1,048,576 bytes, so warm() fetches at most the first MiB of a track.
     */
    private const val WARM_BYTES = 1L shl 20 // 1 MB

    @Volatile private var appCtx: Context? = null
    @Volatile private var upstream: DataSource.Factory? = null
    private var cache: SimpleCache? = null
    private val evictor = QuotaEvictor()
    private val warmed: MutableSet<String> =
        Collections.synchronizedSet(HashSet())

    fun init(context: Context) {
        appCtx = context.applicationContext
    }

    /** Prefetches the first [WARM_BYTES] of a track into the cache. */
    fun warm(pageUrl: String) {
        if (!SettingsStore.streamCache) return
        val cache = cache() ?: return
        val upstream = upstream ?: return
        val play = OnlineRepository.pinnedUrl(pageUrl) ?: return
        val key = OnlineRepository.cacheKeyOf(pageUrl) ?: return
        // The key is recorded before the fetch, so a warm that fails is not retried until the set
        // is cleared.
        if (!warmed.add(key)) return // once per track per process
        // Clearing forgets every key, so any track may be warmed once more.
        if (warmed.size > 200) warmed.clear() // bound the memory
        runCatching {
            val ds = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .createDataSource()
            val spec = DataSpec.Builder()
                .setUri(Uri.parse(play))
                .setKey(key)
                .setPosition(0)
                .setLength(WARM_BYTES)
                .build()
            // Blocks the calling thread until the range is written or fails; failures are
            // swallowed by runCatching.
            CacheWriter(ds, spec, null, null).cache()
        }
    }

    /**
     * Quota 0..3 doubles from 512 MB, e.g. quota 2 gives 512 shl 2 = 2048 MB = 2,147,483,648
     * bytes.
     */
    private fun maxBytes(): Long =
        (512L shl SettingsStore.streamQuota.coerceIn(0, 3)) * 1024L * 1024L

    /**
     * Synchronized so only one SimpleCache is ever opened on the directory.
     */
    @Synchronized
    private fun cache(): SimpleCache? {
        cache?.let { return it }
        val ctx = appCtx ?: return null
        // A failed open leaves cache null, so each later call tries to open it again.
        cache = runCatching {
            SimpleCache(File(ctx.filesDir, DIR), evictor, StandaloneDatabaseProvider(ctx))
        }.getOrNull()
        return cache
    }

    fun size(context: Context): Long {
        init(context)
        return cache()?.cacheSpace ?: 0L
    }

    fun clear(context: Context): Long {
        init(context)
        val cache = cache() ?: return 0L
        val freed = cache.cacheSpace
        for (key in cache.keys.toList()) runCatching { cache.removeResource(key) }
        // Concurrent writes can grow the cache during removal, so a negative difference is
        // reported as 0.
        return (freed - cache.cacheSpace).coerceAtLeast(0L)
    }

    /** Reapply the current quota immediately. */
    fun trim() {
        val cache = cache() ?: return
        // Locks the cache instance so this pass does not interleave with evictor callbacks made
        // from cache calls.
        synchronized(cache) { evictor.evict(cache, 0L) }
    }

    /**
     * Offline rewrite: a fully cached track maps the spec to the page URI and
     * its stable cache key, so playback is served from disk. Null when the
     * track is not fully cached.
     */
    fun offlineSpec(spec: DataSpec, pageUrl: String): DataSpec? {
        val key = OnlineRepository.rememberedKey(pageUrl) ?: return null
        val cache = cache() ?: return null
        val total = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        // A length of 0 or less means no length is known, and a partly cached track is not served
        // offline.
        if (total <= 0 || !cache.isCached(key, 0, total)) return null
        return spec.buildUpon()
            .setUri(Uri.parse(pageUrl))
            .setKey(key)
            .build()
    }

    /**
     * Wraps the upstream in a CacheDataSource when the cache is enabled and
     * available; otherwise returns the plain upstream source.
     */
    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        /**
         * Building a Factory publishes the upstream that warm() needs; until then warm() does
         * nothing.
         */
        init { StreamCache.upstream = upstream }
        override fun createDataSource(): DataSource {
            // Toggle re-read per source; if the disk cache failed to open,
            // playback still works through the plain upstream.
            val cache = if (SettingsStore.streamCache) cache() else null
            if (cache == null) return upstream.createDataSource()

            return CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .createDataSource()
        }
    }

    /** Size-quota eviction (least-recently-touched first). */
    private class QuotaEvictor : CacheEvictor {
        /**
         * The span itself breaks timestamp ties; otherwise two spans touched at the same instant
         * compare equal and one is dropped.
         */
        private val spans = TreeSet<CacheSpan>(
            compareBy({ it.lastTouchTimestamp }, { it })
        )
        private var size = 0L

        override fun requiresCacheSpanTouches() = true
        override fun onCacheInitialized() {}

        override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
            // An unknown length can't be reserved up front; onSpanAdded evicts once the span's
            // size is known.
            if (length != androidx.media3.common.C.LENGTH_UNSET.toLong()) evict(cache, length)
        }

        override fun onSpanAdded(cache: Cache, span: CacheSpan) {
            spans.add(span); size += span.length
            evict(cache, 0L)
        }

        override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
            spans.remove(span); size -= span.length
        }

        override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
            // A touch replaces the span object, so both steps re-sort it by its new timestamp and
            // keep size unchanged.
            onSpanRemoved(cache, oldSpan); onSpanAdded(cache, newSpan)
        }

        fun evict(cache: Cache, extra: Long) {
            val max = maxBytes()
            while (size + extra > max && spans.isNotEmpty()) {
                val victim = spans.first()
                try {
                    // A successful removal comes back through onSpanRemoved, which shrinks spans
                    // and size and so advances the loop.
                    cache.removeSpan(victim)
                } catch (e: Exception) {
                    // Couldn't remove right now: drop the bookkeeping so
                    // the evictor can't spin, accept transient overshoot.
                    spans.remove(victim)
                    size -= victim.length
                }
            }
        }
    }
}
