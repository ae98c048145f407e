/*
 * Keeps user preferences in one private SharedPreferences file, reading each value on every get
 * and writing with apply, which updates memory at once and saves to disk in the background. init
 * must run before any property is used. Until then every getter returns its default and every
 * setter does nothing, because all access goes through the nullable prefs. There are two ways to
 * be notified: plain callbacks fired when the mini player style is set, and SharedPreferences
 * change listeners registered through this object. Most integer choices are clamped on read, so an
 * out-of-range stored value reads back as the nearest bound.
 */
package app.elravia.elravia.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Simple settings store backed by SharedPreferences. Call [init] with a Context
 * once at startup. Values are read on demand (no caching), so changes apply live.
 */
object SettingsStore {

    private const val FILE = "settings"
    private const val KEY_GAPLESS = "gapless_v2"
    private const val KEY_PAUSE_ON_DISCONNECT = "pause_on_disconnect_v2"
    private const val KEY_SWIPE_CHANGE = "swipe_change_v2"
    private const val KEY_DOCK_SNAPPY = "dock_snappy"
    private const val KEY_HAPTICS = "haptics"
    private const val KEY_THEME = "theme"
    private const val KEY_MINI_VINYL = "mini_vinyl"
    private const val KEY_START_TAB = "start_tab"
    private const val KEY_NOW_STYLE = "now_style"
    /**
     * Values for streamStart, whose getter clamps reads to 0..2.
     */
    const val START_FAST = 0
    const val START_BEST = 1
    const val START_FIXED = 2
    private const val KEY_MIN_TRACK = "min_track_sec"
    private const val KEY_INCLUDED = "included_folders"
    private const val KEY_EXCLUDED = "excluded_folders"

    /**
     * Null until init. It is taken from the application context so the singleton does not hold on
     * to an Activity.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call creates the instance. Later calls are ignored, even with a different
        // Context.
        if (prefs == null) prefs = context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /** Notified whenever [miniVinyl] is set. */
    val miniStyleListeners = mutableListOf<() -> Unit>()

