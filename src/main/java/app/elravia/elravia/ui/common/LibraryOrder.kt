package app.elravia.elravia.ui.common

import android.content.Context
import android.content.SharedPreferences

/**
 * Process-lifetime cache of the Songs order, persisted to SharedPreferences.
 * Setters write through to disk on every change once [init] has run.
 */
object LibraryOrder {
    private var prefs: SharedPreferences? = null

    @Volatile
    var sort: SongSort = SongSort.TITLE

        set(value) {
            field = value
            prefs?.edit()?.putString("sort", value.name)?.apply()
        }

    @Volatile
    var ascending: Boolean = true

        set(value) {
            field = value
            prefs?.edit()?.putBoolean("ascending", value)?.apply()
        }

    fun init(context: Context) {
        // Repeat calls are no-ops.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("library_order", Context.MODE_PRIVATE)
        // A missing or unknown name makes valueOf throw, which falls back to TITLE.
        sort = runCatching { SongSort.valueOf(p.getString("sort", null) ?: "") }
            .getOrDefault(SongSort.TITLE)
        ascending = p.getBoolean("ascending", true)
        // prefs is assigned last, so the setters above do not write back the values just read.
        prefs = p
    }
}
