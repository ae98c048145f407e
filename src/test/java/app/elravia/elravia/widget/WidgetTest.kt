/*
 * Checks that the home-screen widget providers draw the player's state and act on it. Each test
 * starts from a fresh install holding two local songs, Amber and Birch, and a started main
 * activity. place binds a new id on Robolectric's shadow AppWidgetManager, sends that provider the
 * update broadcast and returns the view the manager holds for the id. Later assertions read that
 * same view, so they pass only if the providers' later updates reach it. Playback starts by
 * tapping a home row through tapRow, and tearDown stops playback and resets the night mode so no
 * test inherits another's state.
 */
package app.elravia.elravia.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.newInstall
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.ui.common.FloatingNavBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home-screen widgets, placed on Robolectric's AppWidgetManager as a launcher places them. */
@Config(qualifiers = "h1600dp", shadows = [ClockAudioTrack::class])
@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    /**
     * A getter, not a stored value, so each use reads the application Robolectric made for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Install first, then the library, so both songs exist before the activity starts and
        // shows them as rows.
        Host.newInstall()
        Host.library(Host.Local("Amber", "Ann", "North", track = 1), Host.Local("Birch", "Bo", "North", track = 2))
        main = Host.start()
        // After the start, which ends an earlier test's service (whose end reaches WidgetUpdater with that
        // test's application)
        WidgetUpdater::class.java.getDeclaredField("app").apply { isAccessible = true }.set(WidgetUpdater, null)
    }

    @After
    fun tearDown() {
        Host.stopPlayback()
        // aThemeChangeRedrawsTheWidgets sets MODE_NIGHT_YES, and the default night mode is
        // process-wide static state, so without this reset it would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * JUnit makes a new instance for each test, so ids restart at 1 in every test.
     */
    private var lastId = 0

    /** Places a widget of [provider] as a launcher does: binds a new id to it and sends the provider its
     *  update broadcast. Returns the widget's view as the launcher draws it. */
    private fun place(provider: Class<out MusicWidget>): View {
        // Pre-increment: the first widget placed gets id 1, the next id 2.
        val id = ++lastId
        manager.bindAppWidgetId(id, ComponentName(app, provider))
        // The broadcast names only the new id, so only that widget is asked to draw.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        Host.settle()
        return manager.getViewFor(id)
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    /**
     * The play button's content description gives the play state: cd_play while paused, opt_pause
     * while playing.
     */
    private fun View.play() = requireViewById<ImageView>(R.id.w_play).contentDescription.toString()
    /**
     * Settling after the click lets its action and the widget redraw finish before the caller
     * asserts.
     */
    private fun View.tap(id: Int) { requireViewById<View>(id).performClick(); Host.settle() }

    private fun tapRow(title: String) {
        // Only rows currently laid out are searched, and position 0 is skipped; first throws if no
        // other row's text holds the title.
        val list = main.requireViewById<RecyclerView>(R.id.homeScroll)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { list.getChildAdapterPosition(it) > 0 && Host.texts(it).contains(title) }.performClick()
        Host.settle()
    }

    @Test
    fun aPlacedWidgetShowsTheCurrentSongAndPlayState() {
        // Placed before anything plays: the empty text and a play button.
        val idle = place(SmallWidget::class.java)
        assertEquals(app.getString(R.string.widget_empty), idle.text(R.id.w_title))
        assertEquals(app.getString(R.string.cd_play), idle.play())

        tapRow("Amber")
        val large = place(LargeWidget::class.java)
        assertEquals(listOf("Amber", "Ann"), listOf(large.text(R.id.w_title), large.text(R.id.w_artist)))
        assertEquals(app.getString(R.string.opt_pause), large.play())
        // The one placed before follows too
        assertEquals("Amber", idle.text(R.id.w_title))
        // A third design, placed last, shows the same song.
        assertEquals("Amber", place(SlimWidget::class.java).text(R.id.w_title))
    }

    @Test
    fun aResizedWidgetDrawsTheDesignThatFits() {
        tapRow("Amber")
        place(SmallWidget::class.java)
        // The id place just bound, read back so resize can target that widget.
        val id = lastId
        /** The launcher resizes the widget and tells its provider. */
        fun resize(width: Int, height: Int): View {
            // Only min width and max height are set; between the two calls below only the width
            // changes, 120 to 100, and that alone switches the short row to the play-only design.
            val options = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
            }
            // The options are stored on the manager and also carried in the broadcast, as a
            // launcher sends them.
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(ComponentName(app, SmallWidget::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
            Host.settle()
            return manager.getViewFor(id)
        }
        // A short row: the song and play, without previous and next
        val row = resize(120, 100)
        assertEquals("Amber", row.text(R.id.w_title))
        // Null means the design lacks the view entirely, not that it is hidden.
        assertEquals(null, row.findViewById<View>(R.id.w_prev))
        // The smallest: play alone
        val dot = resize(100, 100)
        assertEquals(app.getString(R.string.opt_pause), dot.play())
        assertEquals(null, dot.findViewById<View>(R.id.w_title))
    }

    @Test
    fun eachButtonDoesItsAction() {
        tapRow("Amber")
        val w = place(LargeWidget::class.java)
        // The first tap pauses the song tapRow started; the second resumes it.
        w.tap(R.id.w_play)
        assertFalse(PlayerState.isPlaying)
        assertEquals(app.getString(R.string.cd_play), w.play())
        w.tap(R.id.w_play)
        assertTrue(PlayerState.isPlaying)
        // Birch follows Amber in the queue tapRow started, so next then previous returns to Amber.
        w.tap(R.id.w_next)
        assertEquals("Birch", PlayerState.current?.title)
        assertEquals("Birch", w.text(R.id.w_title))
        w.tap(R.id.w_prev)
        assertEquals("Amber", PlayerState.current?.title)
        w.tap(R.id.w_fav)
        assertTrue(FavoritesStore.isFavorite(PlayerState.current!!.id))
        w.tap(R.id.w_shuffle)
        assertTrue(PlayerState.shuffleOn)
        w.tap(R.id.w_repeat)
        // A single tap moves the fresh install's repeat mode to REPEAT_MODE_ALL.
        assertEquals(Player.REPEAT_MODE_ALL, PlayerState.repeatMode)
        // The card opens the app
        w.tap(R.id.w_card)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPressWithNothingLoadedResumesTheLastPlaybackThroughThePlaybackService() {
        // The last session was saved at 0:05 into Birch; the player holds nothing
        val songs = SongRepository.cached.sortedBy { it.title }
        // Sorted by title the list is Amber, Birch, so songs[1] is Birch, saved with the whole
        // list at 5000 ms, which the widget shows as 0:05.
        WidgetStore.save(app, songs[1], songs, 5_000)
        // With the player emptied, the Birch the widget shows can only come from this save.
        PlayerState.dismiss()
        val w = place(LargeWidget::class.java)
        assertEquals(listOf("Birch", "0:05"), listOf(w.text(R.id.w_title), w.text(R.id.w_pos)))

        // The press goes to the playback service as a media button, which hands it back to be run
        val playback = Host.bindPlayback()
        w.tap(R.id.w_play)
        // Drains the recorded service starts until the media-button intent; first throws if none
        // was sent.
        val press = generateSequence { shadowOf(app).nextStartedService }.first { it.action == Intent.ACTION_MEDIA_BUTTON }
        // Robolectric only records started services, so the intent is delivered to the bound
        // service by hand.
        playback.onStartCommand(press, 0, 1); Host.settle()
        assertTrue(PlayerState.isPlaying)
        assertEquals("Birch", PlayerState.current?.title)
        // At least, not equal: playback may already have moved past the saved 5000 ms.
        assertTrue(PlayerState.positionMs() >= 5_000)
        assertEquals(app.getString(R.string.opt_pause), w.play())
    }

    @Test
    fun aThemeChangeRedrawsTheWidgets() {
        val w = place(SmallWidget::class.java)
        // The fifth entry of the navigation bar.
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(4).performClick(); Host.settle()
        main.requireViewById<View>(R.id.appearanceHead).performClick(); Host.run(800)

        // Marked, so a redraw shows; then a tap on the third choice of the theme row: Dark
        w.requireViewById<TextView>(R.id.w_title).text = "stale"
        // Three equal choices span thirds of the row; 5/6 of its width is the middle of the third,
        // 4/6 to 6/6.
        val seg = main.requireViewById<View>(R.id.rowTheme).requireViewById<View>(R.id.seg)
        val t = SystemClock.uptimeMillis()
        val x = seg.width * 5f / 6; val y = seg.height / 2f
        seg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up comes 50 ms after the down at the same point, so the segment sees a tap rather
        // than a drag.
        seg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        Host.run(1200); Host.settle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Nothing plays in this test, so the empty text replacing "stale" shows the widget was
        // redrawn.
        assertEquals(app.getString(R.string.widget_empty), w.text(R.id.w_title))
    }

    @Test
    fun theWidgetFollowsThePlayerWhenTheSongChangesAndWhenPlaybackStops() {
        // Placed before any playback, so the song shown below comes from updates after placement.
        val w = place(LargeWidget::class.java)
        tapRow("Amber")
        assertEquals("Amber", w.text(R.id.w_title))
        assertEquals(app.getString(R.string.opt_pause), w.play())
        tapRow("Birch")
        assertEquals(listOf("Birch", "Bo"), listOf(w.text(R.id.w_title), w.text(R.id.w_artist)))

        // The system ends the playback service: playback stops, and the widget keeps the song, paused
        Host.stopPlayback(); Host.settle()
        // After the service ends the widget keeps Birch but shows the play button.
        assertFalse(PlayerState.isPlaying)
        assertEquals("Birch", w.text(R.id.w_title))
        assertEquals(app.getString(R.string.cd_play), w.play())
    }
}
