/*
 * Stand-in for the app's backend (its HTTP API): the media that the stand-in's addresses point at.
 * HLS playlists (a sliding live window, or a fixed list for archive, films and trailers) whose
 * segments are MPEG-TS made here: H.264 Baseline pictures coded as I_PCM macroblocks, muxed with
 * PAT, PMT, PCR and PES timestamps. Also small PNG pictures for covers, logos and QR codes, a
 * block of bytes for the speed test, the plain text pages (agreement, privacy, payment) and the
 * published release's package file.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    /** Segment length in seconds, pictures per second and picture size (multiples of 16). */
    static final int SEGMENT_SECONDS = 2;
    static final int FPS = 5;
    static final int WIDTH = 64;
    static final int HEIGHT = 32;
    /** The most segments a fixed playlist lists. */
    static final int MAX_SEGMENTS = 30;

    private static final int PID_PMT = 0x1000;
    private static final int PID_VIDEO = 0x100;
    private static final long PTS_WRAP = 1L << 33;
    /** The first picture's time stamp (10 s), so the PCR before it stays positive. */
    private static final long PTS_START = 10L * 90000;

    private byte[] speedTest;

    private Media() {
    }

    static Media create() {
        return new Media();
    }

    // Playlists.

    /** A live window of three segments ending at now. */
    String livePlaylist() {
        long seq = Api.now() / SEGMENT_SECONDS;
        StringBuilder sb = header(seq - 2);
        for (long n = seq - 2; n <= seq; n++)
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(n).append(".ts\n");
        return sb.toString();
    }

    /** A fixed list of segments for the given length. */
    String vodPlaylist(long seconds) {
        long count = Math.max(1, Math.min(MAX_SEGMENTS, (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS));
        StringBuilder sb = header(0);
        sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long n = 0; n < count; n++)
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(n).append(".ts\n");
        sb.append("#EXT-X-ENDLIST\n");
        return sb.toString();
    }

    private static StringBuilder header(long sequence) {
        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        return sb;
    }

    // MPEG-TS segments.

    /** Segment number n: its pictures follow on from segment n - 1 in time and counters. */
    byte[] segment(long n, int tint) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int framesPerSegment = SEGMENT_SECONDS * FPS;
        byte[][] frames = new byte[framesPerSegment][];
        for (int i = 0; i < framesPerSegment; i++)
            frames[i] = accessUnit(n * framesPerSegment + i, tint);
        // Every segment has the same number of packets per PID, so counters can go on across them.
        int videoPackets = 0;
        for (byte[] f : frames)
            videoPackets += packetCount(pes(f, 0).length);
        int[] cc = {(int) ((n & 0xF)), (int) ((n * videoPackets) & 0xF)};
        out.write(section(0, 0x00, pat(), cc[0]), 0, 188);
        out.write(section(PID_PMT, 0x02, pmt(), cc[0]), 0, 188);
        for (int i = 0; i < framesPerSegment; i++) {
            long pts = (PTS_START + (n * framesPerSegment + i) * (90000L / FPS)) % PTS_WRAP;
            long pcr = (pts - 9000 + PTS_WRAP) % PTS_WRAP;
            cc[1] = writePes(out, pes(frames[i], pts), pcr, cc[1]);
        }
        return out.toByteArray();
    }

    private static int packetCount(int pesLength) {
        int first = 184 - 8;
        if (pesLength <= first)
            return 1;
        return 1 + (pesLength - first + 183) / 184;
    }

    private static byte[] pat() {
        // program 1 -> PMT PID
        return new byte[]{0x00, 0x01, (byte) (0xE0 | (PID_PMT >> 8)), (byte) (PID_PMT & 0xFF)};
    }

    private static byte[] pmt() {
        return new byte[]{
                (byte) (0xE0 | (PID_VIDEO >> 8)), (byte) (PID_VIDEO & 0xFF), // PCR PID
                (byte) 0xF0, 0x00, // program_info_length 0
                0x1B, (byte) (0xE0 | (PID_VIDEO >> 8)), (byte) (PID_VIDEO & 0xFF), (byte) 0xF0, 0x00}; // H.264 stream
    }

    /** A PSI packet: pointer field, section with header and CRC, 0xFF fill. */
    private static byte[] section(int pid, int tableId, byte[] body, int cc) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int length = 5 + body.length + 4;
        s.write(tableId);
        s.write(0xB0 | ((length >> 8) & 0x0F));
        s.write(length & 0xFF);
        s.write(0x00);
        s.write(0x01); // transport stream id / program number 1
        s.write(0xC1); // version 0, current
        s.write(0x00);
        s.write(0x00);
        s.write(body, 0, body.length);
        byte[] sec = s.toByteArray();
        long crc = crc32Mpeg(sec);
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | (pid >> 8));
        p[2] = (byte) (pid & 0xFF);
        p[3] = (byte) (0x10 | (cc & 0xF));
        p[4] = 0x00; // pointer field
        System.arraycopy(sec, 0, p, 5, sec.length);
        int at = 5 + sec.length;
        p[at] = (byte) (crc >> 24);
        p[at + 1] = (byte) (crc >> 16);
        p[at + 2] = (byte) (crc >> 8);
        p[at + 3] = (byte) crc;
        return p;
    }

    static long crc32Mpeg(byte[] data) {
        long crc = 0xFFFFFFFFL;
        for (byte b : data) {
            crc ^= (b & 0xFFL) << 24;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL : (crc << 1) & 0xFFFFFFFFL;
        }
        return crc;
    }

    /**
     * A PES packet with a PTS around one access unit. Its length is left open (0), as is usual for
     * video, so a reader ends the last picture of a segment at the end of the input.
     */
    private static byte[] pes(byte[] es, long pts) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0);
        p.write(0);
        p.write(1);
        p.write(0xE0);
        p.write(0);
        p.write(0);
        p.write(0x80);
        p.write(0x80); // PTS only
        p.write(5);
        p.write((int) (0x21 | ((pts >> 29) & 0x0E)));
        p.write((int) ((pts >> 22) & 0xFF));
        p.write((int) (((pts >> 14) & 0xFE) | 1));
        p.write((int) ((pts >> 7) & 0xFF));
        p.write((int) (((pts << 1) & 0xFE) | 1));
        p.write(es, 0, es.length);
        return p.toByteArray();
    }

    /** Splits a PES over TS packets: PCR and random access in the first, stuffing in the last. */
    private static int writePes(ByteArrayOutputStream out, byte[] pes, long pcr, int cc) {
        int pos = 0;
        boolean first = true;
        while (pos < pes.length) {
            ByteArrayOutputStream af = new ByteArrayOutputStream();
            boolean hasAf = first;
            if (first) {
                af.write(0x50); // random access, PCR
                af.write((int) ((pcr >> 25) & 0xFF));
                af.write((int) ((pcr >> 17) & 0xFF));
                af.write((int) ((pcr >> 9) & 0xFF));
                af.write((int) ((pcr >> 1) & 0xFF));
                af.write((int) (((pcr & 1) << 7) | 0x7E));
                af.write(0x00);
            }
            int remaining = pes.length - pos;
            int space = 184 - (hasAf ? 1 + af.size() : 0);
            if (remaining < space) {
                int extra = space - remaining;
                if (!hasAf) {
                    hasAf = true;
                    if (extra >= 2)
                        af.write(0x00); // flags
                    for (int i = 0; i < extra - 2; i++)
                        af.write(0xFF);
                } else {
                    for (int i = 0; i < extra; i++)
                        af.write(0xFF);
                }
            }
            int chunk = Math.min(remaining, 184 - (hasAf ? 1 + af.size() : 0));
            out.write(0x47);
            out.write((first ? 0x40 : 0x00) | (PID_VIDEO >> 8));
            out.write(PID_VIDEO & 0xFF);
            out.write((hasAf ? 0x30 : 0x10) | (cc & 0xF));
            if (hasAf) {
                out.write(af.size());
                byte[] a = af.toByteArray();
                out.write(a, 0, a.length);
            }
            out.write(pes, pos, chunk);
            pos += chunk;
            cc = (cc + 1) & 0xF;
            first = false;
        }
        return cc;
    }

    // H.264.

    /** One picture: access unit delimiter, SPS, PPS and an IDR slice of I_PCM macroblocks. */
    static byte[] accessUnit(long frame, int tint) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x09, new byte[]{0x10});
        nal(out, 0x67, sps());
        nal(out, 0x68, pps());
        nal(out, 0x65, slice(frame, tint));
        return out.toByteArray();
    }

    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66); // Baseline
        b.u(8, 0xC0); // constraint_set0 and 1
        b.u(8, 21); // level 2.1
        b.ue(0); // seq_parameter_set_id
        b.ue(0); // log2_max_frame_num_minus4
        b.ue(2); // pic_order_cnt_type
        b.ue(1); // max_num_ref_frames
        b.u(1, 0); // gaps_in_frame_num_value_allowed_flag
        b.ue(WIDTH / 16 - 1);
        b.ue(HEIGHT / 16 - 1);
        b.u(1, 1); // frame_mbs_only_flag
        b.u(1, 1); // direct_8x8_inference_flag
        b.u(1, 0); // frame_cropping_flag
        b.u(1, 0); // vui_parameters_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0); // pic_parameter_set_id
        b.ue(0); // seq_parameter_set_id
        b.u(1, 0); // entropy_coding_mode_flag: CAVLC
        b.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
        b.ue(0); // num_slice_groups_minus1
        b.ue(0); // num_ref_idx_l0_default_active_minus1
        b.ue(0); // num_ref_idx_l1_default_active_minus1
        b.u(1, 0); // weighted_pred_flag
        b.u(2, 0); // weighted_bipred_idc
        b.se(0); // pic_init_qp_minus26
        b.se(0); // pic_init_qs_minus26
        b.se(0); // chroma_qp_index_offset
        b.u(1, 1); // deblocking_filter_control_present_flag
        b.u(1, 0); // constrained_intra_pred_flag
        b.u(1, 0); // redundant_pic_cnt_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] slice(long frame, int tint) {
        Bits b = new Bits();
        b.ue(0); // first_mb_in_slice
        b.ue(7); // slice_type: I, all slices
        b.ue(0); // pic_parameter_set_id
        b.u(4, 0); // frame_num (IDR)
        b.ue(frame & 1); // idr_pic_id differs between neighbouring IDR pictures
        b.u(1, 0); // no_output_of_prior_pics_flag
        b.u(1, 0); // long_term_reference_flag
        b.se(0); // slice_qp_delta
        b.ue(1); // disable_deblocking_filter_idc
        int mbs = (WIDTH / 16) * (HEIGHT / 16);
        int cb = 64 + tint * 24;
        int cr = 192 - tint * 16;
        for (int mb = 0; mb < mbs; mb++) {
            b.ue(25); // mb_type I_PCM
            b.align();
            int mbx = mb % (WIDTH / 16);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) {
                    // A bar that moves to the right with time over a grey ramp.
                    int px = mbx * 16 + x;
                    int bar = (int) ((frame * 4) % WIDTH);
                    int luma = Math.abs(px - bar) < 4 ? 235 : 40 + (px * 120 / WIDTH) + y;
                    b.u(8, luma);
                }
            for (int i = 0; i < 64; i++)
                b.u(8, cb);
            for (int i = 0; i < 64; i++)
                b.u(8, cr);
        }
        b.trailing();
        return b.bytes();
    }

    /** A bit writer for RBSP syntax: u(n), ue(v), se(v). */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int n, long value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(long value) {
            long code = value + 1;
            int len = 64 - Long.numberOfLeadingZeros(code);
            u(len - 1, 0);
            u(len, code);
        }

        void se(long value) {
            ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        void align() {
            while (count != 0)
                u(1, 0);
        }

        void trailing() {
            u(1, 1);
            align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // Pictures.

    /** A PNG of the given size in a colour made from the name, with a lighter diagonal band. */
    static byte[] picture(String name, int width, int height) {
        int w = Math.max(8, Math.min(320, width));
        int h = Math.max(8, Math.min(320, height));
        int hash = name.hashCode();
        int r = 60 + (hash & 0x7F);
        int g = 60 + ((hash >> 8) & 0x7F);
        int bl = 60 + ((hash >> 16) & 0x7F);
        byte[] raw = new byte[h * (1 + w * 3)];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                boolean band = Math.abs((x * h / w) - y) < Math.max(2, h / 8);
                raw[i++] = (byte) (band ? Math.min(255, r + 80) : r);
                raw[i++] = (byte) (band ? Math.min(255, g + 80) : g);
                raw[i++] = (byte) (band ? Math.min(255, bl + 80) : bl);
            }
        }
        return png(w, h, raw);
    }

    /** A black and white grid drawn from the bits of a text, as a QR-like picture to scan by eye. */
    static byte[] code(String text) {
        int cells = 21;
        int scale = 6;
        int w = cells * scale;
        byte[] bits = text.getBytes(StandardCharsets.UTF_8);
        Random random = new Random(text.hashCode());
        boolean[][] grid = new boolean[cells][cells];
        for (int y = 0; y < cells; y++)
            for (int x = 0; x < cells; x++) {
                int k = y * cells + x;
                grid[y][x] = k / 8 < bits.length ? ((bits[k / 8] >> (k % 8)) & 1) == 1 : random.nextBoolean();
            }
        byte[] raw = new byte[w * (1 + w * 3)];
        int i = 0;
        for (int y = 0; y < w; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                byte v = grid[y / scale][x / scale] ? 0 : (byte) 255;
                raw[i++] = v;
                raw[i++] = v;
                raw[i++] = v;
            }
        }
        return png(w, w, raw);
    }

    private static byte[] png(int w, int h, byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(8); // bit depth
        ihdr.write(2); // RGB
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            z.write(buf, 0, n);
        }
        deflater.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // Speed test and pages.

    synchronized byte[] speedTest() {
        if (speedTest == null) {
            speedTest = new byte[2 * 1024 * 1024];
            new Random(24).nextBytes(speedTest);
        }
        return speedTest;
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    /**
     * The published release's package file: a zip (as an APK is) whose manifest names the app and
     * the version; the same version always gives the same bytes, so its MD5 can be published.
     */
    static byte[] appPackage(String appId, int version) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                java.util.zip.ZipEntry e = new java.util.zip.ZipEntry("AndroidManifest.xml");
                e.setTime(0);
                zip.putNextEntry(e);
                zip.write(("<manifest app=\"" + appId + "\" versionCode=\"" + version + "\"/>")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 of these bytes, 32 lower-case hex digits. */
    static String md5(byte[] data) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
