/*
 * Models a catalogue item such as a film, series, season or episode, read from JSON by Gson,
 * together with the network calls that load its details, episodes, seasons, sources, similar
 * items, purchase options and per-user playback metadata. Every remote call goes through
 * DataSource.call with a path array such as {"contents", id, "episodes"}, parses the reply with
 * Gson, and reports to a loader callback; a parse exception becomes onError with code -1. Static
 * state shared by all instances includes a per-id content cache with a queue of waiting loaders
 * used by one(), and a process-wide current content that one() and getNext() consult. Playback
 * goes from startPlayBack to Metadata.load and then to Metadata.startPlayBack, which picks a next
 * episode, a channel schedule or a library. showContent fills a detail layout and gives the
 * description whatever line budget the title, subtitle and ratings leave.
 */
package ag.a24h.api.models.contents;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.GenreAdapter;
import ag.a24h._leanback.activities.system.RatingAdapter;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.tools.Constants;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Content extends ScheduleContentContent implements Cloneable {

    private static final String TAG = Content.class.getSimpleName();

    /**
     * Public flag that callers can set; no method in this class reads or writes it.
     */
    public boolean empty = false;
    /**
     * Detail row this item is shown in; it is only stored and returned through getRow and setRow.
     */
    private RowSetsDetail.Row row;
    /**
     * Starts as live and only changes through setShowType.
     */
    protected PlaybackObjectType showType = PlaybackObjectType.live;

    @Override
    public Content clone() throws CloneNotSupportedException {
        return (Content) super.clone();
    }

    /**
     * Builds a lightweight Content from a schedule entry. Only the id, name, cover and text are
     * copied, and the entry's shortDescription goes into description; every other field keeps its
     * default, so img, contents and library_id stay empty until load() fetches the full record.
     */
    public static Content fromScheduleContentContent(ScheduleContentContent v) {
        Content self = new Content(v.getId());
        self.name = v.name;
        self.description = v.shortDescription;
        self.cover = v.cover;
        return self;
    }

    public Content(long id) {
        // The id is kept as a string through DataLongObject.toUnsignedString, and idString is the
        // segment most URL paths in this class use.
        idString = DataLongObject.toUnsignedString(id);
    }

    public PlaybackObjectType getShowType () {
        return showType;
    }

    public void setShowType(PlaybackObjectType showType) {
        this.showType = showType;
    }

    /**
     * Finds the episode after the globally current content, not after this instance, by walking
     * parent.episodes and returning the element that follows the match. With episodes [A, B, C]
     * and current B, the loop sees prev == B when it reaches C and returns C. If current is C, or
     * no parent is set, it returns null. When parent is set, current and parent.episodes must be
     * non-null.
     */
    public Content getNext () {
        Content current = getCurrent();
        if(parent != null) {
            Content prev = null;
            for (Content episode : parent.episodes) {
                if (prev != null && prev.getId() == current.getId()) {
                    return episode;
                }
                prev = episode;
            }
        }
        return null;
    }

    public RowSetsDetail.Row getRow() {
        return row;
    }

    public void setRow(RowSetsDetail.Row row) {
        this.row = row;
    }

    /**
     * The history is resolved in this order: the first entry of histories from the server, then
     * any history that ContentManger holds for this id, which wins. The result overwrites the
     * history field and yields its seconds, or 0 when neither source has one.
     */
    public long getHistorySecond() {
        if(histories != null && histories.length > 0) {
            history = histories[0];
        }
        // This local shadows the field, so the assignment below writes the field explicitly
        // through this.
        History history = ContentManger.getHistory(getId());
        if(history != null) {
            this.history = history;
        }

        return this.history != null ? this.history.seconds : 0;
    }

    @SerializedName("favorite")
    public Favorite favorite;

    @SerializedName("description")
    public String description;

    @SerializedName("sport")
    public String sport;

    @SerializedName("year")
    public String year;

    /**
     * Season number; loadSeasons uses it as a map key, and the playback button logic treats values
     * above 0 as meaningful.
     */
    @SerializedName("season")
    public int season;

    /**
     * Episode number within a season; loadSeasons orders a season's episodes by it.
     */
    @SerializedName("series")
    public int series;

    @SerializedName("subtitle")
    public String subtitle;

    /**
     * Announcement items are dropped from the episode list in loadEpisodes.
     */
    @SerializedName("is_announcement")
    public boolean isAnnouncement;

    /**
     * Explicit top-parent id; getParentId prefers it whenever it is non-empty.
     */
    @SerializedName("parent_id")
    public String parent_id;

    /**
     * When non-zero, it is sent as the library_id query parameter by metadata,
     * purchasePacketShort, purchases and packets, and it is reused when the next episode is loaded
     * during playback.
     */
    @SerializedName("library_id")
    public long library_id;

    @SerializedName("original")
    public String original;

    @SerializedName("content_type")
    public String content_type;

    @SerializedName("history")
    public History history;

    @SerializedName("duration")
    public long duration;

    @SerializedName("resume")
    public long resume;

    @SerializedName("images")
    public Image[] img;

    /**
     * Only the tv variant is used in this class, by getBackground.
     */
    @SerializedName("background")
    public Background background;

    /**
     * Nested children; loadSeasons treats those whose content_type is "season" as seasons, and
     * hasEpisodes checks only this array.
     */
    @SerializedName("contents")
    public Content[] contents;

    protected static HashMap<String, Content> contentsEpisodes = new HashMap<>();
    /**
     * Episode list that getNext reads through the parent.
     */
    public Content[] episodes;
    /**
     * Cache for similar(); it stays null until the first successful fetch.
     */
    protected Content[] similar;

    /**
     * Groups people by role name; getPersonTypes fills it and getPerson reads it. The TreeMap
     * keeps roles in alphabetical order.
     */
    protected TreeMap<String, ArrayList<People>> peoples = new TreeMap<>();

    @SerializedName("trailers")
    public Trailers [] trailers;

    /**
     * Cache for sources(); once it is set, no further request is made.
     */
    protected Sources sources;

    /**
     * Filled from the JSON top_parent field, or set later by setParent, loadEpisodes, loadSeasons
     * or playback of a next episode. getParentId and getImageArType fall back to it.
     */
    @SerializedName("top_parent")
    protected Content parent;

    /**
     * Only the first entry is consulted, in getHistorySecond.
     */
    @SerializedName("histories")
    public History[] histories;

    @SerializedName("videos")
    public Video[] videos;

    @SerializedName("libraries")
    public Library[] libraries;

    @SerializedName("genres")
    public ContentGenre[] genres;

    @SerializedName("countries")
    public ContentCountrie[] countries;

    @SerializedName("ratings")
    public Rating[] ratings;

    @SerializedName("catchups")
    public CatchUp[] catchUps;

    /**
     * Source list for getPersonTypes, which iterates it without a null check, so callers should
     * check hasPersons first.
     */
    @SerializedName("persons")
    public People[] persons;

    /**
     * контейнер родительской сущности (заданный только если текущий контент выводится как дочерний)
     */
    public void setParent(Content content) {
        // Besides explicit callers, loadEpisodes and the next-episode playback path set this, so
        // the child can resolve getParentId and image fallbacks through the parent.
        parent = content;
    }

    public Content getParent() {
        return parent;
    }

    /**
     * получить top_parent id для current Episode
     * @return id
     */
    public String getParentId() {
        // Fallback order: a non-empty parent_id from the server, then the attached parent's id,
        // then this item's own id. For example, an episode with an empty parent_id and a parent
        // whose id is "42" returns "42"; a standalone film returns its own id.
        return parent_id == null || parent_id.isEmpty()  ? (parent == null ? getStringId() : parent.getStringId()) : parent_id;
    }

    public String getContentType() {
        // A localized label replaces the raw type when Resources knows it; an empty label falls
        // back to the raw content_type string.
        String s = Resources.getContentName(content_type);
        if(s.isEmpty()) return content_type;
        return s;
    }

    public String getBackground() {
        // The tv background wins; otherwise the image with aspect ratio "16:9" is used, and
        // getImageAr falls back to the first image or "" when there are none.
        if(background != null && background.tv != null) {
            return background.tv;
        }
        return getImageAr("16:9");
    }

    public String getBackground(int width, int height) {
        String path = getBackground();
        // The resize query is appended only to a non-empty path, so a missing background stays
        // null or "". For 1280 by 720, the path becomes
        // path?w=<scaleVal(1280)>&h=<scaleVal(720)>&crop=true.
        if(path != null && !path.isEmpty()) {
            path += String.format("?w=%d&h=%d&crop=true", GlobalVar.scaleVal(width), GlobalVar.scaleVal(height));
        }
        return  path;
    }

    public String getCover2x3 () {
        // The cover's 2x3 source is used first; otherwise the image whose ar equals "2x3" is used.
        // The result is never null and is "" when nothing matches.
        String path = cover != null && cover.src2x3 != null ? cover.src2x3 : "";
        if(path.isEmpty())
           path = getImageAr("2x3");
        return path;
    }

    public String getCover2x3(int width, int height) {
        String path = getCover2x3();
        // Skipping empty paths keeps "" as the signal for no image instead of producing a bare
        // query string.
        if(!path.isEmpty()) {
            path += "?w=" + GlobalVar.scaleVal(width) + "&h=" + GlobalVar.scaleVal(height) + "&crop=true";
        }
        return path;
    }

    public String getCover16x9 () {
        // The same lookup as getCover2x3, but it uses the cover's 16x9 source and the image ar key
        // "16x9".
        String path = cover != null && cover.src16x9 != null ? cover.src16x9 : "";
        if(path.isEmpty())
            path = getImageAr("16x9");
        return path;
    }

    public String getCover16x9(int width, int height) {
        String path = getCover16x9();
        if(!path.isEmpty()) {
            path += "?w=" + GlobalVar.scaleVal(width) + "&h=" + GlobalVar.scaleVal(height) + "&crop=true";
        }
        return path;
    }


    public boolean haveTrailers() {
        return trailers != null && trailers.length != 0;
    }

    /**
     * Checks the nested contents array, not the episodes field or ContentManger's cache.
     */
    public boolean hasEpisodes() {
        return contents != null && contents.length > 0;
    }

    public boolean hasPersons() {
        return persons != null && persons.length > 0;
    }

    /**
     * Собирает эпизоды всех сезонов в один массив в порядке сезонов
     * @param seasons ключ это номер сезона, значение это сезон
     * @param season ключ это номер сезона, значение это список его эпизодов
     * @return эпизоды
     */
    protected static Content [] episodes(TreeMap<Integer, Content> seasons, TreeMap<Integer, ArrayList<Content>> season) {
        ArrayList<Content> arrayList = new ArrayList<>();
        if(seasons != null)
            for(Map.Entry<Integer, Content> el : seasons.entrySet()) {
                // A season whose own season number has no entry in the episode map is skipped
                // before the map is read by the outer key.
                if(season.get(el.getValue().season) == null) continue;
                // Both maps are TreeMaps, so seasons come out in ascending key order, and each
                // season's list is already ordered by episode number. With seasons {1, 2} and
                // lists {1: [e1, e2], 2: [e3]}, the result is [e1, e2, e3].
                ArrayList<Content> s = season.get(el.getKey());
                if(s != null)
                    arrayList.addAll(s);
            }

        Log.i(TAG, "episodes: "+arrayList.size());
        return arrayList.toArray(new Content[]{});
    }

    /**
     * The first call with nothing cached fetches contents/{id}/similar and returns that request's
     * client. Later calls hand the cached array to the loader at once and return null. The reply
     * is parsed as RowSetsDetail.Row.ContentVertical[] and stored in the Content[] field.
     */
    public DataSource.dataClient similar(final Loader loader) {
        if(similar == null) {

            String[] url_arg = new String[]{"contents", idString, "similar"};

            return DataSource.call(url_arg, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String val) {
                    try {
                        RowSetsDetail.Row.ContentVertical[] content = new Gson().fromJson(val, RowSetsDetail.Row.ContentVertical[].class);
                        // The loader is notified before the cache is set, so a loader that calls
                        // similar() again from inside onLoad starts a second request.
                        loader.onLoad(content);
                        similar = content;
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }

            }, null);
        }
        if (loader != null)
            loader.onLoad(similar);
        return null;
    }

    /**
     * True both before sources() has succeeded and when the loaded Sources object reports itself
     * empty.
     */
    public boolean sourcesIsEmpty() {
        return sources == null || sources.isEmpty();
    }

    /**
     * Fetches contents/{id}/sources once and caches it; later calls answer synchronously from the
     * cache.
     */
    public void sources(final Sources.Loader loader) {
        if(sources == null) {

            String[] url_arg = new String[]{"contents", idString, "sources"};

            DataSource.call(url_arg, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String val) {
                    try {
                        Gson gson = new Gson();
                        sources = gson.fromJson(val, Sources.class);
                        ArrayList<CatchUp> arrayList = new ArrayList<>();
                        if(sources.catchUps != null) {
                            for (CatchUp p : sources.catchUps) {
                                // Each catch-up gets a back-reference to this content before it is
                                // filtered.
                                p.content = Content.this;
                                ChannelList channel = ChannelList.get(p.channel_id);
                                // а если канал в базе не найден? То мы будет ссылку на канал из небытия!!!
                                // Объект канала, нужен при отрисовки визуальных элементов канала
                                if(channel != null) {
                                    arrayList.add(p);
                                }
                            }
                        }
                        // The array is replaced even when the server sent none, so after a
                        // successful load catchUps is a possibly empty array and not null.
                        sources.catchUps = arrayList.toArray(new CatchUp[]{});
                        // The loaded Sources object takes this content's string id.
                        sources.setId(getStringId());
                        loader.onLoad(sources);
                    } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }

            }, null);
        } else {
            if(loader != null)
                loader.onLoad(sources);
        }
    }

    /**
     * Reads only ContentManger's episode cache and starts no request; it returns an empty array
     * until loadEpisodes has stored something for this id.
     */
    public Content[] getEpisodes() {
        Content[] contents = ContentManger.getEpisodes(getId());
        return contents != null ? contents : new Content[]{};
    }

    /**
     * When ContentManger already holds episodes for this id, they are delivered synchronously and
     * null is returned. Otherwise contents/{id}/episodes is fetched, and the returned client lets
     * the caller manage the request.
     */
    public DataSource.dataClient loadEpisodes(final LoaderEpisodesContents loader) {

        Content[] contents = ContentManger.getEpisodes(getId());
        if(contents != null) {
            loader.onLoad(contents);
            return null;
        }

        String[] url_arg = new String[]{"contents", idString, "episodes"};

        return DataSource.call(url_arg, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String val) {
                try {
                    Gson gson = new Gson();

                    Content[] episodes = gson.fromJson(val, Content[].class);

                    ArrayList<Content> arr = new ArrayList<>();
                    if(episodes != null) {
                        for (Content el : episodes) {
                            // Episodes inherit this item's age, so ageAccess on an episode applies
                            // the series' age rating.
                            el.age = age;
                            el.setParent(Content.this);
                            // Announcements are left out of the playable list.
                            if (!el.isAnnouncement)
                                arr.add(el);
                        }
                        // The array is rebuilt only when at least one announcement was removed.
                        if (arr.size() < episodes.length)
                            episodes = arr.toArray(new Content[]{});
                    }

                    // Stored under this item's id, so later getEpisodes and loadEpisodes calls are
                    // served from ContentManger without the network.
                    ContentManger.putEpisodes(getId(), episodes);
                    loader.onLoad(episodes);
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }

        }, null);
    }

    /**
     * Loads every child of contents whose type is "season" through load(), which may answer from
     * the cache, and counts finished children. Non-season children count at once. The callback
     * fires only when a successful season load brings the count to contents.length. If the last
     * child to finish is an error, or no child is a season, onLoad is not called. Nothing happens
     * when contents is null.
     */
    public void loadSeasons(final LoaderSeasonsContents loaderSeasonsContents) {

        if(this.contents != null) {

            final TreeMap<Integer, Content> seasons = new TreeMap<>();
            final TreeMap<Integer, ArrayList<Content>> season = new TreeMap<>();
            // A one-element array holds the count, so the anonymous loaders can increment it.
            int[] counter = new int[]{0};

            for (final Content contentT : this.contents) {

                // The parent link is set before the season is loaded, so it is in place even when
                // load() answers synchronously from the cache.
                contentT.parent = this;

                if (contentT.content_type != null && contentT.content_type.equals("season")) {

                    LoaderOne loader = new LoaderOne() {
                        @Override
                        public void onLoad(Content content) {

                            // Keyed by episode number, so episodes come out in ascending order,
                            // and two episodes with the same number keep only the one seen last.
                            // For series 3, 1, 3, the list holds 1 and the second 3.
                            TreeMap<Integer, Content> episodes = new TreeMap<>();
                            ArrayList<Content> arrayList = new ArrayList<>();

                            for (Content episode : content.contents) {
                                episodes.put(episode.series, episode);
                            }

                            for (Map.Entry<Integer, Content> el : episodes.entrySet()) {
                                // Episodes get the series root as parent, not the season object,
                                // so getParentId and image fallbacks resolve to the series.
                                el.getValue().parent = Content.this;
                                arrayList.add(el.getValue());
                            }
                            Log.i(TAG, "season: "+content.season+" episode: "+arrayList.size());
                            // Episode lists are keyed by the loaded season's own season number,
                            // while seasons below is keyed by the child entry's season number.
                            season.put(content.season, arrayList);

                            Log.i(TAG, "season: "+content.season+" episode: "+content.contents.length);

                            seasons.put(contentT.season, content);
                            counter[0]++;
                            if (counter[0] == Content.this.contents.length && loaderSeasonsContents != null) {
                                // Seasons and their episodes are flattened through episodes(),
                                // which orders them by season and then by episode.
                                loaderSeasonsContents.onLoad(seasons, episodes(seasons, season));
                            }

                        }

                        @Override
                        public void onError(int code, Message error) {
                            counter[0]++;
                        }
                    };

                    contentT.load(loader);

                } else {
                    counter[0]++;
                }
            }
        }
    }

    /**
     * Genre id from the server, which is a string.
     */
    public static class ContentGenre extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        private static final HashMap<String, Integer> idMap = new HashMap<>();
        public long getId() {
            // Maps each distinct string id to a sequential number held in a static map shared by
            // all genres for the life of the process. The first id seen gets 0 and the next new
            // one gets 1, and a repeated id returns its existing number, so numbers depend on
            // first-seen order, not on the server value.
            if(idMap.get(id) == null) idMap.put(id, idMap.size());
            Integer x = idMap.get(id);
            return x != null ? x : 0;
        }
    }

    /**
     * Country id from the server, which is a string.
     */
    public static class ContentCountrie extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        private static final HashMap<String, Integer> idMap = new HashMap<>();
        public long getId() {
            // Uses the same first-seen numbering as ContentGenre but with a separate map, so a
            // genre and a country can share a number.
            if(idMap.get(id) == null) idMap.put(id, idMap.size());
            Integer x = idMap.get(id);
            return x != null ? x : 0;
        }
    }

    public static class Rating extends DataObject {
        @SerializedName("name")
        public String name;
        @SerializedName("rating")
        public double rating;
        @SerializedName("type")
        public String type;
        @SerializedName("color")
        public String color;

        /**
         * getRatings overwrites this with the rating's position among positive ratings.
         */
        @SerializedName("id")
        public int id;

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * Builds one menu entry per distinct role, numbered from 1 in order of first appearance, and
     * groups people by role into peoples. With roles [actor, director, actor], the menu is (1,
     * actor) and (2, director), and peoples maps actor to two entries. Each role's list is
     * recreated the first time that role appears in a call, so repeated calls do not pile up
     * duplicates. People with a null role are skipped.
     */
    public IconMenu[] getPersonTypes () {

        if(peoples == null)
            peoples = new TreeMap<>();

        ArrayList<IconMenu> out = new ArrayList<>();
        TreeMap<String, People> names = new TreeMap<>();
        int pos = 1;
        for(People p: persons) {
            if(p.role == null) continue;
            // A person's id is copied from the nested person record; getPerson later renumbers it.
            p.id = p.person.id;
            if(names.get(p.role) == null) {
                names.put(p.role, p);
                peoples.put(p.role, new ArrayList<People>());
                out.add(new IconMenu(pos, p.role, p));
                pos++;
            }
            ArrayList<People> v = peoples.get(p.role);
            if(v != null)
                v.add(p);
        }

        return out.toArray(new IconMenu[]{});
    }

    public Uri getDeepLink(String nameSearch) {
        return getDeepLink(nameSearch, null, 0);
    }

    public Uri getDeepLink(String nameSearch, Library library, long idEpisode) {

        String link = "content://"+ WinTools.getContext().getPackageName() +"/content/";
        link += getStringId();
        if(library != null) {
            link += "/library/" + library.id;
            if(idEpisode !=0)
                link += "/" + idEpisode;
        }
        if(nameSearch != null)
            link += "?source=" + nameSearch;
        Log.i(TAG, "deepLink: "+link);
        return Uri.parse(link);
    }

    /**
     * Flattens peoples by role in alphabetical order and renumbers ids from 1 across all roles,
     * overwriting the ids set in getPersonTypes. Roles actor (2 people) and director (1) give ids
     * 1, 2 and 3. Until getPersonTypes has run, peoples is empty and so is the result.
     */
    public People[] getPerson() {
        ArrayList<People> out = new ArrayList<>();
        int personId = 1;
        for (Map.Entry<String, ArrayList<People>> p : peoples.entrySet() ) {
            for(People p1: p.getValue()) {
                p1.id = personId;
                Log.i(TAG, "name:" + p1.person.name + " id: " + p1.id+" role: "+p1.role);
                out.add(p1);
                personId++;
            }
        }
        return out.toArray(new People[]{});
    }

    /**
     * Returns the first image whose type matches, or the first image when none match, or "" when
     * there are no images.
     */
    public String getImage(String type) {
        if(img == null || img.length == 0)
            return "";
        for (Image i: img) {
            if(i.type == null) continue;
            if(i.type.equals(type))
                return i.src;
        }
        return img[0].src;
    }

    /**
     * Matches on aspect ratio string instead of type, with the same fallbacks as getImage(String).
     */
    public String getImageAr(String ar) {
        if(img == null || img.length == 0)
            return "";
        for (Image i: img) {
            if(i.ar == null) continue;
            if(i.ar.equals(ar))
                return i.src;
        }
        return img[0].src;
    }

    /**
     * Without images of its own, the item defers to its parent, or returns "" when it has none.
     */
    public String getImageArType(String ar, String type) {
        if(img == null || img.length == 0)
            if(parent!= null)
                return parent.getImageArType(ar, type);
            else
                return "";
        String res = "";

        // An image of type "cover" ends the search at once and wins over any ratio match.
        // Otherwise, among images with the requested ratio, the last one whose type also matches
        // wins, and the first ratio match is kept if no type matches. For [16:9 poster, 16:9
        // backdrop] and type backdrop, the backdrop wins; with type logo, the poster wins.
        for (Image i: img) {
            if(i.type != null && i.type.equals("cover")) {
                res = i.src;
                break;
            }
            if(i.ar == null) continue;
            if(i.ar.equals(ar)) {
                if(res.equals(""))
                    res = i.src;
                if(i.type != null && i.type.equals(type))
                    res = i.src;
            }
        }
        // When nothing matched, the parent's choice comes next, and only then the first image.
        if(res.equals("") && parent != null) res = parent.getImageArType(ar, type);
        if(res.equals("")) res = img[0].src;
        return res;
    }

    public DataSource.dataClient load(final LoaderOne loader) {
        // Goes through the shared cache and request dedupe in one(), keyed by idString.
        return one(idString, loader);
    }

    /**
     * Process-wide cache of fully loaded items by id string. After an insert pushes it past 100
     * entries, it is rebuilt without the first two entries in HashMap iteration order, which is
     * not insertion order, so 101 entries become 99.
     */
    private static HashMap<String, Content> cache = new HashMap<>();
    /**
     * An id is present while a request for it is in flight; its list holds callers that asked
     * meanwhile.
     */
    protected static HashMap<String, ArrayList<LoaderOne> > loaders = new HashMap<>();
    /**
     * Checked in order: a cache hit is answered synchronously; an id equal to the current content
     * gets getCurrent() synchronously; otherwise one request per id is made and later callers
     * queue. Only the call that starts the request gets a non-null client back.
     */
    public static DataSource.dataClient one(final String id, final LoaderOne loader) {

        DataSource.dataClient client = null;
        Content val = cache.get(id);
        if(val != null) {
            if (loader != null)
                loader.onLoad(val);
        } else if(isCurrent(ag.common.data.DataLongObject.getLong(id)))  {
            if(loader != null)
                loader.onLoad(getCurrent());
        } else {
            ArrayList<LoaderOne> laders = loaders.get(id);

            if(laders == null) {
                // The empty waiting list is registered before the call, so another one() for the
                // same id during the request queues instead of sending a duplicate.
                loaders.put(id, new ArrayList<Content.LoaderOne>());
                String[] url_arg = new String[]{"contents", id};

                client = DataSource.call(url_arg, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String val) {
                        try {
                            Gson gson = new Gson();
                            Content contents = gson.fromJson(val, Content.class);
                            cache.put(id, contents);
                            if(cache.size() > 100) {
                                HashMap<String, Content> n = new HashMap<>();
                                int c = 0;
                                for ( HashMap.Entry<String, Content> el : cache.entrySet()) {
                                    c++;
                                    if(c > 2) {
                                        n.put(el.getKey(), el.getValue());
                                    }
                                }
                                cache = n;
                            }
                            // The starting loader is notified first, then every queued loader.
                            // Removing the id afterwards lets a later miss start a fresh request.
                            loader.onLoad(contents);
                            ArrayList<LoaderOne> laders = loaders.get(id);
                            if(laders != null) {
                                for (LoaderOne e : laders) {
                                    e.onLoad(contents);
                                }
                                loaders.remove(id);
                            }
                        } catch (JsonSyntaxException | IllegalStateException | ArrayIndexOutOfBoundsException e) {
                            // Parse failures reach the starting loader and every queued loader
                            // with code -1, and the id is cleared so a retry can request it again.
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            ArrayList<LoaderOne> laders = loaders.get(id);
                            if(laders != null) {
                                for (LoaderOne e1 : laders) {
                                    e1.onError(-1, new Message(new Message.Error(e.getMessage())));
                                }
                                loaders.remove(id);
                            }
                        }

                    }

                    @Override
                    public void onError(int code, Message message) {
                        // Network errors fan out to queued loaders the same way and clear the
                        // pending entry.
                        loader.onError(code, message);
                        ArrayList<LoaderOne> laders = loaders.get(id);
                        if(laders != null) {
                            for (LoaderOne e1 : laders) {
                                e1.onError(code, message);
                            }
                            loaders.remove(id);
                        }
                    }

                }, null);
            } else {
                // Queued callers get no client of their own and are answered when the starting
                // request completes.
                laders.add(loader);
            }
        }
        return client;
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        public void onLoad(Content val);
    }

    public interface LoaderEpisodesContents extends ResponseObject.LoaderResult {
        public void onLoad(Content[] val);
    }

    public interface LoaderSeasonsContents extends ResponseObject.LoaderResult {
        void onLoad(TreeMap<Integer, Content> seasons, Content[] episodes);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Content[] val);
    }

    public String getImage () {
        if(img == null || img.length == 0)
            return "";
        // The first image regardless of type or ratio, or "" when there are none.
        return img[0].src;
    }

    /**
     * Process-wide current content. one() answers from it, getNext() walks from it, and
     * getCurrentId() returns 0 when it is unset.
     */
    static protected Content current;
    static public void setCurrent(Content val) {
        current = val;
        if(val != null)
            Log.i(TAG,"setCurrent:"+val.name);
        else
            Log.i(TAG,"setCurrent:"+val);
    }

    /**
     * Unlike fromScheduleContentContent, the short description stays in shortDescription and
     * description is left null. The other fields keep their defaults, and the new item is
     * installed as current without logging.
     */
    static public void setCurrent(ScheduleContentContent val) {
        Content c1 = new Content(val.getId());
        c1.name = val.name;
        c1.shortDescription = val.shortDescription;
        c1.cover = val.cover;
        current = c1;
    }
    static public Content getCurrent() {
        return current;
    }
    static public long getCurrentId() {
        return current == null ? 0 : current.getId();
    }
    static public boolean isCurrent(long id) {
        return current != null && current.getId() == id;
    }

    // Если текущий контент можно посмотреть (неважно скольо платить придется)
    public boolean ageAccess() {
        // Access is allowed when the age is under 18, or when
        // ParentalSettings.checkAgeAccessCinema() returns false. An 18+ item with that check
        // returning true is refused; a 16+ item is allowed either way.
        return (getAge() <18) || !ParentalSettings.checkAgeAccessCinema();
    }

    public int getAge() {
        return age;
    }

    /**
     * Two steps: the short packet ids are fetched first, then Billing maps them to PayProduct
     * objects for the loader. Errors from the first step pass straight through.
     */
    public void purchasePacket(final PayProduct.Loader loader) {
        purchasePacketShort(new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] val) {
                if(loader != null)
                    loader.onLoad(Billing.getInstance().getPayProduct(val));
            }

            @Override
            public void onError(int code, Message error) {
                if(loader != null)
                    loader.onError(code, error);
            }
        });
    }

    /**
     * Requests contents/{id}/purchasepacket_short and adds library_id only when it is non-zero, so
     * items outside a library send no parameters.
     */
    public void purchasePacketShort(final Billing.IdsShort.Loader idsLoader) {
        HashMap<String, String> param = new HashMap<>();
        if(library_id != 0)
            param.put("library_id", String.valueOf(library_id));

        String[] url_arg = new String[]{"contents", idString, "purchasepacket_short"};

        DataSource.call(url_arg, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String val) {
                try {
                    Billing.IdsShort[] content = new Gson().fromJson(val, Billing.IdsShort[].class);
                    if (idsLoader != null)
                        idsLoader.onLoad(content);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (idsLoader != null)
                        idsLoader.onError(-1,new Message(new Message.Error( e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(idsLoader != null)
                    idsLoader.onError(code, message);
            }

        }, param);
    }

    /**
     * Requests contents/{id}/purchases with the same library_id rule; the parsed Purchase array
     * goes to the loader.
     */
    public void purchases(final Purchase.Loader loader) {
        HashMap<String, String> param = new HashMap<>();
        if(library_id != 0)
            param.put("library_id", String.valueOf(library_id));

        String[] url_arg = new String[]{"contents", idString, "purchases"};

        DataSource.call(url_arg, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String val) {
                try {
                    Purchase[] content = new Gson().fromJson(val, Purchase[].class);
                    loader.onLoad(content);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1,new Message(new Message.Error( e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }

        }, param);
    }

    /**
     * Requests contents/{id}/quick_sales_packets, and the parsed QuickPackets array goes to the
     * PayProduct loader.
     */
    public void packets(final PayProduct.Loader loader) {
        HashMap<String, String> param = new HashMap<>();
        if(library_id != 0)
            param.put("library_id", String.valueOf(library_id));

        String[] url_arg = new String[]{"contents", idString, "quick_sales_packets"};

        DataSource.call(url_arg, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String val) {
                try {
                    QuickPackets[] content = new Gson().fromJson(val, QuickPackets[].class);
                    loader.onLoad(content);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1,new Message(new Message.Error( e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }

        }, param);
    }

    public static DataSource.dataClient search(String text, final SearchResult.Loader loader) {

        HashMap<String, String> params = new HashMap<>();
        // Order matters: existing plus signs are escaped first, then spaces become plus signs, so
        // "c++ tv" becomes "c%2B%2B+tv". Swapping the two steps would escape the pluses made from
        // spaces as well. Each search asks for at most 20 results.
        text = text.replace("+", "%2B");
        text = text.replace(" ", "+");
        params.put("text", text);
        params.put("limit",  String.valueOf(20));

        String[] url_arg = new String[]{"contents","search"};

        return DataSource.call(url_arg, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String val) {
                try {
                    Gson gson = new Gson();
                    SearchResult result = gson.fromJson(val, SearchResult.class);
                    if(loader != null)
                        loader.onLoad(result);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    if (loader != null) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, params);

    }

    public DataSource.dataClient stream(final Stream.Loader loader) {

        // Requests contents/{id}/stream; the parsed Stream object goes to the loader.
        String [] url_arg = new String[]{"contents",getStringId(),"stream"};

        return DataSource.call(url_arg, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String val) {
                try {
                    Gson gson = new Gson();
                    Stream result = gson.fromJson(val, Stream.class);
                    if(loader != null)
                        loader.onLoad(result);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    public void startPlayBack(final Start startPlayback) {
        startPlayBack(0, startPlayback, true);
    }

    /**
     * Fetches per-user metadata first, then hands control to Metadata.startPlayBack with this item
     * as the content. When the metadata request fails, only a global error is shown and
     * startPlayback receives no result.
     */
    public void startPlayBack(final long timestamp, final Start startPlayback, final boolean userStart) {
        final Content content = this;
        metadata(new Metadata.Loader() {
            @Override
            public void onLoad(Metadata val) {
                // When the metadata carries its own content object, it is replaced with this
                // instance, so the library path plays the object the caller holds.
                if(val.streamUsing != null && val.streamUsing.content != null) // Контент может потеряться, дополним
                    val.streamUsing.content = Content.this;
                val.startPlayBack(timestamp, startPlayback, content, userStart);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4L);
            }
        });
    }

    public DataSource.dataClient metadata(final Metadata.Loader loader) {
        // The library id is forwarded so the server answers in the context of that library.
        return Metadata.load(getStringId(), library_id, loader);
    }

    public static class Stream extends DataObject {
        @SerializedName("library")
        public Library library;

        @SerializedName("schedule")
        public ScheduleContent schedule;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Stream val);
        }

        /**
         * Builds the play button label: a bought item with history on its next entry gets a
         * continue label from the channel, else from the library, and a season and episode label
         * replaces it when both numbers are positive. A bought item without that history gets the
         * plain channel or library label. An item not bought gets a buy label with minPrice. The
         * result can be null when neither channel nor library resolves.
         */
        public IconMenu playButton(Metadata md) {
            IconMenu item;
            if (md.isPurchased) {
                if(md.nextToPlay != null && md.nextToPlay.history != null) {
                    item = channel(R.string.icon_menu_title_channel_continue);
                    if(item == null)
                        item = library(R.string.icon_menu_title_library_continue);
                    // TODO: тут надо разобраться если режим библиотеки
                    if(md.nextToPlay != null && md.nextToPlay.season > 0 && md.nextToPlay.series > 0)
                        item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                WinTools.getContext().getString(R.string.icon_menu_title_continue, md.nextToPlay.season, md.nextToPlay.series),
                                R.drawable.menu_play_button);
                } else {
                    item = channel(R.string.icon_menu_title_channel);
                    if(item == null)
                        item = library(R.string.icon_menu_title_library);
                }
            } else {
                item = new IconMenu(IconMenu.MenuType.schedule.index(),
                        WinTools.getContext().getString(R.string.icon_menu_title_buy, Constants.amount(md.minPrice)),
                        R.drawable.menu_play_button);
            }
            return item;
        }

        // TODO: Дублируется Metadata.channel
        public IconMenu channel(int nameRes) {
            // Returns null when there is no schedule, its channel id is 0, or ChannelList does not
            // know the channel.
            if(schedule == null)
                return null;
            if(schedule.channel_id == 0)
                return null;
            ChannelList channel = ChannelList.get(schedule.channel_id);
            if(channel == null)
                return null;
            return new IconMenu(IconMenu.MenuType.schedule.index(),
                    WinTools.getContext().getString(nameRes, channel.name),
                    R.drawable.menu_play_button);
        }

        // TODO: Дублируется Metadata.library
        public IconMenu library(int nameRes) {

            // Uses the embedded library object directly, whereas Metadata.library looks the
            // library up by id.
            if(library == null)
                return null;
            return new IconMenu(IconMenu.MenuType.library.index(),
                    WinTools.getContext().getString(nameRes, library.title),
                    R.drawable.menu_play_button);
        }

    }

    /**
     * Per-user state for one item from users/self/content_metadata/{id}: purchase and availability
     * flags, minimum price, history, how to stream it, and an optional next entry to play.
     */
    public static class Metadata extends DataLongObject {
        @SerializedName("is_purchased")
        public boolean isPurchased;

        @SerializedName("is_available")
        public boolean isAvailable;

        @SerializedName("is_continuation")
        public boolean isContinuation;

        @SerializedName("min_price")
        public float minPrice;

        @SerializedName("favorite")
        public Favorite favorite;

        @SerializedName("history")
        public History history;

        @SerializedName("stream_using")
        public StreamUsing streamUsing;

        @SerializedName("next_to_play")
        public NextToPlay nextToPlay;

        public static class StreamUsing extends DataLongObject {
            @SerializedName("library_id")
            public long libraryId;

            @SerializedName("content_schedule")
            public ScheduleContent contentSchedule;

            @SerializedName("content")
            public Content content;
        }

        public static class NextToPlay extends DataLongObject {
            @SerializedName("season")
            public int season;

            @SerializedName("series")
            public int series;

            @SerializedName("history")
            public History history;

        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Metadata val);
        }

        /**
         * Callers must pass a non-null startPlayback, because several branches call it without a
         * null check. Order of checks: purchase, then age of the item, then the next entry, then
         * channel schedule, then library; each failure ends with a StartType result.
         */
        public void startPlayBack(final long timestamp, final Start startPlayback, final Content content, final boolean userStart) {

            if (!isPurchased) { // TODO: Добавить проверку на следущее {@link NextToPlay nextToPlay}
                startPlayback.result(StartType.access); // Нет доступа
            } else {

                // The will-play flag is raised before the age check, so it is set even when the
                // attempt ends with an age refusal.
                WillPlay.set(true);

                if (content.ageAccess()) { // Проверка доступа по возрасту для текущего профиля

                    // A next entry takes priority over streamUsing. Its metadata is loaded with
                    // this item's library id, its content is fetched through one(), and its own
                    // age is checked before startPlayBack runs again for it. The recursion ends
                    // when a next entry's metadata has no next entry of its own.
                    if (nextToPlay != null) {
                        load(nextToPlay.getStringId(), content.library_id, new Loader() {
                            @Override
                            public void onLoad(Metadata val) {
                                Content.one(nextToPlay.getStringId(), new LoaderOne() {
                                    @Override
                                    public void onLoad(Content content1) {
                                        if (content1.ageAccess()) {
                                            content1.setParent(content);
                                            // A saved history on the next entry sets the start
                                            // point and the caller's timestamp is ignored; a
                                            // history of 1200 starts at 1200 even when 0 was
                                            // passed.
                                            long time = val.history != null ? val.history.seconds : timestamp;
                                            val.startPlayBack(time, startPlayback, content1, userStart);
                                        } else {
                                            startPlayback.result(StartType.age); // Нет доступа по возрасту
                                        }
                                    }

                                    @Override
                                    public void onError(int code, Message error) {
                                        GlobalVar.GlobalVars().error(error, 4L);
                                        if (startPlayback != null)
                                            startPlayback.result(StartType.error);
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, Message error) {
                                GlobalVar.GlobalVars().error(error, 4L);
                                if (startPlayback != null)
                                    startPlayback.result(StartType.error);
                            }
                        });

                    } else if (streamUsing != null) { // Обычный контент

                        if (streamUsing.contentSchedule != null) { // Канал
                            final ChannelList channel = ChannelList.get(streamUsing.contentSchedule.channel_id);
                            if (channel != null) {
                                Log.i(TAG,"play channel::"+channel.name+" id: "+channel.getId());
                                // Start point: a positive caller value is an offset added to the
                                // schedule timestamp, so 1000 plus 300 gives 1300. Otherwise a
                                // positive realTimestamp is used, and the schedule timestamp is
                                // used when neither applies.
                                long timeStamp = streamUsing.contentSchedule.timestamp;
                                if(timestamp >0)
                                    timeStamp = streamUsing.contentSchedule.timestamp + timestamp;
                                else if (streamUsing.contentSchedule.realTimestamp > 0 )
                                    timeStamp = streamUsing.contentSchedule.realTimestamp;
                                channel.startPlayBack(timeStamp, userStart, null, streamUsing.contentSchedule, new Start() {
                                    @Override
                                    public void result(StartType type) {
                                        switch (type) {
                                            case ok:
                                                // On success, the channel's current schedule entry
                                                // is fetched and made current, the playback type is
                                                // set to live, and "start_play_live" is fired. Every
                                                // result type, success or not, is then passed on to
                                                // startPlayback.
                                                channel.currentSchedule(streamUsing.contentSchedule.timestamp, new ScheduleContent.LoaderOne() {
                                                    @Override
                                                    public void onError(int code, Message error) {
                                                        GlobalVar.GlobalVars().error(error, 4L);
                                                    }

                                                    @Override
                                                    public void onLoad(ScheduleContent val) {
                                                        Log.i(TAG, "currentSchedule:" + (val.content == null ? "" : val.content.name) + ":" + (val.contentEpisode != null ? val.contentEpisode.subtitle : ""));
                                                        ScheduleContent.setScheduleContentCurrent(val);
                                                        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                                                    }
                                                });
                                                GlobalVar.GlobalVars().action("start_play_live", 0);

                                                break;
                                        }

                                        if (startPlayback != null)
                                            startPlayback.result(type);
                                    }
                                });
                            } else {
                                startPlayback.result(StartType.error);
                            }
                        } else if (streamUsing.libraryId != 0) { // Библиотека
                            // The library plays streamUsing.content when the server supplied it,
                            // and otherwise the content passed in, using the caller's timestamp.
                            Library library = Library.getLibrary(streamUsing.libraryId);
                            if (library != null) {
                                library.startPlayBack(streamUsing.content == null ? content : streamUsing.content, userStart, timestamp, startPlayback);
                            } else {
                                // The message is stored before the error result so the error
                                // screen can show a library-specific text.
                                ChannelList.setLastErrorMessage(WinTools.getString(R.string.error_playback_library));
                                if (startPlayback != null)
                                    startPlayback.result(StartType.error);
                            }
                        } else {
                            // A streamUsing with neither a schedule nor a library id ends as an
                            // error.
                            if (startPlayback != null)
                                startPlayback.result(StartType.error);
                        }
                    } else {
                        startPlayback.result(StartType.error);
                    }

                } else {
                    startPlayback.result(StartType.age); // Нет доступа по возрасту
                }
            }

        }

        /**
         * Label selection: a bought item with a non-zero season or series uses season and episode
         * wording, with continue wording when isContinuation is set. Both numbers positive give
         * the combined label; if only one is positive, that one is used, and if neither is
         * positive the item is null. Otherwise a bought item gets channel or library labels. An
         * item not bought gets a pay entry, with the unknown-price text when minPrice is 0.
         */
        public IconMenu playButton() {
            IconMenu item;
            if(isPurchased) {
                if(nextToPlay != null && (nextToPlay.season !=0 || nextToPlay.series !=0)) {
                    if(isContinuation) {
                        item = null;
                        if(nextToPlay.season > 0 && nextToPlay.series > 0)
                            item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                    WinTools.getContext().getString(R.string.icon_menu_title_continue, nextToPlay.season, nextToPlay.series),
                                    R.drawable.menu_play_button);
                        else {
                            if(nextToPlay.season > 0)
                                item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                        WinTools.getContext().getString(R.string.icon_menu_title_season_continue, nextToPlay.season),
                                        R.drawable.menu_play_button);
                            if(nextToPlay.series > 0)
                                item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                        WinTools.getContext().getString(R.string.icon_menu_title_episode_continue, nextToPlay.series),
                                        R.drawable.menu_play_button);
                        }

                    } else {
                        item = null;
                        if(nextToPlay.season > 0 && nextToPlay.series > 0)
                            item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                    WinTools.getContext().getString(R.string.icon_menu_title, nextToPlay.season, nextToPlay.series),
                                    R.drawable.menu_play_button);
                        else {
                            if(nextToPlay.season > 0)
                                item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                        WinTools.getContext().getString(R.string.icon_menu_title_season, nextToPlay.season),
                                        R.drawable.menu_play_button);
                            if(nextToPlay.series > 0)
                                item = new IconMenu(IconMenu.MenuType.schedule.index(),
                                        WinTools.getContext().getString(R.string.icon_menu_title_episode, nextToPlay.series),
                                        R.drawable.menu_play_button);
                        }
                    }
                } else if(isContinuation) { // Если текущий контент можно продлить
                    item = channel(R.string.icon_menu_title_channel_continue);
                    if(item == null)
                        item = library(R.string.icon_menu_title_library_continue);
                } else {
                    item = channel(R.string.icon_menu_title_channel);
                    if(item == null)
                        item = library(R.string.icon_menu_title_library);
                }
            } else {
                if(minPrice == 0)
                    item = new IconMenu(IconMenu.MenuType.pay.index(),
                            WinTools.getContext().getString(R.string.icon_menu_title_buy_unk),
                            R.drawable.menu_play_button);
                else
                    item = new IconMenu(IconMenu.MenuType.pay.index(),
                            WinTools.getContext().getString(R.string.icon_menu_title_buy, Constants.amount(minPrice)),
                            R.drawable.menu_play_button);
            }
            return  item;
        }

        // TODO: Дублируется Stream.channel
        public IconMenu channel(int nameRes) {
            // Returns null unless a schedule with a non-zero channel id exists and ChannelList
            // knows that channel.
            if(streamUsing == null)
                return null;
            if(streamUsing.contentSchedule == null)
                return null;
            if(streamUsing.contentSchedule.channel_id == 0)
                return null;
            ChannelList channel = ChannelList.get(streamUsing.contentSchedule.channel_id);
            if(channel == null)
                return null;
            return new IconMenu(IconMenu.MenuType.schedule.index(),
                    WinTools.getContext().getString(nameRes, channel.name),
                    R.drawable.menu_play_button);
        }

        // TODO: Дублируется Stream.library
        public IconMenu library(int nameRes) {
            // Returns null for a missing streamUsing, a library id of 0, or an id that
            // Library.getLibrary cannot resolve.
            if(streamUsing == null)
                return null;
            if(streamUsing.libraryId == 0)
                return null;
            Library library = Library.getLibrary(streamUsing.libraryId);
            if(library == null)
                return null;
            return new IconMenu(IconMenu.MenuType.library.index(),
                    WinTools.getContext().getString(nameRes, library.title),
                    R.drawable.menu_play_button);
        }

        /**
         * Builds users/self/content_metadata/{contentId} and adds library_id only when it is
         * non-zero; the parsed Metadata goes to the loader.
         */
        public static DataSource.dataClient load(String contentId, long libraryId, final Metadata.Loader loader) {
            HashMap<String, String> param = new HashMap<>();
            if(libraryId != 0)
                param.put("library_id", String.valueOf(libraryId));
            String[] url_arg = new String[]{"users","self", "content_metadata", contentId};
            return DataSource.call(url_arg, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String val) {
                    try {
                        Metadata result = new Gson().fromJson(val, Metadata.class);
                        if (loader != null)
                            loader.onLoad(result);
                    } catch (IllegalStateException | JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            }, param);
        }

    }

    public static class SearchResult extends DataObject {
        @SerializedName("success")
        public boolean success;
        @SerializedName("result")
        public Content [] result;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(SearchResult val);
        }
    }

    /**
     * Background variants for each device class; only tv is read in this class.
     */
    public static class Background extends DataObject {
        @SerializedName("web")
        public String web;
        @SerializedName("phone")
        public String phone;
        @SerializedName("tv")
        public String tv;
        @SerializedName("tablet")
        public String tablet;
    }
    /**
     * Shows ratings by default.
     */
    public void showContent(LinearLayout content, ScheduleContent sc) {
        showContent(content, sc, true);
    }
    public void showContent(LinearLayout content, ScheduleContent sc, boolean show_ration) {
        // Starts the description with a budget of seven lines.
        int maxRows = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 7 : 7;
        showContent(content, sc, show_ration, maxRows);
    }
    /**
     * Fades the block in over 1000 ms and spends the line budget on what else is shown: an episode
     * subtitle takes 3 lines, plus 2 more if it is taller than scaleVal(70); a tall title takes 2;
     * visible ratings take 1. With a short subtitle, a short title and ratings shown, 7 leaves 3
     * description lines.
     */
    public void showContent(LinearLayout content, ScheduleContent sc, boolean show_ration, int maxRows) {

        content.setVisibility(View.VISIBLE);
        content.setAlpha(0f);
        content.animate()
                .alpha(1.0f)
                .setDuration(1000)
                .start();
        TextView title = (TextView) content.findViewById(R.id.content_title);
        TextView subTitle = (TextView) content.findViewById(R.id.sub_title);
        TextView description = (TextView) content.findViewById(R.id.description);
        TextView property = content.findViewById(R.id.property);
        TextView age = content.findViewById(R.id.age);
        if ((sc != null && sc.contentEpisode != null) && sc.contentEpisode.subtitle != null && !sc.contentEpisode.subtitle.isEmpty()) {
            title.setMaxLines(1);
            subTitle.setVisibility(View.VISIBLE);

            String text = sc.contentEpisode.subtitle;
            if(sc.contentEpisode.name != null)
                text += ".\n"+sc.contentEpisode.name;
            subTitle.setText(text);

            // getLayout() is null before the view has been laid out, and then the extra two-line
            // reduction for tall text is not applied.
            if(subTitle.getLayout()!= null) {
                Log.i(TAG, "Sub TitleHeight: " + subTitle.getLayout().getHeight() + " test: " + GlobalVar.scaleVal(70));
                if (subTitle.getLayout().getHeight() > GlobalVar.scaleVal(70)) {
                    maxRows -= 2;
                }
            }
            maxRows -= 3;
            subTitle.setVisibility(View.VISIBLE);
        } else {
            subTitle.setVisibility(View.GONE);
            title.setMaxLines(2);
        }
        title.setVisibility(View.VISIBLE);
        title.setText( name );
        if(title.getLayout()!= null) {
            Log.i(TAG, "TitleHeight: " + title.getLayout().getHeight() + " test: " + GlobalVar.scaleVal(70));
            if (title.getLayout().getHeight() > GlobalVar.scaleVal(70)) {
                maxRows -= 2;
            }
        }


        property.setText(property());
        property.setVisibility(View.VISIBLE);
        // The age badge appears only for a positive age, formatted through the age_title string.
        if(this.age > 0) {
            age.setVisibility(View.VISIBLE);
            age.setText(content.getResources().getString(R.string.age_title, String.valueOf(this.age)));
            content.findViewById(R.id.age).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.age).setVisibility(View.GONE);
        }

        RecyclerView genres = content.findViewById(R.id.genres);

        // The genres list is optional in the layout and is null-checked, unlike the ratings list
        // below.
        if(genres != null) {
            Log.i(TAG, "genres.length: " + (this.genres == null ? 0 : this.genres.length));

            genres.setLayoutManager(new LinearLayoutManager(content.getContext(), LinearLayoutManager.HORIZONTAL, false));
            if (this.genres != null && this.genres.length > 0)
                genres.setAdapter(new GenreAdapter(this.genres));
            else
                genres.setVisibility(View.GONE);
        }

        Rating[] rating = getRatings();

        RecyclerView ratings = (RecyclerView) content.findViewById(R.id.ratings);
        ratings.setFocusable(false);
        Log.i(TAG, "showRation: "+show_ration);
        // Ratings are hidden when the caller disables them or no rating is above zero.
        if(show_ration == false || rating.length <= 0) {
            ratings.setVisibility(View.GONE);
        } else {

            ratings.setVisibility(View.VISIBLE);
            ratings.setLayoutManager(new LinearLayoutManager(content.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // The existing adapter is reused. Items are replaced only when the count differs or
            // any rating value differs at the same position, which avoids rebinding on repeated
            // calls with the same data.
            if(ratings.getAdapter() == null) {
                ratings.setAdapter(new RatingAdapter(rating));
            } else {
                Rating[] old = ((RatingAdapter) ratings.getAdapter()).getItems();
                boolean need = false;
                if (rating.length != old.length) {
                    need = true;
                } else {
                    int indexOld = 0;
                    for(Rating cit: rating) {
                        if(cit.rating != old[indexOld].rating) { // TODO: тут не только рейтинг, ещё бы другие какбы посмотреть..
                            need = true;
                            break;
                        }
                        indexOld++;
                    }
                }
                if(need)
                    ((RatingAdapter) ratings.getAdapter()).set (rating);
            }
            maxRows -= 1;
        }

        // An episode's non-empty short description wins; otherwise description is used, then
        // shortDescription, and "" when all are null. The text is rendered as HTML.
        String s = this.description != null ? this.description : shortDescription;
        if ((sc != null && sc.contentEpisode != null) && sc.contentEpisode.shortDescription != null && !sc.contentEpisode.shortDescription.isEmpty()) {
            s = sc.contentEpisode.shortDescription;
        }
        Log.i(TAG, "Lines:"+maxRows);
        description.setText( Html.fromHtml(s != null ? s : "") );

        // The computed line cap is applied only on non-mobile layouts, so on mobile the
        // description keeps its own line settings.
        if(!content.getResources().getBoolean(R.bool.is_mobile))
            description.setMaxLines(maxRows);

        description.setVisibility(View.VISIBLE);
    }

    public interface LoaderScheduleContent extends ResponseObject.LoaderResult {
        void onLoad(Content val, ScheduleContent f);
    }

    /**
     * Joins the year and genre names with ", " and skips genres with a null name. Year "2020" with
     * Drama and Comedy gives "2020, Drama, Comedy"; with no year, it gives "Drama, Comedy".
     */
    public String property() {
        StringBuilder b = new StringBuilder();
        if(year != null)
            b.append(year);

        if(genres != null)
        for(Content.ContentGenre c : genres) {
            if(c.name == null) continue;
            if(b.toString().length() >0)
                b.append(", ");
            b.append(c.name);
        }
        return b.toString();
    }

    /**
     * Keeps only ratings above zero and renumbers their ids to their output position, changing the
     * original objects. Values [0, 7.5, 8.1] give two items with ids 0 and 1. A null ratings array
     * gives an empty result.
     */
    protected Rating[] getRatings() {
        ArrayList<Rating> out = new ArrayList<>();
        if(this.ratings != null)
            for(Content.Rating r: this.ratings) {
                if(r.rating <= 0) continue;
                r.id = out.size();
                out.add(r);
            }
        return out.toArray(new Content.Rating[]{});
    }
}
