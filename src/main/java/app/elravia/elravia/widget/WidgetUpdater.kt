package app.elravia.elravia.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.media3.common.Player

import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.playback.PlaybackService
import app.elravia.elravia.ui.common.ArtLoader

import kotlin.concurrent.thread

/**
 * Keeps every placed widget drawn from the player's state and carries out
 * its buttons.
 *
 * The song comes from [PlayerState] while it holds one, otherwise from
 * [WidgetStore], so a widget in a process where the app never opened still
 * shows the last playback. Each button is an explicit broadcast back to its
 * provider ([MusicWidget] hands it to [perform]).
 */
object WidgetUpdater {

    private const val PREFIX = "app.elravia.elravia.widget."
    private const val PLAY = PREFIX + "PLAY"
    private const val PREV = PREFIX + "PREV"
    private const val NEXT = PREFIX + "NEXT"
    private const val FAVORITE = PREFIX + "FAVORITE"
    private const val SHUFFLE = PREFIX + "SHUFFLE"
    private const val REPEAT = PREFIX + "REPEAT"

    /** Redraw interval while playing, so the time line and bar move. */
    private const val TICK_MS = 1_000L

    /** Wait after the task is swiped away, long enough for the service to stop or carry on. */
    private const val CHECK_MS = 1_500L

    /** WidgetArt caps its bitmaps at 480 px, so a bigger decode would be thrown away. */
    private const val ART_PX = 480

    /** Each provider, with the nominal size its widgets get before the host reports one. */
    private val providers = listOf(
        SmallWidget::class.java to WidgetSize.SMALL,
        SlimWidget::class.java to WidgetSize.SLIM,
        LargeWidget::class.java to WidgetSize.LARGE,
    )

    /** The button views and the action each one broadcasts. */
    private val buttons = listOf(
        R.id.w_play to PLAY,
        R.id.w_prev to PREV,
        R.id.w_next to NEXT,
        R.id.w_fav to FAVORITE,
        R.id.w_shuffle to SHUFFLE,
        R.id.w_repeat to REPEAT,
    )

    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /** One runnable serves the playing tick and the check after a swipe, so they never stack. */
    private val redraw = Runnable { app?.let { refresh(it) } }

    // Every change PlayerState reports (song, play state, modes, favourites) redraws the widgets.
    private val listener: () -> Unit = { app?.let { refresh(it) } }

    /**
     * The transport action handed to [PlaybackService]; when the service hands it back through
     * [perform], it is run instead of handed off again.
     */
    private var handedOff: String? = null

    /**
     * Sets up once per process: favourites are read for the heart, and PlayerState's changes
     * redraw the widgets.
     */
    fun attach(ctx: Context) {
        if (app != null) return
        val a = ctx.applicationContext
        app = a
        // Before init FavoritesStore would cache an empty list, and every heart would show off.
        FavoritesStore.init(a)
        PlayerState.addListener(listener)
    }

    /**
     * Carries out a widget button; [action] is the broadcast action, such as
     * `app.elravia.elravia.widget.FAVORITE`.
     */
    fun perform(ctx: Context, action: String) {
        attach(ctx)
        val a = ctx.applicationContext
        when (action) {
            PLAY, PREV, NEXT -> transport(a, action)
            FAVORITE -> {
                val song = PlayerState.current ?: WidgetStore.load(a)?.song ?: return
                PlayerState.toggleFavorite(song)
                // FavoritesStore reports changes only through the hook PlayerState.init installs,
                // which a widget-only process has not run.
                refresh(a)
            }
            // Shuffle and repeat live in the service's player; with none connected there is
            // nothing to change, and a new connection resets repeat anyway.
            SHUFFLE -> PlayerState.toggleShuffle()
            REPEAT -> PlayerState.cycleRepeat()
        }
    }

