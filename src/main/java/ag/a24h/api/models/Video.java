/*
 * Models a video-on-demand title that Gson parses from the API, with its sources, seasons,
 * episodes and playable streams, and wraps the HTTP calls that fetch and update them through
 * DataSource. A title loaded by one() goes through init(), which copies its id and source into
 * each episode. Episode.one() then builds the stream path from that id and may pick an audio track
 * from the title's audio_streams. Stream responses are normalised so that hls holds one URL before
 * the loader sees them, and a 403 with Subscription_needed leads instead to accessMessage(), which
 * either asks a guest to sign in or offers the source's quick-sale packets and opens the settings
 * screen to pay. Static arrays keep the user's sources, all sources, filters and recommended
 * videos across instances.
 */
package ag.a24h.api.models;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.drm.DRMData;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Play;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

/**
 * id and getId() used throughout come from the Play base class, since Video declares no id of its
 * own.
 */
public class Video extends Play {
    final static private String TAG = "Video";

    public boolean isHistory = false; // флаг, что выбрано воспроизведение из истории просмотров

    @SerializedName("img")
    public Image[] img;

    /** сюжет в кратком описании **/
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("description")
    public String description;
    /** Возрастное ограничение **/
    @SerializedName("age")
    public int age;

    /** Страна **/
    @SerializedName("countries")
    public Countrie[] countries;


    @SerializedName("title")
    public String name;
    @SerializedName("original")
    public String original;
    @SerializedName("year")
    public String year;
    @SerializedName("rating")
    public float rating;
    @SerializedName("rating_imdb")
    public float ratingIMDB;
    @SerializedName("rating_kinopoisk")
    public float ratingKinopoisk;
    @SerializedName("sport")
    public String sport;

    @SerializedName("genres")
    public Genre[] genres;

    @SerializedName("source")
    public Video.Source source;

    @SerializedName("episodes")
    public Video.Episode[] episodes;

    @SerializedName("favorite")
    public Favorite favorite;

    @SerializedName("video_streams")
    public StreamDescription[] video_streams;

    /**
     * Read by Episode.one(), which scans these entries for language "eng" when the use_eng_vod
     * resource is on.
     */
    @SerializedName("audio_streams")
    private StreamDescription[] audio_streams;


    /**
     * sources is filled by userSources() and read by notExist(). sourcesAll is filled by sources()
     * and searched by getSource(). Both stay null until their request succeeds, and each success
     * replaces the whole array.
     */
    private static Source[] sources, sourcesAll;

    /**
     * Linear search over sourcesAll. Returns null both when the list is not loaded yet and when no
     * source has the id.
     */
    static public Source getSource(long id) {
        if (sourcesAll != null) {
            for (Source source : sourcesAll)
                if (id == source.id )
                    return source;
        }

        return null;
    }

    /**
     * Returns true both when the user's list is not loaded and when it lacks the id, so a caller
     * cannot tell these two cases apart.
     */
    static public boolean notExist(int id) {
        if (sources == null) return true;
        for (Source source : sources)
            if (source.getId() == id) return false;

        return true;
    }

    /**
     * Описание потока
     **/
    public static class StreamDescription extends DataObject {
        /**
         * Per-track details nested under "stream". Episode.one() reads language from here, and the
         * sibling num is the track number that gets sent to the server.
         */
        static class Stream extends DataObject {
            @SerializedName("bitrate")
            public int bitrate;
            @SerializedName("codec")
            public String codec;
            @SerializedName("language")
            String language;
            @SerializedName("resolution")
            public String resolution;

        }

        /**
         * Kept as a string and passed unchanged as the audio_num query value.
         */
        @SerializedName("num")
        String num;

        @SerializedName("stream")
        Stream stream;

    }
    /**
     * Источник видео
     **/
    static public class Source extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("title")
        public String name;

        @SerializedName("img")
        public String img;
        @SerializedName("images")
        public Image[] images;

        /**
         * Widens the int id to the long that DataObject expects.
         */
        @Override
        public long getId() {
            return id;
        }

