/*
 * Stand-in for the partner player platform's configuration server (the address a channel's stream
 * gives as config.android_tv when the app asks for type=config), which can't be had here. A
 * channel with a "valvoro" section in the seed is marked "valvoro" in the user's channel list; its
 * stream request with type=config answers with the address of a remote configuration here instead
 * of a playlist. The configuration (PlayerConfiguration of the player library) names the channel's
 * live HLS playlist (a ticket of this server) and its ad positions: each creative of the section's
 * pre_roll, mid_roll and pause_roll lists is a VAST of the ad server (Ads).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.Api.ApiException;
import backend.Api.Raw;

final class Valvoro {
    private final Catalog catalog;
    private final Store store;

    Valvoro(Catalog catalog, Store store) {
        this.catalog = catalog;
        this.store = store;
    }

    /** The channel's "valvoro" section of the seed, null when the channel plays without the partner player. */
    JsonObject section(long channelId) {
        for (JsonElement e : catalog.seed.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsLong() == channelId && c.has("valvoro") && c.get("valvoro").isJsonObject())
                return c.getAsJsonObject("valvoro");
        }
        return null;
    }

    /** The stream's "config" (Stream.Config): where the player reads its configuration for this ticket. */
    JsonObject streamConfig(Store.Ticket t) {
        return Api.obj("android_tv", catalog.base + "valvoro/" + t.key + "/config.json");
    }

    /** /valvoro/{ticket}/config.json: the remote configuration of a live ticket of a partner channel. */
    Raw serve(String rest) throws ApiException {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !parts[1].equals("config.json"))
            throw Api.notFound("Configuration " + rest);
        Store.Ticket t;
        synchronized (store) {
            t = store.tickets.get(parts[0]);
        }
        JsonObject section = t == null || !"live".equals(t.kind) ? null : section(t.channelId);
        if (section == null)
            throw Api.notFound("Configuration " + parts[0]);
        Catalog.ChannelDef c = catalog.channels.get(t.channelId);
        JsonArray positions = new JsonArray();
        addPosition(positions, "preroll", Api.strings(section, "pre_roll"), t.channelId);
        addPosition(positions, "midroll", Api.strings(section, "mid_roll"), t.channelId);
        addPosition(positions, "pauseroll", Api.strings(section, "pause_roll"), t.channelId);
        JsonObject config = Api.obj(
                "stream_url", catalog.base + "hls/" + t.key + "/index.m3u8",
                "video_title", c == null ? "" : c.name,
                "valvoro_slug", Api.str(section, "slug", "live"),
                "advert_stream", Api.obj("ad_positions", positions));
        return Raw.text("application/json; charset=utf-8", config.toString());
    }

    private void addPosition(JsonArray positions, String position, Iterable<String> creatives, long channelId) {
        JsonArray ads = new JsonArray();
        for (String id : creatives)
            ads.add(Api.obj("type", "modern", "ad_server_url", catalog.base + "ads/" + id + "/vast.xml?channel=" + channelId));
        if (ads.size() > 0)
            positions.add(Api.obj("type", "ad_position", "position", position, "ads", ads));
    }
}
