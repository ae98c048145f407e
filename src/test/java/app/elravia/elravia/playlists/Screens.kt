package app.elravia.elravia.playlists

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import app.elravia.elravia.ui.common.FloatingNavBar
import org.robolectric.shadows.ShadowDialog

/** What the playlist, favourites and search tests do on screen, as a user would. */
internal object Screens {

    val north = Host.Local("Alpha", "Ann", "North")
    val beta = Host.Local("Beta", "Bo", "North")
    val south = Host.Local("Gamma", "Cy", "South")

    /** Starts a new install (stores and player forgotten) with [songs] in the library. */
    fun fresh(vararg songs: Host.Local = arrayOf(north, beta, south)): MainActivity {
        Host.freshStores()
        app.elravia.elravia.data.PlayerState.dismiss()
        Host.freshPlayer()
        Host.library(*songs)
        return Host.start()
    }

    /** The page on top of the shell's container. */
    fun page(main: MainActivity): View = main.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()

    /** Taps nav tab [index] (1 Favourites, 2 Library). */
    fun tab(main: MainActivity, index: Int): View {
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(index).performClick()
        Host.settle()
        return page(main)
    }

    /** Library → Playlists, backing out of any page opened over it first. */
    fun playlists(main: MainActivity): View {
        while (main.supportFragmentManager.backStackEntryCount > 0) {
            main.onBackPressedDispatcher.onBackPressed(); Host.settle()
        }
        return tab(main, 2).also { tap(it, "Playlists") }
    }

    /** Creates an empty playlist from the Playlists tab's create button. */
    fun create(main: MainActivity, name: String) {
        playlists(main).requireViewById<View>(R.id.btnCreate).performClick(); Host.settle()
        type(sheet(), name); tap(sheet(), "Create")
    }

    /** Opens playlist [name]: a tap on its card. */
    fun open(main: MainActivity, name: String): View {
        click(card(playlists(main), name))
        return page(main)
    }

    /** Runs [item] of playlist [name]'s card menu. */
    fun menu(main: MainActivity, name: String, item: String) {
        card(playlists(main), name).requireViewById<View>(R.id.btnMore).performClick(); Host.settle()
        tap(sheet(), item)
    }

    /** A new playlist holding [titles], added on its page through Add songs. */
    fun playlist(main: MainActivity, name: String, vararg titles: String): View {
        create(main, name)
        val page = open(main, name)
        addSongs(page)
        titles.forEach { type(sheet(), it); tap(sheet(), it) }
        click(sheet().requireViewById(R.id.btnAdd))
        return page
    }

    /** The page's Add songs sheet, once it has loaded the library. */
    fun addSongs(page: View): View {
        click(page.requireViewById(R.id.btnAddSongs))
        until { sheet().requireViewById<ViewGroup>(R.id.list).childCount > 0 }
        return sheet()
    }

    /** The row of [title] in Library → Songs, once the library has loaded. */
    fun songRow(main: MainActivity, title: String): View {
        val list = tab(main, 2).also { tap(it, "Songs") }.requireViewById<ViewGroup>(R.id.list)
        until { rowOf(list, title) != null }
        return rowOf(list, title)!!
    }

    /** Runs the main looper on until [ready] holds, for work that waits on the clock or lands from a
     *  background thread on its own time (a busy machine may take a while); gives up after about 20 s. */
    fun until(ready: () -> Boolean) {
        repeat(40) { if (ready()) return; Host.run(100); Host.settle() }
    }

    fun card(tab: View, name: String): View =
        rowOf(tab.requireViewById(R.id.playlistList), name) ?: error("no card $name in ${Host.texts(tab)}")

    /** The child of [list] whose first text is [title]. */
    fun rowOf(list: ViewGroup, title: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { Host.texts(it).firstOrNull() == title }

    /** The shown texts of [list]'s children, one list a child. */
    fun rows(list: ViewGroup): List<String> = (0 until list.childCount).mapNotNull { Host.texts(list.getChildAt(it)).firstOrNull() }

    fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    fun type(root: View, text: String) {
        (all(root).first { it is EditText && it.isShown } as EditText).setText(text)
        Host.settle()
    }

    /** Taps the shown text [text] under [root] (or the clickable view around it). */
    fun tap(root: View, text: String) {
        click(all(root).firstOrNull { it is TextView && it !is EditText && it.isShown && it.text.toString() == text }
            ?: error("no '$text' in ${Host.texts(root)}"))
    }

    fun click(view: View) {
        var v = view
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); Host.settle()
    }
}
