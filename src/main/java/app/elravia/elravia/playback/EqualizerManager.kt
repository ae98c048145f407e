package app.elravia.elravia.playback

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import java.util.Locale
import kotlin.math.floor

object EqualizerManager {
    /**
     * Gains are whole dB; gainsToLevels multiplies by 100 to get the equalizer's millibels. A null
     * gains array marks Custom, which keeps the current band levels.
     */
    class Preset(val name: String, val gains: IntArray?) // dB

    /** "Custom" must be LAST and is selected whenever the user edits a band. */
    val presets = listOf(
        Preset("Flat", intArrayOf(0, 0, 0, 0, 0)),
        Preset("Bass Boost", intArrayOf(6, 4, 1, 0, 0)),
        Preset("Treble Boost", intArrayOf(-1, 0, 1, 4, 6)),
        Preset("Vocal Boost", intArrayOf(-2, -1, 3, 4, 1)),
        Preset("Pop", intArrayOf(-1, 2, 4, 2, -1)),
        Preset("Rock", intArrayOf(5, 3, -1, 3, 5)),
        Preset("Hip-Hop", intArrayOf(5, 4, 0, 1, 3)),
        Preset("Electronic", intArrayOf(4, 3, -1, 3, 5)),
        Preset("Jazz", intArrayOf(3, 2, -2, 2, 4)),
        Preset("Classical", intArrayOf(4, 3, -2, 3, 4)),
        Preset("Podcast", intArrayOf(-4, -1, 3, 4, 2)),
        Preset("Loudness", intArrayOf(6, 3, 0, 2, 5)),
        Preset("Custom", null)
    )

    // Presets are stored by name; this map translates older saved names
    // to their current ones.
    private val oldNames = mapOf("Vocal" to "Vocal Boost", "Speech" to "Podcast")

    /**
     * Because Custom is last, this index follows the length of the list.
     */
    val customIndex: Int get() = presets.lastIndex

    // ---- state ----
    var enabled = true
        private set
    var presetIndex = 0
        private set
    var bass = 0 // 0..1000
        private set
    var virtualizer = 0 // 0..1000
        private set
    var loudness = 0 // 0..100 %, perceived-loudness boost
        private set

    // ---- hardware ----
    var bandCount = 5
        private set
    var minLevel = -1500
        private set
    var maxLevel = 1500
        private set
    private var freqs = intArrayOf(60, 230, 910, 3600, 14000)
    private var levels = IntArray(5)

    // ---- effects ----
    private var session = 0
    private var eq: Equalizer? = null
    private var bassFx: BassBoost? = null
    private var virtFx: Virtualizer? = null
    private var loudFx: LoudnessEnhancer? = null

    private var prefs: SharedPreferences? = null
    private const val FILE = "equalizer"

    @Synchronized
    fun init(context: Context) {
        // Runs only once; later calls return at once, so attach can call it every time.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val p = prefs!!
        enabled = p.getBoolean("on", true)
        val savedName = p.getString("preset_name", null)?.let { oldNames[it] ?: it }
        val idx = presets.indexOfFirst { it.name == savedName }
        presetIndex = when {
            idx >= 0 -> idx
            savedName != null -> customIndex // unknown name: treat as Custom
            else -> {
                val saved = p.getInt("preset", 0)
                // Without a stored name fall back to the stored index;
                // index 8 stands for Custom.
                if (saved == 8) customIndex else saved.coerceIn(0, 7)
            }
        }
        loudness = p.getInt("loud", 0).coerceIn(0, 100)
        bass = p.getInt("bass", 0)
        virtualizer = p.getInt("virt", 0)
        // Entries that are not numbers are dropped. An empty result keeps the default five bands.
        // Otherwise the band count follows the saved levels until attach reads the hardware.
        p.getString("levels", null)?.split(',')?.mapNotNull { it.toIntOrNull() }?.let {
            if (it.isNotEmpty()) {
                levels = it.toIntArray()
                bandCount = levels.size
            }
        }
    }

