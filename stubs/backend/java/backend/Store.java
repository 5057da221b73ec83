/*
 * Stand-in for the app's backend (its HTTP API): the in-memory state of the stand-in server.
 * Users with their devices, tokens, profiles, favourites, messages, subscriptions, purchases,
 * transactions, history and settings, plus the rules that follow from them (which channels and
 * libraries a user may watch, what a packet costs).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Store {
    final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    /** Phone (digits) -> the code last sent to it. */
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, Transaction> transactions = new LinkedHashMap<>();
    final Map<String, Stat> stats = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    /** Metrics events as they arrived: method and parameters. */
    final List<JsonObject> metrics = new ArrayList<>();
    /** Search texts with the objects picked for them. */
    final List<JsonObject> searches = new ArrayList<>();
    /** Google Play purchase tokens that the app reported. */
    final List<JsonObject> storePurchases = new ArrayList<>();
    /** Hits on the ad server's trackers (Ads): creative, event, channel, time. */
    final List<JsonObject> adHits = new ArrayList<>();

    static final class User {
        long id;
        String username;
        String password;
        String phone = "";
        boolean guest;
        String email = "";
        String firstName = "";
        String lastName = "";
        String timezone;
        int timezoneOffset;
        String parentalCode;
        boolean parentalSet;
        String accountId;
        double balance;
        long createdAt;
        final Map<String, Profile> profiles = new LinkedHashMap<>();
        /** Favourites by profile id ("" for the user without a profile). */
        final Map<String, List<Favourite>> favourites = new HashMap<>();
        /** History by profile id, newest last. */
        final Map<String, List<History>> history = new HashMap<>();
        final List<UserMessage> messages = new ArrayList<>();
        final List<Subscription> subscriptions = new ArrayList<>();
        final List<UserPurchase> purchases = new ArrayList<>();
        final List<JsonObject> cards = new ArrayList<>();
        final Map<String, JsonObject> adIds = new LinkedHashMap<>();
        /** Channel id -> audio/subtitle choice. */
        final Map<Long, JsonObject> channelLanguages = new HashMap<>();
    }

    static final class Device {
        String id;
        long userId;
        String name;
        String serial;
        String deviceType;
        String applicationType;
        String vendor;
        String model;
        String version;
        String storeSource;
        String osName;
        String osVersion;
        String profileId;
        long createdAt;
        long loginAt;
        JsonObject parentalSettings;
        JsonElement settings;
        JsonElement interfaces;
        JsonElement notification;
    }

    static final class Token {
        String value;
        long userId;
        /** The device the token was issued for; null for a user token from a login. */
        String deviceId;
        long expires;
        boolean wasAnon;
        /** The profile chosen with a token that has no device. */
        String profileId;
    }

    /** The caller of one request. */
    static final class Session {
        final Token token;
        final User user;
        final Device device;

        Session(Token token, User user, Device device) {
            this.token = token;
            this.user = user;
            this.device = device;
        }

        /** The selected profile's id, "" when none is selected. */
        String profileId() {
            if (device != null && device.profileId != null)
                return device.profileId;
            return token.profileId == null ? "" : token.profileId;
        }
    }

    static final class Otp {
        String code;
        long expires;
    }

    static final class Profile {
        String id;
        String name;
        long typeId;
        long avatarId;
        String icon;
        String background;
        byte[] uploadedIcon;
    }

    static final class Favourite {
        String id;
        /** channel, content or program. */
        String kind;
        long objectId;
        int priority;
        long createdAt;
    }

    static final class History {
        long contentId;
        long libraryId;
        long scheduleId;
        long channelId;
        long seconds;
        long updatedAt;
    }

    static final class UserMessage {
        String id;
        String title;
        String text;
        long createdAt;
    }

    static final class Subscription {
        long id;
        long packetId;
        long startAt;
        long endAt;
        boolean renew = true;
        boolean paused;
        /** free, trial or paid. */
        String type;
        /** active, or pending while its payment has not come. */
        String state;
        double amount;
    }

    static final class UserPurchase {
        long id;
        long purchaseTypeId;
        long packetId;
        /** active, pending (not paid yet) or cancelled. */
        String status;
        long startAt;
        long endAt;
    }

    static final class Transaction {
        String id;
        /** Names the transaction's QR picture, which the app loads without a token. */
        String qrKey;
        long userId;
        long invoiceId;
        double amount;
        /** new, in_progress or complete. */
        String status = "new";
        String paySystem;
        String description;
        long createdAt;
        /** Packets to subscribe to once paid. */
        final List<Long> packetIds = new ArrayList<>();
        /** The purchase type to activate once paid, 0 for none. */
        long purchaseTypeId;
    }

    /** A playback session: the stat id patched by the player. */
    static final class Stat {
        String id;
        long userId;
        String profileId;
        long contentId;
        long libraryId;
        long channelId;
        long scheduleId;
        long duration;
        JsonObject stream;
    }

    /** What a stream address plays. */
    static final class Ticket {
        String key;
        /** live, archive or vod. */
        String kind;
        long channelId;
        long start;
        long duration;
        int tint;
    }

    Store(Catalog catalog) {
        this.catalog = catalog;
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String otpCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    // Users and tokens.

    User createUser(String username, String password, String phone, boolean guest) {
        User u = new User();
        u.id = nextId();
        u.username = username;
        u.password = password;
        u.phone = phone == null ? "" : phone;
        u.guest = guest;
        u.createdAt = Api.now();
        u.accountId = String.valueOf(nextId());
        u.balance = Api.dbl(catalog.seed, "new_user_balance", 0);
        u.parentalCode = Api.str(catalog.seed, "default_parental_code", "0000");
        u.timezone = Api.str(catalog.section("network"), "timezone", "UTC");
        // The first profile: adult, named after the first profile type.
        JsonObject type = catalog.profileTypes.get(0).getAsJsonObject();
        Profile p = newProfile(Api.str(type, "name", "Main"), type.get("id").getAsLong(), 0);
        u.profiles.put(p.id, p);
        // Further profiles that every new account comes with, when the seed names some.
        if (catalog.seed.has("new_user_profiles")) {
            for (JsonElement e : catalog.seed.getAsJsonArray("new_user_profiles")) {
                JsonObject np = e.getAsJsonObject();
                for (JsonElement t : catalog.profileTypes) {
                    if (Api.str(np, "role", "").equals(Api.str(t.getAsJsonObject(), "role", ""))) {
                        Profile extra = newProfile(Api.str(np, "name", "Profile"), t.getAsJsonObject().get("id").getAsLong(), 0);
                        u.profiles.put(extra.id, extra);
                        break;
                    }
                }
            }
        }
        for (JsonElement e : catalog.seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            UserMessage msg = new UserMessage();
            msg.id = String.valueOf(nextId());
            msg.title = Api.str(m, "title", "");
            msg.text = Api.str(m, "text", "");
            msg.createdAt = u.createdAt;
            u.messages.add(msg);
        }
        // Free packets come with every account.
        for (Catalog.PacketDef packet : catalog.packets.values()) {
            if (packet.free) {
                Subscription s = new Subscription();
                s.id = nextId();
                s.packetId = packet.id;
                s.startAt = u.createdAt;
                s.endAt = u.createdAt + 365L * 86400;
                s.type = "free";
                s.state = "active";
                u.subscriptions.add(s);
            }
        }
        users.put(u.id, u);
        return u;
    }

    Profile newProfile(String name, long typeId, long avatarId) {
        Profile p = new Profile();
        p.id = String.valueOf(nextId());
        p.name = name;
        p.typeId = typeId;
        p.avatarId = avatarId;
        p.icon = catalog.image("avatar", avatarId == 0 ? "default" : String.valueOf(avatarId), null);
        p.background = catalog.image("profile-bg", typeId, null);
        return p;
    }

    User userByName(String username) {
        for (User u : users.values())
            if (u.username != null && u.username.equals(username))
                return u;
        return null;
    }

    /** Phones match on their digits; a leading country code or prefix may be cut off on one side. */
    static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        if (x.isEmpty() || y.isEmpty())
            return false;
        if (x.equals(y))
            return true;
        if (x.length() >= 10 && y.length() >= 10)
            return x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
        return false;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    User userByPhone(String phone) {
        for (User u : users.values())
            if (samePhone(u.phone, phone))
                return u;
        return null;
    }

    Token issueToken(User u, Device d) {
        Token t = new Token();
        t.value = secret(16);
        t.userId = u.id;
        t.deviceId = d == null ? null : d.id;
        t.expires = Api.now() + 30L * 86400;
        t.wasAnon = u.guest;
        tokens.put(t.value, t);
        return t;
    }

    /** The session for a token, or null when the token is unknown, expired or its device gone. */
    Session session(String token) {
        Token t = tokens.get(token);
        if (t == null)
            return null;
        if (t.expires < Api.now()) {
            tokens.remove(token);
            return null;
        }
        User u = users.get(t.userId);
        if (u == null)
            return null;
        Device d = null;
        if (t.deviceId != null) {
            d = devices.get(t.deviceId);
            if (d == null)
                return null;
        }
        return new Session(t, u, d);
    }

    List<Device> devicesOf(User u) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values())
            if (d.userId == u.id)
                out.add(d);
        return out;
    }

    void removeDevice(Device d) {
        devices.remove(d.id);
        tokens.values().removeIf(t -> d.id.equals(t.deviceId));
    }

    // Access rules.

    /** Packets the user has an active subscription or purchase for. */
    List<Catalog.PacketDef> activePackets(User u) {
        List<Catalog.PacketDef> out = new ArrayList<>();
        long now = Api.now();
        for (Subscription s : u.subscriptions)
            if ("active".equals(s.state) && !s.paused && s.endAt > now && catalog.packets.containsKey(s.packetId))
                out.add(catalog.packets.get(s.packetId));
        for (UserPurchase p : u.purchases)
            if ("active".equals(p.status) && p.endAt > now && catalog.packets.containsKey(p.packetId))
                out.add(catalog.packets.get(p.packetId));
        return out;
    }

    boolean channelFree(long channelId) {
        for (Catalog.PacketDef p : catalog.packets.values())
            if (p.free && p.channels.contains(channelId))
                return true;
        return false;
    }

    boolean channelAccess(User u, long channelId) {
        if (channelFree(channelId))
            return true;
        if (u == null)
            return false;
        for (Catalog.PacketDef p : activePackets(u))
            if (p.channels.contains(channelId))
                return true;
        return false;
    }

    boolean libraryFree(long libraryId) {
        for (Catalog.PacketDef p : catalog.packets.values())
            if (p.free && p.libraries.contains(libraryId))
                return true;
        return false;
    }

    boolean libraryAccess(User u, long libraryId) {
        if (libraryFree(libraryId))
            return true;
        if (u == null)
            return false;
        for (Catalog.PacketDef p : activePackets(u))
            if (p.libraries.contains(libraryId))
                return true;
        return false;
    }

    /** The lowest price of a paid packet that holds the channel (or library), 0 when none. */
    double minPriceChannel(long channelId) {
        double min = 0;
        for (Catalog.PacketDef p : catalog.packets.values())
            if (!p.free && p.channels.contains(channelId) && (min == 0 || p.price < min))
                min = p.price;
        return min;
    }

    double minPriceLibrary(long libraryId) {
        double min = 0;
        for (Catalog.PacketDef p : catalog.packets.values())
            if (!p.free && p.libraries.contains(libraryId) && (min == 0 || p.price < min))
                min = p.price;
        return min;
    }

    /** Packets that would give access to a channel, library or content. */
    List<Catalog.PacketDef> packetsFor(long channelId, List<Long> libraryIds) {
        List<Catalog.PacketDef> out = new ArrayList<>();
        for (Catalog.PacketDef p : catalog.packets.values()) {
            if (p.free)
                continue;
            boolean hit = channelId != 0 && p.channels.contains(channelId);
            for (long l : libraryIds)
                hit |= p.libraries.contains(l);
            if (hit)
                out.add(p);
        }
        return out;
    }

    /** A library of the content the user may watch, 0 when none. */
    long accessibleLibrary(User u, Catalog.ContentDef c) {
        Catalog.ContentDef top = catalog.top(c);
        if ("program".equals(top.type))
            return 0;
        for (long l : top.libraries)
            if (libraryAccess(u, l))
                return l;
        return 0;
    }

    boolean contentAccess(User u, Catalog.ContentDef c) {
        Catalog.ContentDef top = catalog.top(c);
        if ("program".equals(top.type))
            return channelAccess(u, top.channelId);
        return accessibleLibrary(u, c) != 0;
    }

    double contentMinPrice(Catalog.ContentDef c) {
        double min = 0;
        for (long l : catalog.top(c).libraries) {
            double p = minPriceLibrary(l);
            if (p > 0 && (min == 0 || p < min))
                min = p;
        }
        return min;
    }

    // Favourites and history of the caller's profile.

    List<Favourite> favourites(Session s) {
        return s.user.favourites.computeIfAbsent(s.profileId(), k -> new ArrayList<>());
    }

    Favourite favourite(Session s, String kind, long objectId) {
        if (s == null)
            return null;
        for (Favourite f : favourites(s))
            if (f.kind.equals(kind) && f.objectId == objectId)
                return f;
        return null;
    }

    List<History> history(Session s) {
        return s.user.history.computeIfAbsent(s.profileId(), k -> new ArrayList<>());
    }

    History historyOf(Session s, long contentId) {
        if (s == null)
            return null;
        for (History h : history(s))
            if (h.contentId == contentId)
                return h;
        return null;
    }

    // Money.

    Transaction newTransaction(User u, double amount, String paySystem, String description) {
        Transaction t = new Transaction();
        t.id = String.valueOf(nextId());
        t.qrKey = secret(12);
        t.invoiceId = nextId();
        t.userId = u.id;
        t.amount = amount;
        t.paySystem = paySystem;
        t.description = description;
        t.createdAt = Api.now();
        transactions.put(t.id, t);
        return t;
    }

    Subscription subscribe(User u, Catalog.PacketDef packet, long periodSeconds, String type, String state, double amount) {
        Subscription s = new Subscription();
        s.id = nextId();
        s.packetId = packet.id;
        s.startAt = Api.now();
        s.endAt = s.startAt + periodSeconds;
        s.type = type;
        s.state = state;
        s.amount = amount;
        u.subscriptions.add(s);
        return s;
    }

    /** Length of an ISO-8601 period such as P30D, P1M or P1Y, in seconds (30 days if unreadable). */
    static long periodSeconds(String period) {
        try {
            if (period != null && period.startsWith("P")) {
                java.time.Period p = java.time.Period.parse(period);
                return (p.getYears() * 365L + p.getMonths() * 30L + p.getDays()) * 86400L;
            }
        } catch (RuntimeException ignored) {
            // fall through
        }
        return 30L * 86400;
    }

    /**
     * Completes a transaction as the payment system would on a successful payment: the money goes
     * to the balance, and what the transaction was for (packets, a purchase) is paid from it.
     * Afterwards pending subscriptions that the balance now covers become active.
     */
    boolean completeTransaction(String id) {
        Transaction t = transactions.get(id);
        if (t == null)
            return false;
        if ("complete".equals(t.status))
            return true;
        User u = users.get(t.userId);
        if (u == null)
            return false;
        t.status = "complete";
        u.balance += t.amount;
        for (long packetId : t.packetIds) {
            Catalog.PacketDef p = catalog.packets.get(packetId);
            if (p == null)
                continue;
            Subscription pending = null;
            for (Subscription s : u.subscriptions)
                if (s.packetId == packetId && "pending".equals(s.state))
                    pending = s;
            if (pending != null) {
                activate(u, pending);
            } else if (u.balance >= p.price) {
                u.balance -= p.price;
                subscribe(u, p, periodSeconds(p.period), "paid", "active", p.price);
            }
        }
        if (t.purchaseTypeId != 0) {
            for (UserPurchase p : u.purchases)
                if (p.purchaseTypeId == t.purchaseTypeId && "pending".equals(p.status)) {
                    Catalog.PeriodDef period = period(t.purchaseTypeId);
                    double price = period == null ? 0 : period.amount;
                    if (u.balance >= price) {
                        u.balance -= price;
                        p.status = "active";
                        p.startAt = Api.now();
                        p.endAt = p.startAt + periodSeconds(period == null ? null : period.period);
                    }
                }
        }
        for (Subscription s : new ArrayList<>(u.subscriptions))
            if ("pending".equals(s.state) && u.balance >= s.amount)
                activate(u, s);
        return true;
    }

    /** Pays a pending subscription from the balance when it covers it. */
    private void activate(User u, Subscription s) {
        if (u.balance < s.amount)
            return;
        u.balance -= s.amount;
        Catalog.PacketDef p = catalog.packets.get(s.packetId);
        s.state = "active";
        s.startAt = Api.now();
        s.endAt = s.startAt + periodSeconds(p == null ? null : p.period);
    }

    /** Marks a pending subscription paid without money on the balance (the payment came aside). */
    boolean completeSubscription(long id) {
        for (User u : users.values())
            for (Subscription s : u.subscriptions)
                if (s.id == id) {
                    if ("pending".equals(s.state)) {
                        Catalog.PacketDef p = catalog.packets.get(s.packetId);
                        s.state = "active";
                        s.startAt = Api.now();
                        s.endAt = s.startAt + periodSeconds(p == null ? null : p.period);
                    }
                    return true;
                }
        return false;
    }

    Catalog.PeriodDef period(long purchaseTypeId) {
        Catalog.PacketDef p = catalog.packets.get(purchaseTypeId / 100);
        if (p == null)
            return null;
        for (Catalog.PeriodDef d : p.periods)
            if (d.purchaseTypeId == purchaseTypeId)
                return d;
        return null;
    }

    JsonArray adIds(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject o : u.adIds.values())
            a.add(o);
        return a;
    }
}
