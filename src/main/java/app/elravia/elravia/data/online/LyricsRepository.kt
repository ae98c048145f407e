package app.elravia.elravia.data.online

import android.content.Context

import app.elravia.elravia.data.Song

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Synced-lyrics lookup against LRCLIB. Results are cached per song in RAM and
 * on disk. Songs with no lyrics are tracked in-memory so they are not looked up
 * online again unless forced.
 *
 * Matching is duration-aware: LRCLIB's exact /get endpoint is tried first, and search
 * candidates whose length differs too much from the file are rejected.
 */
object LyricsRepository {

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private val cache = ConcurrentHashMap<Long, Lyrics>()
    private val missing: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

    private var appContext: Context? = null
    /**
     * Only the first context is kept. Until init runs, cacheFile is null, so there is no disk
     * cache and no local fallback.
     */
    fun init(context: Context) { if (appContext == null) appContext = context.applicationContext }

    fun cached(id: Long): Lyrics? = cache[id]

    /** Bytes used by the on-disk lyrics cache (app-private). */
    fun diskBytes(context: Context): Long {
        val dir = File(context.filesDir, "lyrics")
        // Returns 0 when the directory does not exist.
        return dir.listFiles()?.sumOf { it.length() } ?: 0L
    }

    fun clearCache(context: Context) {
        cache.clear()
        missing.clear()
        // Delete failures are ignored, so some files may remain.
        File(context.filesDir, "lyrics").listFiles()?.forEach { runCatching { it.delete() } }
    }

    /**
     * Creates the lyrics directory as a side effect.
     */
    private fun cacheFile(songId: Long): File? =
        appContext?.let { File(File(it.filesDir, "lyrics").apply { mkdirs() }, "$songId.json") }

    private fun readDisk(songId: Long): Lyrics? = runCatching {
        val f = cacheFile(songId) ?: return null
        if (!f.isFile) return null
        val o = JSONObject(f.readText())
        val arr = o.getJSONArray("lines")
        val lines = ArrayList<LyricLine>(arr.length())
        for (i in 0 until arr.length()) {
            val a = arr.getJSONArray(i)
            lines += LyricLine(a.getLong(0), a.getString(1))
        }
        // An unknown or absent note falls back to OK.
        val note = runCatching { SyncNote.valueOf(o.optString("note", "OK")) }.getOrDefault(SyncNote.OK)
        // An entry with no lines reads as absent, so it is fetched again.
        if (lines.isEmpty()) null else Lyrics(lines, o.optBoolean("synced", false), note)
    }.getOrNull()

    private fun writeDisk(songId: Long, l: Lyrics) {
        runCatching {
            val arr = org.json.JSONArray()
            l.lines.forEach { arr.put(org.json.JSONArray().put(it.timeMs).put(it.text)) }
            cacheFile(songId)?.writeText(
                JSONObject().put("synced", l.synced).put("note", l.note.name).put("lines", arr).toString()
            )
        }
    }

    /** Parse lyrics text (synced LRC or plain). Returns null if nothing usable. */
    fun fromText(raw: String): Lyrics? {
        val text = raw.removePrefix("\uFEFF")
        if (text.isBlank()) return null
        // If timestamps are present but yield no text, the text is parsed as plain, so the tags
        // remain in the line text.
        if (stamp.containsMatchIn(text)) {
            val lines = parseSynced(text)
            if (lines.isNotEmpty()) return Lyrics(lines, synced = true)
        }
        val lines = parsePlain(text)
        return if (lines.isEmpty()) null else Lyrics(lines, synced = false)
    }

    /** Builds synced lyrics from timed lines; null if no line has text. */
    fun fromTimedLines(raw: List<LyricLine>): Lyrics? {
        val clean = buildList<LyricLine> {
            raw.sortedBy { it.timeMs }.forEach { line ->
                if (line.text.isEmpty() && lastOrNull()?.text?.isEmpty() == true) return@forEach
                add(line)
            }
        }
        return if (clean.any { it.text.isNotEmpty() }) Lyrics(clean, synced = true) else null
    }

    /** Returns synced or plain lyrics for the song, or null if none found. Cached on success. */
    suspend fun fetch(song: Song, force: Boolean = false): Lyrics? =
        (fetchResult(song, force) as? LyricsResult.Found)?.lyrics

