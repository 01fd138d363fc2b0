package app.dorvolio.cleaner

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.dorvolio.cleaner.data.AndroidContentHasher
import app.dorvolio.cleaner.data.MediaRepository
import app.dorvolio.cleaner.data.PhotoCompressor
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.AppEntry
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.NetworkPeriod
import app.dorvolio.cleaner.domain.PhotoQuality
import app.dorvolio.cleaner.presentation.AppSort
import app.dorvolio.cleaner.presentation.AppsState
import app.dorvolio.cleaner.presentation.FilesState
import java.io.File
import java.security.MessageDigest
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun item(id: Long, size: Long, category: FileCategory = FileCategory.OTHER, rel: String? = null) =
        MediaItem(id, Uri.parse("content://media/external/file/$id"), "f$id", size, null, category, 0, rel, rel)

    @Test
    fun dHashSetsABitWhereThePixelIsBrighterThanItsRightNeighbour() {
        val falling = IntArray(72) { 255 - (it % 9) * 10 }
        val rising = IntArray(72) { (it % 9) * 10 }
        assertEquals(-1L, Analysis.dHash(falling))
        assertEquals(0L, Analysis.dHash(rising))
        assertEquals(64, Analysis.hamming(Analysis.dHash(falling), Analysis.dHash(rising)))
        assertThrows(IllegalArgumentException::class.java) { Analysis.dHash(IntArray(64)) }
    }

    @Test
    fun groupSimilarJoinsTransitivelyAndDropsSingles() {
        val hashes = longArrayOf(0x0F0F0F0F00000000L, -1L, 0L, 0b1111L, 0b1111_1111L)
        // 0 ~ 0b1111 ~ 0b11111111 at distance 4, though 0 and 0b11111111 differ by 8.
        assertEquals(listOf(listOf(2, 3, 4)), Analysis.groupSimilar(hashes, 4))
        assertEquals(emptyList<List<Int>>(), Analysis.groupSimilar(longArrayOf(0L, -1L)))
    }

    @Test
    fun laplacianVarianceIsZeroWhenFlatHighOnEdgesAndMaxWhenTooSmall() {
        assertEquals(0.0, Analysis.laplacianVariance(IntArray(25) { 90 }, 5, 5), 0.0)
        val checker = IntArray(25) { if ((it % 5 + it / 5) % 2 == 0) 255 else 0 }
        assert(Analysis.laplacianVariance(checker, 5, 5) > MediaRepository.BLUR_THRESHOLD)
        assertEquals(Double.MAX_VALUE, Analysis.laplacianVariance(IntArray(10), 2, 5), 0.0)
    }

    @Test
    fun downsampleAveragesCellsAndKeepsASourceRowWhenUpscaling() {
        assertEquals(listOf(15, 35), Analysis.downsample(intArrayOf(10, 20, 30, 40, 10, 20, 30, 40), 4, 2, 2, 1).toList())
        assertEquals(listOf(7, 7), Analysis.downsample(intArrayOf(7), 1, 1, 1, 2).toList())
    }

    @Test
    fun categoryOfPutsApkFirstThenMediaMimeThenExtensions() {
        assertEquals(FileCategory.APKS, Analysis.categoryOf("application/zip", "app.apk"))
        assertEquals(FileCategory.IMAGES, Analysis.categoryOf("image/png", "scan.pdf"))
        assertEquals(FileCategory.ARCHIVES, Analysis.categoryOf("application/pdf", "docs.zip"))
        assertEquals(FileCategory.VIDEOS, Analysis.categoryOf(null, "clip.MP4"))
        assertEquals(FileCategory.DOCUMENTS, Analysis.categoryOf("application/octet-stream", "cv.docx"))
        assertEquals(FileCategory.DOCUMENTS, Analysis.categoryOf("text/x-log", "app.log"))
        assertEquals(FileCategory.OTHER, Analysis.categoryOf("application/octet-stream", "data.bin"))
    }

    @Test
    fun whatsAppKindTellsReceivedFromSentUnderTheWhatsAppRootsOnly() {
        val images = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/"
        assertEquals(Analysis.WaKind.RECEIVED, Analysis.whatsAppKind(images, FileCategory.IMAGES))
        assertEquals(Analysis.WaKind.SENT, Analysis.whatsAppKind(images + "Sent/2024/", FileCategory.IMAGES))
        assertEquals(Analysis.WaKind.RECEIVED, Analysis.whatsAppKind("WhatsApp Business/Media/WhatsApp Business Video/", FileCategory.VIDEOS))
        assertNull(Analysis.whatsAppKind(images, FileCategory.VIDEOS))
        assertNull(Analysis.whatsAppKind("WhatsApp/Media/.Statuses/WhatsApp Images/", FileCategory.IMAGES))
        assertNull(Analysis.whatsAppKind("Telegram/Media/WhatsApp Images/", FileCategory.IMAGES))
        assertNull(Analysis.whatsAppKind("Media/WhatsApp Images/", FileCategory.IMAGES))
    }

    @Test
    fun formatBytesPercentChangeAndOlderThan() {
        assertEquals(listOf("52 B", "1.5 KB", "150 KB", "1.0 MB", "2048 TB"),
            listOf(52L, 1_536L, 153_600L, 1_048_576L, 2048L shl 40).map(Analysis::formatBytes))
        assertEquals(listOf(75, 150, 0), listOf(Analysis.percentChange(200, 50), Analysis.percentChange(200, 500), Analysis.percentChange(0, 9)))
        val now = 10_000_000L
        val ages = listOf(now - 7 * 86_400L, now - 7 * 86_400L + 1, now)
        assertEquals(ages.take(1), Analysis.olderThan(ages, 7, now) { it })
        assertEquals(ages, Analysis.olderThan(ages, 0, now) { it })
    }

    @Test
    fun periodStartCountsHoursOrTheLocalMonth() {
        val now = 1_700_000_000_000L // 2023-11-14T22:13:20Z
        assertEquals(now - 86_400_000L, Analysis.periodStart(NetworkPeriod.LAST_24H, now))
        assertEquals(now - 30 * 86_400_000L, Analysis.periodStart(NetworkPeriod.LAST_30D, now))
        assertEquals(1_698_796_800_000L, Analysis.periodStart(NetworkPeriod.THIS_MONTH, now, TimeZone.getTimeZone("UTC")))
        assertEquals(1_698_789_600_000L, Analysis.periodStart(NetworkPeriod.THIS_MONTH, now, TimeZone.getTimeZone("GMT+2")))
    }

    @Test
    fun exactCopiesHashesSharedSizesOnlyAndKeepsTheFirst() {
        val hashed = mutableListOf<Long>()
        val hashes = mapOf(1L to "a", 2L to "a", 3L to "a", 4L to null, 5L to "z")
        val copies = Analysis.exactCopies(listOf(1L to 10L, 2L to 10L, 3L to 10L, 4L to 10L, 5L to 99L)) { hashed += it; hashes[it] }
        assertEquals(setOf(2L, 3L), copies)
        assertEquals(listOf(1L, 2L, 3L, 4L), hashed)
    }

    @Test
    fun appsStateSortsAndHidesSystemApps() {
        fun app(name: String, used: Long?, bytes: Long?, cache: Long?, system: Boolean = false) =
            AppEntry(name, name, 0, system, bytes, 0, cache, used, 0)
        val apps = listOf(app("a", 50, 10, 1), app("b", null, null, null), app("c", 10, 30, 5), app("s", 1, 99, 99, system = true))
        val st = AppsState(apps = apps)
        assertEquals(listOf("b", "c", "a"), st.visible.map { it.label })
        assertEquals(listOf("c", "a", "b"), st.copy(sort = AppSort.SIZE).visible.map { it.label })
        assertEquals(listOf("s", "c", "a", "b"), st.copy(sort = AppSort.CACHE, showSystem = true).visible.map { it.label })
    }

    @Test
    fun filesStateShowsLargeFilesACategoryOrWhatsApp() {
        val large = 20L shl 20
        val items = listOf(item(1, large), item(2, large - 1), item(3, 5, FileCategory.DOCUMENTS))
        val wa = listOf(item(4, 1, FileCategory.IMAGES, "WhatsApp/Media/WhatsApp Images/"), item(5, 1, FileCategory.IMAGES, "WhatsApp/Media/WhatsApp Images/Sent/"))
        val st = FilesState(items = items, wa = wa)
        assertEquals(listOf(1L), st.visible.map { it.id })
        assertEquals(listOf(3L), st.copy(filter = FileCategory.DOCUMENTS).visible.map { it.id })
        assertEquals(listOf(4L, 5L), st.copy(filter = FileCategory.DOCUMENTS, waMode = true).visible.map { it.id })
        assertEquals(listOf(4L), st.waReceived.map { it.id })
    }

    @Test
    fun contentHasherGivesSha256OrNullWhenUnreadableOrCut() {
        val ctx = ApplicationProvider.getApplicationContext<DorvolioApp>()
        val f = tmp.newFile("a.bin").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val hex = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        val hasher = AndroidContentHasher(ctx)
        assertEquals(hex, hasher.sha256(Uri.fromFile(f), 1000))
        assertNull(hasher.sha256(Uri.fromFile(f), 999))
        assertNull(hasher.sha256(Uri.fromFile(File(tmp.root, "missing")), 1000))
    }

    @Test
    fun photoCompressorReportsFailuresAndLeavesNothing() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<DorvolioApp>()
        val text = tmp.newFile("note.jpg").apply { writeText("not an image") }
        val missing = File(tmp.root, "gone.jpg")
        for (f in listOf(text, missing)) {
            val r = PhotoCompressor(ctx).compress(MediaItem(1, Uri.fromFile(f), f.name, 12, "image/jpeg", FileCategory.IMAGES, 0, null), PhotoQuality.SMALL)
            assertNull(r.outputUri)
            assertNotNull(r.error)
        }
    }

    @Test
    fun mediaRepositoryCountsOnlyTheDeletesThatHappened() {
        val h = Host(tmp.root)
        h.file("Download/a.zip", 10)
        h.media.seed(tmp.root)
        val real = item(h.media.idOf("a.zip"), 10)
        assertEquals(1, h.app.container.media.deleteNonMedia(listOf(real, item(9_999, 1))))
        assertEquals(0, h.app.container.media.deleteNonMedia(listOf(real)))
    }
}
