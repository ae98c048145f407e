package app.elravia.elravia.data.online

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Embeds tags and cover art into MP3, FLAC and MP4/M4A files.
 *
 * Embedding is a convenience: if the tags can't be written, [write] returns `false` and the
 * audio file is kept as it was.
 *
 * Implementation notes:
 *  - Tags are written to a temp file and renamed over the original ONLY on success.
 *  - For MP4 files whose `moov` is the LAST top-level box, `moov` is rewritten in place and the
 *    file is truncated to the new box end, so no full copy is made (see [writeMp4InPlace]).
 *  - [writeMp4] (the full-copy fallback) shifts the `stco`/`co64` chunk offsets by the size
 *    change of `moov` when `mdat` or `moof` follows it.
 *  - MP3: any existing ID3v2 tag is skipped and replaced by a fresh ID3v2.3 tag.
 */
object AudioTags {
    /**
     * A year or track of 0 means absent. The title is always written, even when blank.
     */
    class Tags(val title: String, val artist: String?, val cover: ByteArray?,
               val album: String? = null, val year: Int = 0, val track: Int = 0,
               val lyrics: String? = null)

    private val MP4_TYPES = setOf("m4a", "mp4", "m4b", "m4v", "mov")

    /** Files above this size are never duplicated by the full-copy fallback in [write]. */
    private const val MAX_COPY = 2L * 1024 * 1024 * 1024

    /** Writes [tags] into [file]. Returns true on success; false means the tags were not written. */
    fun write(file: File, tags: Tags): Boolean {
        val ext = file.extension.lowercase()
        if (ext in MP4_TYPES) {
            // Try rewriting moov in place first; this avoids duplicating the whole file.
            if (runCatching { writeMp4InPlace(file, tags) }.getOrDefault(false)) return true
        }
        // Full-copy fallback (MP3/FLAC, and MP4s the in-place path could not handle). Skipped for
        // files over the copy ceiling or when there isn't room for a temporary copy.
        if (file.length() > MAX_COPY || file.length() * 2 > (file.parentFile?.usableSpace ?: 0L) + file.length()) return false
        // The temp file sits next to the original, so the rename stays within one directory.
        val tmp = File(file.path + ".tag")
        val ok = runCatching {
            when (file.extension.lowercase()) {
                "mp3" -> writeId3(file, tmp, tags)
                "flac" -> writeFlac(file, tmp, tags)
                in MP4_TYPES -> writeMp4(file, tmp, tags)
                else -> false
            }
        }.getOrDefault(false)
        if (!ok) { tmp.delete(); return false }
        // If the rename fails, copy the temp file over the original instead.
        if (!tmp.renameTo(file)) { tmp.copyTo(file, overwrite = true); tmp.delete() }
        return true
    }

    // ── MP3: ID3v2.3 in front, audio copied through untouched ───────────────────
    private fun writeId3(src: File, dest: File, tags: Tags): Boolean {
        val start = FileInputStream(src).use { ins ->
            val h = ByteArray(10)
            if (ins.read(h) == 10 && String(h, 0, 3, Charsets.ISO_8859_1) == "ID3")
                // An ID3v2 header is 10 bytes, with the tag size stored syncsafe at offset 6 and
                // not counting the header. For example, size bytes 00 00 02 01 give 2*128+1 = 257,
                // so the audio starts at byte 267. A short read or a missing "ID3" marker means
                // copying starts at 0.
                10 + syncSafe(h, 6) else 0
        }
        FileOutputStream(dest).buffered().use { out ->
            out.write(id3(tags))
            FileInputStream(src).use { ins ->
                ins.skip(start.toLong())
                ins.copyTo(out, 64 * 1024)
            }
        }
        return true
    }

