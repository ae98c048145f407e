package app.elravia.elravia

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.MusicServer
import java.io.File

/**
 * The start command (README): starts the program under Robolectric as a user would and writes a
 * screenshot and the visible texts of the screen it reaches to target/start/. Not a test: its name
 * keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {

    @Test
    fun start() {
        // The stand-in server answers for the online services; the library holds a few local songs.
        val port = MusicServer().start(0)
        System.setProperty("elravia.standin.url", "http://127.0.0.1:$port")
        System.setProperty("elravia.lrclib.url", "http://127.0.0.1:$port")
        System.setProperty("elravia.update.url", "http://127.0.0.1:$port/update.json")
        Host.library(
            Host.Local("Morning Light", "Ada Vale", "First Steps", track = 1),
            Host.Local("Open Road", "Ada Vale", "First Steps", track = 2),
            Host.Local("Night Train", "Bram Oak", "Late Hours"),
        )
        val main = Host.start()
        val root = main.window.decorView.rootView
        val out = File("target/start").apply { mkdirs() }
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File(out, "screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "texts.txt").writeText(Host.texts(root).joinToString("\n"))
    }
}
