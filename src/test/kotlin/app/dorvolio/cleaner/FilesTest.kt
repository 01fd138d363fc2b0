/*
 * Robolectric UI tests for the Files tab. They cover the default large-file list and category
 * chips, a mixed deletion approved through a system request, telling WhatsApp sent images from
 * received ones, and compressing photos and videos into _compressed copies. Files are written
 * under the temporary folder before openFiles, which grants media access, launches the app and
 * opens the tab; launch seeds the media store from that folder. Results are checked both on screen
 * and by querying the media store for the written copy.
 */
package app.dorvolio.cleaner

import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.PhotoQuality
import app.dorvolio.cleaner.domain.VideoQuality
import app.dorvolio.cleaner.presentation.FilesViewModel
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class FilesTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Clicks the toggleable node beside the text name, i.e. the checkbox in that file's row.
     */
    private fun check(name: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(name))).performClick()
    /** Picks the dialog's radio button of the given quality preset. */
    private fun choose(ordinal: Int) = rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[ordinal].performClick()

    /**
     * Size of the media store row with that display name, or null when there is none; is_pending=0
     * skips a copy still being written.
     */
    private fun sizeOf(h: Host, name: String): Long? = h.app.contentResolver.query(MediaStore.Files.getContentUri("external"),
        arrayOf(MediaStore.MediaColumns.SIZE), "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND is_pending=0", arrayOf(name), null)!!
        .use { if (it.moveToFirst()) it.getLong(0) else null }

    private fun openFiles(h: Host): Host {
        h.grantMedia()
        h.launch()
        rule.tab(h.text(R.string.tab_files))
        return h
    }

    @Test
    fun largeFilesByDefaultCategoryChipsFilterAndAMixedSelectionIsDeleted() {
        val h = Host(tmp.root)
        // 21 shl 20 is 21 MiB, i.e. 22,020,096 bytes.
        h.file("Download/big.zip", 21 shl 20)
        h.file("Movies/movie.mp4", 22 shl 20)
        h.file("Documents/small.pdf", 2 shl 20)
        openFiles(h)
        rule.waitForText("big.zip")
        assertTrue(rule.shows("movie.mp4"))
        // The default view hides the 2 MiB PDF but shows the 21 MiB zip, so its size cut-off lies
        // between the two. The Documents chip below shows the PDF regardless of size.
        assertFalse(rule.shows("small.pdf"))
        rule.click(h.text(R.string.filter_document))
        rule.waitForText("small.pdf")
        assertFalse(rule.shows("big.zip"))
        rule.click(h.text(R.string.filter_all))
        rule.waitForText("big.zip")
        check("big.zip")
        check("movie.mp4")
        rule.click(h.text(R.string.action_delete))
        // The confirmation counts each kind separately: one file of 22 MiB (the movie) and one of
        // 21 MiB (the zip).
        rule.waitForText(h.text(R.string.confirm_mixed, 1, Analysis.formatBytes(22L shl 20), 1, Analysis.formatBytes(21L shl 20)))
        // last = true picks the dialog's Delete over the selection bar's.
        rule.click(h.text(R.string.action_delete), last = true)
        // Deletion goes through a system request, which is answered OK here before the list
        // empties.
        h.approveSystemDialog()
        rule.waitForText(h.text(R.string.files_empty))
        assertFalse(rule.shows("big.zip") || rule.shows("movie.mp4"))
    }

    @Test
    fun whatsAppReceivedIsToldFromSentAndDeletingCarriesTheWarning() {
        val h = Host(tmp.root)
        val images = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images"
        h.jpeg("$images/IMG-received.jpg", 200, 200, 1)
        h.jpeg("$images/Sent/IMG-sent.jpg", 200, 200, 2)
        openFiles(h)
        rule.click(h.text(R.string.filter_whatsapp))
        rule.waitForText("IMG-sent.jpg")
        // The chip selects only the received image, so the selection bar shows one file of that
        // file's size.
        rule.click(h.text(R.string.wa_select_received, 1, Analysis.formatBytes(File(tmp.root, "$images/IMG-received.jpg").length())))
        rule.waitForText(h.text(R.string.action_delete_selected, 1, Analysis.formatBytes(File(tmp.root, "$images/IMG-received.jpg").length())))
        rule.click(h.text(R.string.action_delete))
        rule.waitForText(h.text(R.string.wa_delete_warning), substring = true)
    }

    @Test
    fun aPhotoBecomesASmallerCopyAndATightOneIsNotSmaller() {
        val h = Host(tmp.root)
        val big = h.jpeg("DCIM/Camera/big.jpg", 1200, 1200, 3, quality = 100, noise = 60)
        val tight = h.jpeg("DCIM/Camera/tight.jpg", 2000, 2000, 4, quality = 60, noise = 80)
        // shl binds tighter than >, so this checks that tight.jpg exceeds 1 MiB.
        assertTrue(tight.length() > 1 shl 20)
        openFiles(h)
        rule.click(h.text(R.string.filter_photo))
        rule.waitForText("big.jpg")
        rule.onAllNodesWithContentDescription("Compress")[0].performClick()
        rule.click(h.text(R.string.action_compress))
        // Default quality; the copy is written as big_compressed.jpg and polled for through the
        // media store for up to 10 s.
        rule.waitUntil(10_000) { sizeOf(h, "big_compressed.jpg") != null }
        val copy = sizeOf(h, "big_compressed.jpg")!!
        assertTrue(copy in 1 until big.length())
        // The photo result reuses the video_done text: original size, copy size and their
        // percentChange.
        rule.waitForText(h.text(R.string.video_done, Analysis.formatBytes(big.length()), Analysis.formatBytes(copy), Analysis.percentChange(big.length(), copy)))
        rule.click(h.text(R.string.action_done))

        rule.waitForText("tight.jpg")
        // With rows largest first, tight.jpg's button is first only when it outweighs big.jpg.
        rule.onAllNodesWithContentDescription("Compress")[if (tight.length() > big.length()) 0 else 1].performClick()
        choose(PhotoQuality.HIGH.ordinal)
        rule.click(h.text(R.string.action_compress))
        // Compressing an already tight JPEG at high quality yields no smaller copy.
        rule.waitForText(h.text(R.string.video_not_smaller))
    }

    @Test
    fun aVideoBecomesASmallerCopyWithProgressAndANonVideoFails() {
        val h = Host(tmp.root)
        val clip = h.mp4("Movies/clip.mp4", 640, 480, 24)
        // 2 MiB of random bytes under an .mp4 name, which compression has to reject.
        h.file("Movies/broken.mp4", 2 shl 20)
        // The clip must outweigh the broken file to take the first row.
        assertTrue(clip.length() > 2 shl 20)
        openFiles(h)
        rule.click(h.text(R.string.filter_video))
        rule.waitForText("clip.mp4")
        // Rows are largest first: the clip, then the broken file.
        rule.onAllNodesWithContentDescription("Compress")[0].performClick()
        choose(VideoQuality.SMALL.ordinal)
        rule.click(h.text(R.string.action_compress))
        rule.waitUntil(30_000) { sizeOf(h, "clip_compressed.mp4") != null }
        val copy = sizeOf(h, "clip_compressed.mp4")!!
        assertTrue(copy in 1 until clip.length())
        rule.waitForText(h.text(R.string.video_done, Analysis.formatBytes(clip.length()), Analysis.formatBytes(copy), Analysis.percentChange(clip.length(), copy)))
        // Progress is exactly 1 once the copy is done.
        assertTrue(h.vm<FilesViewModel>().compress.value.progress == 1f)
        rule.click(h.text(R.string.action_done))

        rule.waitForText("broken.mp4")
        // The last Compress button belongs to broken.mp4, the smallest row.
        rule.onAllNodesWithContentDescription("Compress").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.click(h.text(R.string.action_compress))
        // Only the message's start is matched, since the failure detail follows the colon.
        rule.waitForText(h.text(R.string.video_failed, "Cannot transcode broken.mp4:"), substring = true)
    }
}