    internal fun id3(tags: Tags): ByteArray {
        val frames = ByteArrayOutputStream()
        fun frame(id: String, body: ByteArray) {
            DataOutputStream(frames).apply {
                write(id.toByteArray(Charsets.ISO_8859_1)); writeInt(body.size); writeShort(0); write(body)
            }
        }
        // The UTF_16 charset writes a big-endian byte-order mark first, which encoding 1 requires.
        // Text frames are not null-terminated.
        fun text(s: String) = byteArrayOf(1) + s.toByteArray(Charsets.UTF_16) // 1 = UTF-16 w/ BOM
        frame("TIT2", text(tags.title))
        if (!tags.artist.isNullOrBlank()) frame("TPE1", text(tags.artist))
        if (!tags.album.isNullOrBlank()) frame("TALB", text(tags.album))
        if (tags.year > 0) frame("TYER", text(tags.year.toString()))
        if (tags.track > 0) frame("TRCK", text(tags.track.toString()))
        frame("TENC", text("ElraVia"))
        if (!tags.lyrics.isNullOrBlank())
            // USLT: encoding(1=UTF-16) + "eng" + content descriptor(empty = BOM + 00 00) + text.
            frame("USLT", byteArrayOf(1) + "eng".toByteArray(Charsets.ISO_8859_1) +
                    byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0, 0) + tags.lyrics.toByteArray(Charsets.UTF_16))
        tags.cover?.let {
            // APIC layout: encoding 0, MIME string plus terminator, picture type 3, then an empty
            // description terminator. The MIME type is always image/jpeg, whatever the bytes are.
            frame("APIC", byteArrayOf(0) + "image/jpeg".toByteArray(Charsets.ISO_8859_1) +
                    byteArrayOf(0, 3, 0) + it) // 0=ISO-8859-1, type 3 = front cover, empty desc
        }
        val body = frames.toByteArray()
        val n = body.size
        // Header: "ID3", version 3, revision 0, no flags, then the frame size in syncsafe form (7
        // bits per byte, 28 bits at most). For example, n = 300 gives 00 00 02 2C. Frame sizes
        // inside the tag are plain 32-bit ints.
        val header = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0,
            ((n shr 21) and 0x7F).toByte(), ((n shr 14) and 0x7F).toByte(),
            ((n shr 7) and 0x7F).toByte(), (n and 0x7F).toByte())
        return header + body
    }

    // ── FLAC: comment block + picture block, audio frames copied untouched ──────
    private fun writeFlac(src: File, dest: File, tags: Tags): Boolean {
        BufferedInputStream(FileInputStream(src), 8192).use { ins ->
            val sig = ByteArray(4)
            if (ins.read(sig) != 4 || String(sig, Charsets.ISO_8859_1) != "fLaC") return false
            // Walk the metadata blocks, keeping STREAMINFO, dropping the others (replaced).
            var streamInfo: ByteArray? = null
            while (true) {
                val bh = ByteArray(4)
                if (ins.read(bh) != 4) return false
                // Block header: the top bit marks the last metadata block, the low 7 bits give the
                // type, and the next 3 bytes give a 24-bit big-endian body length.
                val last = bh[0].toInt() and 0x80 != 0
                val type = bh[0].toInt() and 0x7F
                val len = ((bh[1].toInt() and 0xFF) shl 16) or
                          ((bh[2].toInt() and 0xFF) shl 8) or (bh[3].toInt() and 0xFF)
                val body = ByteArray(len); var off = 0
                while (off < len) { val r = ins.read(body, off, len - off); if (r < 0) return false; off += r }
                // Only the first STREAMINFO is kept. Every other block, including any old
                // comments, pictures or seek tables, is dropped.
                if (type == 0 && streamInfo == null) streamInfo = body
                if (last) break
            }
            val si = streamInfo ?: return false

            // VORBIS_COMMENT body.
            val vendor = "ElraVia".toByteArray(Charsets.UTF_8)
            val comments = ArrayList<ByteArray>().apply {
                fun addC(k: String, v: String?) { if (!v.isNullOrBlank()) add(("$k=$v").toByteArray(Charsets.UTF_8)) }
                addC("TITLE", tags.title); addC("ARTIST", tags.artist); addC("ALBUM", tags.album)
                if (tags.year > 0) addC("DATE", tags.year.toString())
                if (tags.track > 0) addC("TRACKNUMBER", tags.track.toString())
                addC("LYRICS", tags.lyrics)
            }
            val vc = ByteArrayOutputStream().apply {
                write(le32(vendor.size)); write(vendor); write(le32(comments.size))
                comments.forEach { write(le32(it.size)); write(it) }
            }.toByteArray()

            // PICTURE body (type 3 front cover).
            val pic = tags.cover?.let {
                val mime = "image/jpeg".toByteArray(Charsets.ISO_8859_1)
                ByteArrayOutputStream().apply {
                    write(be32(3)); write(be32(mime.size)); write(mime); write(be32(0)) // type, mime, desc
                    write(be32(0)); write(be32(0)); write(be32(0)); write(be32(0))      // w,h,depth,colors
                    write(be32(it.size)); write(it)
                }.toByteArray()
            }

            dest.outputStream().buffered().use { out ->
                out.write("fLaC".toByteArray(Charsets.ISO_8859_1))
                out.write(metaBlock(0, last = false, si))                 // STREAMINFO not last
                out.write(metaBlock(4, last = pic == null, vc))           // VORBIS_COMMENT
                pic?.let { out.write(metaBlock(6, last = true, it)) }     // PICTURE
                // The stream now sits just past the last metadata block, so only audio frames
                // remain to copy.
                ins.copyTo(out, 64 * 1024)                                // audio frames
            }
        }
        return true
    }

    private fun le32(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
    private fun be32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    private fun metaBlock(type: Int, last: Boolean, data: ByteArray): ByteArray =
        byteArrayOf(((if (last) 0x80 else 0) or type).toByte(),
            (data.size shr 16).toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data
    private fun syncSafe(b: ByteArray, at: Int) =
        ((b[at].toInt() and 0x7F) shl 21) or ((b[at + 1].toInt() and 0x7F) shl 14) or
        ((b[at + 2].toInt() and 0x7F) shl 7) or (b[at + 3].toInt() and 0x7F)

    // ── MP4/M4A: rewrite moov/udta/meta/ilst ────────────────────────────────────
    //
    // ISO BMFF box header: 4-byte big-endian size at offset, 4 ASCII chars of type at offset+4
    // and, when size == 1, a 64-bit largesize at offset+8.

    /**
     * Copies [src] into [dest], replacing/adding its tags. Every box other than `moov` is
     * copied untouched; chunk offsets are shifted when `mdat`/`moof` follows `moov` and `moov`
     * changes size. This is the fallback for files the in-place path can't handle.
     */
    private fun writeMp4(src: File, dest: File, tags: Tags): Boolean {
        RandomAccessFile(src, "r").use { f ->
            val boxes = topLevel(f)
            val moovBox = boxes.firstOrNull { it.type == "moov" } ?: return false
            // The 64 MiB ceiling also keeps the toInt() size below safe.
            if (moovBox.size > 64L * 1024 * 1024) return false              // not plausible metadata
            val moov = ByteArray(moovBox.size.toInt())
            f.seek(moovBox.offset); f.readFully(moov)

            // When mdat or moof follows moov, its chunk offsets must be shifted by the change
            // in moov's size.
            val mdatAfter = boxes.any { (it.type == "mdat" || it.type == "moof") && it.offset > moovBox.offset }
            if (boxes.any { it.type == "moof" }) {
                val moof = boxes.first { it.type == "moof" }
                // With a base data offset, fragments address the file absolutely. Those positions
                // would move when moov is resized, and nothing here shifts them.
                if (fragmentsUseAbsoluteOffsets(f, moof)) return false
            }
            // An `sidx` before `moov` indexes data after it; resizing `moov` would leave its
            // offsets wrong, so such files are left untagged.
            if (boxes.any { it.type == "sidx" && it.offset < moovBox.offset }) return false
            val rebuilt = rebuildMoov(moov, moovBox.header, ilst(tags))
            val delta = rebuilt.size - moov.size
            // Offsets are patched only when media follows moov. If all media comes first, its
            // positions do not change. A positive delta means the tags grew.
            if (mdatAfter && delta != 0) shiftChunkOffsets(rebuilt, delta.toLong())
            FileOutputStream(dest).buffered(64 * 1024).use { out ->
                copyRange(f, out, 0, moovBox.offset)
                out.write(rebuilt)
                copyRange(f, out, moovBox.offset + moovBox.size, f.length())
            }
            return true
        }
    }

    /** Rewrites the tags without a full-file copy when `moov` is the file's LAST top-level box:
     *  its bytes are replaced and the file is truncated to the new box end, so nothing before it
     *  moves. Returns false for any other layout. */
    private fun writeMp4InPlace(file: File, tags: Tags): Boolean {
        RandomAccessFile(file, "rw").use { f ->
            val boxes = topLevel(f)
            val last = boxes.lastOrNull() ?: return false
            // moov must also reach exactly to the end of the file, so no trailing bytes would be
            // cut off by the truncate below.
            if (last.type != "moov" || last.offset + last.size != f.length()) return false  // not the last box
            if (last.size > 64L * 1024 * 1024) return false                                  // not plausible metadata
            if (boxes.any { it.type == "moof" }) return false                                // fragmented: use the fallback
            // moov is last on disk, so no media data follows it and no offsets need shifting.
            val moov = ByteArray(last.size.toInt())
            f.seek(last.offset); f.readFully(moov)
            val rebuilt = rebuildMoov(moov, last.header, ilst(tags))
            val end = f.length()
            try {
                f.seek(last.offset); f.write(rebuilt)
                // When the rebuilt moov is shorter, this drops the leftover old bytes. When it is
                // longer, the write above has already extended the file.
                f.setLength(last.offset + rebuilt.size)
            } catch (e: IOException) {
                // Put the original moov back so the file is kept as it was.
                f.seek(last.offset); f.write(moov); f.setLength(end)
                return false
            }
            return true
        }
    }

    private class Box(val type: String, val offset: Long, val size: Long, val header: Int)

    /**
     * Lists top-level boxes in file order. Size 1 means a 64-bit size follows with a 16-byte
     * header, and size 0 means the box runs to the end of the file. Parsing stops at the first box
     * that doesn't fit, so the list may cover only a prefix of the file.
     */
    private fun topLevel(raf: RandomAccessFile): List<Box> {
        val out = ArrayList<Box>()
        var off = 0L; val len = raf.length()
        while (off + 8 <= len) {
            raf.seek(off)
            var size = raf.readInt().toLong() and 0xFFFFFFFFL
            val type = ByteArray(4).also(raf::readFully).let { String(it, Charsets.ISO_8859_1) }
            var header = 8
            if (size == 1L) { size = raf.readLong(); header = 16 }
            if (size == 0L) size = len - off
            if (size < header || off + size > len) break
            out += Box(type, off, size, header)
            off += size
        }
        return out
    }

    private fun copyRange(raf: RandomAccessFile, out: BufferedOutputStream, from: Long, to: Long) {
        val buf = ByteArray(64 * 1024); var pos = from; raf.seek(from)
        while (pos < to) {
            val n = raf.read(buf, 0, minOf(buf.size.toLong(), to - pos).toInt()); if (n < 0) break
            out.write(buf, 0, n); pos += n
        }
    }

    /**
     * [header] skips moov's own header, which may be 8 or 16 bytes. The result always uses an
     * 8-byte header. All of the old udta is replaced, so anything else it held is not kept.
     */
    private fun rebuildMoov(moov: ByteArray, header: Int, ilst: ByteArray): ByteArray {
        val children = ByteArrayOutputStream()
        var off = header
        while (off + 8 <= moov.size) {
            val size = int(moov, off).toInt()
            if (size < 8 || off + size > moov.size) break
            val type = String(moov, off + 4, 4, Charsets.ISO_8859_1)
            if (type != "udta") children.write(moov, off, size)   // drop old udta; we write fresh
            off += size
        }
        // udta/meta with the "mdirappl" hdlr.
        val handler = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0) + "mdirappl".toByteArray(Charsets.ISO_8859_1) +
            ByteArray(9)
        // hdlr body: version/flags and pre_defined (8 zero bytes), handler type "mdir", then
        // "appl" plus 8 zeros filling the 12 reserved bytes, and a final zero for the empty name.
        // That is 25 bytes.
        val meta = box("meta", ByteArray(4) + box("hdlr", handler) + ilst)   // meta is a full box
        children.write(box("udta", meta))
        return box("moov", children.toByteArray())
    }

    /**
     * data box: version 0, a 3-byte flags field holding the value type (1 = UTF-8 text, 0 =
     * implicit, 13 = JPEG), and a zero 4-byte locale.
     */
    private fun ilstItem(type: String, dataType: Int, value: ByteArray): ByteArray =
        box(type, box("data", byteArrayOf(0, 0, 0, dataType.toByte(), 0, 0, 0, 0) + value))

    /** Cover type 13 = JPEG; 14 = PNG. */
    internal fun ilst(tags: Tags): ByteArray {
        val items = ByteArrayOutputStream()
        // Kotlin's toByteArray() with no argument encodes UTF-8, matching data type 1.
        items.write(ilstItem("©nam", 1, tags.title.toByteArray()))
        if (!tags.artist.isNullOrBlank()) items.write(ilstItem("©ART", 1, tags.artist.toByteArray()))
        if (!tags.album.isNullOrBlank()) items.write(ilstItem("©alb", 1, tags.album.toByteArray()))
        if (tags.year > 0) items.write(ilstItem("©day", 1, tags.year.toString().toByteArray()))
        // trkn: 2 reserved bytes, a 16-bit track number, a 16-bit total (0), and 2 reserved bytes.
        // For example, track 5 gives 00 00 00 05 00 00 00 00.
        if (tags.track > 0) items.write(ilstItem("trkn", 0,
            byteArrayOf(0, 0, (tags.track shr 8).toByte(), tags.track.toByte(), 0, 0, 0, 0)))
        items.write(ilstItem("©too", 1, "ElraVia".toByteArray()))
        // Lyrics (©lyr).
        if (!tags.lyrics.isNullOrBlank()) items.write(ilstItem("©lyr", 1, tags.lyrics.toByteArray()))
        // The cover is always marked as JPEG (13).
        tags.cover?.let { items.write(ilstItem("covr", 13, it)) }
        return box("ilst", items.toByteArray())
    }

    /**
     * The size includes the 8-byte header and always uses the 32-bit form.
     */
    private fun box(type: String, body: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + body.size).putInt(8 + body.size)
            .put(type.toByteArray(Charsets.ISO_8859_1)).put(body).array()

    /**
     * Reads 4 bytes big-endian as an unsigned value held in a Long.
     */
    private fun int(b: ByteArray, at: Int): Long =
        (((b[at].toLong() and 0xFF) shl 24) or ((b[at + 1].toLong() and 0xFF) shl 16) or
         ((b[at + 2].toLong() and 0xFF) shl 8) or (b[at + 3].toLong() and 0xFF)) and 0xFFFFFFFFL

    private fun putInt(b: ByteArray, at: Int, v: Long) {
        // Writes only the low 32 bits of [v], big-endian.
        for (i in 0..3) b[at + i] = (v shr (24 - i * 8)).toByte()
    }

    /** Add [delta] to every stco (32-bit) / co64 (64-bit) entry in [moov]. Both offset boxes
     *  are full boxes: 4 size + 4 type + 4 version/flags + 4 entry count, then the entries. */
    private fun shiftChunkOffsets(moov: ByteArray, delta: Long) {
        fun walk(from: Int, to: Int) {
            var at = from
            while (at + 8 <= to) {
                val size = int(moov, at).toInt()
                if (size < 8 || at + size > to) return
                when (String(moov, at + 4, 4, Charsets.ISO_8859_1)) {
                    "co64" -> {
                        val n = int(moov, at + 12).toInt()
                        for (i in 0 until n) {
                            val e = at + 16 + i * 8
                            val v = (int(moov, e) shl 32) or int(moov, e + 4)
                            // For example, v = 0x1_0000_0010 and delta = 0x20 give a high word of
                            // 1 and a low word of 0x30.
                            putInt(moov, e, (v + delta) ushr 32)                   // high 32 bits
                            putInt(moov, e + 4, (v + delta) and 0xFFFFFFFFL)       // low 32 bits
                        }
                    }
                    "stco" -> {
                        val n = int(moov, at + 12).toInt()
                        for (i in 0 until n) putInt(moov, at + 16 + i * 4, int(moov, at + 16 + i * 4) + delta)
                    }
                    "trak", "mdia", "minf", "stbl" -> walk(at + 8, at + size)
                }
                at += size
            }
        }
        // Starts at 8 because the rebuilt moov always has an 8-byte header. Only offset tables
        // under trak/mdia/minf/stbl are reached.
        walk(8, moov.size)
    }

    private fun fragmentsUseAbsoluteOffsets(raf: RandomAccessFile, moof: Box): Boolean {
        val bytes = ByteArray(minOf(moof.size, 4096L).toInt())
        raf.seek(moof.offset); raf.readFully(bytes)
        // The search stops 12 bytes short of the end so that tfhd+7 stays in range. Only the first
        // 4096 bytes of the first moof are scanned.
        val tfhd = (0 until bytes.size - 12).firstOrNull {
            String(bytes, it, 4, Charsets.ISO_8859_1) == "tfhd"
        } ?: return false
        // Lowest tfhd flag bit: base-data-offset-present.
        return bytes[tfhd + 7].toInt() and 1 != 0
    }
}
