/*
 * Robolectric UI tests for the home screen and the app shell. They cover tab navigation, the
 * language menu, the consent-gated banner ad, back handling, storage and category totals, the
 * smart scan and its cancellation, junk cleanup, and clearing the app's own cache. Each test sets
 * up files, packages or traffic on a Host before launch. It then waits on text built the way the
 * app builds it, through Analysis.formatBytes and the string resources, so expectations follow
 * those rather than literal text.
 */
package app.dorvolio.cleaner

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppLocalesMetadataHolderService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.presentation.HomeViewModel
import com.google.android.gms.ads.AdView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private fun host() = Host(tmp.root)

    @Test
    fun startShowsHomeAndEachTabOpensItsScreen() {
        val h = host()
        h.grantMedia()
        h.launch()
        rule.waitForText(h.text(R.string.home_storage))
        // Each tab is recognised by one text only its screen shows; even with media granted, the
        // Files tab is expected to show the all-files access title.
        listOf(
            R.string.tab_files to h.text(R.string.perm_allfiles_title),
            R.string.tab_photos to h.text(R.string.photos_note),
            R.string.tab_apps to h.text(R.string.show_system),
            R.string.tab_network to h.text(R.string.net_24h),
        ).forEach { (tab, shown) ->
            rule.tab(h.text(tab))
            rule.waitForText(shown)
        }
    }

    @Test
    fun languageMenuSetsAndClearsTheAppLocale() {
        val h = host().launch()
        rule.click(h.text(R.string.lang_title))
        // Picking French stores the tag "fr" as the application locale.
        rule.click("Français")
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The language button now reads FR; choosing the system entry empties the locale list.
        rule.click("FR")
        rule.click(h.text(R.string.lang_system))
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
        // Below Android 13 AppCompat keeps the choice only where the manifest opts in.
        assertTrue(AppLocalesMetadataHolderService.getServiceInfo(h.app).metaData.getBoolean("autoStoreLocales"))
        rule.waitForText(h.text(R.string.lang_title))
    }

    @Test
    fun bannerLoadsBehindConsentAndPrivacyChoicesOpenTheForm() {
        val h = host().launch()
        rule.waitForIdle()
        // The !! fails the test when the activity's view tree holds no AdView.
        val ad = h.onActivity { a -> findAd(a.window.decorView) }!!
        // A banner with children has received its content.
        assertTrue("the banner loaded", ad.childCount > 0)
        rule.click(h.text(R.string.lang_title))
        // Privacy choices sits in the same menu and is expected to open the consent form as an
        // AlertDialog.
        rule.click(h.text(R.string.privacy_choices))
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing)
    }

    /**
     * Depth-first search returning the first AdView found, or null when the tree holds none.
     */
    private fun findAd(v: android.view.View): AdView? = when (v) {
        is AdView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findAd(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun backClearsTheFilterThenReturnsHome() {
        val h = host()
        h.grantMedia()
        h.file("Download/big.zip", 21 shl 20)
        h.file("Documents/notes.pdf", 2 shl 20)
        h.launch()
        rule.tab(h.text(R.string.tab_files))
        rule.click(h.text(R.string.filter_document))
        rule.waitForText("notes.pdf")
        // The first back only clears the Documents filter, restoring the large-file list; the
        // second leaves the Files screen.
        Espresso.pressBack()
        rule.waitForText("big.zip")
        assertFalse(rule.shows("notes.pdf"))
        Espresso.pressBack()
        rule.waitForText(h.text(R.string.home_storage))
    }

    @Test
    fun homeShowsUsedTotalAndEachCategorysSize() {
        // Media access is never granted here, yet the totals and category sizes are still
        // expected.
        val h = host()
        h.jpeg("DCIM/a.jpg", 200, 200, 1)
        h.jpeg("DCIM/b.jpg", 200, 200, 2)
        h.file("Download/x.zip", 5000)
        h.launch()
        // The Images figure is the sum of both JPEGs as written to disk.
        val images = File(tmp.root, "DCIM/a.jpg").length() + File(tmp.root, "DCIM/b.jpg").length()
        // StatFs: 1,000,000 blocks of 4 KiB, 250,000 free.
        rule.waitForText(h.text(R.string.home_used, Analysis.formatBytes(3_072_000_000), Analysis.formatBytes(4_096_000_000)))
        rule.waitForText(h.text(R.string.home_free, Analysis.formatBytes(1_024_000_000)))
        rule.waitForText(Analysis.formatBytes(images))
        rule.waitForText(h.text(R.string.cat_archives))
        rule.waitForText(Analysis.formatBytes(5000))
    }

    @Test
    fun smartScanSumsUpAndItsRowsLeadOn() {
        val h = host()
        h.grantMedia()
        h.file("Download/big.zip", 21 shl 20)
        h.file("Movies/clip.mp4", 22 shl 20)
        // p1 and p2 share seed 7 but differ in quality, so they count as similar; other.jpg uses
        // seed 8.
        h.jpeg("DCIM/p1.jpg", 300, 300, 7, quality = 95)
        h.jpeg("DCIM/p2.jpg", 300, 300, 7, quality = 70)
        h.jpeg("DCIM/other.jpg", 300, 300, 8)
        val pm = shadowOf(h.app.packageManager)
        listOf("com.example.one" to 10_101, "com.example.two" to 10_102).forEach { (pkg, uid) ->
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
            })
        }
        h.wifi = mapOf(10_101 to 3_000_000L)
        h.mobile = mapOf(10_102 to 1_000_000L)
        h.launch()
        rule.click(h.text(R.string.smart_scan))
        // One similar photo can go, worth p2.jpg's size, i.e. the quality-70 copy.
        rule.waitForText(h.text(R.string.smart_similar_fmt, 1, Analysis.formatBytes(File(tmp.root, "DCIM/p2.jpg").length())))
        // Large files: the 21 MiB zip plus the 22 MiB clip, 43 MiB over two files; the next line
        // is the Videos card, holding the clip alone.
        assertTrue(rule.shows(h.plural(R.plurals.card_files_fmt, 2, 2, Analysis.formatBytes((43L shl 20)))))
        assertTrue(rule.shows(h.plural(R.plurals.card_files_fmt, 1, 1, Analysis.formatBytes(22L shl 20))))
        assertTrue(rule.shows(h.text(R.string.card_apps_fmt, 2)))
        // Traffic: 3,000,000 Wi-Fi plus 1,000,000 mobile.
        assertTrue(rule.shows(Analysis.formatBytes(4_000_000)))
        // Tapping the Videos row opens the file list filtered to videos.
        rule.click(h.text(R.string.cat_videos))
        rule.waitForText("clip.mp4")
        assertFalse(rule.shows("big.zip"))
    }

    @Test
    fun cancelEndsARunningScan() {
        val h = host()
        h.grantMedia()
        // Photos to analyse keep the scan busy past its first steps, so it is still running when cancelled.
        (1..3).forEach { h.jpeg("DCIM/p$it.jpg", 1200, 1200, it.toLong()) }
        h.launch()
        val vm = h.vm<HomeViewModel>()
        // Free space shows once the storage refresh has ended (waitUntil alone doesn't run the main looper).
        rule.waitForText(h.text(R.string.home_free, Analysis.formatBytes(1_024_000_000)))
        // Started and cancelled on the main thread in one block, so scanning is still true right
        // after smartScan.
        h.onActivity {
            vm.smartScan()
            assertTrue(vm.state.value.scanning)
            vm.cancelScan()
        }
        // The cancelled scan ends when the step it is in returns; until then Cancel stays.
        rule.waitUntil(10_000) { !rule.shows(h.text(R.string.action_cancel)) }
        assertFalse(vm.state.value.scanning)
        // A cancelled scan leaves no result.
        assertNull(vm.state.value.smart)
        rule.waitForText(h.text(R.string.smart_scan))
    }

    @Test
    fun junkIsFoundSelectedAndDeleted() {
        val h = host()
        h.grantMedia()
        // The .tmp file, the .log file and the empty file count as junk, 3000 + 2000 + 0 = 5000
        // bytes over three files; keep.jpg does not.
        h.file("Download/a.tmp", 3000)
        h.file("Documents/app.log", 2000)
        h.file("Documents/empty.txt", 0)
        h.jpeg("DCIM/keep.jpg", 100, 100, 1)
        h.launch()
        rule.click(h.text(R.string.junk_scan))
        rule.waitForText(h.plural(R.plurals.card_files_fmt, 3, 3, Analysis.formatBytes(5000)))
        rule.click(h.text(R.string.action_select_all))
        rule.waitForText(h.text(R.string.action_delete_selected, 3, Analysis.formatBytes(5000)))
        rule.click(h.text(R.string.action_delete))
        rule.waitForText(h.text(R.string.confirm_delete_title))
        rule.click(h.text(R.string.action_delete), last = true)
        rule.waitForText(h.text(R.string.junk_none))
        assertFalse(rule.shows("a.tmp"))
    }

    @Test
    fun clearingTheOwnCacheShowsTheBytesFreed() {
        val h = host()
        File(h.app.cacheDir, "img/thumb.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        File(h.app.cacheDir, "log.txt").writeBytes(ByteArray(1000))
        h.launch()
        rule.click(h.text(R.string.cache_clear_own))
        // 4096 + 1000 = 5096 bytes freed.
        rule.waitForText(h.text(R.string.cache_freed, Analysis.formatBytes(5096)))
        // The img subfolder goes too, leaving the cache directory empty.
        assertEquals(0, h.app.cacheDir.listFiles()!!.size)
    }
}
