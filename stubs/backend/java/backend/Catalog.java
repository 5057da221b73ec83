/*
 * Stand-in for the app's backend (its HTTP API): the catalogue read from the seed file
 * (backend/seed.json on the class path). Channels with their cycle of programmes (the schedule is
 * made from it relative to now), films and series with their seasons and episodes, libraries,
 * packets and their purchase periods, row sets and rows, profile types and avatars.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
    /** Start of every channel's programme cycle: 2020-01-01T00:00:00Z. */
    static final long ANCHOR = 1577836800L;
    /** Programme ids are channel id * this + minutes since ANCHOR. */
    static final long PROGRAMME_ID_BASE = 100_000_000L;
    /** Contents made for programmes that name no content: this + channel id * 100 + index. */
    static final long PROGRAMME_CONTENT_BASE = 9_000_000L;

    final JsonObject seed;
    final String base;

    final Map<Long, ChannelDef> channels = new LinkedHashMap<>();
    final Map<Long, ContentDef> contents = new LinkedHashMap<>();
    final Map<Long, LibraryDef> libraries = new LinkedHashMap<>();
    final Map<Long, PacketDef> packets = new LinkedHashMap<>();
    final Map<Long, RowSetDef> rowSets = new LinkedHashMap<>();
    final Map<Long, RowDef> rows = new LinkedHashMap<>();
    final JsonArray categories;
    final JsonArray profileTypes;
    final JsonArray avatarCategories;

    static final class ProgDef {
        String title;
        String shortText;
        int minutes;
        int age;
        long contentId;
    }

    static final class ChannelDef {
        long id;
        int num;
        String name;
        List<Long> categories = new ArrayList<>();
        int archivedDays;
        boolean hd;
        boolean is4k;
        int age;
        final List<ProgDef> programmes = new ArrayList<>();
        long cycle;
    }

    static final class ContentDef {
        long id;
        /** film, serial, season, episode or program. */
        String type;
        String title;
        String original;
        String description;
        String year;
        int age;
        long duration;
        int season;
        int series;
        long parentId;
        long topParentId;
        List<Long> libraries = new ArrayList<>();
        final List<Long> children = new ArrayList<>();
        final List<String> genres = new ArrayList<>();
        final List<String> countries = new ArrayList<>();
        JsonArray persons = new JsonArray();
        JsonArray ratings = new JsonArray();
        final List<String> trailers = new ArrayList<>();
        /** For programme contents: the channel that airs them. */
        long channelId;
    }

    static final class LibraryDef {
        long id;
        String title;
        String description;
        String type;
        final List<Long> contents = new ArrayList<>();
    }

    static final class PeriodDef {
        long purchaseTypeId;
        String period;
        String description;
        double amount;
    }

    static final class PacketDef {
        long id;
        String name;
        String description;
        boolean base;
        boolean free;
        double price;
        String period;
        List<Long> channels = new ArrayList<>();
        List<Long> libraries = new ArrayList<>();
        List<Long> available = new ArrayList<>();
        final List<PeriodDef> periods = new ArrayList<>();
    }

    static final class RowSetDef {
        long id;
        String title;
        String slug;
        String template;
        String description;
        final List<Long> rows = new ArrayList<>();
    }

    static final class RowDef {
        long id;
        long rowSetId;
        String title;
        String template;
        String contentType;
        String rowType;
        long libraryId;
        List<Long> ids = new ArrayList<>();
        /** The promotion cards of a row whose content type is "promotion", as the row answers them. */
        JsonArray promotions = new JsonArray();
    }

    /** One aired programme: a slot of a channel's cycle. */
    static final class Slot {
        ChannelDef channel;
        ProgDef prog;
        long start;
        long duration;

        long id() {
            return channel.id * PROGRAMME_ID_BASE + (start - ANCHOR) / 60;
        }

        long end() {
            return start + duration;
        }
    }

    Catalog(String base) throws IOException {
        this.base = base;
        try (InputStream in = Catalog.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null)
                throw new IOException("backend/seed.json is not on the class path");
            String text = new String(Api.readAll(in), StandardCharsets.UTF_8).replace("{base}", base);
            seed = JsonParser.parseString(text).getAsJsonObject();
        }
        categories = seed.getAsJsonArray("categories");
        profileTypes = seed.getAsJsonArray("profile_types");
        avatarCategories = seed.getAsJsonArray("avatar_categories");
        readContents();
        readChannels();
        readLibraries();
        readPackets();
        readRowSets();
    }

    JsonObject section(String name) {
        JsonElement e = seed.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    long limit(String name, long def) {
        return Api.num(section("limits"), name, def);
    }

    private void readChannels() {
        for (JsonElement e : seed.getAsJsonArray("channels")) {
            JsonObject o = e.getAsJsonObject();
            ChannelDef c = new ChannelDef();
            c.id = o.get("id").getAsLong();
            c.num = (int) Api.num(o, "num", c.id);
            c.name = Api.str(o, "name", "Channel " + c.id);
            c.categories = Api.longs(o, "categories");
            c.archivedDays = (int) Api.num(o, "archived_days", 0);
            c.hd = Api.bool(o, "hd", false);
            c.is4k = Api.bool(o, "is_4k", false);
            c.age = (int) Api.num(o, "age", 0);
            int index = 0;
            for (JsonElement pe : o.getAsJsonArray("programmes")) {
                JsonObject po = pe.getAsJsonObject();
                ProgDef p = new ProgDef();
                p.title = Api.str(po, "title", "Programme");
                p.shortText = Api.str(po, "short", "");
                p.minutes = (int) Api.num(po, "minutes", 30);
                p.age = (int) Api.num(po, "age", 0);
                p.contentId = Api.num(po, "content_id", 0);
                if (p.contentId == 0) {
                    // A programme without a content of its own gets a programme content.
                    ContentDef cd = new ContentDef();
                    cd.id = PROGRAMME_CONTENT_BASE + c.id * 100 + index;
                    cd.type = "program";
                    cd.title = p.title;
                    cd.original = p.title;
                    cd.description = p.shortText;
                    cd.age = p.age;
                    cd.duration = p.minutes * 60L;
                    cd.channelId = c.id;
                    contents.put(cd.id, cd);
                    p.contentId = cd.id;
                }
                c.programmes.add(p);
                c.cycle += p.minutes * 60L;
                index++;
            }
            channels.put(c.id, c);
        }
    }

    private void readContents() {
        for (JsonElement e : seed.getAsJsonArray("contents")) {
            JsonObject o = e.getAsJsonObject();
            ContentDef c = new ContentDef();
            c.id = o.get("id").getAsLong();
            c.type = Api.str(o, "type", "film");
            c.title = Api.str(o, "title", "");
            c.original = Api.str(o, "original", c.title);
            c.description = Api.str(o, "description", "");
            c.year = Api.str(o, "year", "");
            c.age = (int) Api.num(o, "age", 0);
            c.duration = Api.num(o, "duration", 0);
            c.libraries = Api.longs(o, "libraries");
            c.genres.addAll(Api.strings(o, "genres"));
            c.countries.addAll(Api.strings(o, "countries"));
            if (o.has("persons"))
                c.persons = o.getAsJsonArray("persons");
            if (o.has("ratings"))
                c.ratings = o.getAsJsonArray("ratings");
            for (int t = 1; t <= Api.num(o, "trailers", 0); t++)
                c.trailers.add(c.id + "-" + t);
            contents.put(c.id, c);
            if (o.has("seasons")) {
                for (JsonElement se : o.getAsJsonArray("seasons")) {
                    JsonObject so = se.getAsJsonObject();
                    ContentDef season = derived(c, "season");
                    season.season = (int) Api.num(so, "season", 1);
                    season.id = c.id * 100 + season.season;
                    season.title = c.title + ", season " + season.season;
                    season.parentId = c.id;
                    c.children.add(season.id);
                    contents.put(season.id, season);
                    int n = 0;
                    for (JsonElement ee : so.getAsJsonArray("episodes")) {
                        JsonObject eo = ee.getAsJsonObject();
                        n++;
                        ContentDef ep = derived(c, "episode");
                        ep.id = season.id * 1000 + n;
                        ep.season = season.season;
                        ep.series = n;
                        ep.title = Api.str(eo, "title", "Episode " + n);
                        ep.original = ep.title;
                        ep.duration = Api.num(eo, "duration", 1800);
                        ep.parentId = season.id;
                        season.children.add(ep.id);
                        contents.put(ep.id, ep);
                    }
                }
            }
        }
    }

    private static ContentDef derived(ContentDef top, String type) {
        ContentDef d = new ContentDef();
        d.type = type;
        d.original = top.original;
        d.description = top.description;
        d.year = top.year;
        d.age = top.age;
        d.libraries = top.libraries;
        d.topParentId = top.id;
        d.genres.addAll(top.genres);
        d.countries.addAll(top.countries);
        return d;
    }

    private void readLibraries() {
        for (JsonElement e : seed.getAsJsonArray("libraries")) {
            JsonObject o = e.getAsJsonObject();
            LibraryDef l = new LibraryDef();
            l.id = o.get("id").getAsLong();
            l.title = Api.str(o, "title", "");
            l.description = Api.str(o, "description", "");
            l.type = Api.str(o, "library_type", "svod");
            libraries.put(l.id, l);
        }
        for (ContentDef c : contents.values())
            if (c.topParentId == 0)
                for (long lib : c.libraries)
                    if (libraries.containsKey(lib))
                        libraries.get(lib).contents.add(c.id);
    }

    private void readPackets() {
        for (JsonElement e : seed.getAsJsonArray("packets")) {
            JsonObject o = e.getAsJsonObject();
            PacketDef p = new PacketDef();
            p.id = o.get("id").getAsLong();
            p.name = Api.str(o, "name", "");
            p.description = Api.str(o, "description", "");
            p.base = Api.bool(o, "base", false);
            p.free = Api.bool(o, "free", false);
            p.price = Api.dbl(o, "price", 0);
            p.period = Api.str(o, "period", "P30D");
            p.channels = Api.longs(o, "channels");
            p.libraries = Api.longs(o, "libraries");
            p.available = Api.longs(o, "available");
            JsonArray periods = o.has("periods") ? o.getAsJsonArray("periods") : null;
            if (periods == null) {
                periods = new JsonArray();
                periods.add(Api.obj("period", p.period, "description", p.period, "amount", p.price));
            }
            int i = 1;
            for (JsonElement pe : periods) {
                JsonObject po = pe.getAsJsonObject();
                PeriodDef d = new PeriodDef();
                d.purchaseTypeId = p.id * 100 + i++;
                d.period = Api.str(po, "period", p.period);
                d.description = Api.str(po, "description", d.period);
                d.amount = Api.dbl(po, "amount", p.price);
                p.periods.add(d);
            }
            packets.put(p.id, p);
        }
    }

    private void readRowSets() {
        for (JsonElement e : seed.getAsJsonArray("rowsets")) {
            JsonObject o = e.getAsJsonObject();
            RowSetDef s = new RowSetDef();
            s.id = o.get("id").getAsLong();
            s.title = Api.str(o, "title", "");
            s.slug = Api.str(o, "slug", String.valueOf(s.id));
            s.template = Api.str(o, "template", "rowset");
            s.description = Api.str(o, "description", "");
            for (JsonElement re : o.getAsJsonArray("rows")) {
                JsonObject ro = re.getAsJsonObject();
                RowDef r = new RowDef();
                r.id = ro.get("id").getAsLong();
                r.rowSetId = s.id;
                r.title = Api.str(ro, "title", "");
                r.template = Api.str(ro, "template", "content-v");
                r.contentType = Api.str(ro, "content_type", "content");
                r.rowType = Api.str(ro, "row_type", "static");
                r.libraryId = Api.num(ro, "library_id", 0);
                r.ids = ro.has("contents") ? Api.longs(ro, "contents") : Api.longs(ro, "channels");
                if (ro.has("promotions"))
                    r.promotions = ro.getAsJsonArray("promotions");
                s.rows.add(r.id);
                rows.put(r.id, r);
            }
            rowSets.put(s.id, s);
        }
    }

    RowSetDef rowSet(String idOrSlug) {
        for (RowSetDef s : rowSets.values())
            if (String.valueOf(s.id).equals(idOrSlug) || s.slug.equals(idOrSlug))
                return s;
        return null;
    }

    // The schedule.

    /** Programmes of a channel that overlap [from, to), in order. */
    List<Slot> schedule(ChannelDef c, long from, long to) {
        List<Slot> out = new ArrayList<>();
        if (c.cycle <= 0 || to <= from)
            return out;
        long k = Math.floorDiv(from - ANCHOR, c.cycle);
        long start = ANCHOR + k * c.cycle;
        while (start < to) {
            for (ProgDef p : c.programmes) {
                long duration = p.minutes * 60L;
                if (start + duration > from && start < to) {
                    Slot s = new Slot();
                    s.channel = c;
                    s.prog = p;
                    s.start = start;
                    s.duration = duration;
                    out.add(s);
                }
                start += duration;
                if (start >= to)
                    break;
            }
        }
        return out;
    }

    /** The programme on air at time t. */
    Slot slotAt(ChannelDef c, long t) {
        List<Slot> list = schedule(c, t, t + 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Resolves a programme id back to its slot, or null. */
    Slot slot(long programmeId) {
        ChannelDef c = channels.get(programmeId / PROGRAMME_ID_BASE);
        if (c == null)
            return null;
        long start = ANCHOR + (programmeId % PROGRAMME_ID_BASE) * 60;
        Slot s = slotAt(c, start);
        return s != null && s.start == start ? s : null;
    }

    /** The earliest time the schedule is served from, for a channel. */
    long scheduleFrom(long now) {
        return now - limit("schedule_days_back", 7) * 86400L;
    }

    long scheduleTo(long now) {
        return now + limit("schedule_days_ahead", 3) * 86400L;
    }

    /** The top content of a season or episode (the series), else the content itself. */
    ContentDef top(ContentDef c) {
        return c.topParentId != 0 && contents.containsKey(c.topParentId) ? contents.get(c.topParentId) : c;
    }

    /** Episodes of a series or season in order. */
    List<ContentDef> episodes(ContentDef c) {
        List<ContentDef> out = new ArrayList<>();
        if ("episode".equals(c.type) || "film".equals(c.type) || "program".equals(c.type))
            return out;
        for (long child : c.children) {
            ContentDef d = contents.get(child);
            if (d == null)
                continue;
            if ("season".equals(d.type))
                out.addAll(episodes(d));
            else
                out.add(d);
        }
        return out;
    }

    String image(String kind, Object id, String variant) {
        return base + "img/" + kind + "/" + id + (variant == null ? "" : "-" + variant) + ".jpg";
    }
}
