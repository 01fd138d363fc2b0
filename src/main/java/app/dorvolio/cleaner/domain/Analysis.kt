package app.dorvolio.cleaner.domain

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

/**
 * Pure, deterministic decision helpers. They take raw values (luma arrays, hashes, paths,
 * sizes, timestamps) and return decisions without doing any I/O themselves.
 */
object Analysis {

    // ---- Duplicate photos: perceptual difference hash (dHash) -----------------

    /**
     * Difference hash. Given a `(w + 1) * h` row-major grayscale luma array (so each
     * row yields [w] horizontal pixel differences), set bit `i` when the pixel is brighter
     * than its right neighbour. With the default 8x9 input this produces a 64-bit hash.
     */
    fun dHash(gray: IntArray, w: Int = 8, h: Int = 8): Long {
        require(gray.size == (w + 1) * h) { "expected ${(w + 1) * h} samples" }
        var hash = 0L
        var bit = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                val left = gray[y * (w + 1) + x]
                val right = gray[y * (w + 1) + x + 1]
                // Bits fill row by row, so with 8x8 bit 63 comes from the last row and the hash
                // can be negative. w * h must stay at or below 64, because Long shl uses only the
                // low 6 bits of the shift count.
                if (left > right) hash = hash or (1L shl bit)
                bit++
            }
        }
        return hash
    }

    /** Number of differing bits between two 64-bit hashes. */
    fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    /**
     * Blur detection: variance of the 4-neighbour Laplacian over a luma array. Sharp images
     * have strong edges (high variance); blurry ones are smooth (low variance). Returns
     * [Double.MAX_VALUE] for arrays too small to compute a border-excluded Laplacian.
     */
    fun laplacianVariance(gray: IntArray, w: Int, h: Int): Double {
        // This guard keeps count above zero for the division below. A 3x3 input has one interior
        // pixel, so it yields variance 0.
        if (w < 3 || h < 3) return Double.MAX_VALUE
        var sum = 0.0
        var sumSq = 0.0
        var count = 0
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                val lap = (-gray[i] * 4 +
                    gray[i - 1] + gray[i + 1] + gray[(y - 1) * w + x] + gray[(y + 1) * w + x]).toDouble()
                sum += lap
                sumSq += lap * lap
                count++
            }
        }
        val mean = sum / count
        // Population variance, computed as E[lap²] - mean².
        return sumSq / count - mean * mean
    }

    /**
     * Cluster hashes whose pairwise [hamming] distance is <= [maxDistance] into groups
     * (Union-Find over all pairs). Returns only clusters with more than one member, each as a
     * list of input indices.
     */
    fun groupSimilar(hashes: LongArray, maxDistance: Int = 5): List<List<Int>> {
        val n = hashes.size
        val parent = IntArray(n) { it }

        fun find(x0: Int): Int {
            var x = x0
            while (parent[x] != x) x = parent[x]
            var y = x0
            while (parent[y] != x) { val next = parent[y]; parent[y] = x; y = next }
            return x
        }

        for (i in 0 until n) {
            for (j in i + 1 until n) {
                if (hamming(hashes[i], hashes[j]) <= maxDistance) {
                    val ri = find(i); val rj = find(j)
                    // Joining is transitive: a~b and b~c put a and c in one group even when a and
                    // c differ by more than maxDistance.
                    if (ri != rj) parent[ri] = rj
                }
            }
        }

        val buckets = LinkedHashMap<Int, MutableList<Int>>()
        // LinkedHashMap orders groups by their lowest index, and each group's indices come out
        // ascending.
        for (i in 0 until n) buckets.getOrPut(find(i)) { mutableListOf() }.add(i)
        return buckets.values.filter { it.size > 1 }
    }

    // ---- Shared helpers: grayscale resample + time windows + exact-bytes guard ---

    /**
     * Area-average a grayscale raster from `src` (w x h) to a (tw x th) raster, row-major.
     * Can reduce a luma plane down to the small base signal expected by [dHash].
     */
    fun downsample(src: IntArray, w: Int, h: Int, tw: Int, th: Int): IntArray {
        val out = IntArray(tw * th)
        for (dy in 0 until th) {
            // Each cell takes rows [y0, y1). With h = 10 and th = 3 the row ranges are 0-3, 3-6
            // and 6-10. When upscaling, max(y0 + 1, …) keeps at least one source row per cell.
            val y0 = dy * h / th
            val y1 = max(y0 + 1, (dy + 1) * h / th)
            for (dx in 0 until tw) {
                val x0 = dx * w / tw
                val x1 = max(x0 + 1, (dx + 1) * w / tw)
                var sum = 0L; var count = 0
                for (y in y0 until y1.coerceAtMost(h)) {
                    for (x in x0 until x1.coerceAtMost(w)) {
                        sum += src[y * w + x]; count++
                    }
                }
                // Integer division truncates the average.
                out[dy * tw + dx] = if (count == 0) 0 else (sum / count).toInt()
            }
        }
        return out
    }

    /** Lower bound (epoch ms) of a network window [period], relative to [nowMs]. */
    fun periodStart(period: NetworkPeriod, nowMs: Long, tz: TimeZone = TimeZone.getDefault()): Long = when (period) {
        NetworkPeriod.LAST_24H -> nowMs - 24L * 3_600_000L
        // A fixed 720-hour span, not a calendar month, so DST shifts are not applied.
        NetworkPeriod.LAST_30D -> nowMs - 30L * 24L * 3_600_000L
        NetworkPeriod.THIS_MONTH -> {
            // The month start is local midnight on the 1st in tz, so the result depends on the
            // zone.
            val cal = Calendar.getInstance(tz)
            cal.timeInMillis = nowMs
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            cal.timeInMillis
        }
    }

    /**
     * Given (id, sizeBytes) pairs, lazily hash the ones that share a size with another member and
     * return the ids whose (size, SHA-256) was already seen for an earlier member. Members with a
     * unique size are skipped without hashing. [sha256] returns null when the content is
     * unreadable; such ids are never returned.
     */
    fun exactCopies(
        members: List<Pair<Long, Long>>,
        sha256: (id: Long) -> String?,
    ): Set<Long> {
        val seen = HashSet<Pair<Long, String>>()
        val out = LinkedHashSet<Long>()
        // Sizes are counted before any hashing, so an unreadable member still makes its size look
        // shared.
        val sizeCounts = members.groupingBy { it.second }.eachCount()
        for ((id, size) in members) {
            if ((sizeCounts[size] ?: 0) < 2) continue
            val hash = sha256(id) ?: continue
            val key = size to hash
            // The first member with a given (size, hash) is kept; only later ones are returned, in
            // input order.
            if (!seen.add(key)) out.add(id)
        }
        return out
    }

    /** Which of the two WhatsApp media buckets a file falls in. */
    enum class WaKind { RECEIVED, SENT }

    /**
     * The WhatsApp media bucket a file lives in, or null if it isn't in one. `WhatsApp/Media/…` holds
     * both received media (`WhatsApp Images` / `WhatsApp Video`) and sent media (`…/Sent`).
     * Only the `WhatsApp` / `WhatsApp Business` roots count, and paths with any dot-prefixed
     * segment are skipped. The last `Media` segment in the path is the one examined.
     */
    fun whatsAppKind(path: String?, category: FileCategory): WaKind? {
        if (path == null) return null
        val wanted = when (category) {
            FileCategory.IMAGES -> listOf("WhatsApp Images", "WhatsApp Business Images")
            FileCategory.VIDEOS -> listOf("WhatsApp Video", "WhatsApp Business Video")
            else -> return null
        }
        val segs = path.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        // A dot-prefixed segment anywhere, including one above the WhatsApp root, rules the path
        // out.
        if (segs.any { it.startsWith(".") }) return null
        // The last Media segment is used, so the root check applies to the nearest WhatsApp
        // folder. Media at index 0 has no parent to test, hence the < 1 check.
        val mediaIdx = segs.indexOfLast { it.equals("Media", ignoreCase = true) }
        if (mediaIdx < 1) return null
        val root = segs[mediaIdx - 1]
        if (!root.equals("WhatsApp", ignoreCase = true) && !root.equals("WhatsApp Business", ignoreCase = true)) return null
        val dirName = segs.getOrNull(mediaIdx + 1) ?: return null
        if (wanted.none { it.equals(dirName, ignoreCase = true) }) return null
        // Sent may sit at any depth below the bucket folder; every other file under the bucket
        // counts as received.
        return if (segs.drop(mediaIdx + 2).any { it.equals("Sent", ignoreCase = true) }) WaKind.SENT else WaKind.RECEIVED
    }

    // ---- File categorisation ---------------------------------------------------

    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "heic", "heif", "webp", "gif", "bmp", "dng", "avif")
    private val VIDEO_EXT = setOf("mp4", "mkv", "mov", "3gp", "webm", "avi", "m4v")
    private val AUDIO_EXT = setOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus")
    private val ARCHIVE_EXT = setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "iso")
    private val DOC_EXT = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "epub", "odt", "rtf")
    private val JUNK_EXT = setOf("tmp", "temp", "log", "bak", "old", "cache", "thumbdata", "crdownload", "part")

    /**
     * Bucket a file by MIME type and extension. APK extensions always win; otherwise a media MIME
     * type decides, and media extensions are only consulted when the MIME type is empty or generic.
     */
    fun categoryOf(mime: String?, name: String): FileCategory {
        val ext = name.substringAfterLast('.', "").lowercase()
        val mime = mime.orEmpty()
        return when {
            // APK extensions are checked before MIME, so a .apk served as application/zip still
            // counts as an APK.
            ext == "apk" || ext == "xapk" || ext == "apks" -> FileCategory.APKS
            mime.startsWith("image/") -> FileCategory.IMAGES
            mime.startsWith("video/") -> FileCategory.VIDEOS
            mime.startsWith("audio/") -> FileCategory.AUDIO
            mime.isEmpty() || mime == "application/octet-stream" -> when {
                ext in IMAGE_EXT -> FileCategory.IMAGES
                ext in VIDEO_EXT -> FileCategory.VIDEOS
                ext in AUDIO_EXT -> FileCategory.AUDIO
                ext in ARCHIVE_EXT -> FileCategory.ARCHIVES
                mime.startsWith("text/") || "pdf" in mime || "document" in mime || "sheet" in mime ||
                    "presentation" in mime || "msword" in mime || ext in DOC_EXT -> FileCategory.DOCUMENTS
                else -> FileCategory.OTHER
            }
            // For a non-media, non-generic MIME type, an archive extension beats a document MIME
            // type.
            ext in ARCHIVE_EXT -> FileCategory.ARCHIVES
            mime.startsWith("text/") || "pdf" in mime || "document" in mime ||
                "sheet" in mime || "presentation" in mime || "msword" in mime || ext in DOC_EXT -> FileCategory.DOCUMENTS
            else -> FileCategory.OTHER
        }
    }

    /** True for files with a typical temporary/cache/log extension. */
    fun isJunkName(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in JUNK_EXT
    }

    // ---- Formatting ------------------------------------------------------------

    /** e.g. formatBytes(1_536) == "1.5 KB", formatBytes(52) == "52 B". */
    fun formatBytes(bytes: Long): String {
        // Negative input also takes this branch, for example "-5 B".
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = -1
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Locale.US keeps the decimal point independent of the device locale. For example, 153_600
        // gives "150 KB" and 1_048_576 gives "1.0 MB". Values past the TB range stay in TB.
        return String.format(Locale.US, if (value >= 100) "%.0f %s" else "%.1f %s", value, units[unit])
    }

    /** Whole-percent absolute change from [before] to [after]; 0 if before <= 0. */
    fun percentChange(before: Long, after: Long): Int {
        if (before <= 0) return 0
        val diff = abs(before - after)
        // The result can exceed 100: before 200 and after 500 give 150. Before 200 and after 50
        // give 75.
        return (diff * 100 / before).toInt()
    }

    /** Keep items whose modified time is at least [days] days old; days <= 0 keeps everything. */
    fun <T> olderThan(items: List<T>, days: Int, nowSec: Long, modifiedSec: (T) -> Long): List<T> {
        if (days <= 0) return items
        // The Long literal keeps days * 86_400 from overflowing Int. With days = 7 the cutoff is
        // nowSec - 604_800, and an item exactly at the cutoff is kept.
        val cutoff = nowSec - days * 86_400L
        return items.filter { modifiedSec(it) <= cutoff }
    }
}
