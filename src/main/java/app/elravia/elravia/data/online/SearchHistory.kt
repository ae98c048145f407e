/*
 * Keeps a most-recent-first list of up to eight search queries in shared preferences, stored as
 * one newline-joined string. init must run first, because until then reads return empty and writes
 * are dropped.
 */
package app.elravia.elravia.data.online

import android.content.Context
import android.content.SharedPreferences

object SearchHistory {
    private var prefs: SharedPreferences? = null
    private const val MAX = 8

    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext
                .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
    }

    fun list(): List<String> {
        val raw = prefs?.getString(KEY, "") ?: ""
        return raw.split('\n').filter { it.isNotBlank() }
    }

    fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // For example, with history [a, B], adding b gives [b, a], since the case-insensitive
        // match is dropped and the list is cut to eight.
        val next = (listOf(q) + list().filterNot { it.equals(q, ignoreCase = true) }).take(MAX)
        save(next)
    }

    fun remove(query: String) { save(list().filterNot { it == query }) }
    fun clear() { save(emptyList()) }

    private fun save(items: List<String>) {
        prefs?.edit()?.putString(KEY, items.joinToString("\n"))?.apply()
    }

    private const val FILE = "search_history"
    private const val KEY = "items"
}
