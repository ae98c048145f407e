package app.elravia.elravia.online

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.ui.common.DotsSwipeRefreshLayout
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.library.LibraryFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.MusicServer

/** Online tab: For You and mood shelves, pull to refresh, the error screen. */
@RunWith(RobolectricTestRunner::class)
class OnlineShelvesTest {

    private lateinit var server: MusicServer

    @Before
    fun setUp() {
        server = OnlineHost.serve()
    }

    @After
    fun tearDown() {
        Host.stopPlayback()
        server.stop()
    }

    @Test
    fun forYouShelvesLoadAndAPickPlaysItsShelf() {
        val main = Host.start()
        OnlineHost.openTab(main)
        val content = main.requireViewById<ViewGroup>(R.id.content)
        // This takes the first mood's shelves as loaded once openTab returns; the !! fails the
        // test if they are not cached.
        val shelves = OnlineRepository.cached(OnlineRepository.moods.first())!!
        val picks = shelves.first()
        assertEquals(OnlineRepository.QUICK_PICKS, picks.title)
        // Each shelf is drawn under its own header
        shelves.forEach { OnlineHost.text(content, it.title.uppercase()) }

        OnlineHost.tap(OnlineHost.text(content, picks.songs[1].title))
        assertEquals(picks.songs[1].id, PlayerState.current?.id)
        // A tap plays within its whole shelf, in the shelf's order.
        assertEquals(picks.songs.map { it.id }, PlayerState.queueSongs().map { it.id })
    }

    @Test
    fun moodChipShowsHeroAndChartWhoseRowPlaysTheShelfAndAPullRefreshesItWhenOnline() {
        val main = Host.start()
        OnlineHost.openTab(main)
        val content = main.requireViewById<ViewGroup>(R.id.content)
        val trending = OnlineRepository.moods.first { it.label == "Trending" }
        OnlineHost.tap(OnlineHost.text(main.requireViewById(R.id.chips), trending.label))
        // The hero badge shows only on the mood layout, so its appearance marks Trending's shelves
        // as drawn.
        OnlineHost.waitFor("the Trending shelves") { OnlineHost.shown(content, main.getString(R.string.online_hero_badge)) }
        val top = OnlineRepository.cached(trending)!!.first()
        // Hero: the first song; chart: ranks 2 to 8
        val hero = OnlineHost.text(content, top.songs[0].title)
        // "2" is the chart's rank label for the shelf's second song.
        OnlineHost.text(content, "2")
        // songs[2] is the third song, rank 3 on the chart, and the queue is still the whole shelf.
        OnlineHost.tap(OnlineHost.text(content, top.songs[2].title))
        assertEquals(top.songs[2].id, PlayerState.current?.id)
        assertEquals(top.songs.map { it.id }, PlayerState.queueSongs().map { it.id })

        // A pull on the feed rebuilds the shelves in place
        val swipe = generateSequence<View>(content) { it.parent as? View }.filterIsInstance<DotsSwipeRefreshLayout>().first()
        pull(swipe)
        // A rebuild detaches the old hero view, stops the spinner and draws the badge again on new
        // views; the cache then holds a new shelf object.
        OnlineHost.waitFor("the refreshed shelves") {
            !hero.isAttachedToWindow && !swipe.isRefreshing && OnlineHost.shown(content, main.getString(R.string.online_hero_badge))
        }
        assertNotSame(top, OnlineRepository.cached(trending)!!.first())

        // Offline, a pull only says so and the shelves stay
        val shown = OnlineHost.text(content, OnlineRepository.cached(trending)!!.first().songs[0].title)
        OnlineHost.offline()
        pull(swipe)
        Host.settle()
        assertEquals(main.getString(R.string.online_refresh_offline), ShadowToast.getTextOfLatestToast())
        assertFalse(swipe.isRefreshing)
        assertTrue(shown.isAttachedToWindow)
    }

    @Test
    fun serverDownShowsErrorWhoseButtonsGoToLibraryAndRetry() {
        // The app points at a dead port before it starts, so the first load fails with the
        // server-down hint.
        OnlineHost.point(OnlineHost.deadPort())
        val main = Host.start()
        OnlineHost.openTab(main)
        val error = main.requireViewById<View>(R.id.errorBox)
        assertTrue(error.isShown)
        assertEquals(main.getString(R.string.online_error_hint_server), main.requireViewById<TextView>(R.id.errorHint).text)

        main.requireViewById<View>(R.id.btnGoOffline).performClick()
        OnlineHost.waitFor("the library tab") { main.supportFragmentManager.findFragmentById(R.id.container) is LibraryFragment }

        // The server has not yet been pointed back, so reopening the tab shows the error again.
        OnlineHost.openTab(main)
        assertTrue(main.requireViewById<View>(R.id.errorBox).isShown)
        // The server is back: Retry loads the feed
        OnlineHost.point(OnlineHost.port)
        main.requireViewById<View>(R.id.btnRetry).performClick()
        val content = main.requireViewById<ViewGroup>(R.id.content)
        OnlineHost.waitFor("the feed after Retry") { OnlineHost.shown(content, OnlineRepository.QUICK_PICKS.uppercase()) }
        assertFalse(main.requireViewById<View>(R.id.errorBox).isShown)
    }

    /**
     * Drags down across [swipe] from its top, as a finger pulls to refresh. The layout calls its
     * refresh listener when its spinner's settle animation ends; Robolectric runs the animation but
     * never draws, so the platform's end-of-animation call (View.onAnimationEnd, made while drawing)
     * is made here.
     */
    private fun pull(swipe: DotsSwipeRefreshLayout) {
        // Every event shares the down time t, so they form one gesture.
        val t = SystemClock.uptimeMillis()
        val x = swipe.width / 2f
        fun send(action: Int, y: Float) = swipe.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 10f)
        // Twenty moves of 60 px drag from y=10 to y=1210, and the layout must be refreshing once
        // the finger lifts.
        for (i in 1..20) send(MotionEvent.ACTION_MOVE, 10f + i * 60f)
        send(MotionEvent.ACTION_UP, 10f + 20 * 60f)
        assertTrue(swipe.isRefreshing)
        Host.run(1000)
        // The spinner child is found by its class's simple name, and View's onAnimationEnd, which
        // is not public, is called through reflection.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }
}
