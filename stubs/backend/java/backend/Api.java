/*
 * Stand-in for the app's backend (its HTTP API), which can't be had here: the HTTP plumbing of the
 * stand-in server. It parses a request the way the app's transport sends it (query string with
 * access_token, form bodies from RequestParams, JSON bodies from Gson, multipart from patchFile),
 * routes it by path and writes JSON answers and the error body that ag.a24h.api.Message parses.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Api() {
    }

    /** Who may call a route. */
    enum Access {
        /** The token is not looked at (login, registration, device auth). */
        NONE,
        /** Works without a token; a token that is sent must be valid. */
        PUBLIC,
        /** Needs a valid token. */
        USER
    }

    interface Handler {
        /** Returns a JsonElement (sent as JSON with status 200) or a Raw answer. */
        Object handle(Request r) throws ApiException;
    }

    /** A non-JSON answer: media, images, text. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Raw text(String contentType, String text) {
            return new Raw(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error answer; its body is the JSON that ag.a24h.api.Message reads. */
    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String errorCode;
        final Float amount;

        ApiException(int status, String errorCode, String message) {
            this(status, errorCode, message, null);
        }

        ApiException(int status, String errorCode, String message, Float amount) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
            this.amount = amount;
        }

        JsonObject body() {
            JsonObject error = new JsonObject();
            error.addProperty("message", getMessage());
            error.addProperty("code", errorCode);
            JsonObject o = new JsonObject();
            o.add("error", error);
            o.addProperty("error_code", errorCode);
            o.addProperty("status_code", status);
            if (amount != null)
                o.addProperty("amount", amount);
            return o;
        }
    }

    static ApiException notFound(String what) {
        return new ApiException(404, "Not_found", what + " not found");
    }

    static ApiException bad(String code, String message) {
        return new ApiException(400, code, message);
    }

    /** One parsed request. */
    static final class Request {
        final String method;
        final List<String> path;
        final Map<String, List<String>> query;
        final JsonElement body;
        /** Values captured by the route's {} segments. */
        final List<String> args = new ArrayList<>();
        /** The caller, once the token has been checked; null for anonymous calls. */
        Store.Session session;
        /** The client's address. */
        String remote = "";

        Request(String method, List<String> path, Map<String, List<String>> query, JsonElement body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String arg(int i) {
            return args.get(i);
        }

        long argLong(int i) throws ApiException {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                throw notFound("Object " + args.get(i));
            }
        }

        /** First value of a query parameter, or null. */
        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        JsonObject bodyObject() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        /**
         * A value sent in the body (form or JSON), else in the query string, as text; null when
         * absent or JSON null.
         */
        String param(String name) {
            JsonObject o = bodyObject();
            if (o.has(name) && !o.get(name).isJsonNull()) {
                JsonElement e = o.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return query(name);
        }

        boolean has(String name) {
            return bodyObject().has(name) || query.containsKey(name);
        }

        long paramLong(String name, long def) {
            String v = param(name);
            if (v == null || v.isEmpty())
                return def;
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double paramDouble(String name, double def) {
            String v = param(name);
            if (v == null || v.isEmpty())
                return def;
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Boolean paramBool(String name) {
            String v = param(name);
            if (v == null)
                return null;
            return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v);
        }

        String require(String name) throws ApiException {
            String v = param(name);
            if (v == null || v.trim().isEmpty())
                throw bad("invalid_format", "Field " + name + " is required");
            return v.trim();
        }

    }

    /** A route: method, path pattern with {} for a variable segment, access level, handler. */
    static final class Route {
        final String method;
        final String[] pattern;
        final Access access;
        final Handler handler;

        Route(String method, String pattern, Access access, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.access = access;
            this.handler = handler;
        }

        /** Fills r.args when the path matches. */
        boolean matches(List<String> path, List<String> args) {
            if (path.size() != pattern.length)
                return false;
            List<String> found = new ArrayList<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("{}")) {
                    found.add(path.get(i));
                } else if (!pattern[i].equals(path.get(i))) {
                    return false;
                }
            }
            args.clear();
            args.addAll(found);
            return true;
        }
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Reads the body by its content type: JSON (object or array), a urlencoded form or a
     * multipart form become a JsonElement; form values are strings, file parts base64 text.
     */
    static JsonElement parseBody(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        if (raw.length == 0)
            return JsonNull.INSTANCE;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        String text = new String(raw, StandardCharsets.UTF_8);
        if (type.contains("multipart/form-data"))
            return parseMultipart(raw, type);
        if (type.contains("application/x-www-form-urlencoded")) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, List<String>> e : parseQuery(text).entrySet())
                o.addProperty(e.getKey(), e.getValue().get(e.getValue().size() - 1));
            return o;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            // Not JSON: read it as a form.
            JsonObject o = new JsonObject();
            for (Map.Entry<String, List<String>> entry : parseQuery(text).entrySet())
                o.addProperty(entry.getKey(), entry.getValue().get(entry.getValue().size() - 1));
            return o;
        }
    }

    private static JsonObject parseMultipart(byte[] raw, String type) {
        JsonObject o = new JsonObject();
        int b = type.indexOf("boundary=");
        if (b < 0)
            return o;
        String boundary = type.substring(b + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0)
            boundary = boundary.substring(0, semi);
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in raw.
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start))
                break;
            int next = all.indexOf(delim, start);
            if (next < 0)
                break;
            String part = all.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String head = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n"))
                    content = content.substring(0, content.length() - 2);
                String name = headerValue(head, "name");
                if (name != null) {
                    byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                    if (headerValue(head, "filename") != null)
                        o.addProperty(name, Base64.getEncoder().encodeToString(bytes));
                    else
                        o.addProperty(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return o;
    }

    private static String headerValue(String head, String key) {
        String k = key + "=\"";
        int i = head.indexOf(k);
        while (i > 0 && Character.isLetter(head.charAt(i - 1)))
            i = head.indexOf(k, i + 1);
        if (i < 0)
            return null;
        int end = head.indexOf('"', i + k.length());
        return end < 0 ? null : head.substring(i + k.length(), end);
    }

    // Small builders for answers.

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2)
            o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items)
            a.add(el(item));
        return a;
    }

    static JsonElement el(Object v) {
        if (v == null)
            return JsonNull.INSTANCE;
        if (v instanceof JsonElement)
            return (JsonElement) v;
        if (v instanceof String)
            return new JsonPrimitive((String) v);
        if (v instanceof Number)
            return new JsonPrimitive((Number) v);
        if (v instanceof Boolean)
            return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable)
            return arr((Iterable<?>) v);
        return GSON.toJsonTree(v);
    }

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    static double dbl(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static List<Long> longs(JsonObject o, String key) {
        List<Long> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray())
                out.add(x.getAsLong());
        return out;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray())
                out.add(x.getAsString());
        return out;
    }

    /** UTC time as the API writes it, e.g. "2024-05-01T10:00:00Z". */
    static String iso(long epochSeconds) {
        return java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.ofEpochSecond(epochSeconds));
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
