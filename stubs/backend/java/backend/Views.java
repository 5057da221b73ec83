/*
 * Stand-in for the app's backend (its HTTP API): the JSON views of the stand-in's objects, in the
 * shapes that the app's Gson models read (their @SerializedName fields): users, devices, profiles,
 * channels (ChannelList, UsersChannel), programmes (ScheduleContent), contents, libraries,
 * packets, subscriptions, history and favourites.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

final class Views {
    private final Catalog catalog;
    private final Store store;

    Views(Catalog catalog, Store store) {
        this.catalog = catalog;
        this.store = store;
    }

    // Pictures: all served by this server (Media).

    /** Image with several aspect ratios (ag.a24h.api.models.system.ImageScale). */
    JsonObject imageScale(String url) {
        return Api.obj("src", url);
    }

    /** Cover of a channel, library or content (ag.a24h.api.models.system.Cover, ContentCover). */
    JsonObject cover(String kind, Object id) {
        return Api.obj(
                "color_bg", catalog.image(kind, id, "color"),
                "bg", catalog.image(kind, id, "bg"),
                "dark_bg", catalog.image(kind, id, "dark"),
                "light_bg", catalog.image(kind, id, "light"),
                "src_2x3", catalog.image(kind, id, "2x3"),
                "src_16x9", catalog.image(kind, id, "16x9"));
    }

    JsonArray images(String kind, Object id) {
        JsonArray a = new JsonArray();
        a.add(Api.obj("src", catalog.image(kind, id, "2x3"), "ar", "2x3", "type", "poster"));
        a.add(Api.obj("src", catalog.image(kind, id, "16x9"), "ar", "16:9", "type", "background"));
        a.add(Api.obj("src", catalog.image(kind, id, "16x9"), "ar", "16x9", "type", "frame"));
        return a;
    }

    // Accounts.

    JsonObject provider() {
        JsonObject p = catalog.section("provider");
        JsonObject support = p.has("support") ? p.getAsJsonObject("support") : new JsonObject();
        long freeChannels = 0;
        for (Catalog.ChannelDef c : catalog.channels.values())
            if (store.channelFree(c.id))
                freeChannels++;
        JsonObject landing = Api.obj(
                "free_channels_count", String.valueOf(freeChannels),
                "logo", Api.str(p, "logo", ""),
                "shortname", Api.str(p, "shortname", ""),
                "url", Api.str(p, "landing_url", ""),
                "login", p.get("login"),
                "support", support);
        return Api.obj(
                "id", Api.num(p, "id", 1),
                "name", Api.str(p, "name", ""),
                "landing", landing,
                "currency", p.get("currency"),
                "auto_auth", catalog.base + "v2/auth/auto",
                "phone_mask", Api.str(p, "phone_mask", ""),
                "is_have_purchases", Api.bool(p, "is_have_purchases", false),
                "is_allow_additional_packets_without_base", Api.bool(p, "is_allow_additional_packets_without_base", true),
                "free_channels_count", freeChannels,
                "proxy", catalog.base);
    }

    JsonObject user(Store.User u) {
        JsonObject account = Api.obj("id", u.accountId, "amount", u.balance, "is_payment_allowed", !u.guest);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        JsonArray sources = new JsonArray();
        sources.add(Api.obj("id", u.accountId, "amount", u.balance));
        return Api.obj(
                "id", u.id,
                "provider", provider(),
                "is_guest", u.guest,
                "email", u.email,
                "provider_uid", String.valueOf(u.id),
                "first_name", u.firstName,
                "last_name", u.lastName,
                "username", u.username,
                "phone", u.phone,
                "timezone", u.timezone,
                "timezone_utcoffset", u.timezoneOffset,
                "parental_code", u.parentalCode,
                "parental_status", u.parentalSet ? "set" : "notset",
                "sources", sources,
                "accounts", accounts,
                "created_at", Api.iso(u.createdAt));
    }

    JsonObject parentalDefaults() {
        return Api.obj("channel", false, "vod", false, "pay", false, "program", false, "profile", false, "duration", 0);
    }

    JsonObject device(Store.Device d) {
        JsonObject o = Api.obj(
                "id", d.id,
                "profile_id", d.profileId,
                "name", d.name,
                "serial", d.serial,
                "device_type", d.deviceType,
                "application_type", d.applicationType,
                "vendor", d.vendor,
                "model", d.model,
                "version", d.version,
                "os_name", d.osName,
                "os_version", d.osVersion,
                "created_at", Api.iso(d.createdAt),
                "login_at", Api.iso(d.loginAt),
                "store_source", d.storeSource,
                "profile", d.profileId == null ? null : Api.obj("id", d.profileId),
                "parental_settings", d.parentalSettings == null ? parentalDefaults() : d.parentalSettings);
        if (d.settings != null && d.settings.isJsonObject())
            o.add("settings", d.settings);
        if (d.interfaces != null && d.interfaces.isJsonArray())
            o.add("interfaces", d.interfaces);
        if (d.notification != null && d.notification.isJsonObject())
            o.add("notification", d.notification);
        return o;
    }

    JsonObject profileType(long typeId) {
        for (JsonElement e : catalog.profileTypes) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsLong() == typeId) {
                JsonObject o = t.deepCopy();
                o.addProperty("icon", catalog.image("profile-type", typeId, null));
                o.addProperty("background", catalog.image("profile-bg", typeId, null));
                return o;
            }
        }
        return null;
    }

    JsonObject profile(Store.Profile p) {
        return Api.obj(
                "id", p.id,
                "name", p.name,
                "background", p.background,
                "icon", p.icon,
                "icon_avatar_id", p.avatarId,
                "profile", profileType(p.typeId));
    }

    // Channels and programmes.

    JsonObject favourite(Store.Favourite f) {
        return f == null ? null : Api.obj("id", f.id, "priority", f.priority);
    }

    /** A channel as channels/channel_list lists it (ChannelList). */
    JsonObject channel(Catalog.ChannelDef c, Store.Session s, boolean withSchedule) {
        JsonObject o = Api.obj(
                "id", c.id,
                "name", c.name,
                "num", c.num,
                "age", c.age,
                "rating_age", c.age,
                "is_4k", c.is4k,
                "is_hd", c.hd,
                "hd", c.hd,
                "parent_id", 0,
                "cover", cover("channel", c.id),
                "icon", catalog.base + "media/channels/" + c.id + ".jpeg",
                "archived_days", c.archivedDays,
                "categories", c.categories,
                "aspect_ratio", "16:9");
        if (s != null) {
            JsonObject lang = s.user.channelLanguages.get(c.id);
            if (lang != null)
                for (String k : lang.keySet())
                    o.add(k, lang.get(k));
            Store.History h = null;
            for (Store.History x : store.history(s))
                if (x.channelId == c.id && x.scheduleId == 0)
                    h = x;
            o.addProperty("resume", h == null ? 0 : h.seconds);
        }
        if (withSchedule) {
            Catalog.Slot now = catalog.slotAt(c, Api.now());
            o.add("current_schedule", now == null ? JsonNull.INSTANCE : schedule(now, s));
        }
        return o;
    }

    /** The user's view of a channel (UsersChannel). */
    JsonObject usersChannel(Catalog.ChannelDef c, Store.Session s) {
        boolean purchased = store.channelAccess(s == null ? null : s.user, c.id);
        JsonArray types = new JsonArray();
        types.add(Api.obj("type", "hls"));
        if (new Valvoro(catalog, store).section(c.id) != null)
            types.add(Api.obj("type", "valvoro"));
        return Api.obj(
                "id", c.id,
                "favorite", favourite(store.favourite(s, "channel", c.id)),
                "is_available", true,
                "is_purchased", purchased,
                "min_price", store.minPriceChannel(c.id),
                "overlay_icon", purchased ? null : catalog.image("overlay", "lock", null),
                "is_hidden", false,
                "access_error", purchased ? null : "Subscription_needed",
                "available_archived_days", purchased ? c.archivedDays : 0,
                "is_4k", c.is4k,
                "is_hd", c.hd,
                "stream_types", types);
    }

    /** The short content of a programme (ScheduleContentContent). */
    JsonObject programmeContent(Catalog.Slot slot) {
        Catalog.ContentDef cd = catalog.contents.get(slot.prog.contentId);
        Catalog.ContentDef top = cd == null ? null : catalog.top(cd);
        long id = top == null ? slot.prog.contentId : top.id;
        return Api.obj(
                "id", id,
                "age", slot.prog.age,
                "title", slot.prog.title,
                "short", top != null && top.description != null && !top.description.isEmpty() ? top.description : slot.prog.shortText,
                "cover", cover("content", id),
                "images", images("content", id),
                "content_type", top == null ? "program" : top.type);
    }

    /** A programme (ScheduleContent, and the legacy Schedule). */
    JsonObject schedule(Catalog.Slot slot, Store.Session s) {
        long now = Api.now();
        int archived = slot.channel.archivedDays;
        boolean catchup = slot.end() <= now && slot.start >= now - archived * 86400L && archived > 0;
        DateTimeFormatter date = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);
        JsonObject content = programmeContent(slot);
        JsonObject o = Api.obj(
                "id", slot.id(),
                "channel_id", slot.channel.id,
                "duration", slot.duration,
                "timestamp", slot.start,
                "real_timestamp", slot.start,
                "real_start_at", slot.start,
                "real_end_at", slot.end(),
                "real_duration", slot.duration,
                "date", date.format(Instant.ofEpochSecond(slot.start)),
                "time", time.format(Instant.ofEpochSecond(slot.start)),
                "is_catchup_available", catchup,
                "content", content,
                "program", Api.obj("id", content.get("id"), "title", slot.prog.title, "short", content.get("short"),
                        "age", slot.prog.age, "img", content.get("images")));
        JsonArray history = new JsonArray();
        if (s != null)
            for (Store.History h : store.history(s))
                if (h.scheduleId == slot.id())
                    history.add(history(h, s));
        o.add("history", history);
        return o;
    }

    // Contents.

    JsonObject library(Catalog.LibraryDef l) {
        return Api.obj(
                "id", l.id,
                "title", l.title,
                "description", l.description,
                "min_price", store.minPriceLibrary(l.id),
                "library_type", l.type,
                "cover", cover("library", l.id),
                "logo", imageScale(catalog.image("library", l.id, "logo")));
    }

    /** A content; full adds children, trailers, people and the user's state. */
    JsonObject content(Catalog.ContentDef c, Store.Session s, boolean full) {
        Catalog.ContentDef top = catalog.top(c);
        long libraryId = top.libraries.isEmpty() ? 0 : top.libraries.get(0);
        if (s != null) {
            long accessible = store.accessibleLibrary(s.user, c);
            if (accessible != 0)
                libraryId = accessible;
        }
        JsonObject o = Api.obj(
                "id", c.id,
                "title", c.title,
                "short", c.description,
                "description", c.description,
                "original", c.original,
                "year", c.year,
                "age", c.age,
                "season", c.season,
                "series", c.series,
                "subtitle", "episode".equals(c.type) ? "Season " + c.season + ", episode " + c.series : "",
                "is_announcement", false,
                "parent_id", c.parentId == 0 ? null : String.valueOf(c.parentId),
                "library_id", libraryId,
                "content_type", c.type,
                "duration", c.duration,
                "images", images("content", c.id),
                "cover", cover("content", c.id),
                "background", Api.obj("tv", catalog.image("content", c.id, "16x9"), "web", catalog.image("content", c.id, "16x9"),
                        "phone", catalog.image("content", c.id, "16x9"), "tablet", catalog.image("content", c.id, "16x9")));
        JsonArray genres = new JsonArray();
        for (String g : c.genres)
            genres.add(Api.obj("id", g.toLowerCase().replace(' ', '_'), "name", g));
        o.add("genres", genres);
        JsonArray countries = new JsonArray();
        for (String g : c.countries)
            countries.add(Api.obj("id", g.toLowerCase().replace(' ', '_'), "name", g));
        o.add("countries", countries);
        if (s != null) {
            o.add("favorite", favourite(store.favourite(s, "content", top.id)));
            Store.History h = store.historyOf(s, c.id);
            o.add("history", h == null ? JsonNull.INSTANCE : history(h, s));
            o.addProperty("resume", h == null ? 0 : h.seconds);
        }
        if (!full)
            return o;
        JsonArray children = new JsonArray();
        for (long id : c.children) {
            Catalog.ContentDef child = catalog.contents.get(id);
            if (child != null)
                children.add(content(child, s, false));
        }
        o.add("contents", children);
        JsonArray trailers = new JsonArray();
        for (String t : top.trailers)
            trailers.add(Api.obj("id", t, "title", top.title));
        o.add("trailers", trailers);
        if (top != c)
            o.add("top_parent", content(top, s, false));
        JsonArray libraries = new JsonArray();
        for (long l : top.libraries)
            if (catalog.libraries.containsKey(l))
                libraries.add(library(catalog.libraries.get(l)));
        o.add("libraries", libraries);
        JsonArray ratings = new JsonArray();
        int n = 1;
        for (JsonElement e : top.ratings) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("id", n++);
            r.addProperty("color", "f5c518");
            ratings.add(r);
        }
        o.add("ratings", ratings);
        JsonArray persons = new JsonArray();
        n = 1;
        for (JsonElement e : top.persons) {
            JsonObject p = e.getAsJsonObject();
            persons.add(Api.obj("role", Api.str(p, "role", ""),
                    "person", Api.obj("id", n, "name", Api.str(p, "name", ""), "photo", catalog.image("person", n, null))));
            n++;
        }
        o.add("persons", persons);
        return o;
    }

    JsonObject history(Store.History h, Store.Session s) {
        Catalog.ContentDef c = catalog.contents.get(h.contentId);
        JsonObject o = Api.obj(
                "id", String.valueOf(h.contentId),
                "seconds", h.seconds,
                "screenshot", catalog.image("content", h.contentId, "16x9"),
                "updated_at", Api.iso(h.updatedAt));
        if (c != null) {
            Catalog.ContentDef top = catalog.top(c);
            o.add("content", content(top, null, false));
            if (top != c)
                o.add("content_episode", content(c, null, false));
            long duration = Math.max(1, c.duration);
            o.addProperty("watch_percentage", (int) Math.min(100, h.seconds * 100 / duration));
        }
        if (h.libraryId != 0 && catalog.libraries.containsKey(h.libraryId))
            o.add("library", library(catalog.libraries.get(h.libraryId)));
        return o;
    }

    // Money.

    /** Quick-sale bundles (ag.a24h.api.billing.QuickPackets), one a packet: its name, short text, period and price. */
    JsonArray quickSales(List<Catalog.PacketDef> packets) {
        JsonArray a = new JsonArray();
        for (Catalog.PacketDef p : packets) {
            JsonArray list = new JsonArray();
            list.add(packet(p, false));
            a.add(Api.obj("id", p.id, "name", p.name, "short", p.description, "period", p.period, "total_price", p.price, "packets", list));
        }
        return a;
    }

    /** A packet (ag.a24h.api.billing.Packet / PayProduct). */
    JsonObject packet(Catalog.PacketDef p, boolean withAvailable) {
        JsonArray channels = new JsonArray();
        for (long id : p.channels) {
            Catalog.ChannelDef c = catalog.channels.get(id);
            if (c != null)
                channels.add(channel(c, null, false));
        }
        JsonArray libraries = new JsonArray();
        for (long id : p.libraries)
            if (catalog.libraries.containsKey(id))
                libraries.add(library(catalog.libraries.get(id)));
        JsonObject o = Api.obj(
                "id", p.id,
                "name", p.name,
                "description", p.description,
                "short", p.description,
                "price", p.price,
                "base", p.base,
                "period", p.period,
                "period_human", periodHuman(p.period),
                "store_id", "packet_" + p.id,
                "design", Api.obj("background_tv", catalog.image("packet", p.id, "bg"),
                        "logo", imageScale(catalog.image("packet", p.id, "logo"))),
                "channels", channels,
                "libraries", libraries,
                "videos", new JsonArray());
        if (withAvailable) {
            JsonArray available = new JsonArray();
            for (long id : p.available)
                if (catalog.packets.containsKey(id))
                    available.add(packet(catalog.packets.get(id), false));
            o.add("available", available);
        }
        return o;
    }

    /** An ISO-8601 period such as P30D as the app's Period (days, months, years). */
    static JsonObject periodHuman(String iso) {
        try {
            java.time.Period p = java.time.Period.parse(iso);
            return Api.obj("days", p.getDays(), "months", p.getMonths(), "years", p.getYears());
        } catch (RuntimeException e) {
            return Api.obj("days", 30, "months", 0, "years", 0);
        }
    }

    JsonArray actions(Store.User u, Catalog.PacketDef p) {
        JsonArray a = new JsonArray();
        boolean active = u != null && store.activePackets(u).contains(p);
        if (p.free)
            a.add("info");
        else if (active) {
            a.add("info");
            a.add("cancel");
        } else
            a.add("can_subscribe");
        return a;
    }

    /** A subscription (ag.a24h.api.models.Subscription). */
    JsonObject subscription(Store.Subscription s) {
        Catalog.PacketDef p = catalog.packets.get(s.packetId);
        return Api.obj(
                "id", s.id,
                "packet", p == null ? null : packet(p, true),
                "packet_id", s.packetId,
                "start_at", Api.iso(s.startAt),
                "end_at", Api.iso(s.endAt),
                "renew", s.renew,
                "is_paused", s.paused,
                "type", s.type,
                "status", s.state,
                "amount", s.amount);
    }

    /** A purchase type of a packet (Purchase.PurchasePeriod.PurchasesType). */
    JsonObject purchaseType(Catalog.PacketDef p, Catalog.PeriodDef d) {
        return Api.obj(
                "id", d.purchaseTypeId,
                "description", d.description,
                "short", d.description,
                "libraries", p.name,
                "params", new JsonArray(),
                "amount", d.amount,
                "period", d.period,
                "period_human", periodHuman(d.period),
                "is_have_trial", false,
                "trial_amount", 0,
                "purchase_type", "subscription",
                "sources", new JsonArray(),
                "store_sources", new JsonArray(),
                "is_cancelable", true,
                "ptype", "subscription");
    }

    /** A packet as purchasepackets lists it (ag.a24h.api.v3.Purchase). */
    JsonObject purchasePacket(Catalog.PacketDef p, Store.User u) {
        JsonObject o = packet(p, true);
        o.addProperty("is_public", true);
        o.addProperty("is_trial", false);
        o.addProperty("trial_amount", 0);
        Store.UserPurchase mine = null;
        if (u != null)
            for (Store.UserPurchase x : u.purchases)
                if (x.packetId == p.id && !"cancelled".equals(x.status))
                    mine = x;
        o.add("user_purchase", mine == null ? JsonNull.INSTANCE : userPurchase(mine));
        JsonObject sub = Api.obj("actions", actions(u, p));
        if (mine != null) {
            sub.addProperty("start_at", Api.iso(mine.startAt));
            sub.addProperty("end_at", Api.iso(mine.endAt));
            sub.addProperty("next_pay_at", Api.iso(mine.endAt));
        }
        o.add("subscription", sub);
        JsonArray channels = new JsonArray();
        for (long id : p.channels)
            if (catalog.channels.containsKey(id))
                channels.add(channel(catalog.channels.get(id), null, false));
        JsonArray libraries = new JsonArray();
        for (long id : p.libraries)
            if (catalog.libraries.containsKey(id))
                libraries.add(library(catalog.libraries.get(id)));
        o.add("target_available_at", Api.obj("channels", channels, "libraries", libraries));
        return o;
    }

    JsonObject userPurchase(Store.UserPurchase x) {
        Catalog.PacketDef p = catalog.packets.get(x.packetId);
        Catalog.PeriodDef d = store.period(x.purchaseTypeId);
        String message = "active".equals(x.status) ? "The purchase is active"
                : "pending".equals(x.status) ? "The purchase waits for its payment" : "The purchase is cancelled";
        return Api.obj(
                "id", x.id,
                "status", x.status,
                "purchase_type", p == null || d == null ? null : purchaseType(p, d),
                "message", message,
                "start_at", Api.iso(x.startAt),
                "end_at", Api.iso(x.endAt));
    }

    /** A transaction, with the fields of both PurchaseOffer.Transaction and TransactionInfo. */
    JsonObject transaction(Store.Transaction t) {
        Store.User u = store.users.get(t.userId);
        String description = "complete".equals(t.status) ? "The payment is complete" : "Waiting for the payment";
        return Api.obj(
                "id", t.id,
                "transaction_id", t.id,
                "invoice_id", t.invoiceId,
                "amount", t.amount,
                "status", t.status,
                "status_description", description,
                "full_url", catalog.base + "static/pay.html?transaction_id=" + t.id,
                "qrcode_ur", "/qrcode/" + t.qrKey + ".png",
                "account", u == null ? null : Api.obj("id", u.accountId, "amount", u.balance, "is_payment_allowed", !u.guest),
                "source", Api.obj("id", 1, "name", t.paySystem),
                "source_tid", t.id,
                "created_at", Api.iso(t.createdAt));
    }
}
