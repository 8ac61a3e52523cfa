/*
 * Remuxes chosen tracks of a media file into a new MP4 with MediaExtractor and MediaMuxer, copying
 * the encoded samples as they are, so no decoder or encoder is involved. A single buffer, sized to
 * the largest KEY_MAX_INPUT_SIZE of the chosen tracks, is reused for every sample.
 */
package com.dravanex.downloaderfortriller.util

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

class AudioExtractor {

    /**
     * Copies the audio and/or video tracks of srcPath into dstPath without re-encoding. startMs and
     * endMs bound the copied part; -1 for either means from the start or up to the end.
     */
    @SuppressLint("WrongConstant")
    fun genVideoUsingMuxer(srcPath: String, dstPath: String, startMs: Int, endMs: Int, useAudio: Boolean, useVideo: Boolean) {
        val extractor = MediaExtractor()
        extractor.setDataSource(srcPath)
        val muxer = MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Maps source track index to muxer track index. The two numberings differ once tracks are
        // skipped: audio at source index 1 becomes muxer track 0 when video is left out.
        val indexMap = HashMap<Int, Int>()
        var bufferSize = -1
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            // Tracks with no MIME type are skipped.
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if ((useAudio && mime.startsWith("audio/")) || (useVideo && mime.startsWith("video/"))) {
                extractor.selectTrack(i)
                indexMap[i] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
            }
        }
        if (bufferSize < 0) bufferSize = DEFAULT_BUFFER_SIZE
        // Times are in microseconds, so startMs 2500 seeks to 2,500,000 µs and lands on the
        // closest sync sample, which may lie before or after it. A startMs of 0 or -1 starts at
        // the beginning.
        if (startMs > 0) extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val buffer = ByteBuffer.allocate(bufferSize)
        val info = MediaCodec.BufferInfo()
        try {
            muxer.start()
            while (true) {
                info.offset = 0
                // readSampleData returns a negative size once all selected tracks are exhausted,
                // which ends the loop.
                info.size = extractor.readSampleData(buffer, 0)
                if (info.size < 0) break
                info.presentationTimeUs = extractor.sampleTime
                // The first sample past the end stops the copy for every track. With endMs 3000,
                // the first sample later than 3,000,000 µs stops it; an endMs of 0 or -1 copies to
                // the end.
                if (endMs > 0 && info.presentationTimeUs > endMs * 1000L) break
                info.flags = extractor.sampleFlags
                // Every sample comes from a selected track, and each selected track was put in
                // indexMap.
                muxer.writeSampleData(indexMap[extractor.sampleTrackIndex]!!, buffer, info)
                extractor.advance()
            }
            // Reached only when the loop ends normally; the releases in finally run either way.
            muxer.stop()
        } finally {
            muxer.release()
            extractor.release()
        }
    }

    companion object {
        /**
         * 1,048,576 bytes, used when no selected track declares KEY_MAX_INPUT_SIZE.
         */
        const val DEFAULT_BUFFER_SIZE = 1024 * 1024
    }
}
