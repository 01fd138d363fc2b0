/*
 * Robolectric UI tests for the Photos tab: the media permission gate with partial access, and a
 * scan that groups similar shots, finds blurry ones, splits screenshots by age and rescans after a
 * deletion. Permission answers are given by granting through the shadow application and then
 * calling onRequestPermissionsResult on the activity. Whether a selection counts as dangerous is
 * read from the drawn colour of the Delete button.
 */
package app.dorvolio.cleaner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.presentation.PhotosViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class PhotosTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Grid cells are looked up by content description, here the file name.
     */
    private fun cell(name: String) = rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()

    /** Whether the selection bar's Delete button is drawn red (the error colour) rather than in the primary blue. */
    private fun deleteIsRed(h: Host) = rule.onNode(hasText(h.text(R.string.action_delete)) and hasClickAction())
        .captureToImage().asAndroidBitmap().let { b -> b.getPixel(b.width / 2, 4).let { Color.red(it) > Color.blue(it) } }

    /** Answers the app's last permission request with [granted]. */
    private fun answerPermissions(h: Host, vararg granted: String) = h.onActivity { a ->
        shadowOf(h.app).grantPermissions(*granted)
        // Answers the last request, granting each requested permission only if it is listed in
        // granted and denying the rest.
        val req = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { i -> if (req.requestedPermissions[i] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    @Test
    fun permissionGateShowsItsCardsUntilMediaIsGranted() {
        val h = Host(tmp.root).launch()
        rule.tab(h.text(R.string.tab_photos))
        rule.waitForText(h.text(R.string.perm_media_title))
        assertFalse(rule.shows(h.text(R.string.photos_note)))
        rule.click(h.text(R.string.action_allow))
        // With only user-selected visual access, the partial-access card shows alongside the photo
        // content.
        answerPermissions(h, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        rule.waitForText(h.text(R.string.perm_partial_title))
        rule.waitForText(h.text(R.string.photos_note))
        rule.click(h.text(R.string.action_select_more))
        // The system's picker pauses the app; access is read again when it resumes.
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        h.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(5000) { !rule.shows(h.text(R.string.perm_partial_title)) }
        rule.waitForText(h.text(R.string.photos_note))
    }

    @Test
    fun scanGroupsSimilarFindsBlurryAndScreenshotsAndRescansAfterDelete() {
        val h = Host(tmp.root)
        h.grantMedia()
        // a.jpg, a_small.jpg and the byte copy share seed 5 and form one group of three; flat.jpg,
        // seed 0, is a single flat colour and is expected as the one blurry photo.
        val a = h.jpeg("DCIM/Camera/a.jpg", 320, 320, 5, quality = 95)
        h.jpeg("DCIM/Camera/a_small.jpg", 320, 320, 5, quality = 60)
        File(tmp.root, "DCIM/Camera/a_copy.jpg").writeBytes(a.readBytes())
        h.jpeg("DCIM/Camera/flat.jpg", 320, 320, 0)
        h.jpeg("Pictures/Screenshots/Screenshot_new.jpg", 320, 320, 6)
        // Backdated 100 days so the month filter can tell it from the new one.
        h.jpeg("Pictures/Screenshots/Screenshot_old.jpg", 320, 320, 7, ageDays = 100)
        h.launch()
        rule.tab(h.text(R.string.tab_photos))
        rule.click(h.text(R.string.photos_scan))
        rule.waitForText(h.text(R.string.tab_similar, 3))
        // The byte-identical copy is preselected.
        val vm = h.vm<PhotosViewModel>()
        assertEquals(setOf(h.media.idOf("a_copy.jpg")), vm.state.value.selected)
        rule.waitForText(h.text(R.string.action_delete_selected, 1, Analysis.formatBytes(a.length())))
        // Only a selection that takes a whole group is drawn as dangerous.
        assertFalse(deleteIsRed(h))
        rule.onNodeWithContentDescription("a.jpg").performClick()
        rule.onNodeWithContentDescription("a_small.jpg").performClick()
        // Adding a.jpg and a_small.jpg takes the whole group, which raises the warning and turns
        // Delete red.
        rule.waitForText(h.text(R.string.warn_group_all))
        assertTrue(deleteIsRed(h))
        // Both clicked again to return to the preselection.
        rule.onNodeWithContentDescription("a.jpg").performClick()
        rule.onNodeWithContentDescription("a_small.jpg").performClick()
        rule.click(h.text(R.string.tab_screens, 2))
        rule.waitUntil(5000) { cell("Screenshot_new.jpg") }
        // The month chip keeps only screenshots older than a month, here the 100-day-old one.
        rule.click(h.text(R.string.shots_month))
        rule.waitUntil(5000) { !cell("Screenshot_new.jpg") && cell("Screenshot_old.jpg") }
        rule.click(h.text(R.string.tab_blurry, 1))
        rule.waitUntil(5000) { cell("flat.jpg") }
        rule.onNodeWithContentDescription("flat.jpg").performClick()
        rule.click(h.text(R.string.action_delete))
        rule.click(h.text(R.string.action_delete), last = true)
        h.approveSystemDialog()
        // A Blurry count of 0 shows the scan ran again after the approved deletion.
        rule.waitForText(h.text(R.string.tab_blurry, 0))
    }
}