    /** Attach to the current session. Unsupported hardware leaves
     *  effects null and every feature no-ops safely. */
    @Synchronized
    fun attach(context: Context, sessionId: Int) {
        init(context)
        // Session 0 means there is no audio session, so no effects are created.
        if (sessionId == 0) return
        // Reattaching to the same live session keeps the existing effects instead of rebuilding
        // them.
        if (sessionId == session && eq != null) return
        // The previous session's effects are freed before new ones are created on the new session.
        releaseEffects()
        session = sessionId
        eq = try { Equalizer(0, sessionId) } catch (_: Exception) { null }
        eq?.let {
            try {
                bandCount = it.numberOfBands.toInt()
                val range = it.bandLevelRange
                minLevel = range[0].toInt()
                maxLevel = range[1].toInt()
                // getCenterFreq reports milliHertz, so 60000 becomes 60 Hz.
                freqs = IntArray(bandCount) { b -> it.getCenterFreq(b.toShort()) / 1000 }
                // Saved levels are kept only when their count matches the hardware. Otherwise they
                // reset to flat, then take the current preset's gains if it has any, so Custom
                // stays flat.
                if (levels.size != bandCount) {
                    levels = IntArray(bandCount)
                    presets[presetIndex].gains?.let { g -> levels = gainsToLevels(g) }
                }
            } catch (_: Exception) { }
        }
        bassFx = try { BassBoost(0, sessionId) } catch (_: Exception) { null }
        virtFx = try { Virtualizer(0, sessionId) } catch (_: Exception) { null }
        loudFx = try { LoudnessEnhancer(sessionId) } catch (_: Exception) { null }
        applyAll()
    }

    @Synchronized
    fun release() {
        releaseEffects()
        session = 0
    }

    private fun releaseEffects() {
        try { eq?.release() } catch (_: Exception) { }
        try { bassFx?.release() } catch (_: Exception) { }
        try { virtFx?.release() } catch (_: Exception) { }
        try { loudFx?.release() } catch (_: Exception) { }
        // The references are cleared so the capability checks stop seeing released effects.
        loudFx = null
        eq = null; bassFx = null; virtFx = null
    }

    // ---- capability ----
    /** true while no session is attached — every feature is reported as
     *  supported so none is hidden before playback starts. */
    private val unknown get() = session == 0
    /**
     * The equalizer alone is enough, because bass can fall back to raising the low bands.
     */
    val bassSupported get() = unknown || hardwareBass || eq != null
    private val hardwareBass get() = try { bassFx?.strengthSupported == true } catch (_: Exception) { false }
    val virtualizerSupported get() = unknown || virtFx != null
    /** The effect exists but has no strength knob, so it can only be
     *  switched on or off. */
    val virtualizerSwitchOnly get() = try { virtFx != null && virtFx!!.strengthSupported == false } catch (_: Exception) { false }
    val loudnessSupported get() = unknown || loudFx != null

    /**
     * A band outside the range reads as 0.
     */
    fun bandLevel(band: Int): Int = levels.getOrElse(band) { 0 }
    fun bandLabel(band: Int): String {
        val hz = freqs.getOrElse(band) { 0 }
        return when {
            // For example, 910 gives "910Hz", 14000 gives "14kHz" and 3600 gives "3.6kHz".
            // Locale.US keeps the decimal point a dot.
            hz < 1000 -> "${hz}Hz"
            hz % 1000 == 0 -> "${hz / 1000}kHz"
            else -> String.format(Locale.US, "%.1fkHz", hz / 1000.0)
        }
    }

    // ---- state changes ----
    fun setEnabled(on: Boolean) {
        enabled = on
        // Before init, prefs is null, so the change applies only in memory and is not saved.
        prefs?.edit()?.putBoolean("on", on)?.apply()
        applyAll()
    }

    fun applyPreset(index: Int) {
        // An out-of-range index is clamped to a valid preset.
        presetIndex = index.coerceIn(0, presets.lastIndex)
        presets[presetIndex].gains?.let { levels = gainsToLevels(it) }
        saveBands()
        applyAll()
    }

    /** Manual band move: switches to Custom and writes through. */
    fun setBand(band: Int, level: Int) {
        if (band !in levels.indices) return
        // Levels are in millibels, clamped to the hardware range read in attach.
        levels[band] = level.coerceIn(minLevel, maxLevel)
        presetIndex = customIndex
        saveBands()
        applyBand(band)
    }

