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
    private final List<Route> routes = new ArrayList<>();

    private Backend(HttpServer server, ExecutorService executor) throws IOException {
        this.server = server;
        this.executor = executor;
        this.catalog = new Catalog(baseUrl());
        this.store = new Store(catalog);
        Views views = new Views(catalog, store);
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

    // Dispatch.

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Raw answer;
        try {
            if (path.startsWith("/v2/"))
                answer = api(ex, path.substring(4));
            else if (path.startsWith("/hls/"))
                answer = hls(path.substring(5));
            else if (path.startsWith("/img/") || path.startsWith("/media/"))
                answer = picture(ex, path);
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
        System.out.println("[backend] " + method + " " + path + " -> " + answer.status);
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
            case "agreement.html":
                return Raw.text("text/html; charset=utf-8", Media.page("User agreement",
                        "<p>By using " + provider + " you accept these terms of service.</p>"));
            case "privacy.html":
                return Raw.text("text/html; charset=utf-8", Media.page("Privacy policy",
                        "<p>" + provider + " keeps your account data only to provide the service.</p>"));
            case "terms.html":
                return Raw.text("text/html; charset=utf-8", Media.page("Terms", "<p>Prices include taxes.</p>"));
            case "support.html":
                return Raw.text("text/html; charset=utf-8", Media.page("Support",
                        "<p>" + Api.str(catalog.section("provider").getAsJsonObject("support"), "phone", "") + "</p>"));
            case "landing.html":
                return Raw.text("text/html; charset=utf-8", Media.page(provider, "<p>Television for the whole family.</p>"));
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
