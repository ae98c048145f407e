/*
 * Keeps named playlists of Song entries as one JSON array string in private SharedPreferences, and
 * caches the parsed list in memory after the first read. init must run before the first list()
 * call, because list() caches whatever it parses, including the empty result it gets when there
 * are no preferences. Every edit reads list(), builds a new list of fresh Playlist objects and
 * hands it to save(), which replaces the cache and writes the whole array back. songFromJson and
 * songToJson define the JSON shape of each song inside a playlist.
 */
package app.elravia.elravia.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object PlaylistStore {
    /**
     * Edits below never change a Playlist in place; they build a new instance that carries the
     * changed field.
     */
    class Playlist(val name: String, val cover: Int, val songs: List<Song>)

    private const val FILE = "playlists"
    private const val KEY = "items"
    private var prefs: SharedPreferences? = null
    /**
     * Null until the first list() or save(); after that, list() never reads the preferences again.
     */
    private var cache: List<Playlist>? = null

    fun init(context: Context) {
        if (prefs == null) prefs = context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun list(): List<Playlist> {
        cache?.let { return it }
        val out = mutableListOf<Playlist>()
        // A parse error stops the loop and is swallowed, so playlists read before the bad entry
        // are kept and cached.
        try {
            val arr = JSONArray(prefs?.getString(KEY, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val songs = mutableListOf<Song>()
                val sa = o.optJSONArray("songs") ?: JSONArray()
                for (j in 0 until sa.length()) {
                    val s = sa.getJSONObject(j)
                    songs.add(songFromJson(s))
                }
                out.add(Playlist(o.getString("name"), o.optInt("cover", 0), songs))
            }
        } catch (_: Exception) {
        }
        cache = out
        return out
    }

    /**
     * id, title and uri must be present or a JSONException is thrown; other fields fall back to
     * empty text or 0, and a blank artUrl or pageUrl becomes null.
     */
    fun songFromJson(s: JSONObject) = Song(
        s.getLong("id"), s.getString("title"), s.optString("artist"),
        s.optString("album"), s.optLong("albumId"), s.optLong("durationMs"),
        Uri.parse(s.getString("uri")),
        s.optString("artUrl").ifBlank { null },
        s.optString("pageUrl").ifBlank { null }
    )

    /**
     * A null artUrl or pageUrl is stored as an empty string, which songFromJson turns back into
     * null.
     */
    fun songToJson(s: Song) = JSONObject().put("id", s.id).put("title", s.title)
        .put("artist", s.artist).put("album", s.album).put("albumId", s.albumId)
        .put("durationMs", s.durationMs).put("uri", s.uri.toString())
        .put("artUrl", s.artUrl ?: "").put("pageUrl", s.pageUrl ?: "")

    fun get(name: String): Playlist? = list().find { it.name == name }

    /**
     * Uses the case-insensitive exists(); for example, with "Mix" and "mix (2)" stored,
     * uniqueName("Mix") tries "Mix (2)", finds it taken and returns "Mix (3)".
     */
    fun uniqueName(base: String): String {
        if (!exists(base)) return base
        var i = 2
        while (exists("$base ($i)")) i++
        return "$base ($i)"
    }

    fun rename(old: String, new: String) =
        save(list().map { if (it.name == old) Playlist(new, it.cover, it.songs) else it })

    fun setCover(name: String, cover: Int) =
        save(list().map { if (it.name == name) Playlist(it.name, cover, it.songs) else it })

    /**
     * No name check happens here; get and the update methods then match names exactly and
     * case-sensitively.
     */
    fun createWith(name: String, cover: Int, songs: List<Song>) {
        save(list() + Playlist(name, cover, songs))
    }

    /**
     * Unlike get and the update methods, this matches names ignoring case.
     */
    fun exists(name: String) = list().any { it.name.equals(name, ignoreCase = true) }

    fun create(name: String, cover: Int, first: Song? = null) {
        val next = list() + Playlist(name, cover, listOfNotNull(first))
        save(next)
    }

    /**
     * Songs are matched by id only.
     */
    fun contains(name: String, song: Song): Boolean =
        list().find { it.name == name }?.songs?.any { it.id == song.id } == true

    /** Returns true if added (false if already there). */
    fun add(name: String, song: Song): Boolean {
        if (contains(name, song)) return false
        val next = list().map {
            if (it.name == name) Playlist(it.name, it.cover, it.songs + song) else it
        }
        save(next)
        return true
    }

    fun remove(name: String, songId: Long) {
        val next = list().map {
            if (it.name == name) Playlist(it.name, it.cover, it.songs.filterNot { s -> s.id == songId })
            else it
        }
        save(next)
    }

    /**
     * The given list becomes the whole song list, so any song left out of it is removed.
     */
    fun reorder(name: String, songs: List<Song>) {
        val next = list().map {
            if (it.name == name) Playlist(it.name, it.cover, songs.toList()) else it
        }
        save(next)
    }

    fun removeMany(name: String, ids: Set<Long>) {
        val next = list().map {
            if (it.name == name)
                Playlist(it.name, it.cover, it.songs.filterNot { s -> s.id in ids })
            else it
        }
        save(next)
    }

    fun delete(name: String) {
        save(list().filter { it.name != name })
    }

    /** Strip song [songId] from every playlist; does nothing if no playlist holds it. */
    fun removeEverywhere(songId: Long) {
        // Returning early when no playlist holds the id avoids rewriting the preferences for
        // nothing.
        val cur = list()
        val touched = cur.any { p -> p.songs.any { it.id == songId } }
        if (!touched) return
        save(cur.map { p ->
            Playlist(p.name, p.cover, p.songs.filterNot { it.id == songId })
        })
    }

    /**
     * Reflect the scanned device library [all] into the playlists: every local
     * (non-online) track takes title/artist/album/albumId/duration/Uri from the
     * library song with the same id, and local tracks missing from the library
     * are dropped. Online tracks are left untouched. Does nothing for an empty library.
     */
    fun syncLocal(all: List<Song>) {
        // Without this guard, every local track would be dropped, since none could be found in
        // byId.
        if (all.isEmpty()) return
        // If an id repeats in [all], the last song with that id wins.
        val byId = HashMap<Long, Song>(all.size).apply { for (s in all) put(s.id, s) }
        val cur = list()
        val next = cur.map { p ->
            Playlist(p.name, p.cover, p.songs.mapNotNull { s ->
                // Online copies are not in the device library — leave them alone.
                if (s.isOnline) s
                else byId[s.id]?.let { fresh ->
                    s.copy(
                        title = fresh.title, artist = fresh.artist, album = fresh.album,
                        albumId = fresh.albumId, durationMs = fresh.durationMs, uri = fresh.uri
                    )
                }
                // else: not in the library any more — drop the entry.
            })
        }
        if (next != cur) save(next)
    }

    /**
     * The cache is set before the write and apply() writes asynchronously, so reads see the change
     * at once; if init never ran, only the cache changes.
     */
    private fun save(items: List<Playlist>) {
        cache = items
        val arr = JSONArray()
        for (p in items) {
            val sa = JSONArray()
            for (s in p.songs) sa.put(songToJson(s))
            arr.put(JSONObject().put("name", p.name).put("cover", p.cover).put("songs", sa))
        }
        prefs?.edit()?.putString(KEY, arr.toString())?.apply()
    }
}
