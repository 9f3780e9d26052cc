package utils

import android.media.MediaExtractor
import android.media.MediaFormat
import video.compress.Transcoder

/** Reads a video's frame rate: as the container states it, or counted from its frame times. */
object Probe {
    /** The stated frame rate, 0 when the container gives none. */
    fun readFrameRate(source: Transcoder.TranscodeSource): Int = withVideoTrack(source) { ex, format ->
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 0
    } ?: 0

    /** Frames per second over the first second of samples (or all of them if the video is shorter). */
    fun estimateFrameRate(source: Transcoder.TranscodeSource): Double = withVideoTrack(source) { ex, _ ->
        var frames = 0
        val first = ex.sampleTime
        var last = first
        while (ex.sampleTime >= 0 && ex.sampleTime - first < 1_000_000L) {
            last = ex.sampleTime
            frames++
            ex.advance()
        }
        if (frames < 2 || last <= first) 0.0 else (frames - 1) * 1_000_000.0 / (last - first)
    } ?: 0.0

    private fun <T> withVideoTrack(source: Transcoder.TranscodeSource, read: (MediaExtractor, MediaFormat) -> T): T? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(source.path)
            for (i in 0 until ex.trackCount) {
                val format = ex.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    ex.selectTrack(i)
                    return read(ex, format)
                }
            }
            return null
        } finally {
            ex.release()
        }
    }
}