        /**
         * Callback type shared by userSources() and sources().
         */
        static public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Video.Source[] sources);
        }

        /**
         * Returns the src of the first image whose type equals type. Images with no type are
         * skipped. With no match it falls back to the first image, and it returns an empty string
         * only when there are no images at all.
         */
        public String getImageType(String type) {
            if (images == null || images.length == 0) return "";
            String src = null;
            for(Image image : images)
                if( image.type != null) {
                    if (src == null && image.type.equals(type)) src = image.src;
                }
            if (src == null) src = images[0].src;
            return src;
        }

        /**
         * Requests videos/sources/{id}/quick_sales_packets. Parse failures reach the loader as
         * code -1, and server errors pass through unchanged.
         */
        private void quickPackets(QuickPackets.Loader loader) {
            DataSource.call(new String[]{"videos", "sources", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    try {
                        QuickPackets[] packets = new Gson().fromJson(json, QuickPackets[].class);
                        // Each packet's id is overwritten with its array index, so ids run 0, 1, 2
                        // in response order. This matches the which index that accessMessage()
                        // uses to pick a packet.
                        for (int i = 0; i < packets.length; i++)
                            packets[i].id = i;
                        if (loader != null) loader.onLoad(packets);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }
    }


    /**
     * seasons() builds these. self points back to the owning video so that episodes() can filter
     * its list, and n is the season number that also serves as the id.
     */
    static public class Season extends DataObject {
        public Video self;

        public int n, count;

        @Override
        public long getId() {
            return n;
        }

        /**
         * Makes two passes over self.episodes. The first counts matches to size the array exactly,
         * and the second fills it, keeping the response order. The local n shadows the field, so
         * comparisons use this.n.
         */
        public Episode[] episodes() {
            int n = 0;
            for (Episode episode : self.episodes) {
                if (episode.season == this.n) n++;
            }

            Episode[] result = new Episode[n];

            n = 0;
            for (Episode episode : self.episodes) {
                if (episode.season == this.n) result[n++] = episode;
            }
            return result;
        }
    }


    static public class Episode extends Play {
        @SerializedName("title")
        public String name;
        @SerializedName("list_title")
        public String title;
        @SerializedName("img")
        public String img;
        @SerializedName("original")
        public String original;
        @SerializedName("season")
        public int season;
        @SerializedName("series")
        public int series;

        public Source source;

        /**
         * Set by Video.init() and used as the video segment of the path in one(). An episode that
         * never went through init() keeps the int default of 0.
         */
        int video_id;

        /**
         * Shape of the stream, history and stat responses. After one() or Video.stream() normalise
         * it, hls is the URL to play unless only drm is present.
         */
        static public class Stream extends DataObject {
            @SerializedName("hls")
            public String hls;
            @SerializedName("stat")
            StreamBase.Stat stat;
            @SerializedName("type")
            public String type;
            @SerializedName("mp4-hi")
            String mp4HI;
            @SerializedName("mp4-hd720")
            String mp4HD720;
            @SerializedName("mp4-hd1080")
            String mp4HD1080;
            @SerializedName("drm")
            public DRMData drm;

            @SerializedName("from")
            public int from;
            @SerializedName("to")
            public int to;
            @SerializedName("img")
            public String img;
            @SerializedName("hls_mbr")
            String hls_mbr;

            @SerializedName("img_times")
            public String[] img_times;


            @SerializedName("mp4-lo")
            String mp4LO;

            @SerializedName("history")
            public ag.a24h.api.models.system.History history;

            /**
             * True when the response carried img_times, which switches getPosition() from
             * pass-through to lookup.
             */
            public boolean withPosition() {
                return (img_times != null && img_times.length > 0);
            }

            /**
             * With img_times, seconds is used as an index and the string found there is read as
             * seconds and returned in milliseconds: img_times[3] = "7.5" gives 7500. Without
             * img_times the input comes back unchanged. The index must lie within img_times.
             */
            public long getPosition(long seconds) {
                if (withPosition()) {
                    return Math.round(Double.parseDouble(img_times[(int)seconds]) * 1000);
                }
                else return seconds;
            }

            /**
             * Sends seconds to users/self/history/{history.id} and hands the parsed reply to the
             * loader. When there is no history entry it returns before any request, so the loader
             * gets no callback at all.
             */
            public void patch(Long seconds, LoaderOne loader) {
                HashMap<String, String> query = new HashMap<>();
                query.put("seconds", String.valueOf(seconds));

                if (history == null) return;

                DataSource.patch(new String[]{"users", "self", "history", String.valueOf(history.id)}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        try {
                            Video.Episode.Stream stream = new Gson().fromJson(json, Video.Episode.Stream.class);
                            loader.onLoad(stream);
                        } catch (JsonSyntaxException e) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, query);
            }

            private long lastPatchTime = 0; // защита от повторной отправки той же позиции

            /**
             * Reports only positions of 30 and above and skips a repeat of the last position sent.
             * The server's duration gets the raw position, while Metrics gets it minus from unless
             * type is "partial": position 120 with from 100 and no type sends duration 120 and
             * reports 20.
             */
            public void patchStat(long position, long from, LoaderOne loader) { //обновление статистики просмотра
                if (stat == null) return;
                if (position < 30) return;
                try {
                    // lastPatchTime holds a position rather than a clock time. It is stored before
                    // the request, so a failed request is not sent again for the same position.
                    if (lastPatchTime == position) return;

                    lastPatchTime = position;

                    HashMap<String, String> query = new HashMap<>();
                    query.put("duration", String.valueOf(position));

                    if(type == null || !type.equals("partial")) position -= from;
                    Metrics.playbackUpdate(stat.id, position);

                    DataSource.patch(new String[]{"users", "self", "stat", stat.id}, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String json) {
                            try {
                                Video.Episode.Stream stream = new Gson().fromJson(json, Video.Episode.Stream.class);
                                loader.onLoad(stream);
                            } catch (OutOfMemoryError | IllegalStateException | JsonSyntaxException e) {
                                if (loader != null)
                                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            loader.onError(code, message);
                        }
                    }, query, query);
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (OutOfMemoryError e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            /**
             * Callback receiving a single parsed stream. It is used by every request that returns
             * a stream.
             */
            static public interface LoaderOne extends ResponseObject.LoaderResult {
                void onLoad(Video.Episode.Stream stream);
            }

        }


        /**
         * Requests videos/{video_id}/episodes/{id}/stream. The history flag always goes in the
         * query, while ts is added only for a positive from.
         */
        public void one(Video video, long from, boolean withHistory, int position, Video.Episode.Stream.LoaderOne loader) {
            HashMap<String, String> query = new HashMap<>();
            query.put("history", String.valueOf(withHistory));

            if (from > 0) query.put("ts", String.valueOf(from));
            // When use_eng_vod is on, each audio stream tagged "eng" overwrites audio_num, so the
            // last such track is the one requested.
            if( WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod) ) {
                if (video.audio_streams != null) {
                    for (StreamDescription aStream : video.audio_streams) {
                        if (aStream.stream.language.equals("eng")) {
                            query.put("audio_num", aStream.num);
                        }
                    }
                }
            }

            DataSource.call(new String[]{"videos", String.valueOf(video_id), "episodes", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    try {
                        Video.Episode.Stream stream = new Gson().fromJson(json, Video.Episode.Stream.class);
                        // Fallback order is HLS, then MP4 1080p, 720p, hi and lo. hls_mbr, when
                        // present, replaces whichever URL was chosen.
                        if (stream.hls == null) stream.hls = stream.mp4HD1080;
                        if (stream.hls == null) stream.hls = stream.mp4HD720;
                        if (stream.hls == null) stream.hls = stream.mp4HI;
                        if (stream.hls == null) stream.hls = stream.mp4LO;
                        if (stream.hls_mbr != null)  stream.hls = stream.hls_mbr;
                        // A stream counts as playable if it has either a URL or DRM data. With
                        // neither, the loader gets -1 with the error_play_vod text.
                        if (stream.hls == null && stream.drm == null) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.error_play_vod))));
                        } else
                            loader.onLoad(stream);
                    }
                    catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    // A missing subscription never reaches the loader. The owning video's purchase
                    // flow in accessMessage() takes over instead.
                    if (code == 403 && "Subscription_needed".equals(message.error_code)) {
                        video.accessMessage();
                    }
                    else loader.onError(code, message);
                }
            }, query);
        }
    }

    /**
     * Src of the first image, or an empty string when there are none.
     */
    public String getImage() {
        if (img == null || img.length == 0) return "";
        return img[0].src;
    }

    /**
     * The first image with a matching ar is kept as a fallback, and an image matching both ar and
     * type wins at once. For images (16:9, poster) and (16:9, backdrop), asking for backdrop at
     * 16:9 gives the second and asking for logo gives the first. With no ar match at all, the
     * first image is used.
     */
    public String getImageTypeAr(String type, String ar) { // выбор по соотношению сторон
        if (img == null || img.length == 0) return "";
        String src = null;
        for (Image value : img) {
            if (value.ar != null) {
                if (src == null && value.ar.equals(ar)) src = value.src;
                if (value.ar.equals(ar) && value.type.equals(type)) {
                    src = value.src;
                    break;
                }
            }
        }
        if (src == null) src = img[0].src;
        return src;
    }

    /**
     * First image whose type matches, else the first image. It returns an empty string only when
     * there are no images.
     */
    public String getImage(String type) {
        if (img == null || img.length == 0) return "";
        for(Image value : img)
            if (value.type != null && value.type.equals(type)) return value.src;
        return img[0].src;
    }

    /**
     * Same normalisation and 403 handling as Episode.one(), but for the title itself at
     * videos/{id}/stream, without the history flag or audio choice. FabricWrapper.ratingVideo is
     * reported only once a playable stream has reached the loader.
     */
    public void stream(long from, int position, Video.Episode.Stream.LoaderOne loader) {
        HashMap<String, String> query = new HashMap<>();
        if (from > 0) query.put("ts", String.valueOf(from));
        DataSource.call(new String[]{"videos", String.valueOf(id), "stream" }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {

                    Video.Episode.Stream stream = new Gson().fromJson(json, Video.Episode.Stream.class);
                    if (stream.hls == null) stream.hls = stream.mp4HD1080;
                    if (stream.hls == null) stream.hls = stream.mp4HD720;
                    if (stream.hls == null) stream.hls = stream.mp4HI;
                    if (stream.hls == null) stream.hls = stream.mp4LO;
                    if (stream.hls_mbr != null)  stream.hls = stream.hls_mbr;
                    if (stream.hls == null && stream.drm == null) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.error_play_vod))));
                    } else {
                        loader.onLoad(stream);
                        FabricWrapper.ratingVideo(Video.this);
                    }
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (code == 403 && "Subscription_needed".equals(message.error_code)) {
                    accessMessage();
                }
                else loader.onError(code, message);
            }
        }, query);
    }

    /**
     * Получаем список сезонов сериала
     ***/
    public Season[] seasons() {
        // Counts distinct season numbers. The map uses the season number as both key and value,
        // and count grows only the first time a number appears. episodes must be non-null here.
        int count = 0;
        HashMap<Integer, Integer> seasons = new HashMap<>();
        for (Episode episode : episodes) {
            Integer s = seasons.get(episode.season);
            if (s == null) {
                seasons.put(episode.season, episode.season);
                count += 1;
            }
        }

        // HashMap iteration order is not season order, which is why the array is sorted below.
        Season[] result = new Season[count];
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : seasons.entrySet()) {
            Integer value = entry.getValue();
            Season item = new Season();
            item.n = value;
            item.self = this;
            result[i++] = item;
        }
        // сортировка
        for( i = 0; i < count - 1; i++)
            if( result[i].n > result[i+1].n ) {
                Season tmp = result[i+1];    // swap
                result[i+1] = result[i];
                result[i] = tmp;
                if( --i >= 0 ) i --;
            }

        return result;
    }

    /**
     * Returns the episode with that id, falling back to the first episode when none matches. It
     * returns null only when there are no episodes.
     */
    public Episode get(long id) {
        if (episodes == null || episodes.length == 0) return null;
        for (Episode episode : episodes)
            if (episode.getId() == id) return episode;
        return episodes[0];
    }

    /**
     * Latest filter list from filters(). The public filter field points at the same array.
     */
    static private Filter[] all;

    static public Filter[] filter;       /* var все фильтры**/

    /**
     * Adds version=2.5 only when the api_version resource equals 25. On success the parsed array
     * is stored in both all and filter before the loader is told.
     */
    static public void filters(Filter.Loader loader) { // получить фильтры
        Map<String, String> query = new HashMap<>();
        if (WinTools.getContext().getResources().getInteger(R.integer.api_version) == 25)
            query.put("version", "2.5");

        DataSource.call(new String[]{"videos", "filters"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Video.all = new Gson().fromJson(json, Filter[].class);
                    Video.filter = Video.all;

                    if(loader != null)
                        loader.onLoad(Video.all);
                }
                catch (JsonSyntaxException e) {
                    if(loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())) );
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null)
                    loader.onError(code, message);
            }
        }, query);
    }

    /**
     * Gives each episode the parent's id and source. Episode.one() builds its request path from
     * that id. episodes must be non-null.
     */
    private void init() {
        for (Video.Episode episode : episodes) {
            episode.video_id = id;
            episode.source = source;
        }
    }

    public static interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Video video);
    }

    public static interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Video[] videos);
    }

    /**
     * Fetches videos/{id} and runs init() on the parsed video before the loader gets it. An
     * IllegalStateException from parsing or init() becomes error -1.
     */
    static public void one(long id, LoaderOne loader) { // получить одно видео
        DataSource.call(new String[]{"videos", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Video video = new Gson().fromJson(json, Video.class);
                    if (video != null) video.init();
                    loader.onLoad(video);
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

    /**
     * Deletes the favorite when one is set and otherwise adds this video, passing the Users result
     * through. This object's favorite field is left as it was.
     */
    public void toggleFavorite(LoaderOne loader) {
        if( favorite != null) {
            Users.favoritesDelete(favorite.id, new LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    if( loader != null ) loader.onLoad(video);
                }

                @Override
                public void onError(int code, Message message) {
                    if( loader != null ) loader.onError(code, message);
                }
            });
        }
        else {
            Users.favorites(this, new LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    if( loader != null ) loader.onLoad(video);
                }

                @Override
                public void onError(int code, Message message) {
                    if( loader != null ) loader.onError(code, message);
                }
            });
        }
    }

    /**
     * Cache for recommended(). updateTime is the millisecond clock reading when allVideo was last
     * stored, and 0 until then.
     */
    static private Video[] allVideo;
    static private long updateTime = 0;

    /**
     * Serves the cached array when it is under 60 seconds old. On a RuntimeException while
     * handling the response, the whole request is repeated after 5 seconds until recall reaches
     * 100. The delay runs on a Handler bound to the thread that handled the response.
     */
    static public void recommended(Loader loader, int recall) { // recall - счётчик повторов при ошибке разбора
        if ((System.currentTimeMillis() - updateTime) < 60000 && Video.allVideo != null) {
            if (loader != null) loader.onLoad(Video.allVideo);
            return;
        }

        DataSource.call(new String[]{"users", "self", "videos", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                try {
                    Video[] videos = gson.fromJson(json, Video[].class);

                    // The loader is told before the cache and its timestamp are stored.
                    if (loader != null) loader.onLoad(videos);
                    Video.allVideo = videos;
                    updateTime = System.currentTimeMillis();

                } catch (java.lang.RuntimeException e) {
                    new Handler().postDelayed(() -> {
                        if (recall < 100) recommended(loader, recall + 1);
                    }, 5000);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Loads users/self/videos into the static sources array that notExist() checks.
     */
    static public void userSources(Source.Loader loader) { // Получаем только наш список переданный с сервера
        DataSource.call(new String[]{"users", "self", "videos"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Video.sources = new Gson().fromJson(json, Video.Source[].class);
                    if( loader != null )
                        loader.onLoad(Video.sources);
                } catch (JsonSyntaxException e) {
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

    static public void sources(Source.Loader loader) { // Получаем все
        // With use_vod off no request is made and the loader receives null. Otherwise the response
        // is stored in sourcesAll for getSource().
        if( WinTools.getContext().getResources().getBoolean(R.bool.use_vod) )
            DataSource.call(new String[]{"videos", "sources"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    try {
                        Video.sourcesAll = new Gson().fromJson(json, Video.Source[].class);
                        if( loader != null )
                            loader.onLoad(Video.sources);
                    }
                    catch (JsonSyntaxException e) {
                        if( loader != null )
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())) );
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            }, null);
        else
            if( loader != null )
                loader.onLoad(null);

    }

    /**
     * Builds the same quick-pay intent as startPayment(QuickPackets) but without the prefix extra.
     * Request code 100 delivers the result to that activity's onActivityResult.
     */
    private void startLoginPayment(QuickPackets item) {
        Intent settingsActivity = new Intent(DialogTools.getActivity(), ActivityManager.settingsActivity);
        settingsActivity.putExtra("quickPay", true);
        settingsActivity.putExtra("page", 202);
        settingsActivity.putExtra("obj", item);
        DialogTools.getActivity().startActivityForResult(settingsActivity, 100);
    }

    /**
     * Acts only for guests. It returns false when no user is signed in or the user is not a guest,
     * which lets accessMessage() go on to packets. For a guest it closes any open alert, records
     * metrics, shows a sign-in prompt and returns true.
     */
    public boolean startPayment() {
        if (Users.user != null && Users.user.is_guest) {
            if (DialogTools.getAlertDialog() != null) DialogTools.getAlertDialog().dismiss();

            Metrics.event("guest_video_register", id );
            Metrics.page("guest_video_register",id );

            DialogTools.confirm(WinTools.getString(R.string.enter_title),
                    WinTools.getString(R.string.enter_message_video),
                    WinTools.getString(R.string.enter_message_no),
                    WinTools.getString(R.string.enter_message_ok),
                    (dialog, which) -> {
                        Activity activity = DialogTools.getActivity();
                        if (activity instanceof EventsActivity)
                            ((EventsActivity)activity).restoreView();

                        // Any button other than 0 is recorded as a refusal.
                        if( which != 0 )
                            Metrics.event("guest_video_register_no", id );
                    });

            // Treats the current activity as an EventsActivity and, when it holds an alertDialog,
            // attaches cancel handling to it.
            if( ((EventsActivity) DialogTools.getActivity()).alertDialog != null )
                ((AlertDialog)((EventsActivity) DialogTools.getActivity()).alertDialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Metrics.backPage(id);
                                Metrics.event("guest_video_register_cancel", id );
                                // On cancel it leaves the player screen when no live channel is
                                // current.
                                if( WinTools.getActivity() instanceof PlayActivity && ChannelList.getCurrent() == null )
                                    WinTools.CurrentActivity().finish();
                            }
                        });

            return true;
        }
        return false;
    }

    /**
     * Opens the settings screen on page 202 in quick-pay mode with the chosen packet. Request code
     * 100 returns the result to the calling activity.
     */
    private void startPayment(QuickPackets item) {
        Intent settingsActivity = new Intent(DialogTools.getActivity(), ActivityManager.settingsActivity);
        settingsActivity.putExtra("prefix", "quick");
        settingsActivity.putExtra("quickPay", true );
        settingsActivity.putExtra("page", 202 );
        settingsActivity.putExtra("obj", item);

        DialogTools.getActivity().startActivityForResult(settingsActivity, 100);

    }

    /**
     * Guests get the sign-in prompt and nothing more. Other users get the source's quick-sale
     * packets. This relies on source being set.
     */
    public void accessMessage() {
        if( startPayment() ) return;

        Metrics.event("selectVideoPacket", id );

        source.quickPackets(new QuickPackets.Loader() {
            @Override
            public void onLoad(QuickPackets[] packets) {
                if (packets != null && packets.length != 0) {
                    String title = WinTools.getContext().getResources().getString(R.string.new_packets_video, name);

                    // which indexes packets directly, matching the ids assigned in quickPackets().
                    DialogTools.selectPacket(Video.this, title, WinTools.getContext().getResources().getString(R.string.new_packets_description), packets, (dialog, which) -> {
                        // With parental controls on, the entered PIN must equal the user's
                        // parental_code. A wrong PIN logs an error and shows a toast, and payment
                        // is launched from onHide.
                        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
                            // перед покупкой пин код проверяем
                            NumbersDialog.run( WinTools.getActivity(),
                                    WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                                        @Override
                                        public boolean onSubmit(String value) {
                                            boolean result = value.equals(Users.user.parental_code);
                                            if (!result) {
                                                GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                                Toasty.error(WinTools.CurrentActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                            }
                                            return result;
                                        }

                                        @Override
                                        public void onHide() {
                                            startPayment(packets[which]);
                                        }
                                    });
                        }
                        else startPayment(packets[which]);
                    }, (dialog, which) -> {
                        // The dialog's second listener closes the current activity.
                        if (WinTools.getActivity() != null)
                            WinTools.CurrentActivity().finish();
                    });
                } else {
                    // With no packets to sell, it records the NoTariff event and page and shows an
                    // alert. Closing the alert records a back navigation with id 0.
                    Metrics.event("NoTariff", id );

                    String msg = WinTools.getContext().getResources().getString(R.string.new_packets_video_empty, name);
                    Metrics.page("no_tarif_page", id );
                    DialogTools.alert(WinTools.getString(R.string.new_packets_empty_title), msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Metrics.backPage(0);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, Message message) {
                // If the packet list fails to load, no error is shown and the current activity is
                // closed.
                if (WinTools.getActivity() != null)
                    WinTools.CurrentActivity().finish();
            }
        });
    }


}
