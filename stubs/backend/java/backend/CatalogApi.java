/*
 * Stand-in for the app's backend (its HTTP API): the catalogue. Channels, categories and the
 * user's channel rights, streams (addresses of HLS playlists this server makes, given only where
 * the user's subscriptions allow), programmes windowed by time, contents with episodes, similar,
 * sources and metadata, libraries, row sets and rows with search, favourites, watch statistics
 * and history, and the audio/subtitle choice per channel.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Api.Access;
import backend.Api.ApiException;
import backend.Api.Request;
import backend.Api.Route;

final class CatalogApi {
    private final Catalog catalog;
    private final Store store;
    private final Views views;

    CatalogApi(Catalog catalog, Store store, Views views) {
        this.catalog = catalog;
        this.store = store;
        this.views = views;
    }

    void routes(List<Route> r) {
        r.add(new Route("GET", "channels/channel_list", Access.PUBLIC, this::channelList));
        r.add(new Route("GET", "channels/category_list", Access.PUBLIC, this::categoryList));
        r.add(new Route("GET", "users/self/channel_list", Access.USER, this::usersChannelList));
        r.add(new Route("GET", "channels/{}", Access.PUBLIC, q -> views.channel(channel(q), q.session, true)));
        r.add(new Route("GET", "channels/{}/stream", Access.USER, this::channelStream));
        r.add(new Route("GET", "channels/{}/content_schedule", Access.PUBLIC, this::contentSchedule));
        r.add(new Route("GET", "channels/{}/schedule", Access.PUBLIC, this::legacySchedule));
        r.add(new Route("GET", "content_schedules/{}", Access.PUBLIC, this::oneSchedule));
        r.add(new Route("GET", "contents/{}", Access.PUBLIC, q -> views.content(content(q), q.session, true)));
        r.add(new Route("GET", "contents/{}/episodes", Access.PUBLIC, this::episodes));
        r.add(new Route("GET", "contents/{}/similar", Access.PUBLIC, this::similar));
        r.add(new Route("GET", "contents/{}/sources", Access.PUBLIC, this::sources));
        r.add(new Route("GET", "contents/{}/stream", Access.USER, this::contentStream));
        r.add(new Route("GET", "contents/{}/favorite", Access.USER, this::contentFavourite));
        r.add(new Route("GET", "libraries", Access.PUBLIC, this::libraries));
        r.add(new Route("GET", "users/self/libraries", Access.USER, this::userLibraries));
        r.add(new Route("GET", "libraries/{}/contents/{}/stream", Access.USER, this::libraryStream));
        r.add(new Route("GET", "trailers/{}/stream", Access.PUBLIC, this::trailerStream));
        r.add(new Route("GET", "rowsets", Access.PUBLIC, this::rowSets));
        r.add(new Route("GET", "rowsets/{}", Access.PUBLIC, this::rowSet));
        r.add(new Route("GET", "rows/{}", Access.PUBLIC, this::row));
        r.add(new Route("GET", "public/rows/{}", Access.PUBLIC, this::row));
        r.add(new Route("GET", "search/suggest", Access.PUBLIC, this::suggest));
        r.add(new Route("GET", "search/found", Access.PUBLIC, this::found));
        r.add(new Route("GET", "search/found/text", Access.PUBLIC, q -> foundTexts()));
        r.add(new Route("POST", "search/found", Access.PUBLIC, this::foundClick));
        r.add(new Route("GET", "users/self/content_metadata/{}", Access.USER, this::metadata));
        r.add(new Route("PATCH", "users/self/stat/{}", Access.USER, this::stat));
        r.add(new Route("GET", "users/self/favorites", Access.USER, this::favourites));
        r.add(new Route("POST", "users/self/favorites", Access.USER, this::addFavourite));
        r.add(new Route("DELETE", "users/self/favorites/{}", Access.USER, this::deleteFavourite));
        r.add(new Route("POST", "users/self/channels/{}/language", Access.USER, this::channelLanguage));
    }

    private Catalog.ChannelDef channel(Request q) throws ApiException {
        Catalog.ChannelDef c = catalog.channels.get(q.argLong(0));
        if (c == null)
            throw Api.notFound("Channel " + q.arg(0));
        return c;
    }

    private Catalog.ContentDef content(Request q) throws ApiException {
        return content(q.argLong(0));
    }

    private Catalog.ContentDef content(long id) throws ApiException {
        Catalog.ContentDef c = catalog.contents.get(id);
        if (c == null)
            throw Api.notFound("Content " + id);
        return c;
    }

    // Channels.

    private Object channelList(Request q) {
        String includes = q.query("includes");
        boolean withSchedule = includes != null && includes.contains("current_schedule");
        JsonArray a = new JsonArray();
        for (Catalog.ChannelDef c : sortedChannels())
            a.add(views.channel(c, q.session, withSchedule));
        return a;
    }

    private List<Catalog.ChannelDef> sortedChannels() {
        List<Catalog.ChannelDef> list = new ArrayList<>(catalog.channels.values());
        list.sort((a, b) -> Integer.compare(a.num, b.num));
        return list;
    }

    private Object categoryList(Request q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalog.categories) {
            JsonObject cat = e.getAsJsonObject();
            long id = cat.get("id").getAsLong();
            JsonObject tags = cat.has("tags") ? cat.getAsJsonObject("tags") : new JsonObject();
            List<Long> ids = new ArrayList<>();
            for (Catalog.ChannelDef c : sortedChannels()) {
                boolean in;
                if (Api.bool(tags, "all_channels", false))
                    in = true;
                else if (Api.bool(tags, "favorites", false))
                    in = store.favourite(q.session, "channel", c.id) != null;
                else
                    in = c.categories.contains(id);
                if (in)
                    ids.add(c.id);
            }
            out.add(Api.obj(
                    "id", id,
                    "name", Api.str(cat, "name", ""),
                    "tags", Api.obj("startup", Api.bool(tags, "startup", false),
                            "favorites", Api.bool(tags, "favorites", false),
                            "all_channels", Api.bool(tags, "all_channels", false)),
                    "channels", ids,
                    "scaled_icon", views.imageScale(catalog.image("category", id, null))));
        }
        return out;
    }

    private Object usersChannelList(Request q) {
        JsonArray a = new JsonArray();
        for (Catalog.ChannelDef c : sortedChannels())
            a.add(views.usersChannel(c, q.session));
        return a;
    }

    // Streams.

    /** Registers a stream address and the stat that the player reports on. */
    private JsonObject stream(Request q, String kind, long channelId, long start, long duration,
                              long contentId, long libraryId, long scheduleId) {
        Store.Ticket t = new Store.Ticket();
        t.key = store.secret(12);
        t.kind = kind;
        t.channelId = channelId;
        t.start = start;
        t.duration = duration;
        t.tint = (int) ((channelId != 0 ? channelId : contentId) % 7);
        store.tickets.put(t.key, t);
        String url = catalog.base + "hls/" + t.key + "/index.m3u8";
        Store.Stat stat = new Store.Stat();
        stat.id = String.valueOf(store.nextId());
        stat.userId = q.session.user.id;
        stat.profileId = q.session.profileId();
        stat.channelId = channelId;
        stat.contentId = contentId;
        stat.libraryId = libraryId;
        stat.scheduleId = scheduleId;
        JsonObject s = Api.obj(
                "type", "hls",
                "hls", url,
                "local", url,
                "local_low", url,
                "stream_info", kind,
                "img", catalog.image(channelId != 0 ? "channel" : "content", channelId != 0 ? channelId : contentId, "16x9"),
                "stat", Api.obj("id", stat.id));
        // A channel with ads in the seed gets its pre-roll links (the ad server is Ads).
        JsonObject ad = channelId != 0 ? new Ads(catalog, store).streamLinks(channelId) : null;
        if (ad != null)
            s.add("ad", ad);
        // A partner channel asked for its player configuration gets its address instead of playlists.
        Valvoro valvoro = new Valvoro(catalog, store);
        if ("live".equals(kind) && "config".equals(q.param("type")) && valvoro.section(channelId) != null) {
            s.remove("hls");
            s.remove("local");
            s.remove("local_low");
            s.addProperty("type", "config");
            s.add("config", valvoro.streamConfig(t));
        }
        stat.stream = s;
        store.stats.put(stat.id, stat);
        return s;
    }

    private Object channelStream(Request q) throws ApiException {
        Catalog.ChannelDef c = channel(q);
        Store.User u = q.session.user;
        if (!store.channelAccess(u, c.id))
            throw new ApiException(403, "Subscription_needed", "A subscription is needed to watch " + c.name);
        long now = Api.now();
        long ts = q.paramLong("ts", 0);
        boolean history = Boolean.TRUE.equals(q.paramBool("history"));
        if (ts > 0 && ts < now - 30) {
            if (c.archivedDays <= 0)
                throw new ApiException(403, "Archive_not_available", "The channel has no archive");
            if (ts < now - c.archivedDays * 86400L)
                throw new ApiException(403, "Archive_expired", "The programme is no longer in the archive");
            Catalog.Slot slot = catalog.slotAt(c, ts);
            long end = slot == null ? ts + 3600 : slot.end();
            long scheduleId = slot == null ? 0 : slot.id();
            long contentId = slot == null ? 0 : slot.prog.contentId;
            return stream(q, "archive", c.id, ts, Math.max(60, Math.min(end, now) - ts), contentId, 0, history ? scheduleId : scheduleId);
        }
        if (ts > now + 60)
            throw Api.bad("Programme_not_started", "The programme has not started yet");
        Catalog.Slot slot = catalog.slotAt(c, now);
        return stream(q, "live", c.id, now, 0, slot == null ? 0 : slot.prog.contentId, 0, 0);
    }

    private Object libraryStream(Request q) throws ApiException {
        long libraryId = q.argLong(0);
        Catalog.LibraryDef l = catalog.libraries.get(libraryId);
        if (l == null)
            throw Api.notFound("Library " + libraryId);
        Catalog.ContentDef c = content(q.argLong(1));
        if (!catalog.top(c).libraries.contains(libraryId))
            throw Api.notFound("Content " + c.id + " in library " + libraryId);
        if (!"film".equals(c.type) && !"episode".equals(c.type))
            throw Api.bad("Not_playable", "Pick an episode to play");
        if (!store.libraryAccess(q.session.user, libraryId))
            throw new ApiException(403, "Subscription_needed", "A subscription is needed to watch " + c.title);
        return stream(q, "vod", 0, 0, Math.max(60, c.duration), c.id, libraryId, 0);
    }

    private Object trailerStream(Request q) throws ApiException {
        String id = q.arg(0);
        for (Catalog.ContentDef c : catalog.contents.values())
            if (c.trailers.contains(id)) {
                Store.Ticket t = new Store.Ticket();
                t.key = store.secret(12);
                t.kind = "vod";
                t.duration = 60;
                t.tint = (int) (c.id % 7);
                store.tickets.put(t.key, t);
                String url = catalog.base + "hls/" + t.key + "/index.m3u8";
                return Api.obj("type", "hls", "hls", url, "local", url, "local_low", url, "stream_info", "trailer",
                        "img", catalog.image("content", c.id, "16x9"));
            }
        throw Api.notFound("Trailer " + id);
    }

    /** How a content can be watched (Content.Stream): its library and, on TV, its programme. */
    private Object contentStream(Request q) throws ApiException {
        Catalog.ContentDef c = content(q);
        Catalog.ContentDef top = catalog.top(c);
        long lib = store.accessibleLibrary(q.session.user, c);
        if (lib == 0 && !top.libraries.isEmpty())
            lib = top.libraries.get(0);
        Catalog.Slot slot = latestAiring(top.id);
        return Api.obj(
                "library", lib == 0 || !catalog.libraries.containsKey(lib) ? null : views.library(catalog.libraries.get(lib)),
                "schedule", slot == null ? null : views.schedule(slot, q.session));
    }

    /** The latest programme that aired (or airs now) a content, within the served schedule. */
    private Catalog.Slot latestAiring(long contentId) {
        long now = Api.now();
        Catalog.Slot best = null;
        for (Catalog.ChannelDef c : catalog.channels.values())
            for (Catalog.Slot s : catalog.schedule(c, catalog.scheduleFrom(now), now + 1))
                if (s.prog.contentId == contentId && (best == null || s.start > best.start))
                    best = s;
        return best;
    }

    // Programmes.

    private Object contentSchedule(Request q) throws ApiException {
        Catalog.ChannelDef c = channel(q);
        long now = Api.now();
        long start = q.paramLong("start", now - 86400);
        long end = q.paramLong("end", now + 86400);
        start = Math.max(start, catalog.scheduleFrom(now));
        end = Math.min(end, catalog.scheduleTo(now));
        JsonArray a = new JsonArray();
        for (Catalog.Slot s : catalog.schedule(c, start, end))
            a.add(views.schedule(s, q.session));
        return a;
    }

    private Object legacySchedule(Request q) throws ApiException {
        Catalog.ChannelDef c = channel(q);
        long now = Api.now();
        long start;
        long end;
        String date = q.query("date");
        LocalDate day = null;
        if (date != null) {
            for (String pattern : new String[]{"yyyy-MM-dd", "dd.MM.yyyy", "yyyyMMdd"}) {
                try {
                    day = LocalDate.parse(date, DateTimeFormatter.ofPattern(pattern, Locale.ROOT));
                    break;
                } catch (RuntimeException ignored) {
                    // try the next form
                }
            }
        }
        if (day != null) {
            start = day.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            end = start + 86400;
        } else {
            start = q.paramLong("start", now - now % 86400);
            end = q.paramLong("end", start + 86400);
        }
        start = Math.max(start, catalog.scheduleFrom(now));
        end = Math.min(end, catalog.scheduleTo(now));
        JsonArray a = new JsonArray();
        for (Catalog.Slot s : catalog.schedule(c, start, end))
            a.add(views.schedule(s, q.session));
        return a;
    }

    private Object oneSchedule(Request q) throws ApiException {
        Catalog.Slot s = catalog.slot(q.argLong(0));
        long now = Api.now();
        if (s == null || s.end() < catalog.scheduleFrom(now) || s.start > catalog.scheduleTo(now))
            throw Api.notFound("Programme " + q.arg(0));
        return views.schedule(s, q.session);
    }

    // Contents.

    private Object episodes(Request q) throws ApiException {
        Catalog.ContentDef c = content(q);
        JsonArray a = new JsonArray();
        for (Catalog.ContentDef e : catalog.episodes(c))
            a.add(views.content(e, q.session, false));
        return a;
    }

    private Object similar(Request q) throws ApiException {
        Catalog.ContentDef c = catalog.top(content(q));
        JsonArray a = new JsonArray();
        for (Catalog.ContentDef o : catalog.contents.values()) {
            if (o.id == c.id || o.topParentId != 0 || "program".equals(o.type))
                continue;
            // Similar: a shared genre, or else the same library.
            boolean shared = false;
            for (String g : o.genres)
                shared |= c.genres.contains(g);
            for (long l : o.libraries)
                shared |= c.libraries.contains(l);
            if (shared && a.size() < 10)
                a.add(views.content(o, q.session, false));
        }
        return a;
    }

    private Object sources(Request q) throws ApiException {
        Catalog.ContentDef c = content(q);
        Catalog.ContentDef top = catalog.top(c);
        JsonArray libraries = new JsonArray();
        for (long l : top.libraries)
            if (catalog.libraries.containsKey(l))
                libraries.add(views.library(catalog.libraries.get(l)));
        JsonArray catchups = new JsonArray();
        long now = Api.now();
        for (Catalog.ChannelDef ch : catalog.channels.values())
            for (Catalog.Slot s : catalog.schedule(ch, now - ch.archivedDays * 86400L, now))
                if (s.prog.contentId == top.id && s.end() <= now) {
                    JsonObject catchup = views.schedule(s, q.session);
                    catchup.addProperty("start_at", s.start);
                    catchups.add(catchup);
                }
        return Api.obj("id", c.id, "libraries", libraries, "catchups", catchups);
    }

    private Object contentFavourite(Request q) throws ApiException {
        Catalog.ContentDef c = catalog.top(content(q));
        Store.Favourite f = store.favourite(q.session, "content", c.id);
        if (f == null)
            throw Api.notFound("Favourite of content " + c.id);
        return views.favourite(f);
    }

    private Object metadata(Request q) throws ApiException {
        Catalog.ContentDef c = content(q);
        Catalog.ContentDef top = catalog.top(c);
        Store.Session s = q.session;
        boolean purchased = store.contentAccess(s.user, c);
        JsonObject o = Api.obj(
                "id", c.id,
                "is_purchased", purchased,
                "is_available", true,
                "min_price", store.contentMinPrice(c),
                "favorite", views.favourite(store.favourite(s, "content", top.id)));
        Store.History h = store.historyOf(s, c.id);
        o.add("history", h == null ? JsonNull.INSTANCE : views.history(h, s));
        if ("program".equals(top.type)) {
            Catalog.Slot slot = latestAiring(top.id);
            o.addProperty("is_continuation", h != null);
            o.add("stream_using", Api.obj("id", c.id, "library_id", 0,
                    "content_schedule", slot == null ? null : views.schedule(slot, s)));
            return o;
        }
        long lib = store.accessibleLibrary(s.user, c);
        long wanted = q.paramLong("library_id", 0);
        if (wanted != 0 && top.libraries.contains(wanted) && store.libraryAccess(s.user, wanted))
            lib = wanted;
        if (lib == 0 && !top.libraries.isEmpty())
            lib = top.libraries.get(0);
        if ("serial".equals(c.type) || "season".equals(c.type)) {
            List<Catalog.ContentDef> episodes = catalog.episodes(c);
            Catalog.ContentDef next = episodes.isEmpty() ? null : episodes.get(0);
            Store.History last = null;
            int lastIndex = -1;
            for (int i = 0; i < episodes.size(); i++) {
                Store.History eh = store.historyOf(s, episodes.get(i).id);
                if (eh != null && (last == null || eh.updatedAt >= last.updatedAt)) {
                    last = eh;
                    lastIndex = i;
                }
            }
            if (last != null) {
                Catalog.ContentDef watched = episodes.get(lastIndex);
                boolean finished = last.seconds >= watched.duration * 9 / 10;
                next = finished && lastIndex + 1 < episodes.size() ? episodes.get(lastIndex + 1) : watched;
            }
            o.addProperty("is_continuation", last != null);
            if (next != null) {
                Store.History nh = store.historyOf(s, next.id);
                o.add("next_to_play", Api.obj("id", next.id, "season", next.season, "series", next.series,
                        "history", nh == null ? null : views.history(nh, s)));
                o.add("stream_using", Api.obj("id", next.id, "library_id", lib, "content", views.content(next, s, false)));
            }
            return o;
        }
        o.addProperty("is_continuation", h != null && h.seconds > 0);
        o.add("stream_using", Api.obj("id", c.id, "library_id", lib, "content", views.content(c, s, false)));
        return o;
    }

    // Libraries.

    private Object libraries(Request q) {
        JsonArray a = new JsonArray();
        for (Catalog.LibraryDef l : catalog.libraries.values())
            a.add(views.library(l));
        return a;
    }

    private Object userLibraries(Request q) {
        JsonArray a = new JsonArray();
        for (Catalog.LibraryDef l : catalog.libraries.values())
            if (store.libraryAccess(q.session.user, l.id))
                a.add(views.library(l));
        return a;
    }

    // Row sets and rows.

    private JsonObject rowSetJson(Catalog.RowSetDef s) {
        return Api.obj(
                "id", s.id,
                "title", s.title,
                "slug", s.slug,
                "template", s.template,
                "description", s.description,
                "version", "1",
                "library_id", 0,
                "icon", views.imageScale(catalog.image("rowset", s.id, "icon")),
                "inverted_icon", views.imageScale(catalog.image("rowset", s.id, "inverted")),
                "logo", views.imageScale(catalog.image("rowset", s.id, "logo")),
                "images", views.images("rowset", s.id));
    }

    private Object rowSets(Request q) {
        JsonArray a = new JsonArray();
        for (Catalog.RowSetDef s : catalog.rowSets.values())
            a.add(rowSetJson(s));
        return a;
    }

    private Object rowSet(Request q) throws ApiException {
        Catalog.RowSetDef s = catalog.rowSet(q.arg(0));
        if (s == null)
            throw Api.notFound("Row set " + q.arg(0));
        String text = q.query("text");
        JsonObject o = rowSetJson(s);
        JsonArray rows = new JsonArray();
        for (long id : s.rows) {
            Catalog.RowDef r = catalog.rows.get(id);
            List<JsonObject> items = items(r, q.session, text);
            JsonObject row = rowJson(r);
            row.addProperty("is_empty", items.isEmpty());
            // A search only lists the rows that found something.
            if (text != null && !text.isEmpty() && items.isEmpty())
                continue;
            rows.add(row);
        }
        o.add("rows", rows);
        return o;
    }

    private JsonObject rowJson(Catalog.RowDef r) {
        return Api.obj(
                "id", r.id,
                "title", r.title,
                "description", "",
                "template", r.template,
                "row_type", r.rowType,
                "content_type", r.contentType,
                "cache_timeout", 0,
                "library_id", r.libraryId);
    }

    private Object row(Request q) throws ApiException {
        Catalog.RowDef r = catalog.rows.get(q.argLong(0));
        if (r == null)
            throw Api.notFound("Row " + q.arg(0));
        List<JsonObject> items = items(r, q.session, q.query("text"));
        JsonObject o = rowJson(r);
        o.addProperty("is_empty", items.isEmpty());
        o.addProperty("count", items.size());
        int offset = (int) Math.max(0, q.paramLong("offset", 0));
        int limit = (int) q.paramLong("limit", items.size());
        List<JsonObject> page = offset >= items.size() ? Collections.emptyList()
                : items.subList(offset, Math.min(items.size(), offset + Math.max(0, limit)));
        String key;
        switch (r.contentType) {
            case "channel":
                key = "channels";
                break;
            case "history":
                key = "histories";
                break;
            case "promotion":
                key = "promotions";
                break;
            default:
                key = "contents";
        }
        o.add(key, Api.arr(page));
        return o;
    }

    private static boolean matches(String text, String... fields) {
        if (text == null || text.trim().isEmpty())
            return true;
        String t = text.trim().toLowerCase(Locale.ROOT);
        for (String f : fields)
            if (f != null && f.toLowerCase(Locale.ROOT).contains(t))
                return true;
        return false;
    }

    /** Items of a row: channels, contents, histories or promotions, filtered by the search text. */
    private List<JsonObject> items(Catalog.RowDef r, Store.Session s, String text) {
        List<JsonObject> out = new ArrayList<>();
        boolean search = "search".equals(r.rowType);
        if (search && (text == null || text.trim().isEmpty()))
            return out;
        if ("channel".equals(r.contentType)) {
            for (Catalog.ChannelDef c : sortedChannels()) {
                boolean in;
                if ("favorite".equals(r.rowType))
                    in = store.favourite(s, "channel", c.id) != null;
                else
                    in = r.ids.isEmpty() || r.ids.contains(c.id);
                if (in && matches(text, c.name))
                    out.add(views.channel(c, s, true));
            }
            return out;
        }
        if ("promotion".equals(r.contentType)) {
            for (JsonElement e : r.promotions)
                if (matches(text, Api.str(e.getAsJsonObject(), "title", "")))
                    out.add(e.getAsJsonObject().deepCopy());
            return out;
        }
        if ("history".equals(r.contentType)) {
            if (s == null)
                return out;
            List<Store.History> list = new ArrayList<>(store.history(s));
            list.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
            for (Store.History h : list)
                if (h.contentId != 0 && catalog.contents.containsKey(h.contentId) && (h.libraryId != 0 || h.scheduleId != 0))
                    if (matches(text, catalog.contents.get(h.contentId).title))
                        out.add(views.history(h, s));
            return out;
        }
        List<Catalog.ContentDef> contents = new ArrayList<>();
        if ("favorite".equals(r.rowType)) {
            if (s != null)
                for (Store.Favourite f : store.favourites(s))
                    if ("content".equals(f.kind) && catalog.contents.containsKey(f.objectId))
                        contents.add(catalog.contents.get(f.objectId));
        } else if (!r.ids.isEmpty()) {
            for (long id : r.ids)
                if (catalog.contents.containsKey(id))
                    contents.add(catalog.contents.get(id));
        } else if (r.libraryId != 0 && catalog.libraries.containsKey(r.libraryId)) {
            for (long id : catalog.libraries.get(r.libraryId).contents)
                contents.add(catalog.contents.get(id));
        } else {
            for (Catalog.ContentDef c : catalog.contents.values())
                if (c.topParentId == 0 && !"program".equals(c.type))
                    contents.add(c);
        }
        for (Catalog.ContentDef c : contents)
            if (matches(text, c.title, c.original, c.description))
                out.add(views.content(c, s, false));
        return out;
    }

    // Search.

    private Object suggest(Request q) {
        String text = q.query("text");
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Catalog.ContentDef c : catalog.contents.values())
            if (c.topParentId == 0 && !"program".equals(c.type) && matches(text, c.title, c.original))
                out.putIfAbsent(c.title, Api.obj("id", c.id, "title", c.title, "text", c.title));
        if (text != null && !text.isEmpty())
            for (Catalog.ChannelDef c : catalog.channels.values())
                if (matches(text, c.name))
                    out.putIfAbsent(c.name, Api.obj("id", c.id, "title", c.name, "text", c.name));
        return Api.arr(new ArrayList<>(out.values()));
    }

    private Object found(Request q) {
        String text = q.query("text");
        if (text == null || text.isEmpty())
            return foundTexts();
        return suggest(q);
    }

    /** The texts people searched for and picked something, most frequent first. */
    private JsonArray foundTexts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject o : store.searches)
            counts.merge(Api.str(o, "text", ""), 1, Integer::sum);
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        JsonArray a = new JsonArray();
        int n = 1;
        for (Map.Entry<String, Integer> e : list)
            if (!e.getKey().isEmpty())
                a.add(Api.obj("id", n++, "title", e.getKey(), "text", e.getKey()));
        return a;
    }

    private Object foundClick(Request q) throws ApiException {
        String text = q.require("text");
        store.searches.add(Api.obj("text", text, "content_type", q.param("content_type"), "object_id", q.param("object_id"),
                "at", Api.now()));
        return foundTexts();
    }

    // Statistics and history.

    private Object stat(Request q) throws ApiException {
        Store.Stat stat = store.stats.get(q.arg(0));
        if (stat == null || stat.userId != q.session.user.id)
            throw Api.notFound("Stat " + q.arg(0));
        long seconds = q.paramLong("duration", stat.duration);
        if (Boolean.TRUE.equals(q.paramBool("preview")))
            return stat.stream;
        stat.duration = seconds;
        Store.Session s = q.session;
        List<Store.History> list = store.history(s);
        Store.History h = null;
        for (Store.History x : list) {
            boolean same = stat.contentId != 0 && stat.libraryId != 0 ? x.contentId == stat.contentId && x.libraryId == stat.libraryId
                    : stat.scheduleId != 0 ? x.scheduleId == stat.scheduleId
                    : x.channelId == stat.channelId && x.scheduleId == 0 && x.libraryId == 0;
            if (same)
                h = x;
        }
        if (h == null) {
            h = new Store.History();
            h.contentId = stat.contentId;
            h.libraryId = stat.libraryId;
            h.channelId = stat.channelId;
            h.scheduleId = stat.scheduleId;
            list.add(h);
        }
        h.seconds = seconds;
        h.updatedAt = Api.now();
        return stat.stream;
    }

    // Favourites.

    private JsonObject favouriteJson(Store.Favourite f, Store.Session s) {
        JsonObject o = Api.obj("id", f.id, "priority", f.priority, "created_at", Api.iso(f.createdAt), "type", f.kind);
        if ("channel".equals(f.kind) && catalog.channels.containsKey(f.objectId)) {
            JsonObject ch = views.channel(catalog.channels.get(f.objectId), s, false);
            ch.add("favorite", views.favourite(f));
            o.add("channel", ch);
        }
        if ("content".equals(f.kind) && catalog.contents.containsKey(f.objectId))
            o.add("content", views.content(catalog.contents.get(f.objectId), s, false));
        if ("program".equals(f.kind)) {
            Catalog.ContentDef c = catalog.contents.get(f.objectId);
            o.add("program", Api.obj("id", f.objectId, "name", c == null ? "" : c.title, "title", c == null ? "" : c.title,
                    "age", c == null ? 0 : c.age));
        }
        if ("video".equals(f.kind)) {
            Catalog.ContentDef c = catalog.contents.get(f.objectId);
            o.add("video", Api.obj("id", f.objectId, "title", c == null ? "" : c.title, "age", c == null ? 0 : c.age));
        }
        return o;
    }

    private Object favourites(Request q) {
        List<JsonObject> results = new ArrayList<>();
        List<Long> channels = new ArrayList<>();
        List<Long> contents = new ArrayList<>();
        for (Store.Favourite f : store.favourites(q.session)) {
            results.add(favouriteJson(f, q.session));
            if ("channel".equals(f.kind))
                channels.add(f.objectId);
            else if ("content".equals(f.kind))
                contents.add(f.objectId);
        }
        return Api.obj("count", results.size(), "results", results, "channels", channels, "contents", contents);
    }

    private Object addFavourite(Request q) throws ApiException {
        String kind;
        long objectId;
        if (q.param("channel_id") != null) {
            kind = "channel";
            objectId = q.paramLong("channel_id", 0);
            if (!catalog.channels.containsKey(objectId))
                throw Api.notFound("Channel " + objectId);
        } else if (q.param("content_id") != null) {
            kind = "content";
            objectId = catalog.top(content(q.paramLong("content_id", 0))).id;
        } else if (q.param("program_id") != null) {
            kind = "program";
            objectId = q.paramLong("program_id", 0);
        } else if (q.param("video_id") != null) {
            kind = "video";
            objectId = q.paramLong("video_id", 0);
        } else {
            throw Api.bad("invalid_format", "Name a channel_id, content_id, program_id or video_id");
        }
        Store.Favourite f = store.favourite(q.session, kind, objectId);
        if (f == null) {
            int priority = 0;
            for (Store.Favourite x : store.favourites(q.session))
                priority = Math.max(priority, x.priority);
            f = new Store.Favourite();
            f.id = String.valueOf(store.nextId());
            f.kind = kind;
            f.objectId = objectId;
            f.priority = priority + 1;
            f.createdAt = Api.now();
            store.favourites(q.session).add(f);
        }
        return favouriteJson(f, q.session);
    }

    private Object deleteFavourite(Request q) throws ApiException {
        for (Store.Favourite f : store.favourites(q.session))
            if (f.id.equals(q.arg(0))) {
                store.favourites(q.session).remove(f);
                JsonObject o = favouriteJson(f, q.session);
                if (o.has("channel"))
                    o.getAsJsonObject("channel").add("favorite", JsonNull.INSTANCE);
                return o;
            }
        throw Api.notFound("Favourite " + q.arg(0));
    }

    private Object channelLanguage(Request q) throws ApiException {
        Catalog.ChannelDef c = channel(q);
        JsonObject choice = new JsonObject();
        for (Map.Entry<String, JsonElement> e : q.bodyObject().entrySet())
            choice.add(e.getKey(), e.getValue());
        q.session.user.channelLanguages.put(c.id, choice);
        return views.channel(c, q.session, false);
    }
}
