package app.elravia.elravia.ui.common

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.Size
import android.widget.ImageView

import androidx.core.content.ContextCompat

import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Album art beyond the MediaStore thumbnail:
 *  - MediaStore gives a small fixed thumbnail; for a crisp image we
 *    read the *actual embedded* picture via MediaMetadataRetriever (high res).
 *  - Online tracks expose a remote URL, loaded with plain HttpURLConnection.
 *  - Loads happen off the main thread; results are cached in a byte-bounded LRU so
 *    scrolling stays smooth and memory can't blow up.
 */
object ArtLoader {

    // Byte-bounded LRU sized at a sixth of the heap, clamped to 48–96 MB, so decoded
    // thumbnails survive scrolling instead of being re-decoded on every bind.
    private val cacheMaxBytes = (Runtime.getRuntime().maxMemory() / 6)
        .toInt().coerceIn(48 * 1024 * 1024, 96 * 1024 * 1024)
    /**
     * sizeOf returns byteCount, so cacheMaxBytes caps total bitmap bytes, not the entry count.
     */
    private val cache = object : LruCache<String, Bitmap>(cacheMaxBytes) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // 4 decode threads.
    private val io = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    // Requests below 400px (list rows, grid tiles) decode at 320px; larger
    // requests keep their own size.
    private const val SMALL_PX = 320
    /**
     * Example: a request for 200 or 399 decodes at 320, while 512 stays 512. Cache keys use this
     * value, so every small size shares one entry.
     */
    private fun px(size: Int) = if (size >= 400) size else SMALL_PX

    /** Current in-memory art-cache usage in bytes. */
    fun cacheBytes(): Long = cache.size().toLong() + softCache.size()

    /** Drops every in-memory decoded artwork + blurred-backdrop bitmap. */
    fun clearCache() {
        cache.evictAll()
        softCache.evictAll()
    }

    /** Loads [song] art into [view]; respects recycling via a cheap key tag.
     *  When [backdrop] is given, the same bitmap is blurred and set on it
     *  (cached) for the big-card blurred background — otherwise it's left untouched. */
    fun load(view: ImageView, song: Song, px: Int = 512, backdrop: ImageView? = null) {
        val size = px(px)
        val key = "${song.id}:$size"
        // The tag is set before any async work. A result is applied only if the tag still matches,
        // so a recycled view never shows a stale load.
        view.setTag(R.id.art_tag, key)
        cache.get(key)?.let {
            view.setImageBitmap(it)
            backdrop?.setImageBitmap(soft(key, it))
            return
        }
        // Clears whatever the recycled view last showed until the decode finishes; on a failed
        // decode the placeholder stays.
        view.setImageResource(R.drawable.ic_art_placeholder)
        backdrop?.setImageDrawable(null)
        // Only the application context reaches the worker thread, so the background task never
        // holds onto the view's Activity.
        val app = view.context.applicationContext
        io.execute {
            // A failed decode caches nothing, so the next bind retries.
            val bmp = decode(app, song, size) ?: return@execute
            cache.put(key, bmp)
            // The blur is built on the worker thread; the main thread only swaps bitmaps.
            val blur = backdrop?.let { soft(key, bmp) }
            main.post {
                if (view.getTag(R.id.art_tag) == key) {
                    view.setImageBitmap(bmp)
                    if (blur != null && backdrop != null) backdrop.setImageBitmap(blur)
                }
            }
        }
    }

    /** Loads an online (remote [url]) cover into [view] — the streaming counterpart of
     *  [load] for tracks which carry an [app.elravia.elravia.data.Song.artUrl]
     *  instead of a ContentResolver id. Same placeholder + recycle-safe tag
     *  pattern, same byte-bounded cache, and same optional blurred [backdrop]. */
    fun loadUrl(view: ImageView, url: String?, size: Int = 512, backdrop: ImageView? = null) {
        val size = px(size)
        // The "u:" prefix keeps URL keys apart from song-id keys in the same cache.
        val key = "u:$url:$size"
        view.setTag(R.id.art_tag, key)
        // The tag is still set, so any pending load for this view is dropped when it completes.
        if (url.isNullOrBlank()) {
            view.setImageResource(R.drawable.ic_art_placeholder)
            backdrop?.setImageDrawable(null)
            return
        }
        cache.get(key)?.let {
            view.setImageBitmap(it)
            backdrop?.setImageBitmap(soft(key, it))
            return
        }
        view.setImageResource(R.drawable.ic_art_placeholder)
        backdrop?.setImageDrawable(null)
        io.execute {
            // Network or decode errors are swallowed and the placeholder stays.
            val bmp = (try { decodeUrl(url, size) } catch (_: Exception) { null }) ?: return@execute
            cache.put(key, bmp)
            val blur = backdrop?.let { soft(key, bmp) }
            main.post {
                if (view.getTag(R.id.art_tag) == key) {
                    view.setImageBitmap(bmp)
                    if (blur != null && backdrop != null) backdrop.setImageBitmap(blur)
                }
            }
        }
    }