    /**
     * Same as [fetch] but distinguishes "no lyrics exist" ([LyricsResult.NotFound]) from
     * "the lookup never got an answer from the service" ([LyricsResult.NetworkError]).
     * A local lyrics file still wins either way. After two failed requests without any
     * answer from the service, the remaining attempts are skipped.
     */
    suspend fun fetchResult(song: Song, force: Boolean = false): LyricsResult = withContext(Dispatchers.IO) {
        if (!force) {
            cache[song.id]?.let { return@withContext LyricsResult.Found(it) }
            readDisk(song.id)?.let { cache[song.id] = it; return@withContext LyricsResult.Found(it) }
        }
        // Integer division, so 215900 ms becomes 215. An unknown duration of 0 disables the exact
        // lookup and all duration checks.
        val durationSec = song.durationMs / 1000
        var ok = false            // seit ≥1 Endpunkt erreicht wurde → „nicht gefunden" ist glaubwürdig
        var fails = 0             // fehlgeschlagene Anfragen — ab 2 ohne jede Antwort wird abgebrochen

        // Ein Versuch zählt als Antwort des Dienstes, wenn er ohne Ausnahme endet.
        fun attempt(block: () -> Lyrics?): Lyrics? {
            // Once two requests have failed and none has reached the service, every later attempt
            // returns null without a request. A single success lifts this limit for the rest of
            // the call.
            if (fails >= 2 && !ok) return null
            return runCatching(block)
                .onSuccess { ok = true }
                .onFailure { fails++ }
                .getOrNull()
        }

        var result: Lyrics? = null
        val tryOnline = force || !missing.contains(song.id)
        if (tryOnline && OnlineRepository.isOnline) {
            val titles = titleVariants(song.title)
            val artists = artistVariants(song.artist)
            run {
                // The exact endpoint is tried with at most 2 titles × 2 artists, so at most 4
                // requests.
                // getExact skips a blank artist or an unknown duration without a request, which must
                // not count as an answer.
                for (t in titles.take(2)) for (a in artists.take(2).filter { it.isNotBlank() && durationSec > 0 }) {
                    result = attempt { getExact(durationSec, t, a, song.album) }
                    if (result != null) return@run
                }
            }
            if (result == null) run {
                for (t in titles.take(3)) for (a in artists.take(2)) {
                    result = attempt { search(durationSec, titles, artists, "track_name" to t, "artist_name" to a) }
                    if (result != null) return@run
                }
            }
            if (result == null) {
                run {
                    for (t in titles.take(3)) {
                        result = attempt { search(durationSec, titles, artists, "q" to "$t ${artists.firstOrNull().orEmpty()}") }
                        // Retries the free-text query with the title alone when the
                        // title-plus-first-artist query finds nothing.
                        if (result == null) result = attempt { search(durationSec, titles, artists, "q" to t) }
                        if (result != null) return@run
                    }
                }
            }
        }
        if (result != null) {
            cache[song.id] = result!!
            writeDisk(song.id, result!!)
            missing.remove(song.id)
            return@withContext LyricsResult.Found(result!!)
        }

        // Ohne Online-Treffer dient eine lokale Lyrics-Datei als Rückfall.
        val fallback = appContext?.let { LocalLyrics.read(it, song) }
            ?.let { judge(it, null, durationSec) }
        if (fallback != null) {
            // The local fallback is cached in RAM only when the service answered. It is never
            // written to disk, and it does not mark the song missing.
            if (ok) cache[song.id] = fallback
            return@withContext LyricsResult.Found(fallback)
        }

        // The song is marked missing only when the service answered. Network-only failures are not
        // remembered, so the next call tries online again.
        if (ok) missing.add(song.id)
        if (ok || !tryOnline) LyricsResult.NotFound else LyricsResult.NetworkError
    }

    /**
     * Bewertet die Taktung gegen die tatsächliche Titellänge. Weicht sie zu stark ab, wird der
     * Text ohne Zeiten geliefert (OFF); bei leichter Abweichung wird er als LOOSE markiert.
     */
    private fun judge(l: Lyrics, matchedSec: Double?, durationSec: Long): Lyrics {
        if (!l.synced || durationSec <= 0) return l
        val lastContent = l.lines.lastOrNull { it.text.isNotEmpty() } ?: return l
        val last = lastContent.timeMs / 1000.0
        val diff = matchedSec?.let { kotlin.math.abs(it - durationSec) } ?: 0.0
        val note = when {
            // Example with durationSec 200: a last text line at 212 s, or a service duration 7 s
            // off, gives OFF. A last line at 205 s, or 3 s off, gives LOOSE. With durationSec 300,
            // a last line at 120 s (below 135) also gives LOOSE.
            last > durationSec + 10 || diff > 6 -> SyncNote.OFF
            last > durationSec + 3 || diff > 2.5 || (durationSec > 120 && last < durationSec * 0.45) -> SyncNote.LOOSE
            else -> SyncNote.OK
        }
        return when (note) {
            SyncNote.OFF -> Lyrics(
                l.lines.fold(mutableListOf<LyricLine>()) { acc, line ->
                    if (!(line.text.isEmpty() && acc.lastOrNull()?.text?.isEmpty() != false))
                        acc += LyricLine(-1, line.text)
                    acc
                }.let { while (it.lastOrNull()?.text?.isEmpty() == true) it.removeAt(it.lastIndex); it }
                    .ifEmpty { return l },
                synced = false, note = SyncNote.OFF
            )
            else -> l.copy(note = note)
        }
    }

