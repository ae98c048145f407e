package app.elravia.elravia.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.elravia.elravia.data.online.TasteStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Tracks real listening time per day and the exact songs played.
 *
 * Time is measured while PlayerState.isPlaying is true (ticked once a second),
 * so pauses don't count. Everything persists to SharedPreferences.
 *
 * Keys:
 *  - "d_yyyyMMdd" -> listening ms for that day
 *  - "h_yyyyMMddHH" -> listening ms for that hour bucket
 *  - "ds_yyyyMMdd_songId" -> listening ms by day + song
 *  - "s_<songId>" -> listening ms for a song
 *  - "p_<songId>" -> plays count for a song
 *  - "dp_yyyyMMdd" + "hp_yyyyMMddHH" -> plays per day / hour
 *  - "dq_yyyyMMdd_songId" -> plays per song per day
 *  - "total" -> all-time ms
 *  - "ids" -> set of known song ids (to list tracks)
 *  - "om_<songId>" + "online_ids" -> stored online songs and their order
 */
object StatsStore {

    private const val KEY_IDS = "ids"

    private lateinit var prefs: SharedPreferences
    private var started = false

    fun init(context: Context) {
        // A repeat call does nothing. Reads made before init return empty values because prefs is
        // not yet set.
        if (started) return
        started = true
        prefs = context.applicationContext
            .getSharedPreferences("listening_stats", Context.MODE_PRIVATE)
        // Keep taste-learning in sync with the same playback events the
        // listening-time stats already use.
        TasteStore.init(context)
        PlayerState.addListener { onPlayerChanged() }
        // Picks up a song that is already playing when init runs.
        onPlayerChanged()
    }

