/*
 * Stand-in for the app's backend (its HTTP API): the paths of the older API that the legacy
 * screens (PlayActivity and its programme guide) read, answered from the same seed as the rest:
 * the channel categories with their channels in full (channels/categories). Registered before the
 * catalogue, whose channels/{id} would otherwise take these paths.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import backend.Api.Access;
import backend.Api.Request;
import backend.Api.Route;

final class LegacyApi {
    private final Catalog catalog;
    private final Store store;
    private final Views views;

    LegacyApi(Catalog catalog, Store store, Views views) {
        this.catalog = catalog;
        this.store = store;
        this.views = views;
    }

    void routes(List<Route> r) {
        r.add(new Route("GET", "channels/categories", Access.PUBLIC, this::categories));
    }

    /** The categories (Categorie), each with its channels as channel objects, in channel order. */
    private Object categories(Request q) {
        List<Catalog.ChannelDef> channels = new ArrayList<>(catalog.channels.values());
        channels.sort((a, b) -> Integer.compare(a.num, b.num));
        JsonArray out = new JsonArray();
        for (JsonElement e : catalog.categories) {
            JsonObject cat = e.getAsJsonObject();
            long id = cat.get("id").getAsLong();
            JsonObject tags = cat.has("tags") ? cat.getAsJsonObject("tags") : new JsonObject();
            JsonArray list = new JsonArray();
            for (Catalog.ChannelDef c : channels) {
                boolean in;
                if (Api.bool(tags, "all_channels", false))
                    in = true;
                else if (Api.bool(tags, "favorites", false))
                    in = store.favourite(q.session, "channel", c.id) != null;
                else
                    in = c.categories.contains(id);
                if (in)
                    list.add(views.channel(c, q.session, false));
            }
            String icon = catalog.image("category", id, null);
            out.add(Api.obj(
                    "id", id,
                    "name", Api.str(cat, "name", ""),
                    "icon", icon,
                    "age", 0,
                    "images", Api.arr(java.util.Arrays.asList(Api.obj("itype", "whiteback", "src", icon))),
                    "channels", list));
        }
        return out;
    }
}
