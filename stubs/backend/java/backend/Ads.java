/*
 * Stand-in for the app's backend (its HTTP API): the ad server that a channel's pre-roll links
 * point at, which can't be had here. Serves a VAST document per creative of the seed
 * ("ad_creatives"), records every hit on its Impression, Tracking and ClickTracking addresses, and
 * serves the creative's MediaFile: an MP4 made here from the same H.264 pictures as the HLS
 * segments (Media). The channels' "ads" in the seed become the "ad" links of their streams.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Api.ApiException;
import backend.Api.Raw;

final class Ads {
    /** Tracked events of the VAST Linear, in their VAST names. */
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip", "pause", "resume"};

    private final Catalog catalog;
    private final Store store;

    Ads(Catalog catalog, Store store) {
        this.catalog = catalog;
        this.store = store;
    }

    private JsonObject creative(String id) throws ApiException {
        JsonElement list = catalog.seed.get("ad_creatives");
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray())
                if (id.equals(Api.str(e.getAsJsonObject(), "id", "")))
                    return e.getAsJsonObject();
        throw Api.notFound("Creative " + id);
    }

    /** The "ad" links of a channel's stream (AdLinks), or null when the channel has no ads. */
    JsonObject streamLinks(long channelId) {
        for (JsonElement e : catalog.seed.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsLong() != channelId || !c.has("ads"))
                continue;
            JsonObject ads = c.getAsJsonObject("ads");
            JsonArray preRoll = new JsonArray();
            for (String id : Api.strings(ads, "pre_roll"))
                preRoll.add(Api.obj("url", catalog.base + "ads/" + id + "/vast.xml?channel=" + channelId, "aliases", new JsonObject()));
            return Api.obj(
                    "pre_roll", preRoll,
                    "mid_roll", new JsonArray(),
                    "post_roll", new JsonArray(),
                    "post_pause_roll", new JsonArray(),
                    "max_advertising", Api.num(ads, "max_advertising", 1),
                    "period", Api.num(ads, "period", 600),
                    "allow_disable", Api.bool(ads, "allow_disable", false),
                    "log_vast", false);
        }
        return null;
    }

    /** /ads/{creative}/vast.xml, /ads/{creative}/track/{event}, /ads/{creative}/media.mp4. */
    Raw serve(String rest, Map<String, List<String>> query, String remote) throws ApiException {
        String[] parts = rest.split("/");
        if (parts.length < 2)
            throw Api.notFound("Ad " + rest);
        JsonObject c = creative(parts[0]);
        String channel = query.containsKey("channel") ? query.get("channel").get(0) : "0";
        switch (parts[1]) {
            case "vast.xml":
                return Raw.text("application/xml; charset=utf-8", vast(c, channel));
            case "media.mp4":
                return new Raw(200, "video/mp4", mp4((int) Api.num(c, "seconds", 6), (int) (Api.num(c, "tint", 5) % 7)));
            case "track":
                if (parts.length != 3)
                    throw Api.notFound("Ad tracker " + rest);
                JsonObject hit = Api.obj("creative", parts[0], "event", parts[2], "channel", channel,
                        "time", System.currentTimeMillis(), "remote", remote);
                synchronized (store) {
                    store.adHits.add(hit);
                }
                return new Raw(200, "image/gif", new byte[0]);
            default:
                throw Api.notFound("Ad file " + rest);
        }
    }

    /** An InLine VAST 3.0 ad: impression, linear creative with its trackers, click and one MP4. */
    private String vast(JsonObject c, String channel) {
        String id = Api.str(c, "id", "");
        String base = catalog.base + "ads/" + id + "/";
        String q = "?channel=" + channel;
        long seconds = Api.num(c, "seconds", 6);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<VAST version=\"3.0\">");
        sb.append("<Ad id=\"").append(id).append("\"><InLine>");
        sb.append("<AdSystem version=\"1\">").append(Api.str(catalog.section("provider"), "name", "")).append("</AdSystem>");
        sb.append("<AdTitle>").append(Api.str(c, "title", id)).append("</AdTitle>");
        sb.append("<Error><![CDATA[").append(base).append("track/error").append(q).append("]]></Error>");
        sb.append("<Impression id=\"1\"><![CDATA[").append(base).append("track/impression").append(q).append("]]></Impression>");
        sb.append("<Creatives><Creative id=\"1\">");
        sb.append("<Linear");
        long skip = Api.num(c, "skip_after", 0);
        if (skip > 0)
            sb.append(" skipoffset=\"").append(String.format("%02d:%02d:%02d", skip / 3600, skip / 60 % 60, skip % 60)).append('"');
        sb.append('>');
        sb.append("<Duration>").append(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)).append("</Duration>");
        sb.append("<TrackingEvents>");
        for (String e : EVENTS)
            sb.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(base).append("track/").append(e).append(q).append("]]></Tracking>");
        sb.append("</TrackingEvents>");
        sb.append("<VideoClicks>");
        sb.append("<ClickThrough><![CDATA[").append(catalog.base).append("static/landing.html]]></ClickThrough>");
        sb.append("<ClickTracking><![CDATA[").append(base).append("track/click").append(q).append("]]></ClickTracking>");
        sb.append("</VideoClicks>");
        sb.append("<MediaFiles><MediaFile id=\"1\" delivery=\"progressive\" type=\"video/mp4\" bitrate=\"300\" width=\"")
                .append(Media.WIDTH).append("\" height=\"").append(Media.HEIGHT).append("\"><![CDATA[")
                .append(base).append("media.mp4]]></MediaFile></MediaFiles>");
        sb.append("</Linear></Creative></Creatives>");
        sb.append("</InLine></Ad></VAST>");
        return sb.toString();
    }

    // MP4.

    /**
     * An MP4 of one H.264 track: the stand-in's pictures (Media.accessUnit), each an IDR sample in
     * length-prefixed form, with the SPS and PPS in the avcC box.
     */
    static byte[] mp4(int seconds, int tint) {
        int frames = Math.max(1, seconds * Media.FPS);
        byte[] sps = null, pps = null;
        List<byte[]> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            ByteArrayOutputStream sample = new ByteArrayOutputStream();
            for (byte[] nal : nals(Media.accessUnit(i, tint))) {
                int type = nal[0] & 0x1F;
                if (type == 7) sps = nal;
                else if (type == 8) pps = nal;
                else if (type == 5) {
                    int32(sample, nal.length);
                    sample.write(nal, 0, nal.length);
                }
            }
            samples.add(sample.toByteArray());
        }
        int timescale = 1000, delta = 1000 / Media.FPS, duration = frames * delta;
        byte[] ftyp = box("ftyp", ascii("isom"), int32(512), ascii("isomiso2avc1mp41"));
        ByteArrayOutputStream avcC = new ByteArrayOutputStream();
        avcC.write(1);
        avcC.write(sps[1]);
        avcC.write(sps[2]);
        avcC.write(sps[3]);
        avcC.write(0xFF); // 4-byte lengths
        avcC.write(0xE1); // one SPS
        int16(avcC, sps.length);
        avcC.write(sps, 0, sps.length);
        avcC.write(1); // one PPS
        int16(avcC, pps.length);
        avcC.write(pps, 0, pps.length);
        byte[] avc1 = box("avc1", new byte[6], int16(1), new byte[16], int16(Media.WIDTH), int16(Media.HEIGHT),
                int32(0x00480000), int32(0x00480000), int32(0), int16(1), new byte[32], int16(0x18), int16(-1),
                box("avcC", avcC.toByteArray()));
        byte[] stsd = full("stsd", 0, int32(1), avc1);
        byte[] stts = full("stts", 0, int32(1), int32(frames), int32(delta));
        byte[] stsc = full("stsc", 0, int32(1), int32(1), int32(frames), int32(1));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] s : samples)
            int32(sizes, s.length);
        byte[] stsz = full("stsz", 0, int32(0), int32(frames), sizes.toByteArray());
        // The chunk offset is known once moov's size is: a placeholder first, then the real value.
        byte[] moov = moov(stsd, stts, stsc, stsz, 0, timescale, duration);
        int mdatStart = ftyp.length + moov.length + 8;
        moov = moov(stsd, stts, stsc, stsz, mdatStart, timescale, duration);
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        for (byte[] s : samples)
            mdat.write(s, 0, s.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ftyp);
        write(out, moov);
        write(out, box("mdat", mdat.toByteArray()));
        return out.toByteArray();
    }

    private static byte[] moov(byte[] stsd, byte[] stts, byte[] stsc, byte[] stsz, int chunkOffset, int timescale, int duration) {
        byte[] stco = full("stco", 0, int32(1), int32(chunkOffset));
        byte[] stbl = box("stbl", stsd, stts, stsc, stsz, stco);
        byte[] dinf = box("dinf", full("dref", 0, int32(1), full("url ", 1)));
        byte[] minf = box("minf", full("vmhd", 1, new byte[8]), dinf, stbl);
        byte[] hdlr = full("hdlr", 0, int32(0), ascii("vide"), new byte[12], ascii("VideoHandler"), new byte[1]);
        byte[] mdhd = full("mdhd", 0, int32(0), int32(0), int32(timescale), int32(duration), int16(0x55C4), int16(0));
        byte[] mdia = box("mdia", mdhd, hdlr, minf);
        byte[] tkhd = full("tkhd", 3, int32(0), int32(0), int32(1), int32(0), int32(duration), new byte[8],
                int16(0), int16(0), int16(0), int16(0), matrix(), int32(Media.WIDTH << 16), int32(Media.HEIGHT << 16));
        byte[] trak = box("trak", tkhd, mdia);
        byte[] mvhd = full("mvhd", 0, int32(0), int32(0), int32(timescale), int32(duration), int32(0x00010000),
                int16(0x0100), new byte[10], matrix(), new byte[24], int32(2));
        return box("moov", mvhd, trak);
    }

    private static byte[] matrix() {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        int[] v = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int x : v)
            int32(m, x);
        return m.toByteArray();
    }

    /** The NAL units of an Annex-B stream (start codes removed, emulation bytes kept). */
    private static List<byte[]> nals(byte[] annexB) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 < annexB.length + 1; i++) {
            boolean code = i + 3 < annexB.length && annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 0 && annexB[i + 3] == 1;
            if (code || i + 3 == annexB.length) {
                if (start >= 0) {
                    int end = code ? i : annexB.length;
                    byte[] nal = new byte[end - start];
                    System.arraycopy(annexB, start, nal, 0, nal.length);
                    out.add(nal);
                }
                if (code) {
                    start = i + 4;
                    i += 3;
                }
            }
        }
        return out;
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts)
            size += p.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int32(out, size);
        write(out, ascii(type));
        for (byte[] p : parts)
            write(out, p);
        return out.toByteArray();
    }

    /** A full box: version 0 and these flags before its fields. */
    private static byte[] full(String type, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = int32(flags & 0xFFFFFF);
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] int32(int v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int32(out, v);
        return out.toByteArray();
    }

    private static byte[] int16(int v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int16(out, v);
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v >>> 8);
        out.write(v);
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
