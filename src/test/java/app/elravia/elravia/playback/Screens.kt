package app.elravia.elravia.playback

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.ui.common.FloatingNavBar
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Three 40 s songs on one album; the Library lists them by title. */
val trio = arrayOf(
    Host.Local("Alpha", "Ann", "Al", 40, 1), Host.Local("Beta", "Bo", "Al", 40, 2),
    Host.Local("Gamma", "Cy", "Al", 40, 3),
)

/**
 * Fills the library with [songs] and starts the program on a device whose animator duration scale is
 * off (as UI tests run): Robolectric moves its clock a frame for each frame an animation asks for, and
 * the player plays by that clock, so the spinning library disc alone would play 8 s of a song.
 * [files] may change the song files before the library reads them.
 */
fun start(vararg songs: Host.Local = trio, files: (List<File>) -> Unit = {}): MainActivity {
    ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
    files(Host.library(*songs))
    return Host.start()
}

/** Lets [ms] of clock time pass in small steps, each with a moment for the player's threads to catch
 *  up (they do their work on the clock too), then runs what they posted back. */
fun pass(ms: Long) {
    repeat((ms / 20).toInt()) { Host.run(20); Thread.sleep(10) }
    Host.settle()
}

/** Lets the clock run, as [pass] does, until [done] (at most [ms]). */
fun passUntil(ms: Long, done: () -> Boolean) {
    for (i in 0 until ms / 20) {
        if (done()) return
        Host.run(20); Thread.sleep(10)
    }
    error("not done within $ms ms")
}

/** Taps the nav bar tab at [index] (2 Library, 4 Settings) and returns the screen it shows. */
fun MainActivity.tab(index: Int): View {
    requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(index).performClick()
    repeat(2) { pass(1000) }
    return supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
}

/** The shown view under this one whose text is exactly [label]. */
fun View.find(label: String): View? = when {
    !isShown -> null
    this is TextView && text.toString() == label -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
    else -> null
}

/** Taps the row or control that shows [label]. */
fun View.tap(label: String) {
    val view = find(label) ?: error("no \"$label\" in ${Host.texts(this)}")
    generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    Host.settle()
}

/** Taps the view [id] under this one. */
fun View.click(id: Int) {
    requireViewById<View>(id).performClick()
    Host.settle()
}

/** The dialog or sheet on top. */
fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

val MainActivity.mini: View get() = requireViewById(R.id.miniPlayer)

/** The drawable resource an image view shows. */
fun View.icon(id: Int) = shadowOf(requireViewById<ImageView>(id).drawable).createdFromResId

/** Presses the button labelled [label] on the playback notification, as the system hands it to the
 *  service. */
fun notificationButton(label: String) {
    val service = Host.playback
    val action = shadowOf(service).lastForegroundNotification!!.actions.first { it.title == label }
    service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
    Host.settle()
}

/** The labels of the playback notification's buttons. */
fun notificationButtons() = shadowOf(Host.playback).lastForegroundNotification!!.actions.map { it.title.toString() }

fun titles() = PlayerState.queueSongs().map { it.title }

fun toast(): String? = ShadowToast.getTextOfLatestToast()
