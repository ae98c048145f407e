package app.elravia.elravia.playback

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.elravia.elravia.data.PlayerState

/**
 * What the program does when its last screen closes: music that is playing goes on in
 * [PlaybackService]; otherwise the playback is saved and unloaded, so nothing keeps the service
 * alive once the app is gone.
 */
object AppExit {

    /** Watches the app's screens; PlayerState.init calls it once per process. */
    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                // The task's root finishing is the last screen closing; a rotation only rebuilds it.
                if (activity.isFinishing && activity.isTaskRoot && !activity.isChangingConfigurations &&
                    !PlayerState.isPlaying
                ) PlayerState.dismiss()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
