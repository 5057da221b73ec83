/*
 * Stand-in for the app's backend (its HTTP API), which can't be had here: a small working server on
 * 127.0.0.1 that the start (LaunchApp) and the tests run. R.string.apiUrl points the app at it.
 * The API lives under /v2/ (AccountApi, ProfileApi, CatalogApi, MoneyApi), the stream playlists
 * and segments under /hls/, pictures under /img/ and /media/, the speed test under /speedtest/,
 * text pages under /static/ and the statistics under /metrics. State is kept in memory (Store),
 * seeded from backend/seed.json (Catalog).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.Api.ApiException;
import backend.Api.Raw;
import backend.Api.Request;
import backend.Api.Route;

public class Backend {
    /** The port that the app's settings (R.string.apiUrl and the other addresses) name. */
    public static final int PORT = 18024;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalog catalog;
    private final Store store;
    private final Media media = Media.create();
    private final Ads ads;
    private final List<Route> routes = new ArrayList<>();

    private Backend(HttpServer server, ExecutorService executor) throws IOException {
        this.server = server;
        this.executor = executor;
        this.catalog = new Catalog(baseUrl());
        this.store = new Store(catalog);
        this.ads = new Ads(catalog, store);
        Views views = new Views(catalog, store);
        // The legacy paths first: catalogue patterns such as channels/{} would take them.
        new LegacyApi(catalog, store, views).routes(routes);
        new AccountApi(catalog, store, views).routes(routes);
        new ProfileApi(catalog, store, views).routes(routes);
        new CatalogApi(catalog, store, views).routes(routes);
        new MoneyApi(catalog, store, views).routes(routes);
    }

    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        Backend backend = new Backend(server, executor);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("[backend] listening on " + backend.baseUrl());
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // For tests only: what a payment system reports when a payment succeeds.

    /**
     * Marks a transaction paid: its amount goes to the user's balance and what it was made for
     * (packets, a purchase, subscriptions waiting for payment) is paid from it. False when there
     * is no such transaction.
     */
    public boolean markTransactionPaid(String transactionId) {
        synchronized (store) {
            return store.completeTransaction(transactionId);
        }
    }

    /** Marks a subscription that waits for its payment paid and active. False when unknown. */
    public boolean markSubscriptionPaid(long subscriptionId) {
        synchronized (store) {
            return store.completeSubscription(subscriptionId);
        }
    }

    /** Ids of the transactions not paid yet, oldest first. */
    public List<String> unpaidTransactionIds() {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Transaction t : store.transactions.values())
                if (!"complete".equals(t.status))
                    out.add(t.id);
            return out;
        }
    }

    /** Ids of the subscriptions that wait for their payment, oldest first. */
    public List<Long> pendingSubscriptionIds() {
        synchronized (store) {
            List<Long> out = new ArrayList<>();
            for (Store.User u : store.users.values())
                for (Store.Subscription s : u.subscriptions)
                    if ("pending".equals(s.state))
                        out.add(s.id);
            return out;
        }
    }

    // For tests only: what the service's operators switch.

    /** Turns the reserve (failover) mode on or off, as the operators do when the main service fails or returns. */
    public void setFailOver(boolean enabled) {
        synchronized (store) {
            catalog.section("failover").addProperty("enabled", enabled);
        }
    }

    private volatile boolean overloaded;

    /**
     * While on, the gateway in front of the API answers every API call with 504 Gateway Timeout, as
     * when the servers behind it are overloaded; the rest (pictures, streams, metrics) still answers.
     */
    public void setOverloaded(boolean on) {
        overloaded = on;
    }

    /** Whether the package file reaches the device cut short, as on a broken download (its MD5 no longer matches). */
    private volatile boolean appPackageDamaged;

    public void setAppPackageDamaged(boolean damaged) {
        appPackageDamaged = damaged;
    }

    /** Publishes a version of the app (appmanager/apps/{app_id}/current answers it). */
    public void setAppVersion(int version) {
        synchronized (store) {
            catalog.section("app").addProperty("version", version);
        }
    }

    /** The channels whose live stream address has been handed out, in no order, repeats kept. */
    public List<Long> liveStreamChannelIds() {
        synchronized (store) {
            List<Long> out = new ArrayList<>();
            for (Store.Ticket t : store.tickets.values())
                if ("live".equals(t.kind))
                    out.add(t.channelId);
            return out;
        }
    }

    /** The live stream addresses handed out for this channel, in no order. */
    public List<String> liveStreamUrls(long channelId) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Ticket t : store.tickets.values())
                if ("live".equals(t.kind) && t.channelId == channelId)
                    out.add(catalog.base + "hls/" + t.key + "/index.m3u8");
            return out;
        }
    }

    /** The channels in the favourites of any profile of the account made last, in their order. */
    public List<Long> favouriteChannelIds() {
        synchronized (store) {
            Store.User last = null;
            for (Store.User u : store.users.values())
                last = u;
            List<Long> out = new ArrayList<>();
            if (last == null)
                return out;
            for (List<Store.Favourite> list : last.favourites.values())
                for (Store.Favourite f : list)
                    if ("channel".equals(f.kind))
                        out.add(f.objectId);
            return out;
        }
    }

    /**
     * What a handed-out stream address plays: kind (live, archive, vod), channel_id, start (epoch
     * seconds), content_id, library_id, schedule_id. Null when the address was not handed out.
     */
    public JsonObject streamOf(String url) {
        synchronized (store) {
            for (Store.Stat s : store.stats.values()) {
                if (s.stream == null || url == null || !url.equals(Api.str(s.stream, "hls", null)))
                    continue;
                Store.Ticket t = store.tickets.get(url.replaceAll(".*/hls/([^/]+)/.*", "$1"));
                return Api.obj("kind", t == null ? null : t.kind, "channel_id", s.channelId,
                        "start", t == null ? 0 : t.start, "content_id", s.contentId,
                        "library_id", s.libraryId, "schedule_id", s.scheduleId);
            }
            return null;
        }
    }

    /** The statistics events received so far, oldest first. */
    public List<JsonObject> metricsEvents() {
        synchronized (store) {
            return new ArrayList<>(store.metrics);
        }
    }

    /** The hits on the ad server's trackers so far, oldest first (creative, event, channel, time). */
    public List<JsonObject> adHits() {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : store.adHits)
                out.add(h.deepCopy());
            return out;
        }
    }

    /**
     * Accounts made from now on come with one more profile of the role's type (adult, child),
     * as when the seed's "new_user_profiles" names it.
     */
    public void addNewUserProfile(String name, String role) {
        synchronized (store) {
            if (!catalog.seed.has("new_user_profiles"))
                catalog.seed.add("new_user_profiles", new com.google.gson.JsonArray());
            catalog.seed.getAsJsonArray("new_user_profiles").add(Api.obj("name", name, "role", role));
        }
    }

    /** The name of the profile that the device registered last has selected, null when none. */
    public String selectedProfileName() {
        synchronized (store) {
            Store.Device last = null;
            for (Store.Device d : store.devices.values())
                last = d;
            Store.User u = last == null ? null : store.users.get(last.userId);
            if (u == null || last.profileId == null || !u.profiles.containsKey(last.profileId))
                return null;
            return u.profiles.get(last.profileId).name;
        }
    }

    /** The names of the profiles of the account that the device registered last has, in their order; empty when none. */
    public List<String> profileNames() {
        synchronized (store) {
            Store.Device last = null;
            for (Store.Device d : store.devices.values())
                last = d;
            Store.User u = last == null ? null : store.users.get(last.userId);
            List<String> out = new ArrayList<>();
            if (u != null)
                for (Store.Profile p : u.profiles.values())
                    out.add(p.name);
            return out;
        }
    }

    /** The channel that a stream address handed out plays, 0 for an unknown address or no channel. */
    public long streamChannelId(String url) {
        synchronized (store) {
            String prefix = baseUrl() + "hls/";
            if (url == null || !url.startsWith(prefix))
                return 0;
            String rest = url.substring(prefix.length());
            Store.Ticket t = store.tickets.get(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
            return t == null ? 0 : t.channelId;
        }
    }

    /** For tests: the title of the programme on air now on a channel, as the schedule answers give it. */
    public String onAirTitle(long channelId) {
        Catalog.Slot slot = catalog.slotAt(catalog.channels.get(channelId), Api.now());
        return slot == null ? null : slot.prog.title;
    }

    /**
     * The operators put a row of promotion buttons at the top of the home row set: one button with
     * this title, whose click goes to the destination (a destination type such as "update", and its id).
     */
    public void addHomePromotion(String title, String destinationType, String destinationId) {
        synchronized (store) {
            Catalog.RowSetDef home = catalog.rowSet("home");
            long id = 1;
            for (long r : catalog.rows.keySet())
                id = Math.max(id, r + 1);
            Catalog.RowDef row = new Catalog.RowDef();
            row.id = id;
            row.rowSetId = home.id;
            row.title = title;
            row.template = "button";
            row.contentType = "promotion";
            row.rowType = "static";
            row.promotions.add(Api.obj("id", id * 100 + 1, "title", title, "short", title,
                    "destination", Api.obj("type", destinationType, "id", destinationId, "title", title)));
            catalog.rows.put(row.id, row);
            home.rows.add(0, row.id);
        }
    }

    /** For tests: a channel's name as the channel lists give it, null for an unknown channel. */
    public String channelName(long channelId) {
        Catalog.ChannelDef c = catalog.channels.get(channelId);
        return c == null ? null : c.name;
    }

    public String lastCodeSentTo(String phone) {
        synchronized (store) {
            Store.User u = store.userByPhone(phone);
            Store.Otp otp = u == null ? null : store.otps.get(Store.digits(u.phone));
            return otp == null ? null : otp.code;
        }
    }

    /**
     * Time passing: the active subscriptions to a base packet of the account with this phone end
     * in so many seconds from now. Returns how many there were.
     */
    public int endBaseSubscriptionsIn(String phone, long seconds) {
        synchronized (store) {
            Store.User u = store.userByPhone(phone);
            int n = 0;
            if (u != null)
                for (Store.Subscription s : u.subscriptions) {
                    Catalog.PacketDef p = catalog.packets.get(s.packetId);
                    if (p != null && p.base && "active".equals(s.state)) {
                        s.endAt = Api.now() + seconds;
                        n++;
                    }
                }
            return n;
        }
    }

    // Dispatch.

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Raw answer;
        try {
            if (overloaded && path.startsWith("/v2/"))
                answer = new Raw(504, "text/html; charset=utf-8", new byte[0]);   // the gateway gave up waiting
            else if (path.startsWith("/v2/"))
                answer = api(ex, path.substring(4));
            else if (path.startsWith("/hls/"))
                answer = hls(path.substring(5));
            else if (path.startsWith("/img/") || path.startsWith("/media/"))
                answer = picture(ex, path);
            else if (path.startsWith("/ads/"))
                answer = ads.serve(path.substring(5), Api.parseQuery(ex.getRequestURI().getRawQuery()),
                        ex.getRemoteAddress().getAddress().getHostAddress());
            else if (path.startsWith("/valvoro/"))
                answer = new Valvoro(catalog, store).serve(path.substring(9));
            else if (path.startsWith("/speedtest/"))
                answer = new Raw(200, "application/octet-stream", media.speedTest());
            else if (path.startsWith("/static/"))
                answer = page(ex, path.substring(8));
            else if (path.startsWith("/metrics"))
                answer = metrics(ex, path.substring(8));
            else
                throw Api.notFound("Path " + path);
        } catch (ApiException e) {
            answer = json(e.status, e.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = json(500, new ApiException(500, "server_error", String.valueOf(e)).body());
        }
        String query = ex.getRequestURI().getRawQuery();
        System.out.println("[backend] " + method + " " + path + (query == null ? "" : "?" + query) + " -> " + answer.status);
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(answer.status, -1);
        } else {
            ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            if (answer.body.length > 0)
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer.body);
                }
        }
        ex.close();
    }

    private static Raw json(int status, JsonElement body) {
        return new Raw(status, "application/json; charset=utf-8", Api.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Raw api(HttpExchange ex, String rawPath) throws IOException, ApiException {
        List<String> path = new ArrayList<>();
        for (String s : rawPath.split("/"))
            if (!s.isEmpty())
                path.add(Api.decode(s));
        // The widget variants answer as their users/self counterparts.
        if (!path.isEmpty() && path.get(0).equals("widget"))
            path.remove(0);
        Map<String, List<String>> query = Api.parseQuery(ex.getRequestURI().getRawQuery());
        List<String> tokens = new ArrayList<>(query.getOrDefault("access_token", new ArrayList<>()));
        tokens.removeIf(t -> t.isEmpty() || t.equals("public"));
        query.remove("access_token");
        JsonElement body = Api.parseBody(ex);
        Request r = new Request(ex.getRequestMethod(), path, query, body);
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        Route route = null;
        boolean pathKnown = false;
        for (Route candidate : routes) {
            if (candidate.matches(path, r.args)) {
                pathKnown = true;
                if (candidate.method.equals(r.method)) {
                    route = candidate;
                    break;
                }
            }
        }
        if (route == null) {
            if (pathKnown)
                throw new ApiException(405, "method_not_allowed", r.method + " is not allowed on " + rawPath);
            throw Api.notFound("API path " + rawPath);
        }
        route.matches(path, r.args);
        synchronized (store) {
            if (route.access != Api.Access.NONE) {
                for (String t : tokens) {
                    r.session = store.session(t);
                    if (r.session != null)
                        break;
                }
                if (r.session == null && (!tokens.isEmpty() || route.access == Api.Access.USER))
                    throw new ApiException(401, "invalid_token", tokens.isEmpty() ? "An access token is needed" : "The access token is not valid");
            }
            Object out = route.handler.handle(r);
            if (out instanceof Raw)
                return (Raw) out;
            return json(200, (JsonElement) out);
        }
    }

    private Raw hls(String rest) throws ApiException {
        String[] parts = rest.split("/");
        if (parts.length != 2)
            throw Api.notFound("Stream " + rest);
        String key = parts[0];
        Store.Ticket t;
        synchronized (store) {
            t = store.tickets.get(key);
        }
        if (t == null && key.equals("promo")) {
            t = new Store.Ticket();
            t.kind = "vod";
            t.duration = 12;
            t.tint = 3;
        }
        if (t == null)
            throw Api.notFound("Stream " + key);
        if (parts[1].equals("index.m3u8")) {
            String list = "live".equals(t.kind) ? media.livePlaylist() : media.vodPlaylist(t.duration);
            return Raw.text("application/vnd.apple.mpegurl", list);
        }
        if (parts[1].endsWith(".ts")) {
            long n;
            try {
                n = Long.parseLong(parts[1].substring(0, parts[1].length() - 3));
            } catch (NumberFormatException e) {
                throw Api.notFound("Segment " + parts[1]);
            }
            if (n < 0 || (!"live".equals(t.kind) && n >= Media.MAX_SEGMENTS))
                throw Api.notFound("Segment " + parts[1]);
            return new Raw(200, "video/mp2t", media.segment(n, t.tint));
        }
        throw Api.notFound("Stream file " + parts[1]);
    }

    private Raw picture(HttpExchange ex, String path) throws ApiException {
        Map<String, List<String>> query = Api.parseQuery(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/img/profile/") && path.endsWith("/upload")) {
            String id = path.substring("/img/profile/".length(), path.length() - "/upload".length());
            synchronized (store) {
                for (Store.User u : store.users.values()) {
                    Store.Profile p = u.profiles.get(id);
                    if (p != null && p.uploadedIcon != null)
                        return new Raw(200, "image/png", p.uploadedIcon);
                }
            }
            throw Api.notFound("Picture " + path);
        }
        int w = size(query, "w", 160);
        int h = size(query, "h", 90);
        return new Raw(200, "image/png", Media.picture(path, w, h));
    }

    private static int size(Map<String, List<String>> query, String name, int def) {
        List<String> v = query.get(name);
        try {
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.get(0));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Raw page(HttpExchange ex, String name) throws ApiException {
        String provider = Api.str(catalog.section("provider"), "name", "");
        switch (name) {
            // The documents that the network answer names: the app shows them as plain text.
            case "agreement.txt":
                return Raw.text("text/plain; charset=utf-8", "User agreement\r\n\r\nBy using " + provider
                        + " you accept these terms of service.\r\n");
            case "privacy.txt":
                return Raw.text("text/plain; charset=utf-8", "Privacy policy\r\n\r\n" + provider
                        + " keeps your account data only to provide the service.\r\n");
            case "terms.txt":
                return Raw.text("text/plain; charset=utf-8", "Terms\r\n\r\nPrices include taxes.\r\n");
            case "support.html":
                return Raw.text("text/html; charset=utf-8", Media.page("Support",
                        "<p>" + Api.str(catalog.section("provider").getAsJsonObject("support"), "phone", "") + "</p>"));
            case "landing.html":
                return Raw.text("text/html; charset=utf-8", Media.page(provider, "<p>Television for the whole family.</p>"));
            case "app.apk": {
                JsonObject app = catalog.section("app");
                byte[] apk = Media.appPackage(Api.str(app, "id", "1"), app.get("version").getAsInt());
                if (appPackageDamaged)
                    apk = Arrays.copyOf(apk, apk.length / 2);
                return new Raw(200, "application/vnd.android.package-archive", apk);
            }
            case "pay.html": {
                String id = Api.parseQuery(ex.getRequestURI().getRawQuery()).getOrDefault("transaction_id", Arrays.asList("")).get(0);
                Store.Transaction t;
                synchronized (store) {
                    t = store.transactions.get(id);
                }
                if (t == null)
                    throw Api.notFound("Transaction " + id);
                return Raw.text("text/html; charset=utf-8", Media.page("Payment " + t.id,
                        "<p>Amount: " + t.amount + "</p><p>Status: " + t.status + "</p>"));
            }
            default:
                throw Api.notFound("Page " + name);
        }
    }

    /** The app's own statistics: events are kept; "config" tells the app what to report. */
    private Raw metrics(HttpExchange ex, String rest) throws IOException {
        String method = rest.startsWith("/") ? rest.substring(1) : rest;
        if (method.equals("config"))
            return json(200, Api.obj("android-tv", Api.obj("show_events", true)));
        JsonObject event = new JsonObject();
        event.addProperty("method", method);
        for (Map.Entry<String, List<String>> e : Api.parseQuery(ex.getRequestURI().getRawQuery()).entrySet())
            event.addProperty(e.getKey(), e.getValue().get(0));
        JsonElement body = Api.parseBody(ex);
        if (body != null && !body.isJsonNull())
            event.add("body", body);
        synchronized (store) {
            store.metrics.add(event);
        }
        return json(200, Api.obj("result", "ok"));
    }
}
