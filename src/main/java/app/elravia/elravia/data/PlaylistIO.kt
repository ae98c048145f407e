package app.elravia.elravia.data

import android.content.Context
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject

// Portable playlist files. Two formats:
// • m3u — plain text so any player/app reads it. Local songs are exported
//   as their path; online songs carry their page URL.
// • json — the playlist name, cover index and serialized songs. Imports
//   re-match entries against the current library.
object PlaylistIO {

    class Imported(val name: String, val cover: Int, val songs: List<Song>,
                   // Number of song entries in the file, matched or not.
                   val total: Int)

    fun toM3u(context: Context, playlist: PlaylistStore.Playlist): String {
        return buildString {
            append("#PLAYLIST:").append(playlist.name).append('\n')
            for (s in playlist.songs) {
                append("#EXTINF:").append((s.durationMs / 1000).toInt()).append(',').append(
                    if (s.artist.isBlank()) s.title else "${s.artist} - ${s.title}").append('\n')
                append(pathOf(context, s)).append('\n')
            }
        }
    }

    fun toJson(playlist: PlaylistStore.Playlist): String = JSONObject().apply {
        put("app", "ElraVia"); put("version", 1)
        put("name", playlist.name)
        put("cover", playlist.cover)
        put("songs", JSONArray().apply {
            for (s in playlist.songs) put(PlaylistStore.songToJson(s))
        })
    }.toString(2)

    // Page URL of an online song, else the local filesystem path of the
    // song; URI string as a last resort.
    private fun pathOf(context: Context, s: Song): String {
        s.pageUrl?.let { return it }
        try {
            context.contentResolver.query(
                s.uri, arrayOf(MediaStore.Audio.Media.DATA), null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0)?.takeIf { p -> p.isNotBlank() }?.let { p -> return p } }
        } catch (_: Exception) {}
        return s.uri.toString()
    }

    // Auto-detects JSON vs m3u. Entries that don't match a library song
    // are dropped; null when nothing matched or the file can't be parsed.
    fun parse(text: String, fileName: String, library: List<Song>): Imported? {
        val fallback = fileName.substringBeforeLast('.').trim().ifBlank { "Imported playlist" }
        val t = text.trimStart()
        return try {
            if (t.startsWith("{")) parseJson(t, fallback, library) else parseM3u(t, fallback, library)
        } catch (_: Exception) { null }
    }

    private fun parseJson(text: String, fallbackName: String, library: List<Song>): Imported? {
        val o = JSONObject(text)
        val arr = o.optJSONArray("songs") ?: return null
        // Strict identity re-match: local entries resolve to a song that
        // is on this device (same id + title, else the same title+artist
        // copy). Anything no longer in the library is dropped, never
        // turned into an online pseudo-song.
        val byId = library.associateBy { it.id }
        val byKey = library.groupBy { norm(it.title) + "|" + norm(it.artist) }
        val resolved = LinkedHashMap<String, Song>()   // dedupe by local id
        for (i in 0 until arr.length()) {
            val incoming = PlaylistStore.songFromJson(arr.getJSONObject(i))
            val match: Song? = if (incoming.isOnline) incoming else {
                byId[incoming.id]?.takeIf { norm(it.title) == norm(incoming.title) }
                    ?: byKey[norm(incoming.title) + "|" + norm(incoming.artist)]?.firstOrNull()
            }
            match?.let { resolved[it.id.toString()] = it }
        }
        if (resolved.isEmpty()) return null
        return Imported(o.optString("name").ifBlank { fallbackName },
            o.optInt("cover", 0), resolved.values.toList(), arr.length())
    }

    private fun norm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    private fun parseM3u(text: String, fallbackName: String, library: List<Song>): Imported? {
        val byTitle = library.groupBy { norm(it.title) }
        // Dedupe by song id so a song listed twice imports once.
        val resolved = LinkedHashMap<Any, Song>()
        var total = 0
        var pendingTitle: String? = null
        var pendingArtist: String? = null
        val lines = text.lineSequence().iterator()
        while (lines.hasNext()) {
            val line = lines.next().trim()
            when {
                line.isEmpty() -> continue
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val info = line.substringAfter(',', "").trim()
                    if (info.contains(" - ")) {
                        pendingArtist = info.substringBefore(" - ").trim()
                        pendingTitle = info.substringAfter(" - ").trim()
                    } else {
                        pendingTitle = info.ifBlank { null }
                        pendingArtist = null
                    }
                }
                line.startsWith("#") -> {}
                else -> {
                    total++
                    val key = line.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
                    // Match by the #EXTINF title first, then by the file name,
                    // both against library titles; among title matches prefer
                    // the one whose artist matches the #EXTINF artist.
                    val artist = pendingArtist
                    val candidates = listOfNotNull(pendingTitle, key)
                        .map { norm(it) }.filter { it.isNotEmpty() }
                    val match: Song? = candidates.firstNotNullOfOrNull { c ->
                        val list = byTitle[c] ?: return@firstNotNullOfOrNull null
                        list.firstOrNull { artist == null || norm(it.artist) == norm(artist) }
                            ?: list.first()
                    }
                    if (match != null) resolved[match.id] = match
                    pendingTitle = null; pendingArtist = null
                }
            }
        }
        if (resolved.isEmpty()) return null
        return Imported(fallbackName, 0, resolved.values.toList(), total)
    }
}
