package app.elravia.elravia.playback

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.DeviceEqualizer
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The equalizer sheet (Settings → Playback → Equalizer): presets, bands and effects, kept for the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class, DeviceEqualizer::class])
class EqualizerTest {

    @After
    fun stop() = Host.stopPlayback()

    /** The equalizer store reads its settings file once per process (EqualizerManager.init): it forgets
     *  it here as a process that ends would, and the next start reads the file anew. */
    private fun newProcess() =
        EqualizerManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(EqualizerManager, null)

    private fun openEqualizer(main: MainActivity): View {
        main.tab(4).apply { click(R.id.playbackHead); click(R.id.rowEq) }
        Host.run(500)
        return dialog()
    }

    /** The dB label above each band's slider, and the sliders. */
    private fun View.bands() = requireViewById<LinearLayout>(R.id.bandsCard).children.map { it as LinearLayout }.toList()
    private fun View.levels() = bands().map { (it.getChildAt(0) as TextView).text.toString() }

    /** What the sheet shows: band levels, then bass, virtualizer and loudness. */
    private fun View.shown() = levels() + listOf(R.id.bassValue, R.id.virtValue, R.id.loudValue)
        .map { requireViewById<TextView>(it).text.toString() }

    @Test
    fun presetsBandsAndEffectsAreKeptForTheNextStart() {
        newProcess()
        val main = start()
        val sheet = openEqualizer(main)
        sheet.requireViewById<CompoundButton>(R.id.eqSwitch).isChecked = true
        sheet.tap("Rock")
        assertEquals(listOf("+5 dB", "+3 dB", "-1 dB", "+3 dB", "+5 dB"), sheet.levels())

        // The middle band dragged to its top: +12 dB, and the preset becomes Custom
        val slider = sheet.bands()[2].getChildAt(1)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width / 2f, 0f, 0))
        assertEquals(EqualizerManager.customIndex, EqualizerManager.presetIndex)
        // One step up on each effect (this device's virtualizer can only be switched on or off)
        for (seek in listOf(R.id.bassSeek, R.id.virtSeek, R.id.loudSeek))
            sheet.requireViewById<SeekBar>(seek).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        val set = listOf("+5 dB", "+3 dB", "+12 dB", "+3 dB", "+5 dB", "1%", "On", "+0.1 dB")
        assertEquals(set, sheet.shown())

        // The next start: a new process, service and screen
        newProcess()
        Host.bindPlayback()
        val again = Robolectric.buildActivity(MainActivity::class.java,
            main.packageManager.getLaunchIntentForPackage(main.packageName)).setup().get()
        Host.settle()
        assertEquals(set, openEqualizer(again).shown())
        assertEquals(EqualizerManager.customIndex, EqualizerManager.presetIndex)
    }
}