    /**
     * Ticks run on the main looper, so the counters are read and written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var lastCountedId: Long = -1L
    private var running = false

    // Per-song skip detection:
    // listenSecs = how long the *current* `listenSong` has been playing in
    // this uninterrupted run of the same track. A change to a *different*
    // song while that run is still under ten seconds counts as a skip.
    private var listenId: Long = -1L
    private var listenSong: Song? = null
    private var listenSecs = 0

    private val tick = object : Runnable {
        override fun run() {
            val song = PlayerState.current
            if (PlayerState.isPlaying && song != null) {
                if (song.id != listenId) {
                    // Track changed. Finish the run for the old song first so
                    // a short run can still be reported as a skip.
                    listenSong?.let { prev ->
                        if (prev.isOnline && listenSecs in 1..9) TasteStore.skipped(prev)
                    }
                    listenId = song.id
                    listenSong = song
                    listenSecs = 0
                }
                listenSecs++
                // A 30-second listen counts as a real listen for taste-learning.
                if (listenSecs == 30 && song.isOnline) TasteStore.listened(song)
                // Each tick adds a flat 1000 ms and does not measure the real time elapsed.
                addListening(song.id, 1000L)
                main.postDelayed(this, 1000L)
            } else {
                // Paused, stopped, or nothing playing: stop ticking. The next
                // play/track change wakes it back up via onPlayerChanged().
                running = false
                // A real pause or stop clears this, so resuming the same song later counts as
                // another play; the player's passing "not playing" while a song starts does not.
                lastCountedId = -1L
            }
        }
    }

    private fun onPlayerChanged() {
        val song = PlayerState.current
        if (PlayerState.isPlaying && song != null) {
            if (song.id != lastCountedId) {
                // One play event per distinct song start.
                lastCountedId = song.id
                if (song.isOnline) {
                    // Learn what the listener plays and keep this song
                    // resolvable for later.
                    TasteStore.played(song)
                    rememberOnline(song)
                }
                // The stored set is copied because the set returned by getStringSet must not be
                // modified in place.
                val playsSet = (prefs.getStringSet(KEY_IDS, emptySet()) ?: emptySet())
                    .toMutableSet()
                playsSet.add(song.id.toString())
                // The day and hour keys come from one instant, so a play near midnight cannot land
                // in different days.
                val now = Calendar.getInstance().time
                val dayKey = dayFormat.format(now)
                val hourKey = hourFormat.format(now)
                prefs.edit()
                    .putStringSet(KEY_IDS, playsSet)
                    .putInt("p_${song.id}", prefs.getInt("p_${song.id}", 0) + 1)
                    .putInt("dp_$dayKey", prefs.getInt("dp_$dayKey", 0) + 1)
                    .putInt("hp_$hourKey", prefs.getInt("hp_$hourKey", 0) + 1)
                    .putInt(
                        "dq_${dayKey}_${song.id}",
                        prefs.getInt("dq_${dayKey}_${song.id}", 0) + 1
                    )
                    .apply()
            }
            // The running flag allows only one tick chain at a time, whatever the number of player
            // events.
            if (!running) {
                running = true
                // The first second is added one second after playback starts.
                main.postDelayed(tick, 1000L)
            }
        }
    }

    // ── Online song registry ──
    // Online songs are stored as JSON under "om_<id>", with their order kept
    // in "online_ids"; only the most recent ONLINE_KEEP entries are kept.

    private const val KEY_ONLINE = "online_ids"
    private const val ONLINE_KEEP = 300
    private var onlineCache: Map<Long, Song>? = null

    private fun rememberOnline(song: Song) {
        val key = "om_${song.id}"
        // An id that is already stored returns here, so it keeps its place in the order and its
        // JSON is not rewritten.
        if (prefs.contains(key)) return
        val order = (prefs.getString(KEY_ONLINE, "") ?: "").split(',')
            .filter { it.isNotBlank() }.toMutableList()
        order.remove(song.id.toString())
        order.add(song.id.toString())
        // Drops the cache so the next onlineSongs() call rebuilds it with this song.
        onlineCache = null
        val edit = prefs.edit()
        // Evicts the oldest ids from the front along with their JSON, so that at most ONLINE_KEEP
        // entries stay after this one is added.
        while (order.size > ONLINE_KEEP) edit.remove("om_" + order.removeAt(0))
        edit.putString(key, PlaylistStore.songToJson(song).toString())
            .putString(KEY_ONLINE, order.joinToString(","))
            .apply()
    }

    fun onlineSongs(): Map<Long, Song> {
        if (!started) return emptyMap()
        // The cached map is reused until rememberOnline() clears it.
        onlineCache?.let { return it }
        val out = HashMap<Long, Song>()
        for ((k, v) in prefs.all) {
            if (!k.startsWith("om_")) continue
            val id = k.substring(3).toLongOrNull() ?: continue
            try {
                // Values that are not strings are skipped, and songs whose JSON fails to parse are
                // left out without error.
                out[id] = PlaylistStore.songFromJson(JSONObject(v as? String ?: continue))
            } catch (_: Exception) {}
        }
        onlineCache = out
        return out
    }

    private fun addListening(songId: Long, ms: Long) {
        val now = Calendar.getInstance().time
        val dayKey = dayFormat.format(now)
        val hourKey = hourFormat.format(now)
        val d = "d_$dayKey"
        val h = "h_$hourKey"
        val ds = "ds_${dayKey}_$songId"
        val s = "s_$songId"
        prefs.edit()
            .putLong(d, prefs.getLong(d, 0L) + ms)
            .putLong(h, prefs.getLong(h, 0L) + ms)
            .putLong(ds, prefs.getLong(ds, 0L) + ms)
            .putLong(s, prefs.getLong(s, 0L) + ms)
            .putLong("total", prefs.getLong("total", 0L) + ms)
            .apply()
    }

    fun plays(songId: Long): Int = if (!started) 0 else prefs.getInt("p_$songId", 0)

    /** All-time listening ms (across all sources). */
    fun totalMs(): Long = if (!started) 0L else prefs.getLong("total", 0L)

    data class Bucket(
        val label: String, val ms: Long, val plays: Int, val current: Boolean,
        /** Full spelled-out form (e.g. "Monday", "January", "Week 2 · 8–14 Apr"). */
        val full: String = label,
        /** In the future — not yet started (no elapsed time to show). */
        val future: Boolean = false,
    )
    data class SongStat(val songId: Long, val plays: Int, val ms: Long)
    data class Summary(
        val ms: Long,
        val plays: Int,
        val buckets: List<Bucket>,
        val songs: List<SongStat>,
    )

    enum class Range { TODAY, WEEK, MONTH, YEAR }

