/*
 * Stand-in for the app's backend (its HTTP API): the paths of the older API that the legacy
 * screens (PlayActivity and its programme guide, the older home, filter, programme, video and
 * search screens) read, answered from the same seed as the rest. Videos are the films and series
 * (their library is the video's source, a film is its own single episode); programmes are the
 * programmes of the channels' cycles, by their programme content; filters are the seed's filter
 * trees ("filters": main for the home rows, programs, videos), each selecting by its own keys and
 * its parents'. Registered before the catalogue, whose channels/{id} would otherwise take these
 * paths.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import backend.Api.Access;
import backend.Api.ApiException;
import backend.Api.Request;
import backend.Api.Route;

final class LegacyApi {
    private final Catalog catalog;
    private final Store store;
    private final Views views;
    /** Genre and country names in order: a name's id is its place in the list, from 1. */
    private final List<String> genres = new ArrayList<>();
    private final List<String> countries = new ArrayList<>();

    LegacyApi(Catalog catalog, Store store, Views views) {
        this.catalog = catalog;
        this.store = store;
        this.views = views;
        TreeSet<String> g = new TreeSet<>();
        TreeSet<String> c = new TreeSet<>();
        for (Catalog.ContentDef d : catalog.contents.values()) {
            g.addAll(d.genres);
            c.addAll(d.countries);
        }
        genres.addAll(g);
        countries.addAll(c);
    }

    void routes(List<Route> r) {
        r.add(new Route("GET", "channels/categories", Access.PUBLIC, this::categories));
        r.add(new Route("GET", "filters", Access.PUBLIC, q -> filterList(tree("main"))));
        r.add(new Route("GET", "filters/{}", Access.PUBLIC, this::filter));
        r.add(new Route("GET", "public/filters/{}", Access.PUBLIC, this::filter));
        r.add(new Route("GET", "programs/filters", Access.PUBLIC, q -> filterList(tree("programs"))));
        r.add(new Route("GET", "videos/filters", Access.PUBLIC, q -> filterList(tree("videos"))));
        r.add(new Route("GET", "programs", Access.PUBLIC, this::programs));
        r.add(new Route("GET", "programs/{}", Access.PUBLIC, q -> program(programme(q.argLong(0)), q.session)));
        r.add(new Route("GET", "videos", Access.PUBLIC, this::videos));
        r.add(new Route("GET", "videos/sources", Access.PUBLIC, q -> sources(q, false)));
        r.add(new Route("GET", "users/self/videos", Access.USER, q -> sources(q, true)));
        r.add(new Route("GET", "videos/sources/{}/quick_sales_packets", Access.PUBLIC, this::quickPackets));
        r.add(new Route("GET", "videos/{}", Access.PUBLIC, q -> video(video(q.argLong(0)), q.session)));
        r.add(new Route("GET", "videos/{}/stream", Access.USER, q -> stream(q, video(q.argLong(0)), q.argLong(0))));
        r.add(new Route("GET", "videos/{}/episodes/{}/stream", Access.USER, q -> stream(q, video(q.argLong(0)), q.argLong(1))));
        r.add(new Route("PATCH", "users/self/history/{}", Access.USER, this::patchHistory));
        r.add(new Route("GET", "users/self/videos/recommended", Access.USER, this::recommendedVideos));
        r.add(new Route("GET", "users/self/programs/recommended", Access.USER, this::recommendedPrograms));
        r.add(new Route("GET", "users/self/channels/recommended", Access.USER, this::recommendedChannels));
        r.add(new Route("GET", "search", Access.PUBLIC, this::search));
    }

    /** The categories (Categorie), each with its channels as channel objects, in channel order. */
    private Object categories(Request q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalog.categories) {
            JsonObject cat = e.getAsJsonObject();
            long id = cat.get("id").getAsLong();
            JsonObject tags = cat.has("tags") ? cat.getAsJsonObject("tags") : new JsonObject();
            JsonArray list = new JsonArray();
            for (Catalog.ChannelDef c : channelsByNum()) {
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

    private List<Catalog.ChannelDef> channelsByNum() {
        List<Catalog.ChannelDef> channels = new ArrayList<>(catalog.channels.values());
        channels.sort(Comparator.comparingInt(c -> c.num));
        return channels;
    }

    // Filters.

    private JsonArray tree(String name) {
        JsonObject f = catalog.section("filters");
        return f.has(name) ? f.getAsJsonArray(name) : new JsonArray();
    }

    /** A filter of the seed with the keys it selects by: its own over its parents'. */
    private static final class FilterDef {
        JsonObject seed;
        final Map<String, JsonElement> keys = new LinkedHashMap<>();
    }

    private FilterDef find(long id, JsonArray list, Map<String, JsonElement> inherited) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            Map<String, JsonElement> keys = new LinkedHashMap<>(inherited);
            for (String k : new String[]{"type", "library", "genre", "category", "content_type"})
                if (o.has(k))
                    keys.put(k, o.get(k));
            if (Api.num(o, "id", 0) == id) {
                FilterDef d = new FilterDef();
                d.seed = o;
                d.keys.putAll(keys);
                return d;
            }
            if (o.has("filters")) {
                FilterDef d = find(id, o.getAsJsonArray("filters"), keys);
                if (d != null)
                    return d;
            }
        }
        return null;
    }

    private FilterDef filterDef(long id) throws ApiException {
        for (String name : new String[]{"main", "programs", "videos"}) {
            FilterDef d = find(id, tree(name), new LinkedHashMap<>());
            if (d != null)
                return d;
        }
        throw Api.notFound("Filter " + id);
    }

    /** What a filter selects: a filter with sub-filters selects what any of them does. */
    private List<FilterDef> leaves(FilterDef d) {
        List<FilterDef> out = new ArrayList<>();
        JsonArray subs = d.seed.has("filters") ? d.seed.getAsJsonArray("filters") : new JsonArray();
        if (subs.size() == 0) {
            out.add(d);
            return out;
        }
        for (JsonElement e : subs) {
            FilterDef sub = find(Api.num(e.getAsJsonObject(), "id", 0), subs, d.keys);
            if (sub != null)
                out.addAll(leaves(sub));
        }
        return out;
    }

    private String key(FilterDef d, String k) {
        JsonElement e = d.keys.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The filter as the older API lists it, with its sub-filters; a missing name comes from what it selects. */
    private JsonObject filterJson(JsonObject o, Map<String, JsonElement> inherited) {
        Map<String, JsonElement> keys = new LinkedHashMap<>(inherited);
        if (o.has("type"))
            keys.put("type", o.get("type"));
        long id = Api.num(o, "id", 0);
        String name = Api.str(o, "name", null);
        if (name == null && o.has("genre"))
            name = Api.str(o, "genre", "");
        if (name == null && o.has("library") && catalog.libraries.containsKey(Api.num(o, "library", 0)))
            name = catalog.libraries.get(Api.num(o, "library", 0)).title;
        if (name == null && o.has("category"))
            for (JsonElement e : catalog.categories)
                if (Api.num(e.getAsJsonObject(), "id", 0) == Api.num(o, "category", -1))
                    name = Api.str(e.getAsJsonObject(), "name", "");
        JsonElement type = keys.get("type");
        JsonArray subs = new JsonArray();
        if (o.has("filters"))
            for (JsonElement e : o.getAsJsonArray("filters"))
                subs.add(filterJson(e.getAsJsonObject(), keys));
        return Api.obj(
                "id", id,
                "name", name == null ? "" : name,
                "type", type == null ? null : type.getAsString(),
                "template", Api.str(o, "template", type == null ? null : type.getAsString()),
                "age", 0,
                "image", catalog.image("filter", id, null),
                "description", Api.str(o, "description", ""),
                "filters", subs);
    }

    private JsonArray filterList(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list)
            out.add(filterJson(e.getAsJsonObject(), new LinkedHashMap<>()));
        return out;
    }

    /** filters/{id}: the filter (in a list of one) with the first page of what it selects. */
    private Object filter(Request q) throws ApiException {
        FilterDef d = filterDef(q.argLong(0));
        Map<String, JsonElement> parents = new LinkedHashMap<>(d.keys);
        JsonObject o = filterJson(d.seed, parents);
        String type = key(d, "type");
        JsonArray programs = new JsonArray();
        JsonArray videos = new JsonArray();
        if ("program".equals(type))
            for (Prog p : page(programmes(d), 0, 21))
                programs.add(program(p, q.session));
        if ("video".equals(type))
            for (Catalog.ContentDef c : page(videos(d), 0, 21))
                videos.add(video(c, q.session));
        o.add("programs", programs);
        o.add("videos", videos);
        o.add("promo_standarts", new JsonArray());
        o.add("promo_wides", new JsonArray());
        JsonArray out = new JsonArray();
        out.add(o);
        return out;
    }

    private static <T> List<T> page(List<T> all, long offset, long limit) {
        int from = (int) Math.max(0, Math.min(offset, all.size()));
        int to = (int) Math.min(all.size(), from + Math.max(0, limit));
        return all.subList(from, to);
    }

    // Programmes.

    /** A programme of the older API: a programme of a channel's cycle, known by its programme content. */
    private static final class Prog {
        Catalog.ChannelDef channel;
        Catalog.ProgDef def;
        Catalog.ContentDef content;
    }

    /** Every programme once, by channel number and then in the cycle's order. */
    private List<Prog> programmes() {
        Map<Long, Prog> out = new LinkedHashMap<>();
        for (Catalog.ChannelDef c : channelsByNum())
            for (Catalog.ProgDef d : c.programmes) {
                Catalog.ContentDef cd = catalog.contents.get(d.contentId);
                if (cd == null)
                    continue;
                Prog p = new Prog();
                p.channel = c;
                p.def = d;
                p.content = catalog.top(cd);
                out.putIfAbsent(p.content.id, p);
            }
        return new ArrayList<>(out.values());
    }

    private List<Prog> programmes(FilterDef d) {
        List<FilterDef> leaves = leaves(d);
        List<Prog> out = new ArrayList<>();
        for (Prog p : programmes())
            for (FilterDef leaf : leaves) {
                String category = key(leaf, "category");
                if (category == null || p.channel.categories.contains(Long.parseLong(category))) {
                    out.add(p);
                    break;
                }
            }
        return out;
    }

    private Prog programme(long id) throws ApiException {
        for (Prog p : programmes())
            if (p.content.id == id)
                return p;
        throw Api.notFound("Program " + id);
    }

    private JsonObject program(Prog p, Store.Session s) {
        Catalog.ContentDef c = p.content;
        String text = c.description != null && !c.description.isEmpty() ? c.description : p.def.shortText;
        return Api.obj(
                "id", c.id,
                "title", p.def.title,
                "short", text,
                "age", p.def.age,
                "year", c.year,
                "countries", named(countries, c.countries),
                "genres", named(genres, c.genres),
                "rating_imdb", imdb(c),
                "img", views.images("content", c.id),
                "favorite", views.favourite(store.favourite(s, "content", c.id)));
    }

    private JsonArray named(List<String> all, List<String> names) {
        JsonArray a = new JsonArray();
        for (String n : names)
            a.add(Api.obj("id", all.indexOf(n) + 1, "name", n));
        return a;
    }

    private double imdb(Catalog.ContentDef c) {
        for (JsonElement e : catalog.top(c).ratings)
            if ("imdb".equals(Api.str(e.getAsJsonObject(), "type", "")))
                return Api.dbl(e.getAsJsonObject(), "rating", 0);
        return 0;
    }

    /** programs?filters={id}&limit&offset: the programmes that the filter selects. */
    private Object programs(Request q) throws ApiException {
        String filter = q.query("filters");
        List<Prog> all = filter == null || filter.isEmpty() ? programmes() : programmes(filterDef(parseId(filter)));
        JsonArray out = new JsonArray();
        for (Prog p : page(all, q.paramLong("offset", 0), q.paramLong("limit", all.size())))
            out.add(program(p, q.session));
        return out;
    }

    private static long parseId(String s) throws ApiException {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw Api.notFound("Filter " + s);
        }
    }

    // Videos.

    /** Films and series (not their seasons or episodes, nor programme contents), in seed order. */
    private List<Catalog.ContentDef> videos() {
        List<Catalog.ContentDef> out = new ArrayList<>();
        for (Catalog.ContentDef c : catalog.contents.values())
            if (c.topParentId == 0 && ("film".equals(c.type) || "serial".equals(c.type)))
                out.add(c);
        return out;
    }

    private List<Catalog.ContentDef> videos(FilterDef d) {
        List<FilterDef> leaves = leaves(d);
        List<Catalog.ContentDef> out = new ArrayList<>();
        for (Catalog.ContentDef c : videos())
            for (FilterDef leaf : leaves) {
                String library = key(leaf, "library");
                String genre = key(leaf, "genre");
                String type = key(leaf, "content_type");
                // a programme filter (by category) selects no videos
                if (key(leaf, "category") == null
                        && (library == null || c.libraries.contains(Long.parseLong(library)))
                        && (genre == null || c.genres.contains(genre))
                        && (type == null || type.equals(c.type))) {
                    out.add(c);
                    break;
                }
            }
        return out;
    }

    private Catalog.ContentDef video(long id) throws ApiException {
        for (Catalog.ContentDef c : videos())
            if (c.id == id)
                return c;
        throw Api.notFound("Video " + id);
    }

    /** The video's library as its source: the one the user may watch it in, else its first. */
    private long library(Catalog.ContentDef c, Store.Session s) {
        long lib = s == null ? 0 : store.accessibleLibrary(s.user, c);
        return lib != 0 || c.libraries.isEmpty() ? lib : c.libraries.get(0);
    }

    private JsonObject source(Catalog.LibraryDef l) {
        String logo = catalog.image("library", l.id, "logo");
        JsonArray images = new JsonArray();
        images.add(Api.obj("type", "logo", "src", logo));
        images.add(Api.obj("type", "background", "src", catalog.image("library", l.id, "16x9")));
        return Api.obj("id", l.id, "title", l.title, "img", logo, "images", images);
    }

    private JsonObject video(Catalog.ContentDef c, Store.Session s) {
        Catalog.LibraryDef lib = catalog.libraries.get(library(c, s));
        JsonArray episodes = new JsonArray();
        List<Catalog.ContentDef> list = "film".equals(c.type) ? java.util.Collections.singletonList(c) : catalog.episodes(c);
        for (Catalog.ContentDef e : list)
            episodes.add(Api.obj(
                    "id", e.id,
                    "title", e.title,
                    "list_title", "episode".equals(e.type) ? e.series + ". " + e.title : e.title,
                    "original", e.original,
                    "img", catalog.image("content", e.id, "16x9"),
                    "season", e.season,
                    "series", e.series));
        return Api.obj(
                "id", c.id,
                "title", c.title,
                "original", c.original,
                "short", c.description,
                "description", c.description,
                "age", c.age,
                "year", c.year,
                "countries", named(countries, c.countries),
                "genres", named(genres, c.genres),
                "rating", imdb(c),
                "rating_imdb", imdb(c),
                "img", views.images("content", c.id),
                "source", lib == null ? null : source(lib),
                "episodes", episodes,
                "favorite", views.favourite(store.favourite(s, "content", c.id)));
    }

    /** videos?filters={id}&limit&offset: the videos that the filter selects. */
    private Object videos(Request q) throws ApiException {
        String filter = q.query("filters");
        List<Catalog.ContentDef> all = filter == null || filter.isEmpty() ? videos() : videos(filterDef(parseId(filter)));
        JsonArray out = new JsonArray();
        for (Catalog.ContentDef c : page(all, q.paramLong("offset", 0), q.paramLong("limit", all.size())))
            out.add(video(c, q.session));
        return out;
    }

    /** All sources (videos/sources), or those the user may watch (users/self/videos). */
    private Object sources(Request q, boolean own) {
        JsonArray out = new JsonArray();
        for (Catalog.LibraryDef l : catalog.libraries.values())
            if (!own || store.libraryAccess(q.session.user, l.id))
                out.add(source(l));
        return out;
    }

    /** The paid packets that hold a source (library), each as an offer of its own. */
    private Object quickPackets(Request q) throws ApiException {
        long lib = q.argLong(0);
        if (!catalog.libraries.containsKey(lib))
            throw Api.notFound("Source " + lib);
        return views.quickSales(store.packetsFor(0, java.util.Collections.singletonList(lib)));
    }

    /**
     * The stream of a film, or of an episode of a series (a film is its own episode): a playlist
     * of this server with its statistics id, and the saved position as history.
     */
    private Object stream(Request q, Catalog.ContentDef video, long episodeId) throws ApiException {
        Catalog.ContentDef c = catalog.contents.get(episodeId);
        if (c == null || !(c.id == video.id ? "film".equals(c.type) : catalog.episodes(video).contains(c)))
            throw Api.bad("Not_playable", "Pick an episode to play");
        long lib = store.accessibleLibrary(q.session.user, c);
        if (lib == 0)
            throw new ApiException(403, "Subscription_needed", "A subscription is needed to watch " + video.title);
        Store.Ticket t = new Store.Ticket();
        t.key = store.secret(12);
        t.kind = "vod";
        t.duration = Math.max(60, c.duration);
        t.tint = (int) (c.id % 7);
        store.tickets.put(t.key, t);
        String url = catalog.base + "hls/" + t.key + "/index.m3u8";
        Store.Stat stat = new Store.Stat();
        stat.id = String.valueOf(store.nextId());
        stat.userId = q.session.user.id;
        stat.profileId = q.session.profileId();
        stat.contentId = c.id;
        stat.libraryId = lib;
        JsonObject s = Api.obj(
                "type", "hls",
                "hls", url,
                "img", catalog.image("content", c.id, "16x9"),
                "from", 0,
                "to", t.duration,
                "stat", Api.obj("id", stat.id));
        Store.History h = store.historyOf(q.session, c.id);
        if (Boolean.TRUE.equals(q.paramBool("history")) && h != null)
            s.add("history", Api.obj("id", c.id, "seconds", h.seconds));
        stat.stream = s;
        store.stats.put(stat.id, stat);
        return s;
    }

    /** Saves where the user stopped in a film or episode (the history id is the content's id). */
    private Object patchHistory(Request q) throws ApiException {
        Catalog.ContentDef c = catalog.contents.get(q.argLong(0));
        if (c == null || "program".equals(catalog.top(c).type))
            throw Api.notFound("History " + q.arg(0));
        Store.History h = store.historyOf(q.session, c.id);
        if (h == null) {
            h = new Store.History();
            h.contentId = c.id;
            h.libraryId = library(c, q.session);
            store.history(q.session).add(h);
        }
        h.seconds = Math.max(0, q.paramLong("seconds", h.seconds));
        h.updatedAt = Api.now();
        return Api.obj("history", Api.obj("id", c.id, "seconds", h.seconds));
    }

    // What the user watched.

    private List<Store.History> latestFirst(Store.Session s) {
        List<Store.History> list = new ArrayList<>(store.history(s));
        list.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return list;
    }

    /** The videos the user watched, the latest first. */
    private Object recommendedVideos(Request q) {
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        for (Store.History h : latestFirst(q.session)) {
            Catalog.ContentDef c = h.libraryId == 0 ? null : catalog.contents.get(h.contentId);
            if (c != null && !out.containsKey(catalog.top(c).id))
                out.put(catalog.top(c).id, video(catalog.top(c), q.session));
        }
        return Api.arr(out.values());
    }

    /** The programmes the user watched in the archive, the latest first. */
    private Object recommendedPrograms(Request q) {
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        for (Store.History h : latestFirst(q.session)) {
            Catalog.Slot slot = h.scheduleId == 0 ? null : catalog.slot(h.scheduleId);
            Catalog.ContentDef cd = slot == null ? null : catalog.contents.get(slot.prog.contentId);
            if (cd == null || out.containsKey(catalog.top(cd).id))
                continue;
            Prog p = new Prog();
            p.channel = slot.channel;
            p.def = slot.prog;
            p.content = catalog.top(cd);
            out.put(p.content.id, program(p, q.session));
        }
        return Api.arr(out.values());
    }

    /** The channels the user watched, the latest first, then the others by number; at most limit. */
    private Object recommendedChannels(Request q) {
        List<Catalog.ChannelDef> list = new ArrayList<>();
        for (Store.History h : latestFirst(q.session)) {
            Catalog.ChannelDef c = catalog.channels.get(h.channelId);
            if (c != null && !list.contains(c))
                list.add(c);
        }
        for (Catalog.ChannelDef c : channelsByNum())
            if (!list.contains(c))
                list.add(c);
        JsonArray out = new JsonArray();
        for (Catalog.ChannelDef c : page(list, 0, q.paramLong("limit", list.size())))
            out.add(views.channel(c, q.session, false));
        return out;
    }

    // Search.

    /** search?text&limit&offset: the videos, then the programmes, whose title holds the text. */
    private Object search(Request q) throws ApiException {
        String text = q.require("text").toLowerCase(Locale.ROOT);
        List<JsonObject> all = new ArrayList<>();
        for (Catalog.ContentDef c : videos())
            if (c.title.toLowerCase(Locale.ROOT).contains(text) || c.original.toLowerCase(Locale.ROOT).contains(text))
                all.add(Api.obj("id", all.size() + 1, "video", video(c, q.session)));
        for (Prog p : programmes())
            if (p.def.title.toLowerCase(Locale.ROOT).contains(text) && !"film".equals(p.content.type) && !"serial".equals(p.content.type))
                all.add(Api.obj("id", all.size() + 1, "program", program(p, q.session)));
        return Api.arr(page(all, q.paramLong("offset", 0), q.paramLong("limit", 20)));
    }
}
