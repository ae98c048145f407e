/*
 * Robolectric tests of the app shell: the permission screen on a first start, switching tabs by
 * tap, swipe and dragging the nav pill, back handling with its exit hint, launcher shortcuts, and
 * intent extras that open a page directly. Before each test the static prefs of SettingsStore are
 * nulled so settings are read fresh, and after each one playback stops. Most tests call Host.start
 * and then build further MainActivity instances with particular intents, judging the result by the
 * fragment in R.id.container, which page() returns.
 */
package app.elravia.elravia.shell

import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.PermissionActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.shows
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.AudioAccess
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.favorites.FavoritesFragment
import app.elravia.elravia.ui.library.LibraryFragment
import app.elravia.elravia.ui.online.OnlineFragment
import app.elravia.elravia.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /** The settings store keeps the file of the first app it saw; each test is a new install. */
    @Before
    fun freshSettings() {
        SettingsStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(SettingsStore, null)
    }

    @After
    fun end() = Host.stopPlayback()

    /**
     * The fragment shown in the shell's container, or null when it holds none.
     */
    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.container)

    /** A finger drag on [v] from [x0] to [x1] at height [y], in the view's own coordinates. */
    private fun drag(v: View, x0: Float, x1: Float, y: Float) {
        // Every event shares one down time; events are 16 ms apart: a down at [x0], ten moves each
        // a tenth further, then an up at [x1]. For example, on a 1000 px wide view from 900 to
        // 100, the moves land at 820, 740 and so on down to 100.
        val start = SystemClock.uptimeMillis()
        var t = start
        fun send(action: Int, x: Float) {
            val e = MotionEvent.obtain(start, t, action, x, y, 0)
            // Each obtained event is recycled once dispatched, since MotionEvent objects come from
            // a pool.
            v.dispatchTouchEvent(e); e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x0)
        for (i in 1..10) { t += 16; send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10) }
        t += 16; send(MotionEvent.ACTION_UP, x1)
        // Host.run(1000) and Host.settle run after the up event, before the caller checks which
        // page is shown.
        Host.run(1000); Host.settle()
    }

    @Test
    fun deniedKeepsTheScreenAndPermanentDenialOpensAppSettings() {
        val app = RuntimeEnvironment.getApplication()
        // Built without Host.start, this first shell hands its start to the permission screen,
        // which is then built from the intent it started.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(first).nextStartedActivity).setup()
        val permission = screen.get()
        val allow = permission.requireViewById<View>(R.id.btnAllow)

        allow.performClick()
        val request = shadowOf(permission).lastRequestedPermission
        // The system dialog's intent is taken off the queue, so the next check sees only what the
        // denial starts.
        shadowOf(permission).nextStartedActivity // the system's permission dialog
        // Every requested permission is answered as denied.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // A first denial starts nothing and leaves the permission screen open.
        assertNull(shadowOf(permission).nextStartedActivity)
        assertFalse(permission.isFinishing)

        // Asked before and no rationale to show: the system won't ask again, so Allow opens the app's settings
        allow.performClick()
        val settings = shadowOf(permission).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Granted there; coming back proceeds to the shell
        shadowOf(app).grantPermissions(AudioAccess.permission)
        // Pausing and resuming stands for coming back from the app's settings: with the permission
        // now held, the screen starts MainActivity and finishes.
        screen.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(permission).nextStartedActivity.component!!.className)
        assertTrue(permission.isFinishing)
    }

    @Test
    fun tabsFollowTapSwipeAndPillDrag() {
        val main = Host.start()
        val nav = main.requireViewById<FloatingNavBar>(R.id.navBar)
        val swipe = main.requireViewById<ViewGroup>(R.id.swipe)

        // Nav child 1 shows favourites.
        nav.getChildAt(1).performClick(); Host.settle()
        assertTrue(main.page() is FavoritesFragment)

        // Finger right to left: the next tab
        drag(swipe, swipe.width * 0.9f, swipe.width * 0.1f, swipe.height / 2f)
        val library = main.page() as LibraryFragment
        // On the library the same swipe turns its inner pages first (Songs → Albums)
        drag(swipe, swipe.width * 0.9f, swipe.width * 0.1f, swipe.height / 2f)
        // The second swipe moves the library to its albums pane while the same fragment instance
        // stays in the container, so the tab did not change.
        assertTrue(library.requireView().requireViewById<View>(R.id.albumsPane).isShown)
        assertTrue(main.page() === library)

        // The pill grabbed on Library and flung to the last tab
        val from = nav.getChildAt(2); val to = nav.getChildAt(4)
        // The children's left and right are in the nav bar's coordinates, which is what drag
        // expects; the drag runs from the centre of child 2 to the centre of child 4.
        drag(nav, (from.left + from.right) / 2f, (to.left + to.right) / 2f, nav.height / 2f)
        assertTrue(main.page() is SettingsFragment)
    }

    @Test
    fun backPopsPagesThenNeedsASecondPressWithinTwoSeconds() {
        Host.start()
        val shell = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_ALBUM_NAME, "X").putExtra(MainActivity.EXTRA_ALBUM_ID, 7L)).setup().get()
        Host.settle()
        // The album extras push the album page on top of the start tab, giving one back-stack
        // entry.
        assertEquals(1, shell.supportFragmentManager.backStackEntryCount)
        val back = shell.onBackPressedDispatcher

        // The first press only pops the album page.
        back.onBackPressed(); Host.settle()
        assertEquals(0, shell.supportFragmentManager.backStackEntryCount)
        assertFalse(shell.isFinishing)

        // With nothing left to pop, a press shows the exit hint instead of finishing.
        back.onBackPressed(); Host.settle()
        val hint = shell.getString(R.string.exit_hint)
        assertTrue(shell.window.decorView.shows(hint))
        assertFalse(shell.isFinishing)
        // Past the two-second window (the shell reads the wall clock) a press only starts a new one
        Thread.sleep(2100)
        back.onBackPressed()
        assertFalse(shell.isFinishing)
        // A second press inside the new window finishes the shell.
        back.onBackPressed()
        assertTrue(shell.isFinishing)
    }

    @Test
    fun shortcutsShuffleAllAndOpenLibraryAndOnline() {
        Host.library(Host.Local("One", "Ann", "First"), Host.Local("Two", "Ann", "First", track = 2))
        Host.start()
        val app = RuntimeEnvironment.getApplication()
        // The shell is single-task: a shortcut tapped while it runs arrives as a new intent
        val shell = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        Host.settle()
        // Delivers an intent with the shortcut's action, aimed at MainActivity, to the running
        // activity as a new intent.
        fun shortcut(action: String) { shell.newIntent(Intent(action).setClassName(app, MainActivity::class.java.name)); Host.settle() }

        shortcut(MainActivity.ACTION_SHUFFLE_PLAY)
        // Compared as a set because shuffle order varies; both library songs are queued.
        assertEquals(setOf("One", "Two"), PlayerState.queueSongs().map { it.title }.toSet())
        // The service reports the start from its own threads, which a busy machine may slow
        repeat(20) { if (!PlayerState.isPlaying()) Host.settle() }
        assertTrue(PlayerState.isPlaying())
        shortcut(MainActivity.ACTION_OPEN_LIBRARY)
        assertTrue(shell.get().page() is LibraryFragment)
        shortcut(MainActivity.ACTION_OPEN_ONLINE)
        assertTrue(shell.get().page() is OnlineFragment)
    }

    @Test
    fun deepOpenExtrasOpenAlbumArtistAndPlaylists() {
        Host.library(Host.Local("One", "Ann", "First"))
        Host.start()
        val app = RuntimeEnvironment.getApplication()
        // Builds a fresh MainActivity with the extras set by [extras] and settles it before
        // returning.
        fun open(extras: Intent.() -> Unit) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).apply(extras)).setup().get().also { Host.settle() }

        // The album page is opened from a name and an id together.
        val album = open { putExtra(MainActivity.EXTRA_ALBUM_NAME, "First"); putExtra(MainActivity.EXTRA_ALBUM_ID, 7L) }
        assertTrue(album.page() is AlbumFragment)
        val artist = open { putExtra(MainActivity.EXTRA_ARTIST_NAME, "Ann") }
        assertTrue(artist.page() is ArtistFragment)
        val playlists = open { putExtra(MainActivity.EXTRA_OPEN_PLAYLISTS, true) }
        val library = playlists.page() as LibraryFragment
        // The playlists extra opens the library on its playlists pane rather than on songs.
        assertTrue(library.requireView().requireViewById<View>(R.id.playlistsPane).isShown)
    }
}
