package app.elravia.elravia.data

import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * In-memory cache of the MediaStore track list, plus a change-notification
 * bus so screens showing the library can refresh when it changes.
 *
 * Loads are serialised through [loadLock].
 */
object SongRepository {

    @Volatile var cached: List<Song> = emptyList()
        private set
    /** Unfiltered library from the last load. */
    @Volatile var everything: List<Song> = emptyList()
        private set

    private val changeListeners = java.util.concurrent.CopyOnWriteArrayList<(List<Song>) -> Unit>()
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private val preloadIo = java.util.concurrent.Executors.newSingleThreadExecutor()
    private val loadLock = Any()
    private val audioExt = setOf("mp3", "m4a", "aac", "flac", "ogg", "opus", "wav", "wma")

    fun addChangeListener(l: (List<Song>) -> Unit) { changeListeners.addIfAbsent(l) }
    fun removeChangeListener(l: (List<Song>) -> Unit) { changeListeners.remove(l) }

    /**
     * Drop [removedId] from the cache and tell the listeners right away,
     * then re-query MediaStore off the main thread and post the fresh list
     * from there.
     */
    fun notifyChanged(context: Context, removedId: Long? = null) {
        val app = context.applicationContext
        if (removedId != null) {
            val remaining = cached.filter { it.id != removedId }
            cached = remaining
            changeListeners.forEach { it(remaining) }
        }
        Thread {
            val fresh = runCatching { load(app, filtered = true) }.getOrNull() ?: return@Thread
            mainHandler.post { changeListeners.forEach { it(fresh) } }
        }.start()
    }

    /** Push a known fresh list to all listeners (on the main thread). */
    fun publish(list: List<Song>) { mainHandler.post { changeListeners.forEach { it(list) } } }

    /** Re-query MediaStore off-main, then notify everyone. */
    fun reload(context: Context, onDone: ((List<Song>) -> Unit)? = null) {
        val app = context.applicationContext
        Thread {
            val fresh = runCatching { load(app, filtered = true) }.getOrNull()
            mainHandler.post {
                fresh?.let { f -> changeListeners.forEach { it(f) } }
                onDone?.invoke(fresh ?: cached)
            }
        }.start()
    }

    /**
     * Warm the cache on a background thread. Does nothing while the audio
     * read permission is missing.
     */
    fun preload(context: Context) {
        val app = context.applicationContext
        val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (androidx.core.content.ContextCompat.checkSelfPermission(app, perm)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        // Single, ordered preload worker (serialised with loads via loadLock).
        preloadIo.execute { runCatching { load(app, filtered = true) } }
    }

    /** Load all music; optionally apply the device-visibility filter to [cached]. */
    fun load(context: Context, filtered: Boolean = true): List<Song> = synchronized(loadLock) {
        loadLocked(context, filtered)
    }

    fun inFolder(folder: String, rule: String): Boolean {
        val f = folder.trimEnd('/'); val r = rule.trimEnd('/')
        return r.isNotEmpty() && (f.equals(r, true) || f.startsWith("$r/", ignoreCase = true))
    }

    private fun loadLocked(context: Context, filtered: Boolean): List<Song> {
        SettingsStore.init(context)
        val collection = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        val withBitrate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
        val projection = mutableListOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATA,
        ).apply {
            if (withBitrate) add(MediaStore.Audio.Media.BITRATE)
        }
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"

        val list = mutableListOf<Song>()
        fun query(): Cursor? = runCatching {
            context.contentResolver.query(
                collection, projection.toTypedArray(), selection, null,
                "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            )
        }.getOrNull()
        // Include bitrate when available, but never let a device/ROM that
        // rejects the column drop the whole library — retry without it.
        val cursor = query() ?: run {
            if (withBitrate) projection.remove(MediaStore.Audio.Media.BITRATE)
            query()
        }
        cursor?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val dateCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            val yearCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val trackCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val dataCol = c.getColumnIndex(MediaStore.Audio.Media.DATA)
            val bitCol = c.getColumnIndex(MediaStore.Audio.Media.BITRATE)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                val sizeB = c.getLong(sizeCol)
                val durMs = c.getLong(durCol)
                // Prefer the real bitrate (API 30+). Otherwise estimate it
                // from size & duration so older devices don't show "0 kbps".
                var bps = if (bitCol >= 0) c.getInt(bitCol) else 0
                if (bps <= 0 && sizeB > 0 && durMs > 0)
                    bps = ((sizeB * 8_000L) / durMs).toInt()  // bits/s (best-effort)
                list += Song(
                    id = id,
                    title = c.getString(titleCol) ?: "Unknown",
                    artist = c.getString(artistCol).let {
                        if (it.isNullOrBlank() || it == MediaStore.UNKNOWN_STRING) "Unknown artist" else it
                    },
                    album = c.getString(albumCol) ?: "",
                    albumId = c.getLong(albumIdCol),
                    durationMs = durMs,
                    uri = ContentUris.withAppendedId(collection, id),
                    dateAdded = c.getLong(dateCol),
                    year = c.getInt(yearCol),
                    sizeBytes = sizeB,
                    trackNumber = c.getInt(trackCol),
                    bitrate = bps,
                    mimeType = c.getString(mimeCol),
                    folder = (if (dataCol >= 0 ) c.getString(dataCol) else null)?.substringBeforeLast('/', "") ?: "",
                )
            }
        }
        everything = list
        if (!filtered) return list

