/*
 * Stand-in for the online music service (with MusicServer): the files it serves, made in code.
 * Audio is silence of the track's full length: an M4A (MP4 with one AAC-LC track, mono 44.1 kHz)
 * and an Ogg Opus file (mono, 20 ms packets). Covers are small PNGs in a colour taken from the id.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class MediaFiles {
    private MediaFiles() {
    }

    /** One silent AAC-LC mono frame: an empty single-channel element, then the end element. */
    private static final byte[] AAC_SILENCE = {0x01, 0x40, 0x20, 0x07};
    /** One silent Opus packet: CELT fullband 20 ms mono, code 0. */
    private static final byte[] OPUS_SILENCE = {(byte) 0xF8, (byte) 0xFF, (byte) 0xFE};

    /** Writes boxes, pages and chunks: big-endian numbers and raw bytes into a growable buffer. */
    private static final class Out extends ByteArrayOutputStream {
        byte[] bytes() {
            return toByteArray();
        }

        Out ints(int... v) {
            for (int i : v) raw(new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
            return this;
        }

        Out shorts(int... v) {
            for (int i : v) raw(new byte[] {(byte) (i >>> 8), (byte) i});
            return this;
        }

        Out raw(byte[]... parts) {
            for (byte[] p : parts) write(p, 0, p.length);
            return this;
        }

        Out ascii(String s) {
            return raw(s.getBytes(StandardCharsets.US_ASCII));
        }
    }

    // ── M4A ──────────────────────────────────────────────────────────────────

    /** An MP4 box: size, type, then the parts. */
    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        return new Out().ints(size).ascii(type).raw(parts).bytes();
    }

    /** A full box: as box, with version 0 and [flags] first. */
    private static byte[] fullBox(String type, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = new Out().ints(flags).bytes();
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static final int[] UNITY = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    static byte[] m4a(int seconds) {
        int rate = 44100;
        int frames = (int) ((long) seconds * rate / 1024) + 1;
        byte[] ftyp = box("ftyp", new Out().ascii("M4A ").ints(0).ascii("M4A mp42isom").bytes());
        // The chunk offset does not change the moov size, so one dry run gives the real offset.
        byte[] moov = moov(seconds, rate, frames, 0);
        moov = moov(seconds, rate, frames, ftyp.length + moov.length + 8);
        Out mdat = new Out().ints(8 + frames * AAC_SILENCE.length).ascii("mdat");
        for (int i = 0; i < frames; i++) mdat.raw(AAC_SILENCE);
        return new Out().raw(ftyp, moov, mdat.bytes()).bytes();
    }

    private static byte[] moov(int seconds, int rate, int frames, int dataOffset) {
        int ms = (int) ((long) frames * 1024 * 1000 / rate);
        byte[] mvhd = fullBox("mvhd", 0, new Out().ints(0, 0, 1000, ms, 0x10000).shorts(0x100, 0).ints(0, 0)
                .ints(UNITY).ints(0, 0, 0, 0, 0, 0, 2).bytes());
        byte[] tkhd = fullBox("tkhd", 3, new Out().ints(0, 0, 1, 0, ms, 0, 0).shorts(0, 0, 0x100, 0)
                .ints(UNITY).ints(0, 0).bytes());
        byte[] mdhd = fullBox("mdhd", 0, new Out().ints(0, 0, rate, frames * 1024).shorts(0x55C4, 0).bytes());
        byte[] hdlr = fullBox("hdlr", 0, new Out().ints(0).ascii("soun").ints(0, 0, 0).ascii("SoundHandler\0").bytes());
        byte[] smhd = fullBox("smhd", 0, new Out().shorts(0, 0).bytes());
        byte[] dinf = box("dinf", fullBox("dref", 0, new Out().ints(1).bytes(), fullBox("url ", 1)));
        // ES descriptor: decoder config for AAC (0x40, audio stream) with AudioSpecificConfig
        // 0x12 0x08 = AAC-LC, 44.1 kHz, one channel; then the SL config.
        byte[] esds = fullBox("esds", 0, new byte[] {
            0x03, 25, 0, 0, 0,
            0x04, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0x05, 2, 0x12, 0x08,
            0x06, 1, 0x02});
        byte[] mp4a = box("mp4a", new Out().ints(0).shorts(0, 1).ints(0, 0).shorts(1, 16, 0, 0).ints(rate << 16)
                .bytes(), esds);
        byte[] stbl = box("stbl",
                fullBox("stsd", 0, new Out().ints(1).bytes(), mp4a),
                fullBox("stts", 0, new Out().ints(1, frames, 1024).bytes()),
                fullBox("stsc", 0, new Out().ints(1, 1, frames, 1).bytes()),
                fullBox("stsz", 0, new Out().ints(AAC_SILENCE.length, frames).bytes()),
                fullBox("stco", 0, new Out().ints(1, dataOffset).bytes()));
        byte[] minf = box("minf", smhd, dinf, stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    // ── Ogg Opus ─────────────────────────────────────────────────────────────

    private static final int[] OGG_CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            OGG_CRC[i] = r;
        }
    }

    static byte[] opus(int seconds) {
        int preSkip = 312;
        // 50 packets of 960 samples make one second; one packet more covers the pre-skip.
        int packets = seconds * 50 + 1;
        Out file = new Out();
        int seq = 0;
        byte[] head = new Out().ascii("OpusHead").raw(new byte[] {1, 1, (byte) preSkip, (byte) (preSkip >> 8),
            (byte) 0x80, (byte) 0xBB, 0, 0, 0, 0, 0}).bytes();
        file.raw(page(0x02, 0, seq++, head));
        byte[] vendor = "standin".getBytes(StandardCharsets.US_ASCII);
        byte[] tags = new Out().ascii("OpusTags").raw(new byte[] {(byte) vendor.length, 0, 0, 0}, vendor,
            new byte[4]).bytes();
        file.raw(page(0, 0, seq++, tags));
        // One second of packets per page, so a seek lands within a second.
        for (int done = 0; done < packets; ) {
            int n = Math.min(50, packets - done);
            byte[][] page = new byte[n][];
            for (int i = 0; i < n; i++) page[i] = OPUS_SILENCE;
            done += n;
            file.raw(page(done == packets ? 0x04 : 0, (long) done * 960, seq++, page));
        }
        return file.bytes();
    }

    /** One Ogg page holding whole packets, each under 255 bytes. */
    private static byte[] page(int flags, long granule, int seq, byte[]... packets) {
        Out p = new Out().ascii("OggS").raw(new byte[] {0, (byte) flags});
        for (int i = 0; i < 8; i++) p.write((int) (granule >>> (8 * i)));
        for (int v : new int[] {0x5354, seq, 0}) {
            // Serial number, sequence number and a zero CRC, all little-endian.
            for (int i = 0; i < 4; i++) p.write(v >>> (8 * i));
        }
        p.write(packets.length);
        for (byte[] pk : packets) p.write(pk.length);
        p.raw(packets);
        byte[] b = p.bytes();
        int crc = 0;
        for (byte x : b) crc = (crc << 8) ^ OGG_CRC[((crc >>> 24) ^ x) & 0xFF];
        for (int i = 0; i < 4; i++) b[22 + i] = (byte) (crc >>> (8 * i));
        return b;
    }

    // ── PNG ──────────────────────────────────────────────────────────────────

    /** A [size]-pixel square, shading from the id's colour at the top to darker at the bottom. */
    static byte[] png(String id, int size) {
        int rgb = id.hashCode() * 0x9E3779B1;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
            byte[] row = new byte[1 + size * 3];
            for (int y = 0; y < size; y++) {
                double f = 1.0 - 0.6 * y / size;
                for (int x = 0; x < size; x++) {
                    row[1 + 3 * x] = (byte) ((rgb >>> 16 & 0xFF) * f);
                    row[2 + 3 * x] = (byte) ((rgb >>> 8 & 0xFF) * f);
                    row[3 + 3 * x] = (byte) ((rgb & 0xFF) * f);
                }
                z.write(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Out().raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'})
                .raw(chunk("IHDR", new Out().ints(size, size).raw(new byte[] {8, 2, 0, 0, 0}).bytes()))
                .raw(chunk("IDAT", raw.toByteArray()), chunk("IEND", new byte[0])).bytes();
    }

    private static byte[] chunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        return new Out().ints(data.length).raw(t, data).ints((int) crc.getValue()).bytes();
    }
}