    fun setBass(strength: Int) {
        bass = strength.coerceIn(0, 1000)
        prefs?.edit()?.putInt("bass", bass)?.apply()
        applyBass()
        // Without a hardware BassBoost the bass rides the EQ bands,
        // so they are reapplied right away.
        if (!hardwareBass) applyBands()
    }

    /** Loudness enhancement: 0..100 % scales to 0..800 mB of gain. */
    fun setLoudness(percent: Int) {
        loudness = percent.coerceIn(0, 100)
        prefs?.edit()?.putInt("loud", loudness)?.apply()
        applyLoudness()
    }

    fun setVirtualizer(strength: Int) {
        virtualizer = strength.coerceIn(0, 1000)
        prefs?.edit()?.putInt("virt", virtualizer)?.apply()
        applyVirtualizer()
    }

    /** Bundled presets use 5 fixed gains mapped across whatever band count
     *  the hardware has, by linear interpolation. */
    private fun gainsToLevels(gains: IntArray): IntArray = IntArray(bandCount) { band ->
        val pos = if (bandCount <= 1) 0f else band.toFloat() * (gains.size - 1) / (bandCount - 1)
        val lo = floor(pos).toInt().coerceIn(0, gains.size - 1)
        // At the last band, hi equals lo, so the index never goes past the gains array.
        val hi = (lo + 1).coerceAtMost(gains.size - 1)
        val db = gains[lo] + (gains[hi] - gains[lo]) * (pos - lo)
        (db * 100).toInt().coerceIn(minLevel, maxLevel)
    }

    private fun saveBands() {
        prefs?.edit()
            ?.putInt("preset", presetIndex)
            ?.putString("preset_name", presets[presetIndex].name)
            ?.putString("levels", levels.joinToString(","))
            ?.apply()
    }

    /** Band level including the software-bass share, clamped to hardware. */
    private fun effectiveLevel(band: Int): Int {
        var level = levels.getOrElse(band) { 0 }
        // Without a hardware BassBoost the bass is folded into the low bands
        // (up to 6 dB at or below 150 Hz, 3 dB at or below 400 Hz).
        if (!hardwareBass && bass > 0) {
            // A band with no known frequency defaults high, so it gets no bass share.
            val hz = freqs.getOrElse(band) { 99999 }
            val weight = when {
                hz <= 150 -> 600
                hz <= 400 -> 300
                else -> 0
            }
            // For example, bass 1000 on a 60 Hz band adds 600 mB, and bass 500 on a 230 Hz band
            // adds 150 mB.
            level += bass * weight / 1000
        }
        // The added bass can push past maxLevel, so the sum is clamped again.
        return level.coerceIn(minLevel, maxLevel)
    }

    private fun applyBand(band: Int) {
        try { eq?.setBandLevel(band.toShort(), effectiveLevel(band).toShort()) }
        catch (_: Exception) { }
    }

    private fun applyBands() {
        // The loop takes the shorter of the two sizes, so neither levels nor the hardware band
        // index can overrun.
        for (b in 0 until minOf(bandCount, levels.size)) applyBand(b)
    }

    private fun applyAll() {
        try {
            eq?.let {
                applyBands()
                it.setEnabled(enabled)
            }
        } catch (_: Exception) { }
        applyBass(); applyVirtualizer(); applyLoudness()
    }

    private fun applyLoudness() {
        try {
            loudFx?.let {
                // For example, 50 % becomes 400 mB.
                it.setTargetGain(loudness * 8) // 0..800 mB
                // Enabled only while it does something.
                it.enabled = enabled && loudness > 0
            }
        } catch (_: Exception) { }
    }

    private fun applyBass() {
        try {
            bassFx?.let {
                if (it.strengthSupported) {
                    // Bass is kept within 0..1000, so it fits in a Short.
                    it.setStrength(bass.toShort())
                    it.enabled = enabled && bass > 0
                } else {
                    // Software path rides the EQ bands (see effectiveLevel).
                    it.enabled = false
                }
            }
        } catch (_: Exception) { }
    }

    private fun applyVirtualizer() {
        try {
            virtFx?.let {
                if (it.strengthSupported) {
                    it.setStrength(virtualizer.toShort())
                }
                // Without a strength knob the effect is driven only by the switch.
                it.enabled = enabled && virtualizer > 0
            }
        } catch (_: Exception) { }
    }
}
