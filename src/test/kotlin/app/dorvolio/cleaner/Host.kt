/*
 * Prepares the device state the app reads, then drives the launched activity. Constructing it
 * installs the media store handler and registers storage figures. Tests then write files under
 * root, set per-uid traffic in wifi and mobile, and call launch, which seeds the media store from
 * root, publishes the traffic and starts MainActivity. After launch, onActivity, vm and
 * approveSystemDialog reach into the running activity, while the ComposeTestRule extensions wait
 * for and click text. It also writes inputs: random files, block-patterned JPEGs and a noisy H.264
 * MP4.
 */
package app.dorvolio.cleaner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorvolio.cleaner.host.MediaStoreStandIn
import app.dorvolio.cleaner.host.NetworkStatsStandIn
import app.dorvolio.cleaner.host.warmUpNativeRuntime
import java.io.File
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.Codec
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Size
import org.jcodec.containers.mp4.muxer.MP4Muxer
import java.util.Random
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The host's side of a test: stand-ins, files, permissions, and driving the launched app. */
class Host(val root: File) {
    val app: DorvolioApp = ApplicationProvider.getApplicationContext()
    val media: MediaStoreStandIn = MediaStoreStandIn.install()
    /**
     * Uid to bytes. Only launch reads these maps, so changes made after launch have no effect.
     */
    var wifi = emptyMap<Int, Long>()
    var mobile = emptyMap<Int, Long>()
    /**
     * Set by launch; onActivity, vm and approveSystemDialog throw before it is set.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    init {
        warmUpNativeRuntime()
        // The data directory reports 1,000,000 blocks, 250,000 free and 250,000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 250_000, 250_000)
    }

    fun file(path: String, bytes: Int, ageDays: Int = 0): File = File(root, path).apply {
        parentFile!!.mkdirs()
        // Contents are seeded from the path's hash, so the same path always gets the same bytes.
        writeBytes(ByteArray(bytes).also { Random(path.hashCode().toLong()).nextBytes(it) })
        setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
    }

    /** A JPEG of random 20-px blocks from [seed] (flat grey when seed is 0), with [noise] per pixel. */
    fun jpeg(path: String, w: Int, h: Int, seed: Long, quality: Int = 90, noise: Int = 0, ageDays: Int = 0): File {
        val rnd = Random(seed)
        // One value per 20-px block, with an extra column and row for the partial blocks at the
        // edges; every block is 128 when seed is 0.
        val blocks = IntArray((w / 20 + 1) * (h / 20 + 1)) { if (seed == 0L) 128 else rnd.nextInt(256) }
        val px = IntArray(w * h) { i ->
            val v = (blocks[(i / w / 20) * (w / 20 + 1) + (i % w) / 20] + if (noise > 0) rnd.nextInt(noise) else 0).coerceIn(0, 255)
            Color.rgb(v, (v * 3) % 256, 255 - v)
        }
        val f = File(root, path).apply { parentFile!!.mkdirs() }
        f.outputStream().use { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, it) }
        f.setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
        return f
    }

    /** A short H.264 MP4 written with JCodec. */
    fun mp4(path: String, width: Int, height: Int, frames: Int): File =
        File(root, path).apply { parentFile!!.mkdirs(); writeTestMp4(this, width, height, frames, 30) }

    fun grantMedia() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    /** Seeds the media store from [root], publishes the traffic and starts the app. */
    fun launch(): Host {
        // Files must exist before this call, as seeding reads root now.
        media.seed(root)
        NetworkStatsStandIn(wifi, mobile).install()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var out: T? = null
        scenario.onActivity { out = block(it) }
        // The unchecked cast returns a null result from block as is when T is nullable.
        @Suppress("UNCHECKED_CAST") return out as T
    }

    /**
     * Returns the ViewModel held in the activity's ViewModelStore, creating it if absent.
     */
    inline fun <reified V : ViewModel> vm(): V = onActivity { ViewModelProvider(it)[V::class.java] }

    /** Answers the system dialog the app launched last (trash or delete request) with OK. */
    fun approveSystemDialog() = onActivity {
        val req = shadowOf(it).lastIntentSenderRequest
        // Delivers RESULT_OK with an empty Intent under the last request's code, as after the user
        // approves.
        it.activityResultRegistry.dispatchResult(req.requestCode, Activity.RESULT_OK, Intent())
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
    fun plural(id: Int, n: Int, vararg args: Any): String = app.resources.getQuantityString(id, n, *args)
}

/**
 * Waits up to 10 s for any node with the text; on failure it prints the semantics tree, then
 * rethrows.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onAllNodes(isRoot())[0].printToString())
    throw e
}

/** Clicks the first clickable node with [text]; last = true takes the last one (a dialog's, over the screen). */
fun ComposeTestRule.click(text: String, substring: Boolean = false, last: Boolean = false) {
    // Only a clickable node with the text counts, so the wait continues while the text is shown
    // without a click action.
    waitUntil(10_000) { onAllNodes(hasText(text, substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    val nodes = onAllNodes(hasText(text, substring) and hasClickAction())
    nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0].performClick()
}

/** Opens the bottom tab labelled [label]. */
fun ComposeTestRule.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

/**
 * Checks once, without waiting.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Writes a short H.264 MP4 (timescale = fps) of a moving gradient with noise, so it is not trivially compressible. */
fun writeTestMp4(output: File, width: Int, height: Int, frames: Int, fps: Int) {
    // 4:2:0 chroma planes are half size in each direction, so both dimensions must be even.
    require(width % 2 == 0 && height % 2 == 0 && frames > 0 && fps > 0)
    val encoder = H264Encoder.createH264Encoder()
    val rnd = java.util.Random(42)
    val pic = Picture.create(width, height, ColorSpace.YUV420J) // JCodec pixels are signed: stored value = sample - 128
    val (y, u, v) = pic.data
    val buf = ByteBuffer.allocate(encoder.estimateBufferSize(pic))
    NIOUtils.writableChannel(output).use { ch ->
        val muxer = MP4Muxer.createMP4MuxerToChannel(ch)
        val track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(Size(width, height), ColorSpace.YUV420J))
        for (f in 0 until frames) {
            // Luma is a diagonal gradient moving 8 steps per frame, halved, plus noise of 0..95,
            // minus 128. For column 10, row 5, frame 2: (10 + 5 + 16) % 256 / 2 = 15, then 15 +
            // noise - 128.
            for (r in 0 until height) for (c in 0 until width) y[r * width + c] = ((c + r + f * 8) % 256 / 2 + rnd.nextInt(96) - 128).toByte()
            for (r in 0 until height / 2) for (c in 0 until width / 2) {
                // u shifts along columns by 4 per frame and v along rows by 6 per frame.
                u[r * (width / 2) + c] = ((c * 2 + f * 4) % 256 - 128).toByte()
                v[r * (width / 2) + c] = ((r * 2 + f * 6) % 256 - 128).toByte()
            }
            // One buffer serves every frame, so each encoded frame is cloned before the track
            // keeps it.
            buf.clear()
            val frame = encoder.encodeFrame(pic, buf)
            // Timestamp f and duration 1 in a timescale of fps put frame f at f / fps seconds.
            track.addFrame(Packet.createPacket(NIOUtils.clone(frame.data), f.toLong(), fps, 1, f.toLong(),
                if (frame.isKeyFrame) Packet.FrameType.KEY else Packet.FrameType.INTER, null))
        }
        // Writes the remaining container data, so it must run before use closes the channel.
        muxer.finish()
    }
}
