package app.dorvolio.cleaner.data

import android.content.Context
import android.provider.MediaStore
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.VideoQuality
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.TreeMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.encode.H264FixedRateControl
import org.jcodec.common.Codec
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Size
import org.jcodec.containers.mp4.MP4TrackType
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.containers.mp4.demuxer.MP4DemuxerTrack
import org.jcodec.containers.mp4.muxer.MP4Muxer
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack
import org.jcodec.scale.LanczosResampler

/**
 * Saves a smaller copy of a video (H.264 with JCodec, scaled to the preset's height) as a new MediaStore
 * video; the original is never touched.
 */
class VideoCompressor(private val context: Context) {

    suspend fun compress(item: MediaItem, q: VideoQuality, onProgress: (Float) -> Unit): CompressionResult = withContext(Dispatchers.IO) {
        val input = File.createTempFile("video", ".mp4", context.cacheDir)
        val output = File.createTempFile("compressed", ".mp4", context.cacheDir)
        try {
            (context.contentResolver.openInputStream(item.uri) ?: throw IOException("Cannot read ${item.name}")).use { from ->
                input.outputStream().use { from.copyTo(it) }
            }
            val scope = coroutineContext
            transcodeMp4(input, output, item.name, q.maxHeight, q.bitrate, onProgress) { scope.ensureActive() }
            if (output.length() >= item.size) return@withContext CompressionResult(null, item.size, output.length(), "NOT_SMALLER")
            val uri = saveToMediaStore(
                context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                item.name.substringBeforeLast('.') + "_compressed.mp4", "video/mp4",
                item.relPath, setOf("DCIM", "Movies", "Pictures"), "Movies/",
            ) { out -> output.inputStream().use { it.copyTo(out) } }
            CompressionResult(uri, item.size, output.length(), null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CompressionResult(null, item.size, 0L, e.message ?: e.javaClass.simpleName)
        } finally {
            input.delete()
            output.delete()
        }
    }
}

/**
 * Re-encodes the H.264 video track of an MP4 with JCodec (scaled down to at most [maxHeight] lines, roughly
 * [bitrate] bits/s) and copies the audio track(s) unchanged. Throws IOException, naming [name], for input JCodec can't handle.
 */
private fun transcodeMp4(input: File, output: File, name: String, maxHeight: Int, bitrate: Int, onProgress: (Float) -> Unit, checkActive: () -> Unit) {
    require(maxHeight >= 16 && bitrate > 0) { "maxHeight=$maxHeight bitrate=$bitrate" }
    try {
        NIOUtils.readableChannel(input).use { inCh ->
            val demuxer = MP4Demuxer.createMP4Demuxer(inCh)
            val video = demuxer.videoTracks.firstOrNull() as AbstractMP4DemuxerTrack? ?: throw IOException("no video track")
            val meta = video.meta
            if (meta.codec != Codec.H264) throw IOException("unsupported video codec ${video.fourcc}")
            val src = meta.videoCodecMeta?.size ?: throw IOException("no video size")
            val total = video.frameCount.toInt()
            if (total <= 0 || src.width <= 0 || src.height <= 0) throw IOException("empty video track")
            val outH = minOf(maxHeight, src.height) and 1.inv()
            val outW = maxOf(2, (src.width.toDouble() * outH / src.height).roundToInt() and 1.inv())
            val fps = if (meta.totalDuration > 0) total / meta.totalDuration else 30.0
            val mbs = ((outW + 15) / 16) * ((outH + 15) / 16)
            // H264FixedRateControl keeps a running balance of (bitsPerMb - actual bits) per macroblock and moves QP
            // within 12..30 (+4 on P frames), so low targets are floored by QP ~30.
            val encoder = H264Encoder(H264FixedRateControl((bitrate / fps / mbs).toInt().coerceIn(20, 2000)))
            val decoder = H264Decoder()
            val decodeBuf = Picture.create((src.width + 15) and 15.inv(), (src.height + 15) and 15.inv(), ColorSpace.YUV444).data
            val scaler = if (outW == src.width && outH == src.height) null else LanczosResampler(src, Size(outW, outH))
            val encodeBuf = ByteBuffer.allocate(encoder.estimateBufferSize(Picture.create(outW, outH, ColorSpace.YUV420J)))
            onProgress(0f)
            NIOUtils.writableChannel(output).use { outCh ->
                val muxer = MP4Muxer.createMP4MuxerToChannel(outCh)
                val vOut = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(Size(outW, outH), ColorSpace.YUV420J))
                // Plain MP4DemuxerTrack = raw samples (the codec-aware track from MP4Demuxer would prepend ADTS headers to AAC).
                val audio = demuxer.audioTracks.map { t ->
                    val a = MP4DemuxerTrack(demuxer.movie, (t as AbstractMP4DemuxerTrack).box, inCh)
                    val out = muxer.addTrack(MP4MuxerTrack(muxer.nextTrackId, MP4TrackType.SOUND))
                    a.sampleEntries.forEach { out.addSampleEntry(it) } // same stsd entry (e.g. mp4a + esds) as the source
                    a to out
                }
                val nextAudio = audio.map { it.first.nextFrame() }.toMutableList()
                fun copyAudio(until: Double) = audio.forEachIndexed { i, (a, out) ->
                    while (nextAudio[i]?.let { it.ptsD <= until } == true) { out.addFrame(nextAudio[i]); nextAudio[i] = a.nextFrame() }
                }
                // Frames come out of the decoder in decode order; reorder by pts (B-frame sources) before encoding.
                val pending = TreeMap<Long, Pair<Picture, Long>>()
                var done = 0
                fun emit() {
                    val (pts, entry) = pending.pollFirstEntry()
                    val (pic, duration) = entry
                    copyAudio(pts.toDouble() / video.timescale) // interleave audio up to this video frame
                    encodeBuf.clear()
                    val frame = encoder.encodeFrame(pic, encodeBuf) // Annex B; the muxer track converts to length-prefixed + avcC
                    vOut.addFrame(Packet.createPacket(NIOUtils.clone(frame.data), pts, video.timescale.toInt(), duration,
                        done.toLong(), if (frame.isKeyFrame) Packet.FrameType.KEY else Packet.FrameType.INTER, null))
                    onProgress(++done / total.toFloat())
                }
                while (true) {
                    checkActive()
                    val packet = video.nextFrame() ?: break
                    val decoded = decoder.decodeFrame(packet.data, decodeBuf) // nextFrame() already gives Annex B, SPS/PPS before IDR
                        ?: throw IOException("cannot decode video frame ${packet.frameNo}")
                    if (decoded.color != ColorSpace.YUV420J && decoded.color != ColorSpace.YUV420)
                        throw IOException("unsupported pixel format ${decoded.color}")
                    // Resampler works on the planes of the cropped picture (1080p decodes as 1088 rows + crop); encoder needs YUV420J.
                    val planes = if (scaler == null) decoded.cloneCropped().data else
                        Picture.create(outW, outH, ColorSpace.YUV420J).also { scaler.resample(decoded.cropped(), it) }.data
                    pending[packet.pts] = Picture.createPicture(outW, outH, planes, ColorSpace.YUV420J) to packet.duration
                    if (pending.size > 8) emit()
                }
                while (pending.isNotEmpty()) { checkActive(); emit() }
                if (done < total) throw IOException("truncated input: $done of $total video frames readable")
                copyAudio(Double.MAX_VALUE)
                val movie = muxer.finalizeHeader()
                // Keep the source rotation (tkhd matrix), e.g. portrait phone videos.
                video.box.trackHeader.matrix?.copyInto(movie.tracks.first { it.isVideo }.trackHeader.matrix)
                muxer.storeHeader(movie)
            }
        }
        onProgress(1f)
    } catch (e: Throwable) {
        output.delete()
        throw when (e) {
            is CancellationException -> e
            is IOException -> IOException("Cannot transcode $name: ${e.message}", e)
            // JCodec signals corrupt input with arbitrary runtime exceptions, or OOM for bogus box/sample sizes.
            is Exception, is OutOfMemoryError, is StackOverflowError -> IOException("Cannot transcode $name: $e", e)
            else -> e
        }
    }
}
