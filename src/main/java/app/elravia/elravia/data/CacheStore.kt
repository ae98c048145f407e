package app.elravia.elravia.data

import android.content.Context
import app.elravia.elravia.data.online.LyricsRepository
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.ui.common.ArtLoader
import java.io.File
import java.util.Locale

/**
 * Measures and clears the app's cache. We clear only the safe caches:
 * album art, lyrics, online data and temp files in the cache dirs — NEVER
 * the downloaded songs (files starting with "dl_").
 */
object CacheStore {
    private fun dirs(ctx: Context) = listOfNotNull(ctx.cacheDir, ctx.externalCacheDir)

    private fun sizeOf(f: File): Long =
        if (f.isDirectory) f.listFiles()?.sumOf { sizeOf(it) } ?: 0L else f.length()

    /** Size of the clearable temp caches only (excludes downloaded song files). */
    private fun tempBytes(ctx: Context): Long =
        dirs(ctx).sumOf { d ->
            (d.listFiles() ?: emptyArray()).filter { !keep(it) }.sumOf { sizeOf(it) }
        }

    /** Downloaded songs are dl_* files — never cache. */
    private fun keep(f: File) = f.name.startsWith("dl_")

    /** Total reclaimable size: art + disk lyrics + temp caches. */
    fun size(ctx: Context): Long =
        ArtLoader.cacheBytes() +
        LyricsRepository.diskBytes(ctx) +
        tempBytes(ctx)

    /** Clears everything except downloads. Returns bytes freed. */
    fun clear(ctx: Context): Long {
        val before = size(ctx)
        ArtLoader.clearCache()
        // Each cache is cleared on its own, so a failure in one does not stop the others.
        try { LyricsRepository.clearCache(ctx) } catch (_: Throwable) {}
        try { OnlineRepository.clearCache() } catch (_: Throwable) {}
        // keep is checked only on top-level entries, so a subdirectory not named dl_* is deleted
        // along with everything inside it.
        dirs(ctx).forEach { d ->
            (d.listFiles() ?: emptyArray()).filter { !keep(it) }.forEach { f ->
                try { f.deleteRecursively() } catch (_: Throwable) {}
            }
        }
        // Size can grow between the two measurements, so the result is never allowed to go below
        // zero.
        return (before - size(ctx)).coerceAtLeast(0)
    }

    fun format(bytes: Long): String = when {
        // Below 1024 bytes this shows "0 KB". Division is whole, so 1536 bytes shows "1 KB".
        // Locale.US keeps the dot decimal, as in "1.5 MB".
        bytes < 1024 -> "0 KB"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024))
        else -> "%.2f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
    }
}
