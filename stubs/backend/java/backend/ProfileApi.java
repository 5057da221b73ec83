/*
 * Stand-in for the app's backend (its HTTP API): profiles. The account's profiles (list, create
 * from a type or by name, avatar and role, uploaded avatar picture, delete, select for the
 * device), the profile types and the avatar categories.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;

import backend.Api.Access;
import backend.Api.ApiException;
import backend.Api.Request;
import backend.Api.Route;

final class ProfileApi {
    private final Catalog catalog;
    private final Store store;
    private final Views views;

    ProfileApi(Catalog catalog, Store store, Views views) {
        this.catalog = catalog;
        this.store = store;
        this.views = views;
    }

    void routes(List<Route> r) {
        r.add(new Route("GET", "users/self/profiles", Access.USER, this::list));
        r.add(new Route("POST", "users/self/profiles", Access.USER, this::create));
        r.add(new Route("GET", "users/self/profiles/{}", Access.USER, q -> views.profile(own(q))));
        r.add(new Route("PATCH", "users/self/profiles/{}", Access.USER, this::patch));
        r.add(new Route("DELETE", "users/self/profiles/{}", Access.USER, this::delete));
        r.add(new Route("POST", "users/self/profile", Access.USER, this::select));
        r.add(new Route("GET", "profiles", Access.PUBLIC, this::types));
        r.add(new Route("GET", "avatars/categories", Access.PUBLIC, this::avatarCategories));
    }

    private Object list(Request q) {
        JsonArray a = new JsonArray();
        for (Store.Profile p : q.session.user.profiles.values())
            a.add(views.profile(p));
        return a;
    }

    private Store.Profile own(Request q) throws ApiException {
        Store.Profile p = q.session.user.profiles.get(q.arg(0));
        if (p == null)
            throw Api.notFound("Profile " + q.arg(0));
        return p;
    }

    /** The first profile type with the role, or 0. */
    private long typeForRole(String role) {
        for (JsonElement e : catalog.profileTypes) {
            JsonObject t = e.getAsJsonObject();
            if (role.equals(Api.str(t, "role", "")))
                return t.get("id").getAsLong();
        }
        return 0;
    }

    private boolean avatarExists(long id) {
        for (JsonElement c : catalog.avatarCategories)
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("avatars"))
                if (a.getAsJsonObject().get("id").getAsLong() == id)
                    return true;
        return false;
    }

    private Object create(Request q) throws ApiException {
        Store.User u = q.session.user;
        if (u.profiles.size() >= catalog.limit("profiles", 5))
            throw Api.bad("Profile_limit", "The account already has the most profiles it may have");
        long typeId;
        String name = q.param("name");
        if (q.param("profile_id") != null) {
            typeId = q.paramLong("profile_id", 0);
            if (views.profileType(typeId) == null)
                throw Api.notFound("Profile type " + typeId);
        } else {
            String role = q.param("role") == null ? "adult" : q.param("role");
            typeId = typeForRole(role);
            if (typeId == 0)
                throw Api.bad("invalid_format", "Unknown role " + role);
        }
        if (name == null || name.trim().isEmpty())
            name = Api.str(views.profileType(typeId), "name", "Profile") + " " + (u.profiles.size() + 1);
        long avatar = q.paramLong("icon_avatar_id", 0);
        if (avatar != 0 && !avatarExists(avatar))
            throw Api.notFound("Avatar " + avatar);
        Store.Profile p = store.newProfile(name.trim(), typeId, avatar);
        u.profiles.put(p.id, p);
        return views.profile(p);
    }

    private Object patch(Request q) throws ApiException {
        Store.Profile p = own(q);
        String name = q.param("name");
        if (name != null) {
            if (name.trim().isEmpty())
                throw Api.bad("invalid_format", "The name may not be empty");
            p.name = name.trim();
        }
        if (q.param("icon_avatar_id") != null) {
            long avatar = q.paramLong("icon_avatar_id", 0);
            if (avatar != 0 && !avatarExists(avatar))
                throw Api.notFound("Avatar " + avatar);
            p.avatarId = avatar;
            p.uploadedIcon = null;
            p.icon = catalog.image("avatar", avatar == 0 ? "default" : String.valueOf(avatar), null);
        }
        String role = q.param("role");
        if (role != null) {
            long type = typeForRole(role);
            if (type == 0)
                throw Api.bad("invalid_format", "Unknown role " + role);
            p.typeId = type;
            p.background = catalog.image("profile-bg", type, null);
        }
        String upload = q.param("icon_base64");
        if (upload == null && q.param("icon") != null && !q.param("icon").startsWith("http"))
            upload = q.param("icon");
        if (upload != null) {
            String data = upload.contains(",") ? upload.substring(upload.indexOf(',') + 1) : upload;
            try {
                p.uploadedIcon = Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                throw Api.bad("invalid_format", "The picture is not base64");
            }
            p.avatarId = 0;
            p.icon = catalog.base + "img/profile/" + p.id + "/upload";
        } else if (q.param("icon") != null) {
            p.icon = q.param("icon");
        }
        return views.profile(p);
    }

    private Object delete(Request q) throws ApiException {
        Store.User u = q.session.user;
        Store.Profile p = own(q);
        if (u.profiles.size() <= 1)
            throw Api.bad("Last_profile", "The last profile of an account can't be deleted");
        u.profiles.remove(p.id);
        u.favourites.remove(p.id);
        u.history.remove(p.id);
        for (Store.Device d : store.devicesOf(u))
            if (p.id.equals(d.profileId))
                d.profileId = null;
        for (Store.Token t : store.tokens.values())
            if (p.id.equals(t.profileId))
                t.profileId = null;
        return views.profile(p);
    }

    private Object select(Request q) throws ApiException {
        String id = q.require("id");
        Store.Profile p = q.session.user.profiles.get(id);
        if (p == null)
            throw Api.notFound("Profile " + id);
        if (q.session.device != null)
            q.session.device.profileId = p.id;
        q.session.token.profileId = p.id;
        return views.profile(p);
    }

    private Object types(Request q) {
        JsonArray a = new JsonArray();
        for (JsonElement e : catalog.profileTypes)
            a.add(views.profileType(e.getAsJsonObject().get("id").getAsLong()));
        return a;
    }

    private Object avatarCategories(Request q) {
        JsonArray out = new JsonArray();
        for (JsonElement c : catalog.avatarCategories) {
            JsonObject co = c.getAsJsonObject();
            JsonArray avatars = new JsonArray();
            for (JsonElement a : co.getAsJsonArray("avatars")) {
                JsonObject ao = a.getAsJsonObject();
                long id = ao.get("id").getAsLong();
                String icon = catalog.image("avatar", id, null);
                avatars.add(Api.obj("id", id, "title", Api.str(ao, "title", ""), "icon", icon));
            }
            out.add(Api.obj("id", co.get("id").getAsLong(), "title", Api.str(co, "title", ""), "avatars", avatars));
        }
        return out;
    }
}
