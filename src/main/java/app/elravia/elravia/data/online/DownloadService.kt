package app.elravia.elravia.data.online

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that holds the foreground state while downloads run and stops
 * itself once there is nothing left to show.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // An older instance's late destroy must not clear a newer instance set in onCreate.
        if (instance === this) instance = null
        super.onDestroy()
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getIntExtra(ID, 0) ?: 0
        when (intent?.action) {
            START -> {
                // startForeground is attempted even when the job has no notification, using a
                // placeholder.
                val n: Notification = Downloads.notificationFor(id) ?: Downloads.placeholderNotification(this)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    } else {
                        @Suppress("DEPRECATION")
                        startForeground(id, n)
                    }
                } catch (e: Exception) {
                    Log.w("DownloadService", "startForeground failed", e)
                }
                // The job is already gone: drop the foreground state again right away.
                if (Downloads.notificationFor(id) == null) {
                    // REMOVE also takes the notification away, unlike DETACH in stopWhenIdle.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
            CANCEL -> Downloads.cancel(id)
            RETRY -> runCatching { Downloads.retry(this, id) }
        }
        // Not restarted with a null intent after the process is killed.
        return START_NOT_STICKY
    }

    companion object {
        const val START = "dl.start"
        const val CANCEL = "dl.cancel"
        const val RETRY = "dl.retry"
        const val ID = "dl.id"

        @Volatile private var instance: DownloadService? = null

        /** Detaches the foreground notification and stops the running service, if any. */
        fun stopWhenIdle() {
            instance?.run {
                // DETACH keeps the last notification visible after the service stops.
                stopForeground(STOP_FOREGROUND_DETACH)
                stopSelf()
            }
        }
    }
}
