package app.elravia.elravia.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks a remote JSON record for a newer app version.
 *
 * The whole update lives at one path, [URL] below, which fetches the `elravia` object:
 *
 *   {
 *     "latest_version": "2.0",
 *     "download_link":  "<APK link>",
 *     "app_size":       "42",
 *     "update_message": "<notes>"
 *   }
 *
 * A field may be empty/missing and the app still behaves sensibly. The check
 * runs off the main thread and the caller's callback fires on the main thread.
 */
object UpdateChecker {

    @Volatile
    var autoChecked = false

    private const val URL =
        "https://updates.example/elravia.json"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /** One published release. */
    data class Info(
        val version: String,
        /** Download link; blank when the record has none. */
        val link: String,
        /** Update-message lines, one row each. */
        val notes: List<String>,
        /** Published size; blank when unknown. Cosmetic only. */
        val size: String,
    )

    sealed class Result {
        data class Available(val info: Info, val current: String) : Result()
        data class UpToDate(val current: String) : Result()
        object Failed : Result()
    }

    /** This install's versionName, or "1.0" when it is unavailable or blank. */
    fun currentVersion(context: Context): String {
        val v = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        return v.ifBlank { "1.0" }
    }

    /** Runs the check on a background thread; calls [done] back on the main thread. */
    fun check(context: Context, done: (Result) -> Unit) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            val current = currentVersion(app)
            val result = runCatching {
                // The feed address is a setting (system property) whose default is the published URL.
                val request = Request.Builder().url(System.getProperty("elravia.update.url", URL))
                    .header("Cache-Control", "no-cache")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching Result.Failed
                    val body = response.body?.string().orEmpty().trim()
                    if (body.isEmpty() || body == "null") return@runCatching Result.Failed

                    val json = JSONObject(body)
                    val latest = json.optString("latest_version").trim()
                    if (latest.isEmpty()) return@runCatching Result.Failed

                    if (compare(latest, current) > 0) {
                        Result.Available(
                            Info(
                                version = latest,
                                link = json.optString("download_link").trim(),
                                notes = parseNotes(json.optString("update_message")),
                                size = formatSize(json.optString("app_size")),
                            ),
                            current,
                        )
                    } else {
                        Result.UpToDate(current)
                    }
                }
            }.getOrDefault(Result.Failed)
            main.post { done(result) }
        }.start()
    }

    /** Turns the raw message into a list of trimmed, non-empty notes. */
    private fun parseNotes(raw: String): List<String> =
        raw.replace("\r\n", "\n")
            .split('\n')
            .map { it.trim().trimStart('-', '*', '•').trim() }
            .filter { it.isNotEmpty() }

    /** Cleans up the published size for display; blank when missing. */
    private fun formatSize(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty() || s == "null") return ""
        // Already plain "NN" (optionally with a decimal) — pass through.
        if (s.matches(Regex("[0-9]+([.,][0-9]+)?"))) return s
        // Anything else (e.g. "42 MB") — hand back untouched.
        return s
    }

    /** Semantic-ish compare: positive when [left] is newer. */
    fun compare(left: String, right: String): Int {
        fun parts(v: String) = v.trim().trimStart('v', 'V')
            .split('.')
            .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val l = parts(left)
        val r = parts(right)
        for (i in 0 until maxOf(l.size, r.size)) {
            val diff = (l.getOrElse(i) { 0 }) - (r.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
