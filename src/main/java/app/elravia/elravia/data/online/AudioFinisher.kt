package app.elravia.elravia.data.online

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Converts a downloaded source into the requested format, embeds the tags and cover art,
 * and prepares cover images.
 */
object AudioFinisher {

    private const val COVER_MAX = 1200

    /** Last failure message ("Type: message"), cleared at the start of each job. */
    @Volatile var lastError: String? = null

    /** LRC text with timestamps when the lyrics are synced, otherwise the plain lines. */
    fun lrc(l: Lyrics): String =
        if (l.synced) l.lines.joinToString("\n") {
            // Centiseconds: 83450 ms gives cs 8345, written as [01:23.45]. Minutes are not wrapped
            // at 60.
            val cs = it.timeMs / 10
            String.format(Locale.US, "[%02d:%02d.%02d]%s", cs / 6000, cs / 100 % 60, cs % 100, it.text)
        } else l.lines.joinToString("\n") { it.text }

    /**
     * Decode the source image, center-crop it to a square, cap it at [COVER_MAX] and
     * re-encode it as JPEG into [out]. Returns false if the image can't be decoded.
     */
    fun prepareCover(bytes: ByteArray, out: File): Boolean = prepareCoverSized(bytes, out, false) > 0

    /**
     * [prepareCover] that also reports the edge of the written square (0 = failed).
     * With [letterboxed], a tall-enough source is first narrowed to its centred 16:9 band
     * before the square is cut out.
     */
    fun prepareCoverSized(bytes: ByteArray, out: File, letterboxed: Boolean): Int {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return 0
        var sample = 1
        // Doubles the sample only while the next power of two keeps the short edge at or above
        // COVER_MAX. For 5000x4000, sample 2 decodes 2500x2000, and the final scale brings it to
        // 1200.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= COVER_MAX) sample *= 2
        val len = bytes.size
        val full = BitmapFactory.decodeByteArray(
            bytes, 0, len, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return 0
        val w = full.width
        var contentY = 0
        // Height above 70% of the width counts as having bars around a 16:9 picture.
        val barsPresent = letterboxed && full.height * 100 / w > 70
        val cropH =
            if (barsPresent) {
                val h169 = w * 9 / 16
                // For a 1280-wide source the band is 720 high, and for 1280x1280 contentY is 280.
                contentY = (full.height - h169) / 2
                h169
            } else full.height
        val side = minOf(w, cropH)
        if (side <= 0) {
            return 0
        }
        val cropSrc = Bitmap.createBitmap(full, (w - side) / 2, contentY + (cropH - side) / 2, side, side)
        val scaled =
            if (cropSrc.width > COVER_MAX) Bitmap.createScaledBitmap(cropSrc, COVER_MAX, COVER_MAX, true)
            else cropSrc
        FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // A failed compress can leave an empty file, which is reported as 0.
        return if (out.length() > 0) scaled.width else 0
    }

    class Tags(
        val title: String,
        val artist: String,
        val album: String,
        val year: Int,
        val track: Int,
        val lyrics: String?,
    )

    fun run(
        src: File,
        cover: File?,
        out: File,
        o: Downloads.Option,
        tags: Tags,
        isCancelled: () -> Boolean,
        progress: (Int) -> Unit,
    ): Boolean = try {
        lastError = null
        /**
         * Clamped to 1 so the division in onProgress never divides by zero when seconds is 0.
         */
        val clip = (o.sourceSeconds * 1_000_000L).coerceAtLeast(1)
        var lastPct = -1
        val onProgress: (Long) -> Unit = { pos ->
            val pct = ((pos * 100 / clip).toInt()).coerceIn(0, 99)
            if (pct != lastPct) { lastPct = pct; progress(pct) }
        }
        /**
         * Deleted first so a stale file can't pass the length checks below.
         */
        out.delete()
        when (o.mode) {
            Downloads.Mode.COPY -> src.copyTo(out, overwrite = true)
            Downloads.Mode.AAC -> AudioConvert.toAac(src, out, o.kbps, isCancelled, onProgress)
            Downloads.Mode.MP3 -> Mp3Encoder.encode(src, out, o.kbps, isCancelled, onProgress)
            Downloads.Mode.FLAC -> AudioConvert.toFlac(src, out, isCancelled, onProgress)
        }
        if (!isCancelled() && out.length() > 0) {
            // Embed the known tags and, if available, the cover art; a tagging failure is only logged.
            val art = if (cover != null && cover.length() > 0) runCatching { cover.readBytes() }.getOrNull() else null
            runCatching {
                AudioTags.write(
                    out,
                    AudioTags.Tags(
                        tags.title, tags.artist, art,
                        tags.album, tags.year, tags.track, tags.lyrics,
                    ),
                )
            }.onFailure { android.util.Log.w("AudioFinisher", "Tagging failed: $it") }
        }
        /**
         * A cancel after conversion still yields false, even though the file remains.
         */
        !isCancelled() && out.length() > 0
    } catch (t: Throwable) {
        out.delete()
        // Errors thrown during cancellation are not recorded in lastError.
        if (!isCancelled()) {
            android.util.Log.w("AudioFinisher", "Conversion failed", t)
            lastError = "${t.javaClass.simpleName}: ${t.message.orEmpty().take(300)}"
        }
        false
    }
}