    /**
     * Aggregates stored stats over a named period for the breakdown chart +
     * per-song list (drill-down view). Buckets: today → 24 hours, week → 7
     * days, month → 7-day blocks, year → 12 months.
     */
    fun summary(range: Range): Summary {
        if (!started) return Summary(0L, 0, emptyList(), emptyList())
        val cal = Calendar.getInstance()
        // This is the same instance as cal, not a copy. start uses a separate instance so its
        // shift does not move today.
        val today = cal
        val start = Calendar.getInstance().apply {
            when (range) {
                Range.TODAY -> {}
                // Week starts Monday.
                Range.WEEK -> add(Calendar.DAY_OF_YEAR,
                    -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
                Range.MONTH -> set(Calendar.DAY_OF_MONTH, 1)
                Range.YEAR -> set(Calendar.DAY_OF_YEAR, 1)
            }
        }
        val startKey = dayFormat.format(start.time)
        val todayKey = dayFormat.format(today.time)

        // Totals come from the daily keys; week / month / year bucket by day,
        // today buckets by the hourly keys.
        val byDay = range != Range.TODAY
        val size = when (range) {
            Range.TODAY -> 24
            Range.WEEK -> 7
            // This is the number of 7-day blocks, rounded up: 28 days gives 4, and 30 or 31 days
            // gives 5.
            Range.MONTH -> (cal.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7
            Range.YEAR -> 12
        }
        val ms = LongArray(size)
        val plays = IntArray(size)
        val songMs = HashMap<Long, Long>()
        val songPlays = HashMap<Long, Int>()
        var totalMs = 0L
        var totalPlays = 0
        for ((k, v) in prefs.all) {
            when {
                // The prefix "d_" plus 8 date digits is 10 characters, so malformed keys are
                // ignored.
                k.startsWith("d_") && k.length == 10 -> {
                    val day = k.substring(2)
                    // Plain string comparison works as a date range check because yyyyMMdd keys
                    // sort the same way as the dates they hold.
                    if (day < startKey || day > todayKey) continue
                    val add = v as? Long ?: continue
                    totalMs += add
                    // coerceIn keeps a stray day from indexing outside the array.
                    if (byDay) ms[summaryDayIndex(range, day).coerceIn(0, size - 1)] += add
                }
                k.startsWith("dp_") && k.length == 11 -> {
                    val day = k.substring(3)
                    if (day < startKey || day > todayKey) continue
                    val add = v as? Int ?: continue
                    totalPlays += add
                    if (byDay) plays[summaryDayIndex(range, day).coerceIn(0, size - 1)] += add
                }
                // The prefix "h_" plus yyyyMMddHH is 12 characters. The hour is the last two
                // digits.
                !byDay && k.startsWith("h_") && k.length == 12 -> {
                    val day = k.substring(2, 10)
                    if (day != todayKey) continue
                    val hour = k.substring(10).toInt()
                    if (hour >= size) continue
                    val add = v as? Long ?: continue
                    ms[hour] += add
                }
                !byDay && k.startsWith("hp_") && k.length == 13 -> {
                    val day = k.substring(3, 11)
                    if (day != todayKey) continue
                    val hour = k.substring(11).toInt()
                    if (hour >= size) continue
                    val add = v as? Int ?: continue
                    plays[hour] += add
                }
                // The prefix "ds_" plus yyyyMMdd plus "_" puts the id at index 12, so length > 12
                // means the id is not empty.
                k.startsWith("ds_") && k.length > 12 -> {
                    val day = k.substring(3, 11)
                    val id = k.substring(12).toLongOrNull() ?: continue
                    if (day < startKey || day > todayKey) continue
                    songMs[id] = (songMs[id] ?: 0L) + (v as? Long ?: 0L)
                }
                k.startsWith("dq_") && k.length > 12 -> {
                    val day = k.substring(3, 11)
                    val id = k.substring(12).toLongOrNull() ?: continue
                    if (day < startKey || day > todayKey) continue
                    songPlays[id] = (songPlays[id] ?: 0) + (v as? Int ?: 0)
                }
            }
        }

        // Calendar.DAY_OF_WEEK is Sunday=1..Saturday=7. Split the month view
        // into 7-day blocks so the chart shows position-stable weeks.
        val dayNames = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        val fullDays = arrayOf("Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday")
        val monthShort = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        val monthFull = arrayOf("January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November",
            "December")
        // Monday-based indices for "which bucket is now".
        val hourNow = today.get(Calendar.HOUR_OF_DAY)
        val weekNow = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val monthWeekNow = (today.get(Calendar.DAY_OF_MONTH) - 1) / 7
        val monthNow = today.get(Calendar.MONTH)
        val buckets = (0 until size).map { i ->
            when (range) {
                Range.TODAY -> Bucket(
                    "%02d".format(i), ms[i], plays[i], i == hourNow,
                    "%02d:00 – %02d:00".format(i, (i + 1) % 24), future = i > hourNow,
                )
                Range.WEEK -> Bucket(
                    dayNames[i], ms[i], plays[i], i == weekNow, fullDays[i],
                    future = i > weekNow,
                )
                Range.MONTH -> {
                    val firstDay = i * 7 + 1
                    // The last block is cut at month end. In a 31-day month, W5 covers 29–31.
                    val lastDay = minOf(firstDay + 6, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                    Bucket(
                        "W${i + 1}", ms[i], plays[i], i == monthWeekNow,
                        "Week ${i + 1} · $firstDay–$lastDay ${monthShort[monthNow]}",
                        future = i > monthWeekNow,
                    )
                }
                Range.YEAR -> Bucket(
                    monthShort[i], ms[i], plays[i], i == monthNow, monthFull[i],
                    future = i > monthNow,
                )
            }
        }
        // Takes the union of both maps, so a song with time but no play row for the period is
        // still listed.
        val songs = (songMs.keys + songPlays.keys)
            .distinct()
            .map { SongStat(it, songPlays[it] ?: 0, songMs[it] ?: 0L) }
            .filter { it.plays > 0 || it.ms > 0 }
            .sortedWith(compareByDescending<SongStat> { it.plays }.thenByDescending { it.ms })
        return Summary(totalMs, totalPlays, buckets, songs)
    }

    private fun summaryDayIndex(range: Range, day: String): Int {
        val month = day.substring(4, 6).toInt()
        val dom = day.substring(6, 8).toInt()
        return when (range) {
            Range.TODAY -> 0
            // Calendar: Sunday=1..Saturday=7; normalize to Monday=0..Sunday=6.
            Range.WEEK -> Calendar.getInstance().apply {
                set(day.substring(0, 4).toInt(), month - 1, dom)
            }.let { (it.get(Calendar.DAY_OF_WEEK) + 5) % 7 }
            Range.MONTH -> (dom - 1) / 7
            Range.YEAR -> month - 1
        }
    }

    /**
     * Listening time for the last 7 days (oldest first), e.g. for a bar chart.
     * Single-letter day labels like "M"/"T"; today included as the last entry.
     */
    fun lastDays(): List<DayStat> {
        if (!started) return emptyList()
        val out = mutableListOf<DayStat>()
        val cal = Calendar.getInstance()
        val labels = arrayOf("S", "M", "T", "W", "T", "F", "S") // Sun..Sat index 0..6
        // Starts six days back so the seven entries end with today.
        cal.add(Calendar.DAY_OF_YEAR, -6)
        for (i in 0 until 7) {
            val key = dayFormat.format(cal.time)
            val ms = prefs.getLong("d_$key", 0L)
            // DAY_OF_WEEK is 1..7 starting Sunday, which matches the Sun..Sat order of labels.
            val label = labels[cal.get(Calendar.DAY_OF_WEEK) - 1]
            out.add(DayStat(label, ms, i == 6))
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return out
    }

    data class DayStat(val label: String, val ms: Long, val isToday: Boolean)

    /** Top N songs by plays, then by listening time. */
    fun top(limit: Int): List<Top> {
        if (!started) return emptyList()
        val ids = prefs.getStringSet(KEY_IDS, emptySet()) ?: emptySet()
        /**
         * Ids that are not numbers are dropped, and so are songs with no counted plays.
         */
        return ids.mapNotNull { it.toLongOrNull() }
            .map { id -> Top(id, prefs.getInt("p_$id", 0), prefs.getLong("s_$id", 0L)) }
            .filter { it.plays > 0 }
            .sortedWith(compareByDescending<Top> { it.plays }.thenByDescending { it.ms })
            .take(limit)
    }

    data class Top(val songId: Long, val plays: Int, val ms: Long)

    /**
     * Locale.US keeps the key digits ASCII whatever the device locale, which the length checks and
     * string range comparisons in summary() rely on.
     */
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val hourFormat = SimpleDateFormat("yyyyMMddHH", Locale.US)

    /** Format ms as "Xh Ym" (or "Ym" under an hour). */
    fun format(ms: Long): String {
        /**
         * Integer division truncates: 119 999 ms shows "1m", and 3 720 000 ms is 62m, which shows
         * "1h 2m".
         */
        val m = ms / 60000
        return if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"
    }

    /**
     * Compact elapsed time for chart callouts — unlike [format], shows seconds
     * so tiny listens aren't all rounded to "0m".
     */
    fun formatShort(ms: Long): String {
        // Seconds are truncated: 59 999 ms shows "59s", and 3 599 000 ms shows "59m".
        val s = ms / 1000
        return when {
            s < 60 -> "${s}s"
            s < 3600 -> "${s / 60}m"
            else -> "${s / 3600}h ${(s % 3600) / 60}m"
        }
    }
}
