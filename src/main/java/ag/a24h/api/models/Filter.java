/*
 * Models a content filter (a category) that Gson builds from the API's JSON, and filters can nest
 * through the filters array. The static lookups walk the filter trees held in Program.filter and
 * Video.filter to find a filter by id or to find its parent. The instance and static loaders pass
 * a path and a parameter map to DataSource, parse the JSON response into Filter, Program or Video
 * arrays, and hand the result to a callback. Each instance keeps its last fetched detail and the
 * time of the last response, and load(LoaderOn) shares that cache across calls.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Filter extends DataObject {
    private final static String TAG = Filter.class.getCanonicalName();
    @SerializedName("id")
    public int id;
    @SerializedName("age")
    public int age;
    @SerializedName("name")
    public String name;
    @SerializedName("image")
    public String image;
    @SerializedName("template")
    public String template;
    @SerializedName("type")
    public String type;
    @SerializedName("description")
    public String description;
    @SerializedName("filters")
    public Filter[] filters;
    @SerializedName("programs")
    public Program[] programs;
    @SerializedName("videos")
    public Video[] videos;
    @SerializedName("promo_standarts")
    public promoStandart[] promo_standarts;
    @SerializedName("promo_wides")
    public promoWides[] promo_wides;

    /**
     * all keeps the last page of programs parsed by programs(), and allVideo keeps the last page
     * of videos parsed by video(); each is overwritten on every successful parse.
     */
    private Program[] all;
    private Video[] allVideo;
    /**
     * cacheFilter and time back the five-minute cache in load(LoaderOn); time starts at 0, so the
     * first call always goes to the network.
     */
    private Filter cacheFilter;
    private long time = 0;

    public Filter() {
    }

    public Filter(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Searches only two levels of Program.filter and returns the top-level filter when it matches
     * id itself or when one of its direct children does. Deeper descendants are not searched, and
     * the result is null when the tree is not loaded or nothing matches.
     */
    public static Filter searchParent(long id) {
        if (Program.filter == null) return null;
        for (Filter f : Program.filter) {
            if (f.getId() == id)
                return f;
            if (f.filters == null)
                continue;
            for (Filter x : f.filters)
                if (x.getId() == id)
                    return f;
        }
        return null;
    }

    /**
     * Works like searchParent over Video.filter but goes three levels deep, and a third-level
     * match returns its second-level parent. Example: with Video.filter =
     * [A{filters:[B{filters:[C]}]}], searchVideo(C.id) returns B, while searchVideo(B.id) and
     * searchVideo(A.id) both return A.
     */
    public static Filter searchVideo(long id) {
        if (Video.filter == null) return null;
        for (Filter f : Video.filter) {
            if (f.getId() == id)
                return f;
            if (f.filters == null)
                continue;
            for (Filter x : f.filters) {
                if (x.getId() == id)
                    return f;
                if (x.filters == null)
                    continue;
                for (Filter y : x.filters) {
                    if (y.getId() == id)
                        return x;
                }
            }
        }
        return null;

    }

    /**
     * Depth-first pre-order search: each filter is compared before its children, so the first
     * match in array order wins. A null filters array ends that branch.
     */
    private static Filter get(long id, Filter[] filters) {
        if (filters == null)
            return null;
        for (Filter f : filters) {
            if (f.getId() == id)
                return f;
            Filter filter = Filter.get(id, f.filters);
            if (filter != null)
                return filter;
        }
        return null;
    }

    /**
     * Searches the Program tree first, so an id present in both trees resolves to the Program
     * copy; the Video tree is searched only when the first search finds nothing.
     */
    public static Filter get(long id) {
        if (Program.filter != null) {
            Filter filter = Filter.get(id, Program.filter);
            if (filter != null)
                return filter;
        }
        if (Video.filter != null)
            return Filter.get(id, Video.filter);
        return null;
    }


    /**
     * Only the exact string "program" selects programs and every other value loads videos; type
     * must not be null because equals is called on it. The anonymous adapters forward the typed
     * results to the generic DataObject.Loader.
     */
    public void load(String type, int page, DataObject.Loader loader) {
        if (type.equals("program"))
            programs(page, new Program.Loader() {
                @Override
                public void onLoad(Program[] programs) {
                    loader.onLoad(programs);
                }

                @Override
                public void onError(int code, Message error) {
                    loader.onError(code, error);
                }
            });
        else video(page, new Video.Loader() {
            @Override
            public void onLoad(Video[] videos) {
                loader.onLoad(videos);
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        });
    }

    /**
     * Requests one page of 21 programs tagged with this filter's id. Pages count from 1: page 1
     * gives offset 0, and page 3 gives offset (3-1)*21 = 42.
     */
    private void programs(int page, final Program.Loader loader) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("filters", String.valueOf(id));
        parameters.put("limit", String.valueOf(21));
        parameters.put("offset", String.valueOf((page - 1) * 21));
        DataSource.call(new String[]{"programs"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Gson gson = new Gson();
                    // The parsed array is stored in all before the callback runs, so a caller can
                    // read the page from this instance afterwards.
                    all = gson.fromJson(json, Program[].class);
                    if (loader != null)
                        loader.onLoad(all);
                } catch (final JsonSyntaxException | NumberFormatException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));

                }

            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, parameters);
    }

    /**
     * Mirrors programs() against the videos endpoint with the same 21-per-page offsets; here only
     * JsonSyntaxException is caught.
     */
    private void video(int page, final Video.Loader loader) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("filters", String.valueOf(id));
        parameters.put("limit", String.valueOf(21));
        parameters.put("offset", String.valueOf((page - 1) * 21));
        DataSource.call(new String[]{"videos"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Gson gson = new Gson();
                    allVideo = gson.fromJson(json, Video[].class);
                    if (loader != null)
                        loader.onLoad(allVideo);
                } catch (final JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));

                }

            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, parameters);
    }

    /**
     * Callback for a whole array of filters, used by mainFilters.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Filter[] filters);

    }

    public class promoWides extends DataObject {
        @SerializedName("id")
        int id;
        @SerializedName("banner")
        public String banner;
        @SerializedName("title")
        public String title;
        @SerializedName("short")
        public String shortName;
        @SerializedName("description")
        public String description;
        @SerializedName("images")
        Image[] images;
        @SerializedName("destination")
        public Destination destination;

        @Override
        public long getId() {
            return id;
        }

        /**
         * Returns the src of the last image whose type equals the argument, and falls back to the
         * first image's src when none matches. Example: with images [a(wide), b(std), c(std)],
         * "std" gives c and "poster" gives a. It returns null when images is null or empty.
         */
        public String getTypeImage(String type) {
            String value = null;
            if (images == null)
                return null;
            for (Image i : images) {
                if (value == null || i.type.equals(type))
                    value = i.src;
            }
            return value;
        }

        class Cover extends DataObject {
            @SerializedName("standart")
            public String standart;
            @SerializedName("wide")
            public String wide;


        }
    }

    /**
     * Carries exactly the promoWides fields; clone relies on Object.clone, which is permitted
     * because the class implements Cloneable, and yields a shallow copy.
     */
    public class promoStandart extends promoWides implements Cloneable {

        @Override
        public promoStandart clone() throws CloneNotSupportedException {
            return (promoStandart) super.clone();
        }
    }

    /**
     * Callback for a single filter, used by the load and public_load methods.
     */
    public interface LoaderOn extends ResponseObject.LoaderResult {
        void onLoad(Filter filter);

    }

    /**
     * Depth-first search that carries the enclosing filter along and returns the filter whose
     * filters array holds id. A match at the level first passed in returns the parent argument
     * itself.
     */
    private static Filter parent(long id, Filter[] filters, Filter parent) {
        if (filters == null)
            return null;
        for (Filter f : filters) {
            if (f.getId() == id)
                return parent;
            Filter r = parent(id, f.filters, f);
            if (r != null)
                return r;
        }
        return null;
    }

    /**
     * Passes null as the starting parent, so a top-level id gives null just like an unknown id.
     * The Program tree is checked before the Video tree.
     */
    public static Filter parent(long id) {
        if (Program.filter != null) {
            Filter r = Filter.parent(id, Program.filter, null);
            if (r != null)
                return r;
        }
        if (Video.filter != null)
            return Filter.parent(id, Video.filter, null);
        return null;
    }

    /**
     * Fetches the top-level filter list using version main_3.0. A parse failure sends onError(-1,
     * null) and then still calls onLoad.
     */
    public static void mainFilters(final Loader loader) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("version", "main_3.0");
        DataSource.call(new String[]{"filters"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        // Starts as an empty array, so the onLoad that follows a failed parse
                        // receives zero filters rather than null.
                        Filter[] filter = new Filter[0];
                        Gson gson = new Gson();
                        try {
                            filter = gson.fromJson(json, Filter[].class);
                        } catch (JsonSyntaxException | IllegalArgumentException e) {
                            if (loader != null)
                                loader.onError(-1, null);
                        }
                        if (loader != null)
                            loader.onLoad(filter);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                }
                , parameters);
    }

    public void load(LoaderOn load) {
        // The cached filter is reused for five minutes
        if (cacheFilter == null || System.currentTimeMillis() - time > 5 * 60 * 1000) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("version", "main_3.0");
            DataSource.call(new String[]{"filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String json) {
                            Filter filter = new Filter();
                            try {
                                Gson gson = new Gson();
                                Filter[] inc = gson.fromJson(json, Filter[].class);
                                // A null or empty response yields a placeholder Filter with an
                                // empty name and id 0, and it leaves cacheFilter unchanged.
                                if (inc == null || inc.length == 0) {
                                    filter = new Filter();
                                    filter.name = "";
                                } else {
                                    filter = inc[0];
                                    cacheFilter = filter;
                                }
                            } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError | ClassCircularityError e) {
                                if (load != null)
                                    load.onError(-1, null);
                            } catch (RuntimeException | NoSuchFieldError r) {
                                if (load != null)
                                    load.onError(-1, null);
                            }
                            if (load != null)
                                load.onLoad(filter);
                            // Set on every response, empty or failed parses included, so an older
                            // cacheFilter is served for another five minutes afterwards.
                            time = System.currentTimeMillis();
                        }

                        @Override
                        public void onError(int code, Message error) {
                            load.onError(code, error);
                        }

                    }
                    , parameters);
        } else {
            if (load != null)
                load.onLoad(cacheFilter);
        }
    }

    /**
     * Supplies a new empty map, because the overload below adds a parameter to whatever map it is
     * given.
     */
    public static void public_load(long id, LoaderOn load) {
        public_load(id, new HashMap<String, String>(), load);

    }

    /**
     * Puts access_token=public into the caller's map and fetches through DataSource.callCache
     * instead of DataSource.call. The response is handled as in the other single-filter loaders: a
     * placeholder on an empty result, and onError then onLoad on a failure.
     */
    public static void public_load(long id, HashMap<String, String> parameters, LoaderOn load) {
        parameters.put("access_token", "public");
        DataSource.callCache(new String[]{"public", "filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Filter filter = new Filter();
                try {
                    Gson gson = new Gson();
                    Filter[] inc = gson.fromJson(json, Filter[].class);
                    if (inc == null || inc.length == 0) {
                        filter = new Filter();
                        filter.name = "";
                    } else filter = inc[0];
                } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError | OutOfMemoryError |NoClassDefFoundError
                        |NullPointerException e) {
                    if (load != null)
                        load.onError(-1, null);
                } catch (RuntimeException | NoSuchFieldError r) {
                    if (load != null)
                        load.onError(-1, null);
                }
                if (load != null)
                    load.onLoad(filter);
            }

            @Override
            public void onError(int code, Message error) {
                load.onError(code, error);
            }

        }, parameters, false);

    }

    /**
     * Requests the same public path through DataSource.call with an empty parameter map and no
     * access_token entry.
     */
    public static void public_load_auth(long id, LoaderOn load) {
        HashMap<String, String> parameters = new HashMap<>();
        DataSource.call(new String[]{"public", "filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {

                Filter filter = new Filter();
                try {
                    Gson gson = new Gson();
                    Filter[] inc = gson.fromJson(json, Filter[].class);
                    if (inc == null || inc.length == 0) {
                        filter = new Filter();
                        filter.name = "";
                    } else filter = inc[0];
                } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError e) {
                    if (load != null)
                        load.onError(-1, null);
                } catch (RuntimeException | NoSuchFieldError r) {
                    if (load != null)
                        load.onError(-1, null);
                }
                if (load != null)
                    load.onLoad(filter);
            }

            @Override
            public void onError(int code, Message error) {
                load.onError(code, error);
            }

        }, parameters, false);

    }

    /**
     * Fetches one filter by id with version main_3.0 and neither reads nor writes any instance
     * cache, unlike load(LoaderOn).
     */
    public static void load(long id, LoaderOn load) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("version", "main_3.0");
        DataSource.call(new String[]{"filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {

                Filter filter = new Filter();
                try {
                    Gson gson = new Gson();
                    Filter[] inc = gson.fromJson(json, Filter[].class);
                    if (inc == null || inc.length == 0) {
                        filter = new Filter();
                        filter.name = "";
                    } else filter = inc[0];
                } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError e) {
                    if (load != null)
                        load.onError(-1, null);
                } catch (RuntimeException | NoSuchFieldError r) {
                    if (load != null)
                        load.onError(-1, null);
                }
                if (load != null)
                    load.onLoad(filter);
            }

            @Override
            public void onError(int code, Message error) {
                load.onError(code, error);
            }
        }, parameters, false);

    }

}
