/*
 * Stand-in for the app's backend (its HTTP API): accounts and the platform. Registration, login by
 * password, by SMS code (the code is written to System.out, where a user would get an SMS),
 * provider auto-auth by serial or MAC, device auth, the user and their devices (with a device
 * limit), the network and platform settings, A/B tests, app updates, failover, ad ids, and the
 * user's messages.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Api.Access;
import backend.Api.ApiException;
import backend.Api.Request;
import backend.Api.Route;

final class AccountApi {
    private final Catalog catalog;
    private final Store store;
    private final Views views;

    AccountApi(Catalog catalog, Store store, Views views) {
        this.catalog = catalog;
        this.store = store;
        this.views = views;
    }

    void routes(List<Route> r) {
        r.add(new Route("POST", "auth/device", Access.NONE, this::authDevice));
        r.add(new Route("POST", "auth/login", Access.NONE, this::authLogin));
        r.add(new Route("POST", "otps", Access.NONE, this::otps));
        r.add(new Route("POST", "auth/otp", Access.NONE, this::authOtp));
        r.add(new Route("POST", "auth/auto", Access.NONE, this::autoAuth));
        r.add(new Route("POST", "users", Access.NONE, this::createUser));
        r.add(new Route("GET", "users/self", Access.USER, q -> views.user(q.session.user)));
        r.add(new Route("PATCH", "users/self", Access.USER, this::patchUser));
        r.add(new Route("POST", "users/self/parental_code/send", Access.USER, this::sendParentalCode));
        r.add(new Route("GET", "users/self/network", Access.PUBLIC, this::network));
        r.add(new Route("GET", "users/self/devices", Access.USER, this::devices));
        r.add(new Route("POST", "users/self/devices", Access.USER, this::addDevice));
        r.add(new Route("GET", "users/self/devices/{}", Access.USER, q -> views.device(ownDevice(q))));
        r.add(new Route("PATCH", "users/self/devices/{}", Access.USER, this::patchDevice));
        r.add(new Route("DELETE", "users/self/devices/{}", Access.USER, this::deleteDevice));
        r.add(new Route("GET", "platform/resources", Access.PUBLIC, this::resources));
        r.add(new Route("GET", "platform/configuration", Access.PUBLIC, q -> catalog.section("configuration")));
        r.add(new Route("GET", "ab_tests/tests", Access.PUBLIC, q -> catalog.seed.getAsJsonArray("ab_tests")));
        r.add(new Route("GET", "appmanager/apps/{}/current", Access.PUBLIC, this::app));
        r.add(new Route("GET", "failover", Access.PUBLIC, this::failover));
        r.add(new Route("GET", "ads/ad_init", Access.PUBLIC, q -> catalog.section("ads")));
        r.add(new Route("GET", "ads/ad_ids", Access.USER, this::adIds));
        r.add(new Route("POST", "ads/ad_ids", Access.USER, this::addAdId));
        r.add(new Route("PATCH", "ads/ad_ids/{}", Access.USER, this::patchAdId));
        r.add(new Route("DELETE", "ads/ad_ids/{}", Access.USER, this::deleteAdId));
        r.add(new Route("GET", "users/self/messages", Access.USER, this::messages));
        r.add(new Route("DELETE", "users/self/messages/{}", Access.USER, this::deleteMessage));
    }

    private JsonObject token(Store.Token t) {
        Store.Device d = t.deviceId == null ? null : store.devices.get(t.deviceId);
        return Api.obj(
                "access_token", t.value,
                "expires", t.expires,
                "was_anon", t.wasAnon,
                "device", d == null ? null : views.device(d));
    }

    // Login.

    private Object authDevice(Request q) throws ApiException {
        String id = q.require("device_id");
        Store.Device d = store.devices.get(id);
        if (d == null)
            throw new ApiException(401, "Device_not_found", "Device " + id + " is not registered");
        Store.User u = store.users.get(d.userId);
        if (u == null)
            throw new ApiException(401, "Device_not_found", "Device " + id + " has no owner");
        d.loginAt = Api.now();
        return token(store.issueToken(u, d));
    }

    private Object authLogin(Request q) throws ApiException {
        String login = q.require("login");
        String password = q.param("password");
        Store.User u = store.userByName(login);
        if (u == null) {
            // The app puts its login prefix in front of the name the account was made with.
            for (Store.User x : store.users.values())
                if (x.username != null && !x.username.isEmpty() && login.endsWith(x.username)
                        && (u == null || x.username.length() > u.username.length()))
                    u = x;
        }
        if (u == null || u.password == null || !u.password.equals(password))
            throw new ApiException(403, "invalid_credentials", "Wrong login or password");
        return token(store.issueToken(u, null));
    }

    private Object otps(Request q) throws ApiException {
        String phone = q.require("phone");
        if (Store.digits(phone).length() < 10)
            throw new ApiException(400, "invalid_format", "The phone number " + phone + " is not valid");
        Store.User u = store.userByPhone(phone);
        if (u == null)
            throw new ApiException(404, "not_found", "No account with the phone " + phone);
        Store.Otp otp = new Store.Otp();
        otp.code = store.otpCode();
        otp.expires = Api.now() + catalog.limit("otp_seconds", 300);
        store.otps.put(Store.digits(u.phone), otp);
        System.out.println("[backend] SMS to " + u.phone + ": your code is " + otp.code);
        return Api.obj("result", "ok", "phone", u.phone, "type", "sms", "ttl", catalog.limit("otp_seconds", 300));
    }

    private Object authOtp(Request q) throws ApiException {
        String phone = q.require("phone");
        String code = q.require("token");
        Store.User u = store.userByPhone(phone);
        Store.Otp otp = u == null ? null : store.otps.get(Store.digits(u.phone));
        if (otp == null || otp.expires < Api.now() || !otp.code.equals(code))
            throw new ApiException(400, "invalid_code", "The code is wrong or has expired");
        store.otps.remove(Store.digits(u.phone));
        // Confirming a phone turns a guest account into a full one.
        u.guest = false;
        return token(store.issueToken(u, null));
    }

    /** Provider auto-auth: the box is known by a device of some account with its serial or MAC. */
    private Object autoAuth(Request q) throws ApiException {
        String serial = q.param("serial");
        String mac = q.param("mac");
        for (Store.Device d : store.devices.values()) {
            boolean match = serial != null && !serial.isEmpty() && serial.equals(d.serial);
            if (!match && mac != null && !mac.isEmpty() && d.interfaces != null)
                match = d.interfaces.toString().toLowerCase().contains(mac.toLowerCase());
            if (match && store.users.containsKey(d.userId))
                return token(store.issueToken(store.users.get(d.userId), null));
        }
        throw new ApiException(404, "Device_not_registered", "The provider does not know this device");
    }

    private Object createUser(Request q) throws ApiException {
        String username = q.param("username") == null ? null : q.param("username").trim();
        String phone = q.param("phone") == null ? null : q.param("phone").trim();
        String password = q.param("password");
        boolean guest = Boolean.TRUE.equals(q.paramBool("is_guest"));
        if ((username == null || username.isEmpty()) && (phone == null || phone.isEmpty()))
            throw new ApiException(400, "invalid_format", "A username or phone is required");
        if (username == null || username.isEmpty())
            username = phone;
        if (store.userByName(username) != null)
            throw new ApiException(400, "user_exists", "The user " + username + " already exists");
        if (phone != null && !phone.isEmpty()) {
            if (Store.digits(phone).length() < 10)
                throw new ApiException(400, "invalid_format", "The phone number " + phone + " is not valid");
            if (store.userByPhone(phone) != null)
                throw new ApiException(400, "user_exists", "The phone " + phone + " is already registered");
        }
        Store.User u = store.createUser(username, password, phone, guest);
        return views.user(u);
    }

    private Object patchUser(Request q) throws ApiException {
        Store.User u = q.session.user;
        String phone = q.param("phone") == null ? null : q.param("phone").trim();
        if (phone != null && !Store.samePhone(phone, u.phone)) {
            if (Store.digits(phone).length() < 10)
                throw new ApiException(400, "invalid_format", "The phone number " + phone + " is not valid");
            Store.User other = store.userByPhone(phone);
            if (other != null && other != u)
                throw new ApiException(400, "phone_exists", "The phone " + phone + " belongs to another account");
            u.phone = phone;
        }
        if (q.param("timezone") != null)
            u.timezone = q.param("timezone");
        if (q.param("timezone_utcoffset") != null)
            u.timezoneOffset = (int) q.paramLong("timezone_utcoffset", 0);
        String code = q.param("parental_code") != null ? q.param("parental_code") : q.param("pincode");
        if (code != null) {
            if (!code.matches("\\d{4}"))
                throw new ApiException(400, "invalid_format", "The code must have four digits");
            u.parentalCode = code;
            u.parentalSet = true;
        }
        if (q.param("email") != null)
            u.email = q.param("email");
        if (q.param("first_name") != null)
            u.firstName = q.param("first_name");
        if (q.param("last_name") != null)
            u.lastName = q.param("last_name");
        return views.user(u);
    }

    private Object sendParentalCode(Request q) throws ApiException {
        Store.User u = q.session.user;
        if (u.phone == null || u.phone.isEmpty())
            throw new ApiException(400, "no_phone", "The account has no phone to send the code to");
        System.out.println("[backend] SMS to " + u.phone + ": your parental code is " + u.parentalCode);
        return Api.obj("result", "ok", "title", "Code sent", "type", q.param("method") == null ? "sms" : q.param("method"),
                "message", "The parental code was sent to " + u.phone);
    }

    // Network and platform.

    private Object network(Request q) {
        JsonObject n = catalog.section("network");
        JsonObject p = catalog.section("provider");
        JsonObject support = p.has("support") ? p.getAsJsonObject("support") : new JsonObject();
        String base = catalog.base;
        return Api.obj(
                "agreement", base + "static/agreement.txt",
                "privacy", base + "static/privacy.txt",
                "terms", base + "static/terms.txt",
                "city", Api.str(n, "city", ""),
                "country", Api.str(n, "country", ""),
                "currency", p.get("currency"),
                "default", Api.obj("support", support, "login", p.get("login"), "logo", Api.str(p, "logo", "")),
                "is_guest_allowed", Api.bool(n, "is_guest_allowed", true),
                "is_registration_allowed", Api.bool(n, "is_registration_allowed", true),
                "languages", n.get("languages"),
                "net", Api.str(n, "net", ""),
                "remote", q.remote,
                "promo_days", Api.num(n, "promo_days", 0),
                "provider", views.provider(),
                "wamp", n.get("wamp"),
                "timestamp", Api.now(),
                "static_url", base + "static/",
                "media_url", base + "media/channels/",
                "speedtest_url", base + "speedtest/speedtest.bin",
                "timezone", Api.str(n, "timezone", "UTC"),
                "login_background", Api.obj(
                        "image", views.imageScale(catalog.image("login", "background", null)),
                        "tv_video", base + "hls/promo/index.m3u8",
                        "mobile_video", base + "hls/promo/index.m3u8"));
    }

    private Object resources(Request q) {
        JsonObject fte = new JsonObject();
        int i = 1;
        for (JsonElement e : catalog.seed.getAsJsonArray("fte")) {
            JsonObject step = e.getAsJsonObject().deepCopy();
            String image = catalog.image("fte", i, null);
            // A full-screen picture (FullScaleImage, an ImageScale): its address is "src".
            step.addProperty("id", i);
            step.addProperty("src", image);
            fte.add(String.format("%02d", i), step);
            i++;
        }
        JsonObject icons = new JsonObject();
        icons.add("lock", views.imageScale(catalog.image("overlay", "lock", null)));
        icons.add("hd", views.imageScale(catalog.image("overlay", "hd", null)));
        return Api.obj("hotfixFTE", fte, "texts", catalog.seed.get("texts"), "overlay_icons", icons);
    }

    /** The reserve mode: its messages while it is on; while the service works as usual there is none. */
    private Object failover(Request q) throws ApiException {
        JsonObject f = catalog.section("failover");
        if (!Api.bool(f, "enabled", false))
            throw new ApiException(404, "Not_found", "Failover is not active");
        return f;
    }

    private Object app(Request q) {
        JsonObject app = catalog.section("app").deepCopy();
        app.addProperty("app_id", q.arg(0));
        // the checksum of the package file that "file" serves
        app.addProperty("md5", Media.md5(Media.appPackage(Api.str(app, "id", "1"), app.get("version").getAsInt())));
        return app;
    }

    // Devices.

    private Object devices(Request q) {
        JsonArray a = new JsonArray();
        for (Store.Device d : store.devicesOf(q.session.user))
            a.add(views.device(d));
        return a;
    }

    private Store.Device ownDevice(Request q) throws ApiException {
        Store.Device d = store.devices.get(q.arg(0));
        if (d == null || d.userId != q.session.user.id)
            throw Api.notFound("Device " + q.arg(0));
        return d;
    }

    private Object addDevice(Request q) throws ApiException {
        Store.User u = q.session.user;
        String serial = q.param("serial");
        Store.Device d = null;
        if (serial != null && !serial.isEmpty())
            for (Store.Device x : store.devicesOf(u))
                if (serial.equals(x.serial))
                    d = x;
        if (d == null) {
            if (store.devicesOf(u).size() >= catalog.limit("devices", 5))
                throw new ApiException(400, "Device_limit", "The account already has the most devices it may have");
            d = new Store.Device();
            d.id = String.valueOf(store.nextId());
            d.userId = u.id;
            d.serial = serial;
            d.createdAt = Api.now();
            store.devices.put(d.id, d);
        }
        d.name = q.param("name");
        d.deviceType = q.param("device_type");
        d.applicationType = q.param("application_type");
        d.vendor = q.param("vendor");
        d.model = q.param("model");
        d.version = q.param("version");
        d.osName = q.param("os_name");
        d.osVersion = q.param("os_version");
        d.storeSource = q.param("store_source");
        d.loginAt = Api.now();
        String profile = q.param("profile_id");
        if (profile != null && u.profiles.containsKey(profile))
            d.profileId = profile;
        return views.device(d);
    }

    private static JsonElement objectValue(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                return JsonParser.parseString(e.getAsString());
            } catch (RuntimeException ex) {
                return e;
            }
        }
        return e;
    }

    private Object patchDevice(Request q) throws ApiException {
        Store.Device d = ownDevice(q);
        JsonObject body = q.bodyObject();
        if (q.has("profile_id")) {
            String profile = q.param("profile_id");
            if (profile != null && !q.session.user.profiles.containsKey(profile))
                throw Api.bad("invalid_profile", "The account has no profile " + profile);
            d.profileId = profile;
        }
        if (body.has("parental_settings")) {
            JsonElement ps = objectValue(body, "parental_settings");
            if (ps != null && ps.isJsonObject()) {
                JsonObject merged = d.parentalSettings == null ? views.parentalDefaults() : d.parentalSettings;
                for (Map.Entry<String, JsonElement> e : ps.getAsJsonObject().entrySet())
                    merged.add(e.getKey(), e.getValue());
                d.parentalSettings = merged;
            }
        }
        if (body.has("settings"))
            d.settings = objectValue(body, "settings");
        if (body.has("interfaces"))
            d.interfaces = objectValue(body, "interfaces");
        if (body.has("notification"))
            d.notification = objectValue(body, "notification");
        if (q.param("name") != null)
            d.name = q.param("name");
        if (q.param("version") != null)
            d.version = q.param("version");
        if (q.param("store_source") != null)
            d.storeSource = q.param("store_source");
        return views.device(d);
    }

    private Object deleteDevice(Request q) throws ApiException {
        Store.Device d = ownDevice(q);
        JsonObject out = views.device(d);
        store.removeDevice(d);
        return out;
    }

    // Ad ids.

    private JsonObject adIdList(Store.User u) {
        JsonArray results = store.adIds(u);
        return Api.obj("count", results.size(), "next", null, "previous", null, "results", results);
    }

    private Object adIds(Request q) {
        return adIdList(q.session.user);
    }

    private Object addAdId(Request q) throws ApiException {
        String identifier = q.require("identifier");
        Store.User u = q.session.user;
        for (JsonObject o : u.adIds.values())
            if (identifier.equals(Api.str(o, "identifier", null)))
                return o;
        String id = String.valueOf(store.nextId());
        JsonObject o = Api.obj("id", id, "identifier", identifier, "vendor", q.param("vendor"));
        u.adIds.put(id, o);
        return o;
    }

    private Object patchAdId(Request q) throws ApiException {
        JsonObject o = q.session.user.adIds.get(q.arg(0));
        if (o == null)
            throw Api.notFound("Ad id " + q.arg(0));
        if (q.param("identifier") != null)
            o.addProperty("identifier", q.param("identifier"));
        if (q.param("vendor") != null)
            o.addProperty("vendor", q.param("vendor"));
        return o;
    }

    private Object deleteAdId(Request q) throws ApiException {
        JsonObject o = q.session.user.adIds.remove(q.arg(0));
        if (o == null)
            throw Api.notFound("Ad id " + q.arg(0));
        return o;
    }

    // Messages.

    private JsonObject message(Store.UserMessage m) {
        return Api.obj("id", m.id, "created_at", Api.iso(m.createdAt), "title", m.title, "text", m.text,
                "icon", catalog.image("message", "icon", null), "background", catalog.image("message", "bg", null));
    }

    private Object messages(Request q) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.UserMessage m : q.session.user.messages)
            out.add(message(m));
        return Api.arr(out);
    }

    private Object deleteMessage(Request q) throws ApiException {
        for (Store.UserMessage m : q.session.user.messages)
            if (m.id.equals(q.arg(0))) {
                q.session.user.messages.remove(m);
                return message(m);
            }
        throw Api.notFound("Message " + q.arg(0));
    }
}
