package app.elravia.elravia.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.elravia.elravia.data.online.TasteStore
import org.json.JSONArray
import org.json.JSONObject

/** Persistent set of favorited songs (full Song snapshots, so favorites keep
 *  working for online tracks that aren't in the local library).
 *  Favoriting/unfavoriting is reported to TasteStore. */
object FavoritesStore {
    private const val FILE = "favorites"
    private const val KEY = "songs"
    private var prefs: SharedPreferences? = null
    private var cache: List<Song>? = null

    /** Called whenever the set changes. */
    var onChanged: (() -> Unit)? = null

    fun init(context: Context) {
        TasteStore.init(context)
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
    }

    fun list(): List<Song> = cache ?: run {
        val out = ArrayList<Song>()
        try {
            // Before init, prefs is null and an empty list gets cached, so init must run before
            // the first read.
            val arr = JSONArray(prefs?.getString(KEY, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(Song(
                    id = o.getLong("id"),
                    title = o.getString("title"),
                    artist = o.optString("artist"),
                    album = o.optString("album"),
                    albumId = o.optLong("albumId"),
                    durationMs = o.optLong("durationMs"),
                    uri = Uri.parse(o.getString("uri")),
                    artUrl = o.optString("artUrl").ifBlank { null },
                    pageUrl = o.optString("pageUrl").ifBlank { null }
                ))
            }
        } catch (_: Exception) {}
        // A bad entry ends parsing. The entries before it are kept and cached, and the rest are
        // dropped from memory.
        cache = out
        out
    }

    fun isFavorite(id: Long) = list().any { it.id == id }

    /** Returns the new liked state. */
    fun toggle(song: Song): Boolean {
        val current = list()
        val liked = current.none { it.id == song.id }
        // A new favorite goes to the front, so the list runs newest first.
        val updated = if (liked) listOf(song) + current
                      else current.filterNot { it.id == song.id }
        save(updated)
        TasteStore.favorited(song, liked)
        return liked
    }

    fun remove(id: Long) = save(list().filterNot { it.id == id })

    /**
     * Refresh local-song snapshots from the current library by id; local
     * favorites no longer in the library are dropped. Online tracks and the
     * artUrl/pageUrl of local ones are kept as they are. Persists only if
     * something changed.
     */
    fun syncLocal(all: List<Song>) {
        // An empty library returns early, so local favorites are never dropped on an empty list.
        if (all.isEmpty()) return
        val byId = all.associateBy { it.id }
        val current = list()
        val updated = current.mapNotNull { f ->
            if (f.isOnline) f
            else byId[f.id]?.let {
                f.copy(title = it.title, artist = it.artist, album = it.album,
                       albumId = it.albumId, durationMs = it.durationMs, uri = it.uri)
            }
        }
        // Writing only on a real change avoids an extra write and an extra onChanged call.
        if (updated != current) save(updated)
    }

    private fun save(songs: List<Song>) {
        cache = songs
        val arr = JSONArray()
        for (s in songs) arr.put(JSONObject()
            .put("id", s.id).put("title", s.title).put("artist", s.artist)
            .put("album", s.album).put("albumId", s.albumId)
            .put("durationMs", s.durationMs).put("uri", s.uri.toString())
            .put("artUrl", s.artUrl ?: "").put("pageUrl", s.pageUrl ?: ""))
        // Without prefs the change lives only in the cache and is not persisted.
        prefs?.edit()?.putString(KEY, arr.toString())?.apply()
        // This fires on every save, even when remove matched no id.
        onChanged?.invoke()
    }
}
