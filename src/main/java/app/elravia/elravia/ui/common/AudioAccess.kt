package app.elravia.elravia.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/** Which audio-read permission this SDK needs — `READ_MEDIA_AUDIO` on Android 13+,
 *  `READ_EXTERNAL_STORAGE` before — and whether it has been granted. */
object AudioAccess {
    /** The runtime permission required to read local audio on this SDK. */
    val permission: String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun granted(context: Context) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** True when the runtime notification permission (Android 13+, separate from
     *  [permission]) is not granted. */
    fun notificationNeeded(context: Context) =
        Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    /** Whether [markNotificationAsked] has already fired once. */
    fun notificationAsked(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_NOTIF_ASKED, false)

    /**
     * apply() writes asynchronously; the in-memory value updates immediately.
     */
    fun markNotificationAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_NOTIF_ASKED, true).apply()
    }

    /** True when something the app needs an explicit runtime grant for is still
     *  pending: local-audio access, or the Android 13+ notification permission
     *  (asked at most once). */
    fun pending(context: Context) =
        !granted(context) ||
            (notificationNeeded(context) && !notificationAsked(context))

    /**
     * Name of the SharedPreferences file that holds the asked-once flag.
     */
    private const val PREFS = "permission"
    private const val KEY_NOTIF_ASKED = "notif_asked"
}
