/*
 * Checks the start path: a bare MainActivity launch hands off to PermissionActivity and finishes,
 * and after Host.start grants the permissions, the main screen's nav bar shows all five tab labels
 * with HomeFragment in the container.
 */
package app.elravia.elravia

import android.view.View
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun permissionScreenThenShellWithFiveTabs() {
        val app = RuntimeEnvironment.getApplication()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PermissionActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        // Host.start runs its own launch, permission tap and grant, so the activity checked above
        // is not reused.
        val main = Host.start()
        val nav = main.requireViewById<FloatingNavBar>(R.id.navBar)
        val labels = listOf(R.string.tab_home, R.string.tab_favorites, R.string.tab_library, R.string.tab_online,
            R.string.tab_settings).map { app.getString(it) }
        // Filtering keeps the labels' order, so a failure shows exactly which labels the bar
        // lacks.
        assertEquals(labels, labels.filter { nav.shows(it) })
        // The start tab is the default (Home) on a fresh install
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
    }
}
