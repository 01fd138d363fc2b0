/*
 * Reads the device's shared media index through ContentResolver queries and turns each row into a
 * MediaItem, then builds storage totals, filtered file lists, image similarity and blur results,
 * and delete operations from those items. Each list method switches to the IO dispatcher, passes
 * its selection, sort and limit through query, and maps rows with toItem, which reads columns by
 * their position in projection. A SecurityException during a query is swallowed, so callers get
 * whatever rows were read before it, possibly none. analyzeImages loads thumbnails through
 * ThumbnailSource and hashes file content through ContentHasher. Deletion is split between
 * consent-based system requests and direct deletes through the resolver.
 */
package app.dorvolio.cleaner.data

import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.IntentSender
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.ContentHasher
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.ImageAnalysisResult
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.SimilarGroup
import app.dorvolio.cleaner.domain.StorageSummary
import java.util.EnumMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Queries MediaStore for storage summaries, file lists and image analysis,
 * and deletes media items.
 */
class MediaRepository(
    private val context: Context,
    private val thumbs: ThumbnailSource = AndroidThumbnails(context),
    private val hasher: ContentHasher = AndroidContentHasher(context),
) {
    /**
     * A getter rather than a stored value, so the resolver is fetched from the context on every
     * use.
     */
    private val resolver get() = context.contentResolver
    /**
     * The "external" files collection spans every media type, so one query can cover images,
     * video, audio and other files together.
     */
    private val filesUri = MediaStore.Files.getContentUri("external")

    /**
     * toItem reads these columns by index, so reordering, adding or removing entries here silently
     * shifts every field it reads. The sixth column is a relative folder on API 29 and later but a
     * full file path before that.
     */
    private val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.FileColumns.RELATIVE_PATH
        else MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
    )

    /** Runs a MediaStore query; API26+ passes the arguments as a query Bundle, older versions append LIMIT to the sort order. */
    private fun query(
        base: Uri,
        selection: String?,
        args: Array<String>? = null,
        sort: String? = null,
        limit: Int? = null,
        block: (Cursor) -> Unit,
    ) {
        // On API 26 and later the limit travels as its own query argument instead of being spliced
        // into SQL text.
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bundle = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                if (args != null) putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
                if (sort != null) putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort)
                if (limit != null) putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            }
            resolver.query(base, projection, bundle, null)
        } else {
            // Traced: sort "size DESC" with limit 500 gives "size DESC LIMIT 500"; a limit with no
            // sort gives "_id LIMIT 500", since LIMIT needs an ORDER BY in front of it; no limit
            // leaves the sort unchanged, possibly null.
            val order = sort?.let { s -> limit?.let { "$s LIMIT $it" } ?: s }
                ?: limit?.let { "${MediaStore.Files.FileColumns._ID} LIMIT $it" }
            resolver.query(base, projection, selection, args, order)
        }
        // A null cursor means the block is never called; use closes the cursor even if the block
        // throws.
        cursor?.use { while (it.moveToNext()) block(it) }
    }

    private fun Cursor.toItem(): MediaItem {
        val id = getLong(0)
        val size = getLong(2)
        val mime = getString(3)
        val modified = getLong(4)
        val path = getString(5)
        // Falls back to the last path segment only before API 29, where the column holds a full
        // path; a relative folder never yields a name, so the result is "" instead.
        val name = getString(1) ?: path?.substringAfterLast('/')?.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q } ?: ""
        // Example before API 29: "/storage/emulated/0/DCIM/Camera/a.jpg" gives folder "Camera"; a
        // path with no slash gives "".
        val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) path else path?.substringBeforeLast('/', "")?.substringAfterLast('/')
        val mediaType = getInt(6)

        val category = Analysis.categoryOf(mime, name)
        // The item URI is built in the type-specific collection when the media type matches one,
        // otherwise in the generic files collection.
        val collection = when (mediaType) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> filesUri
        }
        val uri = ContentUris.withAppendedId(collection, id)
        // The last argument is the parent directory path before API 29, for example
        // "/storage/emulated/0/DCIM/Camera".
        return MediaItem(id, uri, name, size, mime, category, modified, folder,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) path else path?.substringBeforeLast('/', ""))
    }

    suspend fun summary(): StorageSummary = withContext(Dispatchers.IO) {
        // Total and free bytes come from the filesystem holding the data directory, independent of
        // the media query.
        val stat = StatFs(Environment.getDataDirectory().path)
        val byCategory = EnumMap<FileCategory, Long>(FileCategory::class.java)
        try {
            query(filesUri, "${MediaStore.Files.FileColumns.SIZE}>0 AND ${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL") {
                val item = it.toItem()
                // Sums sizes per category; a category with no rows has no key in the map rather
                // than a zero.
                byCategory[item.category] = (byCategory[item.category] ?: 0L) + item.size
            }
        } catch (e: SecurityException) {
            // Without media access, report the capacity numbers and whatever was counted.
        }
        StorageSummary(stat.totalBytes, stat.availableBytes, byCategory)
    }

    suspend fun largeFiles(minBytes: Long = 20L * 1024 * 1024, limit: Int = 500): List<MediaItem> =
        withContext(Dispatchers.IO) {
            val out = mutableListOf<MediaItem>()
            try {
                // Largest first and capped at limit, so with the defaults this returns at most 500
                // items of 20 MiB or more.
                query(filesUri,
                    "${MediaStore.Files.FileColumns.SIZE}>=? AND (${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL OR ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (1,2,3))",
                    arrayOf(minBytes.toString()), "${MediaStore.Files.FileColumns.SIZE} DESC", limit) { c -> out += c.toItem() }
            } catch (e: SecurityException) {
                // Without media access, return what was collected so far.
            }
            out
        }

    suspend fun whatsAppMedia(limit: Int = 5000): List<MediaItem> = withContext(Dispatchers.IO) {
        val out = mutableListOf<MediaItem>()
        val pathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.FileColumns.RELATIVE_PATH
        else MediaStore.Files.FileColumns.DATA
        try {
            query(filesUri,
                "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (1,3) AND ${MediaStore.Files.FileColumns.SIZE}>0 AND $pathCol LIKE ?",
                arrayOf("%WhatsApp%"), "${MediaStore.Files.FileColumns.SIZE} DESC", limit) { c ->
                val item = c.toItem()
                // The LIKE filter only narrows the rows; an item is kept only if Analysis also
                // assigns it a kind from its folder and category.
                if (Analysis.whatsAppKind(item.relPath, item.category) != null) out += item
            }
        } catch (e: SecurityException) {
        }
        out
    }

    suspend fun videos(limit: Int = 300): List<MediaItem> = withContext(Dispatchers.IO) {
        val out = mutableListOf<MediaItem>()
        try {
            query(filesUri,
                "${MediaStore.Files.FileColumns.MEDIA_TYPE}=3 AND ${MediaStore.Files.FileColumns.SIZE}>0", null,
                "${MediaStore.Files.FileColumns.SIZE} DESC", limit) { c -> out += c.toItem() }
        } catch (e: SecurityException) { }
        out
    }

    /**
     * Unlike the other scans this query has no limit: count and bytes cover every matching row,
     * while items keeps only the first shown rows, which are the largest because of the size
     * ordering.
     */
    suspend fun junkFiles(shown: Int = 300): JunkScan = withContext(Dispatchers.IO) {
        val items = mutableListOf<MediaItem>()
        var count = 0
        var bytes = 0L
        val exts = listOf("tmp", "temp", "log", "thumbdata", "crdownload", "part", "apk")
        val likes = exts.joinToString(" OR ") { "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?" }
        // Each extension becomes one bound argument, such as "%.tmp", matched against the display
        // name ending.
        val args = exts.map { "%.$it" }.toTypedArray()
        try {
            query(filesUri, "($likes OR ${MediaStore.Files.FileColumns.SIZE}=0) AND ${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL",
                args, "${MediaStore.Files.FileColumns.SIZE} DESC", null) { c ->
                val item = c.toItem()
                count++; bytes += item.size
                if (items.size < shown) items += item
            }
        } catch (e: SecurityException) { }
        JunkScan(items, count, bytes)
    }

    suspend fun images(limit: Int = 3000): List<MediaItem> = withContext(Dispatchers.IO) {
        val out = mutableListOf<MediaItem>()
        try {
            query(filesUri, "${MediaStore.Files.FileColumns.MEDIA_TYPE}=1 AND ${MediaStore.Files.FileColumns.SIZE}>0",
                null, "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC", limit) { c -> out += c.toItem() }
        } catch (e: SecurityException) { }
        out
    }

    /**
     * hash and sharpness are both null when no thumbnail was loaded or its analysis threw.
     */
    private class Row(val item: MediaItem, val hash: Long?, val sharpness: Double?)

    suspend fun analyzeImages(
        images: List<MediaItem>,
        onProgress: (done: Int, total: Int) -> Unit,
    ): ImageAnalysisResult = coroutineScope {
        val gate = Semaphore(2) // at most two images are processed at once
        val lock = Any()
        var done = 0
        /**
         * One coroutine is started per image up front; the semaphore, not the number of
         * coroutines, bounds the work in flight.
         */
        val rows = images.map { item ->
            async(Dispatchers.Default) {
                gate.withPermit {
                    // Checked after the permit is acquired, so images still waiting for a permit
                    // stop once the scan is cancelled.
                    ensureActive()
                    val row = try {
                        val t = thumbs.load(item.uri)
                        if (t == null) {
                            Row(item, null, null)
                        } else {
                            // The hash is taken from a 9 by 8 downsample of the thumbnail, while
                            // sharpness uses the full thumbnail pixels.
                            val hash = Analysis.dHash(Analysis.downsample(t.px, t.w, t.h, 9, 8))
                            Row(item, hash, Analysis.laplacianVariance(t.px, t.w, t.h))
                        }
                    } catch (e: CancellationException) {
                        throw e // respect structured cancellation; never fold into data
                    } catch (e: Exception) {
                        Row(item, null, null) // one bad image must not abort the scan
                    }
                    // done is shared by coroutines on several threads, so it is updated under the
                    // lock; with 45 images progress is reported at 20, 40 and 45, and onProgress
                    // runs on a worker thread.
                    synchronized(lock) {
                        done++
                        if (done % 20 == 0 || done == images.size) onProgress(done, images.size)
                    }
                    row
                }
            }
        }.awaitAll()

        /**
         * Images without a hash take no part in similarity grouping.
         */
        val hashed = rows.filter { it.hash != null }
        val exact = HashSet<Long>()
        val groups = withContext(Dispatchers.IO) {
            // groupSimilar returns index lists into hashed, which are mapped back to their rows
            // here.
            Analysis.groupSimilar(hashed.map { it.hash!! }.toLongArray(), 4).map { memberIdx ->
                val members = memberIdx.map { hashed[it] }
                    // Largest first; equal sizes ordered oldest first.
                    .sortedWith(compareByDescending<Row> { it.item.size }.thenBy { it.item.dateModifiedSec })
                // Checks cancellation between groups; the check inside the hasher lambda also
                // stops a group partway through its content hashing.
                ensureActive()
                val byId = members.associate { it.item.id to it.item }
                // Content hashes are computed only on demand through this lambda, keyed by id via
                // byId; a missing id yields null.
                val exactIds = Analysis.exactCopies(members.map { it.item.id to it.item.size }) { id ->
                    ensureActive()
                    byId[id]?.let { hasher.sha256(it.uri, it.size) }
                }
                exact += exactIds
                SimilarGroup(members.map { it.item }, exactIds)
            }.sortedByDescending { it.reclaimable }
        }

        ImageAnalysisResult(
            scanned = images.size,
            similar = groups,
            blurry = rows.filter { (it.sharpness ?: Double.MAX_VALUE) < BLUR_THRESHOLD }.map { it.item },
            screenshots = images.filter {
                val folder = it.folder.orEmpty()
                // Example: folder "Pictures/Screenshots/" matches the first test, and a file named
                // "screenshot_1.png" in any folder matches the second; both ignore case.
                folder.contains("screenshot", true) || it.name.startsWith("Screenshot", true)
            },
            exactDuplicateIds = exact,
        )
    }

    fun deleteRequest(items: List<MediaItem>): Pair<IntentSender, Boolean> {
        // Media goes to the Trash; other kinds use a plain delete request. Requires API 30.
        val uris = items.map { it.uri }
        // all() is true for an empty list, which therefore takes the trash branch.
        val mediaOnly = items.all {
            it.category == FileCategory.IMAGES || it.category == FileCategory.VIDEOS || it.category == FileCategory.AUDIO
        }
        return if (mediaOnly) {
            // The Boolean in the result is true when the request moves items to the trash and
            // false when it deletes them.
            MediaStore.createTrashRequest(resolver, uris, true).intentSender to true
        } else {
            MediaStore.createDeleteRequest(resolver, uris).intentSender to false
        }
    }

    /**
     * Deletes the items directly, one by one, skipping those that fail;
     * returns how many were removed.
     */
    fun deleteNonMedia(items: List<MediaItem>): Int {
        var deleted = 0
        for (item in items) {
            try {
                // Only a positive row count is counted; the listed exceptions skip the item, and
                // other exceptions reach the caller.
                if (resolver.delete(item.uri, null, null) > 0) deleted++
            } catch (e: SecurityException) {
            } catch (e: IllegalArgumentException) {
            }
        }
        return deleted
    }

    class LegacyDelete(
        val deleted: Int,
        val failed: Int,
        val pendingConsent: IntentSender?,
        val remaining: List<MediaItem>,
    )

    /**
     * Deletes the items directly, one by one. On API 29 a
     * RecoverableSecurityException stops the loop and returns the consent
     * sender together with the items still to delete; other failures are
     * counted as failed.
     */
    fun legacyDelete(items: List<MediaItem>): LegacyDelete {
        var deleted = 0
        var failed = 0
        /**
         * The index is kept so the unprocessed tail can be returned when consent is needed.
         */
        for ((i, item) in items.withIndex()) {
            try {
                if (resolver.delete(item.uri, null, null) > 0) deleted++ else failed++
            } catch (e: SecurityException) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
                    // drop(i) keeps the item that raised the exception, so it is retried after the
                    // user grants consent.
                    return LegacyDelete(deleted, failed, e.userAction.actionIntent.intentSender, items.drop(i))
                }
                // On other API levels, or for a plain SecurityException, the item is counted as
                // failed and the loop continues.
                failed++
            }
        }
        return LegacyDelete(deleted, failed, null, emptyList())
    }

    companion object {
        /** Laplacian variance below this flags an image as blurry. */
        const val BLUR_THRESHOLD = 35.0
    }
}