    /** Small cache of the blurred backdrop bitmaps — kept apart from the full-res [cache]
     *  so holding per-song backdrops never evicts or thrashes the main artwork cache.
     *  Tiny byte budget. */
    private val softCache = object : LruCache<String, Bitmap>(2 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** A shrunken art version used as the big-card blurred background. Scaling to 48px then
     *  14px gives a strong blur via bilinear sampling (two blend passes). */
    private fun soft(key: String, src: Bitmap): Bitmap {
        // Uses the same key as the main cache, so each artwork/size pair has at most one backdrop.
        softCache.get(key)?.let { return it }
        val tiny = Bitmap.createScaledBitmap(src, 48, 48, true)
        val small = Bitmap.createScaledBitmap(tiny, 14, 14, true) // blur via bilinear downsample
        // createScaledBitmap can return src itself. src may also live in the main cache, so only a
        // separate intermediate is recycled.
        if (tiny != src) tiny.recycle()
        // A 14×14 result is a few hundred bytes (784 at 4 bytes per pixel), so the 2 MB budget
        // holds thousands of backdrops.
        softCache.put(key, small)
        return small
    }

    /** Fills only the blurred [backdrop] from a drawable resource — generated once
     *  and cached in [softCache]. */
    fun backdropFromRes(backdrop: ImageView, resId: Int) {
        // The "r:" prefix keeps resource keys apart from song and URL keys.
        val key = "r:$resId"
        softCache.get(key)?.let { backdrop.setImageBitmap(it); return }
        val d = ContextCompat.getDrawable(backdrop.context, resId) ?: return
        val bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, 48, 48); d.draw(Canvas(bmp))
        val soft = Bitmap.createScaledBitmap(bmp, 14, 14, true).also { bmp.recycle() }
        softCache.put(key, soft); backdrop.setImageBitmap(soft)
    }

    /** Average album-art colour, delivered to [onColor] on the main thread. */
    fun averageColor(context: Context, song: Song, onColor: (Int) -> Unit) {
        val app = context.applicationContext
        io.execute {
            // Decodes at 48 directly (not via px) and never caches the result. If decoding fails,
            // onColor is never called.
            val bmp = decode(app, song, 48) ?: return@execute
            val tiny = Bitmap.createScaledBitmap(bmp, 8, 8, true)
            var r = 0L; var g = 0L; var b = 0L
            for (x in 0 until 8) for (y in 0 until 8) {
                val c = tiny.getPixel(x, y); r += Color.red(c); g += Color.green(c); b += Color.blue(c)
            }
            // 8×8 = 64 pixels, so each channel sum divided by 64 is its mean; the Long sums stay
            // at most 64×255 = 16320.
            val color = Color.rgb((r / 64).toInt(), (g / 64).toInt(), (b / 64).toInt())
            main.post { onColor(color) }
        }
    }

    /** Synchronous decode; call off the main thread. */
    fun blocking(context: Context, song: Song, size: Int): Bitmap? =
        decode(context.applicationContext, song, size)

    /** Downloads a remote image and down-samples it to roughly [size] px. */
    private fun decodeUrl(rawUrl: String, size: Int): Bitmap? {
        val url = OnlineRepository.sharpen(rawUrl)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds. A timeout throws, and the caller turns that into null.
            connectTimeout = 8000; readTimeout = 10000
            setRequestProperty("User-Agent", "Mozilla/5.0")
        }
        // disconnect runs even when reading throws.
        val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: fills outWidth/outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles while both halved edges still reach size. Example: 3000×3000 at 320 gives sample
        // 8, decoding to 375×375. If bounds failed (-1), sample stays 1.
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
        }
        return fit(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts), size)
    }

    /** Downscales [src] so its short edge is ~[size] px when it is more than 1.5× larger.
     *  The inSampleSize decode overshoots the requested size, so without this cap the
     *  cached bitmap is far larger than needed. Skipped for sizes ≥ 400 so those keep
     *  full res. */
    private fun fit(src: Bitmap?, size: Int): Bitmap? {
        val b = src ?: return null
        val minSide = minOf(b.width, b.height)
        // Example: at size 320 the cutoff is 480, so a 375px short edge is kept as is.
        if (size >= 400 || minSide <= size * 3 / 2) return b
        // Example: 1000×600 at 320 gives k≈0.533, producing 533×320.
        val k = size.toFloat() / minSide
        val scaled = Bitmap.createScaledBitmap(
            b,
            (b.width * k).toInt().coerceAtLeast(1),
            (b.height * k).toInt().coerceAtLeast(1),
            true,
        )
        // createScaledBitmap may return b unchanged; recycling it then would break the returned
        // bitmap.
        if (scaled !== b) b.recycle()
        return scaled
    }

    private fun decode(context: Context, song: Song, size: Int): Bitmap? {
        return try {
            // Online track: fetch the remote cover.
            song.artUrl?.let { return decodeUrl(it, size) }
            // No MediaStore album and no MediaStore id: read the embedded cover directly.
            if (song.albumId <= 0L && song.id < 0) return embeddedArt(context, song.uri, size)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val thumb = try {
                    context.contentResolver.loadThumbnail(song.uri, Size(size, size), null)
                } catch (_: Exception) { null }
                // The thumbnail is often low-res. If it's small, prefer the embedded
                // cover when that's bigger (keep whichever is larger).
                if (thumb == null || minOf(thumb.width, thumb.height) < size * 3 / 4) {
                    val embedded = embeddedArt(context, song.uri, size)
                    // Only widths are compared. The thumbnail is returned whenever the embedded
                    // cover is missing or not wider.
                    if (embedded != null && (thumb == null || embedded.width > thumb.width)) return embedded
                }
                thumb
            } else {
                val artUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), song.albumId
                )
                // Album art first, then the embedded picture when there is none.
                (try {
                    context.contentResolver.openInputStream(artUri)?.use {
                        fit(BitmapFactory.decodeStream(it), size)
                    }
                } catch (_: Exception) { null }) ?: embeddedArt(context, song.uri, size)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun embeddedArt(context: Context, uri: Uri, size: Int): Bitmap? {
        // The retriever is released in finally on every path, including exceptions.
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(context, uri)
            // With no embedded picture this yields null.
            r.embeddedPicture?.let { bytes ->
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
                    sample *= 2
                }
                fit(
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                        inSampleSize = sample
                    }),
                    size,
                )
            }
        } catch (_: Exception) { null }
        finally { runCatching { r.release() } }
    }
}