    /**
     * Play/pause, previous and next. With nothing loaded the press goes to [PlaybackService] as
     * a media button: a service started from the click may go foreground, while playback
     * started here through the controller would be refused that from the background. The
     * service loads PlayerState and calls [perform] again, which then runs the action.
     */
    private fun transport(ctx: Context, action: String) {
        val direct = PlayerState.hasPlayback || handedOff == action
        handedOff = null
        if (!direct) {
            // Nothing to resume: a started service that never plays would be stopped for not
            // going foreground in time.
            if (PlayerState.current == null && WidgetStore.load(ctx) == null) return
            handedOff = action
            val key = when (action) {
                PREV -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
                else -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            }
            // The key code matters only if the service's player already holds a queue: then
            // the session handles the key itself.
            val intent = Intent(ctx, PlaybackService::class.java)
                .setAction(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key))
                .putExtra(PlaybackService.EXTRA_FROM_WIDGET, action)
            ContextCompat.startForegroundService(ctx, intent)
            return
        }
        when (action) {
            PLAY -> PlayerState.toggle()
            PREV -> PlayerState.previous()
            NEXT -> PlayerState.next()
        }
    }

    /** Redraws every placed widget. */
    fun refresh(ctx: Context) = draw(ctx, null)

    /** Redraws one widget, such as after the host resized it. */
    fun refresh(ctx: Context, appWidgetId: Int) = draw(ctx, appWidgetId)

    /**
     * After the task is swiped away the service either stops or plays on; a redraw a moment
     * later shows whichever happened.
     */
    fun scheduleCheck(ctx: Context) {
        attach(ctx)
        main.removeCallbacks(redraw)
        main.postDelayed(redraw, CHECK_MS)
    }

    /**
     * The service is gone, so no controller will report the stop: the play state is dropped
     * here, and PlayerState's listeners (this one included) redraw.
     */
    fun playerStopped(ctx: Context) {
        attach(ctx)
        PlayerState.markStopped()
    }

    private fun draw(ctx: Context, only: Int?) {
        attach(ctx)
        val a = ctx.applicationContext
        val manager = AppWidgetManager.getInstance(a)
        val placed = providers.flatMap { (provider, size) ->
            manager.getAppWidgetIds(ComponentName(a, provider))
                .filter { only == null || it == only }
                .map { Triple(it, provider, size) }
        }
        // Only a full redraw decides the tick; one resized widget leaves it as it is.
        if (only == null) main.removeCallbacks(redraw)
        if (placed.isEmpty()) return

        val saved = WidgetStore.load(a)
        val song = PlayerState.current ?: saved?.song
        val state = state(a, song, saved)
        val cover = cover(a, song)
        for ((id, provider, size) in placed) {
            val options = manager.getAppWidgetOptions(id)
            // Portrait size: the narrowest width the host gives the widget and its tallest height.
            var w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            var h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            if (w <= 0 || h <= 0) {
                w = size.widthDp
                h = size.heightDp
            }
            val layout = WidgetRenderer.layoutFor(w, h)
            val views = WidgetRenderer.build(a, layout, state, cover, w, h)
            wire(a, views, layout, provider)
            manager.updateAppWidget(id, views)
        }
        if (only == null && state.playing) main.postDelayed(redraw, TICK_MS)
    }

    private fun state(ctx: Context, song: Song?, saved: WidgetStore.Saved?): WidgetState {
        if (song == null) {
            return WidgetState(ctx.getString(R.string.widget_empty), ctx.getString(R.string.app_name), false, 0L, 0L)
        }
        // PlayerState has the position only once it holds the song; in a process where it
        // does not, the saved position stands.
        val live = PlayerState.current != null
        return WidgetState(
            title = song.title,
            artist = song.artist,
            playing = PlayerState.isPlaying,
            positionMs = if (live) PlayerState.positionMs() else saved?.positionMs ?: 0L,
            durationMs = if (live) PlayerState.durationMs() else song.durationMs,
            favorite = FavoritesStore.isFavorite(song.id),
            shuffle = PlayerState.shuffleOn,
            // The renderer counts 2 as repeat-one, where Player has REPEAT_MODE_ONE = 1.
            repeat = when (PlayerState.repeatMode) {
                Player.REPEAT_MODE_ONE -> 2
                Player.REPEAT_MODE_ALL -> 1
                else -> 0
            },
        )
    }

    /** Points each button the design declares at its action, and the card at the app. */
    private fun wire(ctx: Context, views: RemoteViews, layout: Int, provider: Class<out MusicWidget>) {
        for ((id, action) in buttons) {
            if (!WidgetRenderer.has(layout, id)) continue
            val intent = Intent(ctx, provider).setAction(action)
            views.setOnClickPendingIntent(id, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        // The card opens the app directly: an activity started from the broadcast would be
        // blocked as a background start.
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        views.setOnClickPendingIntent(R.id.w_card, PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE))
    }

    // The cover of artSong, once loaded; the renderer caches by bitmap identity, so the same
    // instance is handed out until the song changes.
    private var artSong: Long? = null
    private var art: Bitmap? = null
    private var defaultArt: Bitmap? = null

    private fun cover(ctx: Context, song: Song?): Bitmap {
        if (song == null) return defaultArt(ctx)
        if (song.id != artSong) {
            artSong = song.id
            art = null
            // ArtLoader reads the disk or the network, so it runs off the main thread; the
            // widgets are drawn with the default art until the cover lands.
            thread {
                val loaded = ArtLoader.blocking(ctx, song, ART_PX)
                main.post {
                    // A newer song may have taken over while this one loaded.
                    if (loaded != null && artSong == song.id) {
                        art = loaded
                        refresh(ctx)
                    }
                }
            }
        }
        return art ?: defaultArt(ctx)
    }

    /** Decoded once, so the renderer's caches keep hitting while no cover is loaded. */
    private fun defaultArt(ctx: Context): Bitmap = defaultArt
        ?: BitmapFactory.decodeResource(ctx.resources, R.drawable.widget_default_art).also { defaultArt = it }
}
