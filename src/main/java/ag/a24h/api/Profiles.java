/*
 * Represents a user profile and calls the users/self/profiles endpoints through DataSource,
 * passing Gson-parsed results to LoadProfile-style callbacks. The static field current, when set,
 * scopes the selected category and channel: both are cached on that profile and saved as
 * preferences keyed by its string id plus "_category" or "_channel". With no current profile, the
 * category comes from the "selectCatalog" preference and the channel from the "common" key. list()
 * fills the static all array that getProfile and getProfileType search, so both return null until
 * a list has loaded.
 */
package ag.a24h.api;

import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Profiles extends DataObject {
    /**
     * Not assigned within this class; the static helpers below choose per-profile or shared
     * storage by whether it is null.
     */
    public static Profiles current;

    public static HashMap<String, Integer> getProfilesUIDS() {
        // Returns the live map itself, so changes made through it affect the numbers later
        // returned by getId.
        return ProfilesUIDS;
    }

    static public void setCurrentCategory(CategoryList category) {
        // With a current profile the choice is stored for that profile; otherwise it goes to the
        // shared "selectCatalog" preference. In both cases null is stored as 0.
        if (current != null) {
            current.setCategory(category);
        }
        else GlobalVar.GlobalVars().setPrefLong("selectCatalog", (category == null) ? 0 : category.getId());
        // Re-reads the effective category instead of trusting the argument, so an unknown id
        // resolves to the same fallback getCategoryList returns. For example, null with no current
        // profile stores 0, id 0 is looked up, and if no category has it the placeholder named
        // "none" comes back.
        category = getCategoryList();
        if (category != null) {
            // The shared current category list is replaced only when one is already set and its id
            // differs; when none is set it is left unset.
            if ( CategoryList.getCurrentCategoryList() != null && CategoryList.getCurrentCategoryList().getId() !=  category.getId())
                CategoryList.setCurrentCategoryList(category);
            // The "def_catalog" action fires whenever a category resolves, even if the selection
            // did not change.
            GlobalVar.GlobalVars().action("def_catalog", category.getId(), category);
        }
    }

    public void setCategory(CategoryList category) {
        this.categoryList = category;
        // The key is built from current.id rather than this.id, so the value lands under the
        // current profile's key, and current must not be null.
        GlobalVar.GlobalVars().setPrefLong(current.id  + "_category", (category == null) ? 0 : category.getId());
    }

    public CategoryList getCategory() {
        // Lazy load: the first call reads the saved id, defaulting to the All Channels category's
        // id (or 0 if that is missing). It falls back to that category when the saved id no longer
        // resolves, and the result is cached until setCategory replaces it.
        if(this.categoryList == null) {
            CategoryList catalog = CategoryList.AllChannels();
            long categoryId = GlobalVar.GlobalVars().getPrefLong(current.id + "_category", (catalog == null) ? 0 : catalog.getId());
            this.categoryList = CategoryList.getCategory(categoryId);
            if(this.categoryList == null)
                this.categoryList = catalog;
        }
        return categoryList;
    }

    static public void setChannel(ChannelList channel) {
        // Does nothing without a current profile, so this method never writes the "common" channel
        // key.
        if (current == null || channel == null)
            return;
        long uid = channel.getId();
        ChannelList ch = ChannelList.get(uid);
        // The channel is looked up again by id and must be known with age below 18, otherwise
        // nothing changes. When it passes, the argument object, not the looked-up one, is what
        // gets cached.
        if(ch != null && ch.age<18) {
            current.channel = channel;
            GlobalVar.GlobalVars().setPrefLong(current.id  + "_channel", uid);
        }
    }

    static public CategoryList getCategoryList() {
        if (current != null)
            return current.getCategory();
        else {
            CategoryList category = CategoryList.AllChannels();
            category = CategoryList.getCategory(GlobalVar.GlobalVars().getPrefLong("selectCatalog", (category == null) ? 0 : category.getId()));
            // This branch never returns null: a placeholder with id 0 named "none" stands in when
            // nothing resolves.
            return category == null ? new CategoryList(0, "none") : category;
        }
    }

    static public ChannelList getChannel() {
        if (current != null) {
            // The first call for a profile resolves the saved channel through getChannelValue,
            // keyed by the profile's string id, and caches it on the profile.
            if (current.channel == null) {
                current.channel = Profiles.getChannelValue(current.id);
                return Profiles.current.channel;
            }
            else
                return current.channel;
        }else return Profiles.getChannelValue("common");
    }

    static public ChannelList getChannelValue(String name) {
        // A stored 0 or a missing preference means there is no saved choice, which triggers
        // automatic selection.
        long uid =  GlobalVar.GlobalVars().getPrefLong(name  + "_channel", 0);
        if (uid == 0) {
            ChannelList ch[];
            ch = ChannelList.getAllChannelList();
            if (ch != null && ch.length>0) {
                List<ChannelList> l = new ArrayList<>(Arrays.asList(ch));
                // List.sort needs API 24, so on older devices the array's own order is kept
                // instead of channel-number order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    l.sort(Comparator.comparingInt(o -> o.num));
                }
                // Picks the first channel that access(0) allows and whose age is below 18. For
                // example, with channel 1 (age 18) and channel 2 (age 0, accessible), channel 2 is
                // chosen.
                for(ChannelList cc: l)
                    if(cc.access(0) && cc.age<18) {
                        setChannel(cc);
                        return cc;
                    }
                // When no channel qualifies, the first array element is returned whatever its
                // access or age, though setChannel will not save it if its age is 18 or more.
                setChannel(ch[0]);
                return ch[0];
            } // получение списка всех каналов
            else
                if (ChannelList.getAllChannelList() != null && ChannelList.getAllChannelList().length > 0) {
                    ChannelList first = ChannelList.getAllChannelList()[0];
                    if (first != null) {
                        setChannel(first);
                        return Profiles.getChannel();
                    }
                }
        } else {
            ChannelList ch = ChannelList.get(uid);
            // A saved id that no longer matches a channel is reset to 0 and the lookup runs again,
            // which now goes through automatic selection instead of looping.
            if (ch == null) {
                GlobalVar.GlobalVars().setPrefLong(name + "_channel", 0);
                return Profiles.getChannelValue(name);
            }
            return ch;
        }
        // Reached only when no channel list is available.
        return null;
    }

    /**
     * Maps server string ids to small local numbers so a string-keyed profile can satisfy the long
     * getId of DataObject. Numbering starts at 1 and keeps growing for the life of the process.
     */
    static private final HashMap<String, Integer> ProfilesUIDS = new HashMap<>();
    static private int ProfilesUIDSCount = 1; // выделение локальных id для профилей

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("background")
    public String background;
    @SerializedName("icon")
    public String icon;
    @SerializedName("profile")
    public Profiles.Profile profile;
    protected CategoryList categoryList;
    protected ChannelList channel;

    public String getStrId() { return id; }

    @Override
    public long getId() {
        // A null id yields 0, which never clashes with an assigned number because those start at
        // 1.
        if (id == null)
            return 0;
        // The first time an id is seen it takes the next counter value. For example, "a" then "b"
        // get 1 and 2, and asking for "a" again still returns 1.
        if (ProfilesUIDS.get(id) == null)
            ProfilesUIDS.put(id,ProfilesUIDSCount++);
        return (ProfilesUIDS.get(id) == null) ? 0 :ProfilesUIDS.get(id);
    }

    /**
     * The last array loaded by list(); it stays null until a load succeeds.
     */
    static private Profiles[] all;

    static public boolean isAdultProfile() {
        return (Profiles.current != null && Profiles.current.isAdult());
    }

    static public Profiles getProfileType(long id) {
        if (all == null)
            return null;
        for(Profiles profiles: all) {
            // Compares the nested profile type id, not the profile's own string id.
            if(profiles.profile.id.intValue() == id)
                return profiles;
        }
        return null;
    }

    static Profiles getProfile(String id) {
        if (all != null) {
            for(Profiles profiles: all) {
                if(profiles.id.equals(id))
                    return profiles;
            }
        }
        return null;
    }

    static public void list(final LoadProfiles loadProfile) {
        // Sends a GET to users/self/profiles. On success the parsed array replaces all before the
        // callback runs, so lookups inside onLoad already see the new list.
        DataSource.call(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Profiles[] items = new Gson().fromJson(data, Profiles[].class);
                    all = items;
                    if(loadProfile != null)
                        loadProfile.onLoad(items);
                }catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message information) {
                loadProfile.onError(error, information);
            }
        }, null);
    }

    static public void types(final LoadProfilesType loadProfile) {
        // Loads the catalogue of profile types from the top-level profiles endpoint; unlike
        // list(), nothing is cached.
        DataSource.call(new String[]{ "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Profile[] items = new Gson().fromJson(data, Profile[].class);
                    if(loadProfile != null)
                        loadProfile.onLoad(items);
                }catch (JsonSyntaxException | IllegalStateException e) {
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message information) {
                loadProfile.onError(error, information);
            }
        }, null);
    }

    /**
     * Creates a profile from a type id, which is sent as the string form field "profile_id".
     */
    static public void create(long profile_id, final LoadProfile loadProfile) {
        HashMap map = new HashMap();
        map.put("profile_id", String.valueOf(profile_id));
        DataSource.post(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Profiles item = new Gson().fromJson(data, Profiles.class);
                    if(loadProfile != null)
                        loadProfile.onLoad(item);
                }catch (JsonSyntaxException | IllegalStateException e) {
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message information) {
                loadProfile.onError(error, information);
            }
        }, map);
    }

    static public void create(String name, long icon_avatar_id,  final LoadProfile loadProfile) {
        create(name, icon_avatar_id, null, loadProfile);
    }
    /**
     * A null role is sent as adult. The name is left out when null, and the avatar id is always
     * sent as text.
     */
    static public void create(String name, Long icon_avatar_id, Boolean role,  final LoadProfile loadProfile) {
        HashMap map = new HashMap();
        if (name != null)
            map.put("name", name);
        map.put("icon_avatar_id", String.valueOf(icon_avatar_id));
        if(role == null)
            map.put("role", "adult");
        else
            map.put("role", role ? "adult" : "child");
        DataSource.post(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(item);
            }
            @Override
            public void onError(int error, Message information) {
                loadProfile.onError(error, information);
            }
        }, map);
    }

    public void delete(final LoadProfile loadProfile) {
        // The profile's own string id becomes the last path segment of the DELETE request.
        DataSource.delete(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Profiles item = new Gson().fromJson(data, Profiles.class);
                    if(loadProfile != null)
                        loadProfile.onLoad(item);
                }catch (JsonSyntaxException | IllegalStateException e) {
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override
            public void onError(int error, Message information) {
                if(loadProfile != null)
                    loadProfile.onError(error, information);
            }
        });
    }

    public void setProfile(final LoadProfile loadProfile) {
        setProfile(this.id, loadProfile);
    }

    /**
     * Selects the active profile on the server by POSTing its id to users/self/profile (singular).
     * This does not assign the static current, and any exception while parsing the reply is
     * reported as error -1.
     */
    static public void setProfile(String id,  final LoadProfile loadProfile) {
        HashMap map = new HashMap();
        map.put("id",id);
        DataSource.post(new String[]{"users", "self", "profile", }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try{
                    Profiles item = new Gson().fromJson(data, Profiles.class);
                    if(loadProfile != null)
                        loadProfile.onLoad(item);
                }catch (Exception e) {
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message information) {
                if (loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, (Object) map);
    }

    /**
     * Fetches one profile by string id; any exception during parsing becomes error -1.
     */
    static public void load(String id,  final LoadProfile loadProfile) {
        DataSource.call(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try{
                    Profiles item = new Gson().fromJson(data, Profiles.class);
                    if(loadProfile != null)
                        loadProfile.onLoad(item);
                }catch (Exception e) {
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message information) {
                if (loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, null);
    }

    /**
     * Sends the icon as a plain parameter in a patchFile request to this profile.
     */
    public void changeAvatar1(String icon,  final LoadProfile loadProfile) {
        RequestParams params = new RequestParams();
        params.add("icon",icon);
        DataSource.patchFile(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if(loadProfile != null)
                    loadProfile.onLoad(item);
            }

            @Override
            public void onError(int error, Message information) {
                if(loadProfile != null)
                    loadProfile.onError(error, information);
            }
        },params);
    }

    /**
     * Sends image data in the icon_base64 field of a patchFile request to this profile.
     */
    public void changeAvatar(String icon_base64,  final LoadProfile loadProfile) {
        RequestParams params = new RequestParams();
        params.put("icon_base64",icon_base64);
        DataSource.patchFile(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if(loadProfile != null)
                    loadProfile.onLoad(item);
            }

            @Override
            public void onError(int error, Message information) {
                if(loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, params);

    }
    /**
     * Sends a PATCH with the name only; the updated profile returned by the server is parsed and
     * handed to the callback.
     */
    public void changeName(String name, final LoadProfile loadProfile) {
        HashMap  map = new HashMap();
        map.put("name", name);
        DataSource.patch(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(item);
            }

            @Override
            public void onError(int error, Message information) {
                if (loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, map);
    }
    /**
     * Updates the name, role and optionally the avatar in one PATCH. The avatar field is left out
     * when icon_avatar_id is null, and role is always sent as "adult" or "child".
     */
    public void change(String name, Long icon_avatar_id, boolean role, final LoadProfile loadProfile) {
        HashMap map = new HashMap();
        map.put("name", name);
        if(icon_avatar_id != null)
            map.put("icon_avatar_id", String.valueOf(icon_avatar_id));
        map.put("role", role ? "adult" : "child");
        DataSource.patch(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(item);
            }

            @Override
            public void onError(int error, Message information) {
                if (loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, map);
    }
    public void changeAvatarIcon(Long icon_avatar_id,final LoadProfile loadProfile) {
        HashMap map = new HashMap();
        map.put("icon_avatar_id", String.valueOf(icon_avatar_id));
        DataSource.patch(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(item);
            }

            @Override
            public void onError(int error, Message information) {
                if (loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, map);
    }

    /**
     * True only when the nested type is present and its role equals "adult"; a missing type counts
     * as not adult.
     */
    public boolean isAdult() {
        return profile != null && profile.role != null && "adult" .equals(profile.role);
    }

    /**
     * Sends only the role field, mapping true to "adult" and false to "child".
     */
    public void changeAdult(boolean role, final LoadProfile loadProfile) {
        String _role = role ? "adult" : "child";
        HashMap map = new HashMap();
        map.put("role", _role);
        DataSource.patch(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles item = new Gson().fromJson(data, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(item);
            }

            @Override
            public void onError(int error, Message information) {
                if (loadProfile != null)
                    loadProfile.onError(error, information);
            }
        }, map);
    }

    /**
     * Profile type record, found nested inside each profile and also returned by types().
     */
    public static class Profile extends DataObject {
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        @SerializedName("description")
        public String description;
        @SerializedName("role")
        public String role;
        @SerializedName("background")
        public String background;
        @SerializedName("icon")
        public String icon;

        @Override
        public long getId() {
            // Unboxes id, so the JSON must supply it.
            return id;
        }
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult {
        void onLoad(Profiles[] profiles) ;

    }
    public interface LoadProfilesType extends ResponseObject.LoaderResult {
        void onLoad(Profile[] profiles) ;    }

    public interface LoadProfile extends ResponseObject.LoaderResult {
        void onLoad(Profiles profile) ;    }
}