        val min = SettingsStore.minTrackSec * 1000L
        val hidden = SettingsStore.excludedFolders
        val only = SettingsStore.includedFolders   // whitelist (empty = no restriction)
        val filteredList = list.filter { s ->
            s.durationMs >= min &&
                (only.isEmpty() || only.any { inFolder(s.folder, it) }) &&
                (hidden.isEmpty() || hidden.none { inFolder(s.folder, it) })
        }
        cached = filteredList
        return filteredList
    }


    /**
     * Hands MediaStore entries whose files are gone, and audio files on
     * shared storage that MediaStore doesn't know yet, to the MediaScanner,
     * waits (bounded) for it, then reloads and reports the new total and the
     * change against the count before the pass.
     */
    fun rescan(
        context: Context,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
        onDone: (total: Int, added: Int) -> Unit,
    ) {
        val app = context.applicationContext
        val before = cached.size
        Thread {
            val targets = LinkedHashSet<String>()
            walkDeadline = android.os.SystemClock.uptimeMillis() + 6000
            runCatching {
                // Everything MediaStore knows (for "deleted") ...
                val known = HashSet<String>()
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                else @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                app.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.DATA),
                    null, null, null)?.use { c ->
                    while (c.moveToNext()) c.getString(0)?.let { known += it }
                }
                // (a) in MediaStore but gone from disk.
                known.filterTo(targets) { !File(it).exists() }
                // (b) audio on disk that MediaStore hasn't indexed yet. The
                // walk deadline and caps keep a huge storage tree from
                // hanging the pass; partial results are fine.
                val discovered = ArrayList<String>()
                collectAudio(android.os.Environment.getExternalStorageDirectory(), discovered, 0)
                discovered.filterTo(targets) { it !in known }
            }

            val paths = targets.toList()
            val total = paths.size
            mainHandler.post { onProgress(0, total) }

            if (total > 0) {
                val done = AtomicInteger(0)
                val latch = java.util.concurrent.CountDownLatch(total)
                val lastPaint = AtomicLong(0)
                // 1) Ask the OS to index the paths. Each completion counts
                //    down the latch and drives the progress, throttled to
                //    one paint per 80 ms (plus the last one).
                runCatching {
                    android.media.MediaScannerConnection.scanFile(
                        app, paths.toTypedArray(), null
                    ) { _, _ ->
                        val n = done.incrementAndGet()
                        latch.countDown()
                        val now = android.os.SystemClock.uptimeMillis()
                        if (now - lastPaint.get() > 80 || n == total) {
                            lastPaint.set(now)
                            mainHandler.post { onProgress(n.coerceAtMost(total), total) }
                        }
                    }
                }.onFailure { repeat(total) { latch.countDown() } }

                // 2) Wait on THIS background thread, bounded by both a
                //    total deadline and stall detection, so a scan that
                //    stops completing files can never block forever.
                val deadline = android.os.SystemClock.uptimeMillis() + 45_000
                var lastDone = -1
                var lastProgressAt = android.os.SystemClock.uptimeMillis()
                while (!latch.await(250, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    val now = android.os.SystemClock.uptimeMillis()
                    val d = done.get()
                    if (d != lastDone) { lastDone = d; lastProgressAt = now }
                    // Past the total deadline, or no new completions for
                    // 5s → move on.
                    if (now > deadline || now - lastProgressAt > 5_000) break
                }
            }

            val after = runCatching { load(app, filtered = true).size }.getOrDefault(cached.size)
            mainHandler.post {
                runCatching { onProgress(total, total) }
                changeListeners.toList().forEach { l -> runCatching { l(cached) } }
                onDone(after, after - before)
            }
        }.start()
    }

    private fun stalePaths(context: Context): List<String> {
        val out = ArrayList<String>()
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.DATA),
            null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val path = c.getString(0) ?: continue
                if (!File(path).exists()) out += path
            }
        }
        return out
    }

    // Bounds for the rescan filesystem walk: it stops below depth 8, after
    // 20 000 found files, or once the walk deadline has passed.
    @Volatile private var walkDeadline: Long = Long.MAX_VALUE

    private fun collectAudio(dir: File, out: MutableCollection<String>, depth: Int) {
        if (depth > 8 || out.size > 20_000 || android.os.SystemClock.uptimeMillis() > walkDeadline) return
        val kids = dir.listFiles() ?: return
        // .nomedia here = "don't index".
        if (kids.any { it.name == ".nomedia" }) return
        for (f in kids) {
            if (f.name.startsWith(".")) continue
            if (f.isDirectory) {
                // Skip the usual giant non-library roots (depth 0 only).
                if (depth == 0 && (f.name == "Android" || f.name == "DCIM")) continue
                collectAudio(f, out, depth + 1)
            } else if (f.extension.lowercase() in audioExt) {
                out += f.path
            }
        }
    }

    /** Song counts per non-empty folder of the unfiltered library, sorted by name. */
    fun folders(context: Context): List<Pair<String, Int>> =
        load(context, filtered = false).groupBy { it.folder }.map { it.key to it.value.size }
            .filter { it.first.isNotEmpty() }.sortedBy { it.first.lowercase() }
}
