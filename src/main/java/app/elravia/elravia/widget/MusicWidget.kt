package app.elravia.elravia.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.elravia.elravia.data.PlayerState

/**
 * Base for all widget size variants. Button clicks arrive here as
 * broadcasts whose action starts with PREFIX.
 */
abstract class MusicWidget : AppWidgetProvider() {

    private companion object {
        const val PREFIX = "app.elravia.elravia.widget."
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != null && action.startsWith(PREFIX)) {
            // Click on a widget button. A failing action is logged, never rethrown.
            WidgetUpdater.attach(context)
            // goAsync keeps the broadcast alive after onReceive returns; the delayed post below
            // calls finish() once.
            val pending = goAsync()
            try {
                WidgetUpdater.perform(context, action)
            } catch (e: Throwable) {
                Log.e("MusicWidget", "button $action failed", e)
            }
            // FAVORITE or an already active playback finishes quickly;
            // otherwise keep the broadcast alive longer before finish().
            val quick = action == "app.elravia.elravia.widget.FAVORITE" || PlayerState.hasPlayback
            // finish() follows a fixed delay, not the end of perform().
            Handler(Looper.getMainLooper()).postDelayed(
                { pending.finish() }, if (quick) 300L else 8_000L,
            )
            return
        }
        // Other actions, such as standard widget updates, go to AppWidgetProvider, which
        // dispatches them to onUpdate and the rest.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // appWidgetIds is not passed on; redraw() calls refresh without ids.
        redraw(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Size changed — redraw this widget.
        WidgetUpdater.attach(context)
        val pending = goAsync()
        WidgetUpdater.refresh(context, appWidgetId)
        // A shorter fixed window than redraw(), because only one widget is refreshed.
        Handler(Looper.getMainLooper()).postDelayed({ pending.finish() }, 1_500)
    }

    private fun redraw(context: Context) {
        WidgetUpdater.attach(context)
        val pending = goAsync()
        WidgetUpdater.refresh(context)
        Handler(Looper.getMainLooper()).postDelayed({ pending.finish() }, 2_500)
    }
}