    private fun getExact(durationSec: Long, title: String, artist: String, album: String): Lyrics? {
        if (durationSec <= 0 || title.isBlank() || artist.isBlank()) return null
        val url = "${System.getProperty("elravia.lrclib.url", "https://lrclib.net")}/api/get".toHttpUrl().newBuilder()
            .addQueryParameter("track_name", title)
            .addQueryParameter("artist_name", artist)
            .apply { if (album.isNotBlank()) addQueryParameter("album_name", album) }
            .addQueryParameter("duration", durationSec.toString())
            .build()
        val req = Request.Builder().url(url).header("User-Agent", "ElraVia/1.7").build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return null
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            val body = resp.body?.string() ?: return null
            val o = JSONObject(body)
            if (o.optBoolean("instrumental", false)) return null
            val synced = o.optString("syncedLyrics")
            if (synced.isBlank()) return null
            val lines = parseSynced(synced).ifEmpty { return null }
            // A service duration that is missing, NaN or not positive is ignored by judge.
            return judge(Lyrics(lines, synced = true), o.optDouble("duration").takeIf { !it.isNaN() && it > 0 }, durationSec)
        }
    }

    private fun search(
        durationSec: Long,
        titles: List<String>,
        artists: List<String>,
        vararg params: Pair<String, String>,
    ): Lyrics? {
        val url = "${System.getProperty("elravia.lrclib.url", "https://lrclib.net")}/api/search".toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> if (v.isNotBlank()) addQueryParameter(k, v) }
        }.build()
        val req = Request.Builder().url(url).header("User-Agent", "ElraVia/1.7").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            val body = resp.body?.string() ?: return null
            val arr = JSONArray(body)
            val candidates = (0 until arr.length())
                .map { arr.getJSONObject(it) }
                .filter {
                    (it.optString("syncedLyrics").isNotBlank() || it.optString("plainLyrics").isNotBlank()) &&
                        !it.optBoolean("instrumental", false)
                }

            val wantTitles = titles.map { norm(it) }.filter { it.isNotEmpty() }
            val wantArtists = artists.map { norm(it) }.filter { it.isNotEmpty() }
            fun diffOf(o: JSONObject) =
                if (durationSec > 0 && o.has("duration")) abs(o.optDouble("duration") - durationSec) else 0.0
            fun titleMismatch(o: JSONObject) = !matches(o, wantTitles, "trackName", "name")
            fun artistMismatch(o: JSONObject) = !matches(o, wantArtists, "artistName")

            // Dauer höchstens 10 s daneben; über 2 s muss Titel oder Künstler passen.
            // Bevorzugt werden synchronisierte Texte mit passendem Titel.
            val best = candidates
                .filter { diffOf(it) <= 10 && (diffOf(it) <= 2 || !titleMismatch(it) || !artistMismatch(it)) }
                .minByOrNull { o ->
                    diffOf(o) + (if (o.optString("syncedLyrics").isBlank()) 5.0 else 0.0) +
                        (if (titleMismatch(o)) 3.0 else 0.0)
                } ?: return null
            best.optString("syncedLyrics").takeIf { it.isNotBlank() }?.let {
                parseSynced(it).takeIf { l1 -> l1.isNotEmpty() }?.let { parsed ->
                    return judge(Lyrics(parsed, synced = true), best.optDouble("duration").takeIf { d -> !d.isNaN() && d > 0 }, durationSec)
                }
            }
            return parsePlain(best.optString("plainLyrics")).let { if (it.isEmpty()) null else Lyrics(it, synced = false) }
        }
    }

    /** Ob ein normalisiertes Feld einen der gesuchten Namen enthält oder darin enthalten ist. */
    private fun matches(obj: JSONObject, wants: List<String>, vararg fields: String): Boolean {
        val have = fields.map { norm(obj.optString(it)) }.filter { it.isNotEmpty() }
        // Containment is checked both ways, so "song" matches "songremix". An empty wants list
        // never matches. When the only artist variant is "", every candidate counts as an artist
        // mismatch.
        return wants.any { want -> have.any { h -> h.contains(want) || want.contains(h) } }
    }

    /** Lowercase, letters and digits only — for tolerant title/artist comparison. */
    private fun norm(s: String) = s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    private val stamp = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")

    private fun parseSynced(raw: String): List<LyricLine> {
        val out = ArrayList<LyricLine>()
        for (row in raw.lines()) {
            val tags = stamp.findAll(row).toList()
            if (tags.isEmpty()) continue
            // All tags on a row share the text after the last tag. "[00:12.50][01:30]Hi" yields
            // lines at 12500 ms and 90000 ms.
            val text = row.substring(tags.last().range.last + 1).trim()
            for (tag in tags) {
                val min = tag.groupValues[1].toLong()
                val sec = tag.groupValues[2].toDouble()
                // Example: [01:02.5] gives 60000 + 2500 = 62500 ms.
                out += LyricLine(min * 60_000L + (sec * 1000).toLong(), text)
            }
        }
        // Aufeinanderfolgende Leerzeilen werden zu einer zusammengefasst; ohne jeden Text bleibt nichts.
        return out.sortedBy { it.timeMs }.fold(mutableListOf<LyricLine>()) { acc, line ->
            if (line.text.isEmpty() && acc.lastOrNull()?.text?.isEmpty() == true) acc else { acc += line; acc }
        }.takeIf { it.any { l -> l.text.isNotEmpty() } } ?: emptyList()
    }

    private fun parsePlain(raw: String): List<LyricLine> {
        val out = ArrayList<LyricLine>()
        for (row in raw.lines()) {
            val text = row.trim()
            // Leading blank lines are skipped and runs of blanks collapse to one. A time of -1
            // marks an untimed line.
            if (text.isEmpty() && (out.isEmpty() || out.last().text.isEmpty())) continue
            out += LyricLine(-1, text)
        }
        while (out.lastOrNull()?.text?.isEmpty() == true) out.removeAt(out.lastIndex)
        return out
    }

    /** Normalize whitespace/underscores and strip surrounding separators. */
    private fun tidy(s: String) =
        s.replace(Regex("""[\s_]+"""), " ").trim(' ', '-', '–', '|', '.', ',', ':')

    /** Strip bracketed noise, feat., scene/upload tags etc. from a raw title. */
    private fun cleanTitle(title: String, keepBrackets: Boolean): String {
        var t = title
        // The non-greedy match removes each bracket pair separately instead of everything from the
        // first "(" to the last ")".
        if (!keepBrackets) t = t.replace(Regex("""\(.*?\)|\[.*?]"""), " ")
        // Alles ab „feat“/„ft“ (als ganzes Wort) und ab „|“ fällt weg.
        t = t.replace(Regex("""(?i)[(\[]?\s*(?<![\p{L}\p{N}])(feat|ft)\.?\s.*$"""), " ").substringBefore('|')
        // Rauschwörter nur als ganze Tokens.
        t = noiseWords.replace(t, " ")
        t = t.replace(Regex("""[()\[\]]"""), " ")
        // If cleaning leaves nothing, the raw title is used trimmed.
        return tidy(t).ifBlank { title.trim() }
    }

    private val noiseWords = Regex(
        """(?i)(?<![\p{L}\p{N}])(official|video|audio|lyrics?|lyrical|full song|full video|music video|lyric video|hd|4k|1080p|720p|remastered|remaster|hq|mp3)(?![\p{L}\p{N}])""",
    )

    /** Title candidates, most specific first: cleaned → cleaned with brackets kept → each side
     *  of an "Artist - Title" split → tidied raw (last resort). */
    private fun titleVariants(raw: String): List<String> {
        val out = LinkedHashSet<String>()
        out += cleanTitle(raw, keepBrackets = false)
        out += cleanTitle(raw, keepBrackets = true)
        val parts = raw.split(Regex("""\s[-–—]\s|\s\|\s""")).map { cleanTitle(it, false) }
        // The right side of an "Artist - Title" split is tried first as the title.
        if (parts.size >= 2) { out += parts[1]; out += parts[0] }  // canonical layout is Artist then Title
        out += tidy(raw)
        return out.filter { it.isNotBlank() }
    }

    /** Artist candidates: each split part, then "" (omit artist entirely). */
    private fun artistVariants(raw: String): List<String> {
        // vevo and official are removed case-insensitively wherever they occur, including inside
        // words.
        val a = raw.replace(" - Topic", "").replace(Regex("""(?i)vevo|official"""), " ").trim()
        // A single "" makes the exact lookup skip, since getExact needs a non-blank artist.
        // Searches then omit the artist parameter.
        if (a.isBlank() || a.equals("<unknown>", true) || a.equals("unknown", true)) return listOf("")
        val parts = a.split(Regex("""(?i)\s*(,|&|;|/|\bfeat\.?|\bft\.?|\sx\s|\sand\s)\s*"""))
            .map(::tidy).filter { it.isNotBlank() }
        // "" stays last so that searches without an artist are tried after named ones.
        return (parts + listOf("")).distinct()
    }
}
