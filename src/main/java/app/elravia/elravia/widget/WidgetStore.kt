package app.elravia.elravia.widget

import android.content.Context
import android.net.Uri

import app.elravia.elravia.data.Song

import org.json.JSONArray
import org.json.JSONObject

/**
 * Last-played song, persisted so the widget always has something to draw.
 */
object WidgetStore {
    private const val PREFS = "widget"

    /** How much of the queue to persist around the current song
     *  (up to 20 before, up to 40 from it on). */
    private const val WINDOW_BEFORE = 20
    private const val WINDOW_AFTER = 40

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Held only in memory, so the first save after a process start always rewrites the queue.
     */
    private var lastQueueKey = ""

    fun save(context: Context, song: Song, queue: List<Song>, positionMs: Long) {
        // A window, not the whole queue: the queue can be the entire library.
        val i = queue.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
        val from = (i - WINDOW_BEFORE).coerceAtLeast(0)
        // At most 60 songs: index 5 of 100 keeps 0 until 45.
        val to = (i + WINDOW_AFTER).coerceAtMost(queue.size)
        // Re-encode only when the window's identity changed, not its position:
        // position moves every save and does not invalidate the window.
        val queueKey = "${song.id}:${queue.size}:${queue.subList(from, to).fold(0L) { acc, it -> acc + it.id }}"

        val edit = prefs(context).edit()
            .putString("song", json(song).toString())
            .putLong("position", positionMs)
        // Song and position are written on every save; the queue only when its key changes.
        if (queueKey != lastQueueKey) {
            lastQueueKey = queueKey
            val array = JSONArray()
            for (s in queue.subList(from, to)) array.put(json(s))
            edit.putString("queue", array.toString())
        }
        edit.apply()
        // The cache keeps the same window that was written, not the whole queue.
        cache = Saved(song, queue.subList(from, to), positionMs)
        // Marked hydrated so load does not re-read prefs this save already covers.
        hydrated = true
    }

    fun clear(context: Context) {
        lastQueueKey = ""
        cache = null
        // apply() writes asynchronously, so load must not read disk now; it returns null directly.
        hydrated = true
        prefs(context).edit().clear().apply()
    }

    /**
     * The saved song, or null if nothing has ever played. The disk copy is
     * decoded once and kept in memory afterwards.
     */
    private var cache: Saved? = null
    private var hydrated = false

    fun load(context: Context): Saved? {
        if (!hydrated) {
            cache = read(context)
            hydrated = true
        }
        return cache
    }

    private fun read(context: Context): Saved? = runCatching {
        val p = prefs(context)
        // No saved song returns null from read; any malformed entry also ends in null through
        // getOrNull.
        val song = song(JSONObject(p.getString("song", null) ?: return null))
        val array = JSONArray(p.getString("queue", "[]") ?: "[]")
        val queue = (0 until array.length()).map { song(array.getJSONObject(it)) }
        // The queue is only written when its window changes; if it no longer
        // contains the saved song, fall back to the song alone.
        Saved(song, queue.takeIf { q -> q.any { it.id == song.id } } ?: listOf(song),
            p.getLong("position", 0))
    }.getOrNull()

    /**
     * Missing urls are stored as "" and read back as null by song().
     */
    private fun json(s: Song) = JSONObject()
        .put("id", s.id).put("title", s.title).put("artist", s.artist)
        .put("album", s.album).put("albumId", s.albumId)
        .put("durationMs", s.durationMs).put("uri", s.uri.toString())
        .put("artUrl", s.artUrl ?: "").put("pageUrl", s.pageUrl ?: "")

    private fun song(o: JSONObject) = Song(
        id = o.getLong("id"),
        title = o.getString("title"),
        artist = o.optString("artist"),
        album = o.optString("album"),
        albumId = o.optLong("albumId"),
        durationMs = o.optLong("durationMs"),
        uri = Uri.parse(o.getString("uri")),
        // blank strings were stored for missing urls
        artUrl = o.optString("artUrl").ifBlank { null },
        pageUrl = o.optString("pageUrl").ifBlank { null },
    )

    class Saved(val song: Song, val queue: List<Song>, val positionMs: Long)
}
