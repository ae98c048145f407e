package app.elravia.elravia.data.online

import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream

/**
 * Builds the download choices for the page at [pageUrl]: M4A (copied as-is or encoded to
 * AAC), MP3 and, when a FLAC encoder is available, FLAC.
 */
suspend fun buildOptions(pageUrl: String, force: Boolean): List<Downloads.Option> {
    val info = OnlineRepository.streamInfo(pageUrl, force)
    // A non-positive duration becomes 0, which zeroes every size estimate and turns off the
    // length-based bitrate.
    val dur = if (info.duration > 0) info.duration else 0L
    val audio = info.audioStreams.filter { it.isUrl }
    val progressive = audio.filter {
        it.deliveryMethod == org.schabi.newpipe.extractor.stream.DeliveryMethod.PROGRESSIVE_HTTP
    }
    val streams = progressive.ifEmpty {
        // No progressive stream: take anything that is not HLS or SmoothStreaming.
        audio.filter {
            it.deliveryMethod != org.schabi.newpipe.extractor.stream.DeliveryMethod.HLS &&
                it.deliveryMethod != org.schabi.newpipe.extractor.stream.DeliveryMethod.SS
        }
    }
    val m4a = streams.filter { it.format == MediaFormat.M4A }
    val opus = streams.filter {
        it.format == MediaFormat.WEBMA_OPUS || it.format == MediaFormat.WEBMA || it.format == MediaFormat.OPUS
    }
    // Example: 4,000,000 bytes over 250 s gives 4,000,000 × 8 / 1000 / 250 = 128 kbps.
    fun kbps(s: org.schabi.newpipe.extractor.stream.AudioStream): Int = when {
        s.averageBitrate > 0 -> s.averageBitrate
        // Derive the bitrate from the stream's byte length and the duration.
        (s.itagItem?.contentLength ?: 0L) > 0L && dur > 0 ->
            ((s.itagItem!!.contentLength * 8 / 1000) / dur).toInt().coerceAtLeast(1)
        // Bitrate unknown: assume 128 kbps.
        else -> 128
    }
    // Exact byte size of a stream when known, otherwise estimated from its bitrate.
    fun bytes(s: org.schabi.newpipe.extractor.stream.AudioStream): Long =
        s.itagItem?.contentLength?.takeIf { it > 0 } ?: kbps(s) * dur * 1000 / 8
    // Estimated bytes, e.g. 192 kbps for 200 s gives 192 × 200 × 1000 / 8 = 4,800,000.
    fun size(kb: Int) = kb * dur * 1000 / 8
    // Highest-bitrate AAC or Opus stream; every encoded option starts from it.
    val source = (m4a + opus).maxByOrNull { kbps(it) } ?: return emptyList()
    val bestM4a = m4a.maxByOrNull { kbps(it) }
    val lowM4a = m4a.minByOrNull { kbps(it) }
    // Copies [kept] untouched when it exists and fits the tier (at most 64 kbps for LOW);
    // otherwise encodes [source] to AAC at [kb].
    fun m4aOpt(kept: AudioStream?, kb: Int, tier: Downloads.Tier, universal: Boolean): Downloads.Option {
        // For LOW, a kept stream above 64 kbps is not copied; source is encoded at kb instead.
        return if (kept != null && kbps(kept) <= (if (tier == Downloads.Tier.LOW) 64 else Int.MAX_VALUE)) {
            Downloads.Option(tier, "M4A", kbps(kept), "m4a", "audio/mp4", kept.content, bytes(kept), universal = universal, pageUrl = pageUrl, mode = Downloads.Mode.COPY, sourceBytes = bytes(kept), sourceSeconds = dur)
        } else {
            Downloads.Option(tier, "M4A", kb, "m4a", "audio/mp4", source.content, size(kb), universal = universal, pageUrl = pageUrl, mode = Downloads.Mode.AAC, sourceBytes = bytes(source), sourceSeconds = dur)
        }
    }
    fun mp3(kb: Int, tier: Downloads.Tier): Downloads.Option {
        return Downloads.Option(tier, "MP3", kb, "mp3", "audio/mpeg", source.content, size(kb), pageUrl = pageUrl, mode = Downloads.Mode.MP3, sourceBytes = bytes(source), sourceSeconds = dur)
    }
    val kbArr = ArrayList<Downloads.Option>()
    // The HIGH M4A row must stay first, because the low-row check compares against kbArr.first().
    kbArr.add(m4aOpt(bestM4a, 128, Downloads.Tier.HIGH, true))
    kbArr.add(mp3(192, Downloads.Tier.MEDIUM))
    val low = m4aOpt(lowM4a, 48, Downloads.Tier.LOW, false)
    // Skip the low row when it would copy the same stream as the first row.
    if (low.mode != Downloads.Mode.COPY || low.url != kbArr.first().url) kbArr.add(low)
    kbArr.add(mp3(320, Downloads.Tier.HIGH))
    if (AudioConvert.hasEncoder("audio/flac")) {
        // Bitrate 0 marks lossless; the size assumes 850 kbps, so 200 s estimates 21,250,000
        // bytes.
        kbArr.add(Downloads.Option(Downloads.Tier.HIGH, "FLAC", 0, "flac", "audio/flac", source.content, size(850), pageUrl = pageUrl, mode = Downloads.Mode.FLAC, sourceBytes = bytes(source), sourceSeconds = dur))
    }
    return kbArr
}
