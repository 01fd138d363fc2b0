// The app's start here: Robolectric is its host. Run as the README says, it registers the media and
// network stand-ins, seeds the media store from the folder given as -Dstart.media, launches the real
// MainActivity, lets the UI settle and writes a PNG of the window to -Dstart.shot.
package app.dorvolio.cleaner.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import app.dorvolio.cleaner.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val media = File(requireNotNull(System.getProperty("start.media")) { "Give the media folder as -Dstart.media=DIR" })
        val shot = File(requireNotNull(System.getProperty("start.shot")) { "Give the screenshot path as -Dstart.shot=FILE" })
        warmUpNativeRuntime()
        MediaStoreStandIn.install().seed(media)
        NetworkStatsStandIn(emptyMap(), emptyMap()).install()
        // The device's data partition: 64 GiB, a third of it free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_777_216, 5_592_405, 5_592_405)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        shot.absoluteFile.parentFile?.mkdirs()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs the main looper, with time for the background work it waits on. */
    private fun settle() = repeat(40) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/**
 * Robolectric's native runtime looks up its java.nio classes on first use; when that first use is on a
 * thread being interrupted (Coil decodes interruptibly) the lookup fails and the JVM aborts. One NIO call
 * on the calling thread does the lookup first.
 */
fun warmUpNativeRuntime() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