    /**
     * SharedPreferences holds its change listeners only weakly, so this list keeps strong
     * references and stops lambda listeners from being garbage-collected.
     */
    private val changeListeners = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    fun addChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        // If this is called before init, the listener is kept in the list but never registered
        // with prefs, and a later init does not register it either.
        changeListeners.add(l); prefs?.registerOnSharedPreferenceChangeListener(l)
    }
    fun removeChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        changeListeners.remove(l); prefs?.unregisterOnSharedPreferenceChangeListener(l)
    }

    /**
     * As with each Boolean below, the getter's default covers both a missing key and an
     * uninitialised store.
     */
    var gapless: Boolean
        get() = prefs?.getBoolean(KEY_GAPLESS, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(KEY_GAPLESS, v)?.apply() }

    var pauseOnDisconnect: Boolean
        get() = prefs?.getBoolean(KEY_PAUSE_ON_DISCONNECT, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(KEY_PAUSE_ON_DISCONNECT, v)?.apply() }

    var swipeChange: Boolean
        get() = prefs?.getBoolean(KEY_SWIPE_CHANGE, false) ?: false
        set(v) { prefs?.edit()?.putBoolean(KEY_SWIPE_CHANGE, v)?.apply() }

    /** Snappy dock-expand animation (default on). */
    var dockSnappy: Boolean
        get() = prefs?.getBoolean(KEY_DOCK_SNAPPY, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(KEY_DOCK_SNAPPY, v)?.apply() }

    /** Haptic feedback. Default on. */
    var haptics: Boolean
        get() = prefs?.getBoolean(KEY_HAPTICS, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(KEY_HAPTICS, v)?.apply() }

    /**
     * No range check is applied on either side, so any stored int is returned as is.
     */
    var theme: Int
        get() = prefs?.getInt(KEY_THEME, 0) ?: 0
        set(v) { prefs?.edit()?.putInt(KEY_THEME, v)?.apply() }

    /** Mini player style; setting it notifies [miniStyleListeners]. Default off. */
    var miniVinyl: Boolean
        get() = prefs?.getBoolean(KEY_MINI_VINYL, false) ?: false
        set(v) {
            prefs?.edit()?.putBoolean(KEY_MINI_VINYL, v)?.apply()
            // Iterates over a copy so a listener can add or remove itself during the callback
            // without a ConcurrentModificationException. Listeners also run before init, even
            // though nothing was saved.
            miniStyleListeners.toList().forEach { it() }
        }

    /** First tab on launch, kept within 0..3. Default 0. */
    var startTab: Int
        get() = (prefs?.getInt(KEY_START_TAB, 0) ?: 0).coerceIn(0, 3)
        set(v) { prefs?.edit()?.putInt(KEY_START_TAB, v.coerceIn(0, 3))?.apply() }

    /**
     * Unlike startTab, this value is stored and read without clamping.
     */
    var nowPlayingStyle: Int
        get() = prefs?.getInt(KEY_NOW_STYLE, 0) ?: 0
        set(v) { prefs?.edit()?.putInt(KEY_NOW_STYLE, v)?.apply() }

    // ── Badge display toggles (all default ON) ─────────────────────────────
    private const val K_SHOWSPECS = "show_specs"
    private const val K_HDBADGE = "hd_badge"
    private const val K_SHOWDURATION = "show_duration"
    private const val K_SHOWPLAYS = "show_plays"

    var showSpecs: Boolean
        get() = prefs?.getBoolean(K_SHOWSPECS, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_SHOWSPECS, v)?.apply() }

    var hdBadge: Boolean
        get() = prefs?.getBoolean(K_HDBADGE, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_HDBADGE, v)?.apply() }

    var showDuration: Boolean
        get() = prefs?.getBoolean(K_SHOWDURATION, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_SHOWDURATION, v)?.apply() }

    var showPlays: Boolean
        get() = prefs?.getBoolean(K_SHOWPLAYS, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_SHOWPLAYS, v)?.apply() }

    private const val K_ENDLESSSCROLL = "endless_scroll"
    var endlessScroll: Boolean
        get() = prefs?.getBoolean(K_ENDLESSSCROLL, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_ENDLESSSCROLL, v)?.apply() }

    private const val K_PLAYERSPECS = "player_specs"
    var playerSpecs: Boolean
        get() = prefs?.getBoolean(K_PLAYERSPECS, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_PLAYERSPECS, v)?.apply() }

    /** Minimum track duration (seconds). Default 30. */
    var minTrackSec: Int
        get() = prefs?.getInt(KEY_MIN_TRACK, 30) ?: 30
        set(v) { prefs?.edit()?.putInt(KEY_MIN_TRACK, v)?.apply() }

    /** Folders to exclude from the library. */
    var excludedFolders: Set<String>
        get() = HashSet(prefs?.getStringSet(KEY_EXCLUDED, emptySet()) ?: emptySet())
        set(v) { prefs?.edit()?.putStringSet(KEY_EXCLUDED, HashSet(v))?.apply() }

    /** Folders to include in the library. */
    var includedFolders: Set<String>
        get() = HashSet(prefs?.getStringSet(KEY_INCLUDED, emptySet()) ?: emptySet())
        set(v) { prefs?.edit()?.putStringSet(KEY_INCLUDED, HashSet(v))?.apply() }


    // ── Streaming ───────────────────────────────────────────────────────────
    private const val K_ST_WIFI = "stream_wifi"
    private const val K_ST_CELL = "stream_cell"
    private const val K_ST_START = "stream_start"
    private const val K_ST_CODEC = "stream_codec"
    private const val K_ST_BUFFER = "stream_buffer"
    private const val K_ST_CACHE = "stream_cache"

    /**
     * Only the read is clamped to 0..3; the setter stores the raw value. For example, setting 7
     * saves 7, and it reads back as 3.
     */
    var streamWifi: Int
        get() = (prefs?.getInt(K_ST_WIFI, 1) ?: 1).coerceIn(0, 3)
        set(v) { prefs?.edit()?.putInt(K_ST_WIFI, v)?.apply() }
    /**
     * Defaults to 0, while streamWifi defaults to 1. Reads are clamped to 0..3 the same way.
     */
    var streamCell: Int
        get() = (prefs?.getInt(K_ST_CELL, 0) ?: 0).coerceIn(0, 3)
        set(v) { prefs?.edit()?.putInt(K_ST_CELL, v)?.apply() }
    /**
     * Setting 5 stores 5, which reads back as 2 under the 0..2 clamp.
     */
    var streamStart: Int                   // 0 FAST · 1 BEST · 2 FIXED
        get() = (prefs?.getInt(K_ST_START, 0) ?: 0).coerceIn(0, 2)
        set(v) { prefs?.edit()?.putInt(K_ST_START, v)?.apply() }
    /**
     * Codec and buffer choices both default to 0 and are clamped to 0..2 on read only.
     */
    var streamCodec: Int
        get() = (prefs?.getInt(K_ST_CODEC, 0) ?: 0).coerceIn(0, 2)
        set(v) { prefs?.edit()?.putInt(K_ST_CODEC, v)?.apply() }
    var streamBuffer: Int
        get() = (prefs?.getInt(K_ST_BUFFER, 0) ?: 0).coerceIn(0, 2)
        set(v) { prefs?.edit()?.putInt(K_ST_BUFFER, v)?.apply() }
    /**
     * Defaults to on when the key is missing or before init.
     */
    var streamCache: Boolean
        get() = prefs?.getBoolean(K_ST_CACHE, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(K_ST_CACHE, v)?.apply() }
    /**
     * Unlike the other keys, this one is public, so code outside the object can match it, for
     * example against the key an OnSharedPreferenceChangeListener receives.
     */
    const val KEY_STREAM_QUOTA = "stream_quota"
    /**
     * Defaults to 1. Reads are clamped to 0..3, so a stored -2 reads back as 0.
     */
    var streamQuota: Int
        get() = (prefs?.getInt(KEY_STREAM_QUOTA, 1) ?: 1).coerceIn(0, 3)
        set(v) { prefs?.edit()?.putInt(KEY_STREAM_QUOTA, v)?.apply() }
}
