/*
 * Models a content section that Gson builds from server JSON, and keeps static state for the last
 * loaded section list, the current section and the start section. The static load(Loader) fetches
 * the list from the "rowsets" path once and caches it. It then picks a start section by template
 * and makes it current. Later calls are served from the cache until clear(). The other load
 * variants fetch one section's detail from "rowsets/<id>" and parse it into RowSetsDetail. They
 * hand the caller's callback either the result or an error, with code -1 when the response fails
 * to parse.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class RowSets extends DataLongObject {
    private static final String TAG = "RowSets";
    @SerializedName("title")
    public String title; // название раздела
    @SerializedName("library_id")
    public int library_id; // id
    @SerializedName("version")
    public String version; // версия
    @SerializedName("slug")
    public String slug; // ключ
    @SerializedName("description")
    public String description; // описание

    @SerializedName("icon")
    public ImageScale icon;
    @SerializedName("inverted_icon")
    public ImageScale invertedIcon;
    @SerializedName("logo")
    public ImageScale logo;
    @SerializedName("images")
    public Image[] images;


    @SerializedName("template")
    public String template;


    /**
     * Prefers the scaled icon; without it, falls back to the first images entry of type "icon",
     * and yields null if there is none.
     */
    public String getImage() {
        if (icon==null) {
            return getImage("icon");
        } else {
            return icon.getValue();
        }
    }

    /**
     * For the selected state the inverted icon is used, but the fallback is the same "icon" entry,
     * so without an inverted icon both states show the same image.
     */
    public String getImageSelect() {
        if (invertedIcon==null) {
            return getImage("icon");
        } else {
            return invertedIcon.getValue();
        }
    }

    /**
     * Linear scan where the first entry whose type equals the key wins; null when images is absent
     * or nothing matches.
     */
    private String getImage(String key) {
        if (images!=null) {
            for (Image image: images) {
                if (image.type.equals(key)) {
                    return image.src;
                }
            }
        }
        return null;
    }
    public RowSets() {
    }

    /**
     * Builds a section without server data; RowSetsIcon uses it to carry only the id and title
     * before adding its icons.
     */
    public RowSets(String id, String title) {
        setId(id);
        this.title = title;
    }

    static private RowSets[] rowSets; // последний загруженный список рабочих разделов
    static private RowSets currentRowSet; // текущий рабочий раздел для взаимодейставия пользователя
    /**
     * Boxed Long, so null means no start section has been chosen yet; clear() does not reset it.
     */
    static private Long startRowSetId; // раздел, который попадёт на безе после запуска приложения.
    static protected RowSets startRowSet; // раздел, который попадёт на безе после запуска приложения.

    /**
     * Возвращает рабочий раздел
     * @return идентификатор текущего рабочего раздела
     */
    static public long getCurrentRowSetID() {
        // Returns 0 when no section is current, so callers cannot tell that case from a section
        // with id 0.
        if (currentRowSet==null) {
            return 0;
        } else {
            return currentRowSet.getId();
        }
    }
    /**
     * Возвращает текущий рабочий раздел
     * @return класс текущего рабочего раздела. Если идентификатор раздела отрицательный, то возвращается null.
     */
    static public RowSets getCurrentRowSet() {
        if (currentRowSet == null)
            return null;
        else {
            // A negative id counts as no section here, while getCurrentRowSetID still returns that
            // negative id.
            if (currentRowSet.getId() < 0)
                return null;
            else
                return currentRowSet;
        }
    }

    /**
     * Устанавливает идентификатор текущего рабочего раздела, все операции с контентом проходят через этот раздел.
     * @param id идентификатор раздела.
     */
    static public void setCurrentRowSet(RowSets id) {
        currentRowSet = id;
    }

    /**
     * поиск раздела по идентификатору в списке ранее выбранных разделов.
     * Если раздел не найден, то возвращается null
     * @param id идентификатор раздела
     * @return Раздел или null, если его не нашли
     */
    static public RowSets getRowSet(long id) {
        // Searches only the cached list, so it finds nothing before the first successful list load
        // or after clear().
        if (rowSets != null)
            for (RowSets s : rowSets)
                if (id == s.getId())
                    return s;

        return null;
    }

    /**
     * Возвращает список всех разделов, последний полученный с сервера
     */
    static public RowSets[] getRowSets() {
        // Gives an empty array rather than null; otherwise it returns the cached array itself, so
        // changes made to it by the caller alter the cache.
        if (rowSets==null)
            return new RowSets[0];
        else
            return rowSets;
    }

    public void load(LoaderOne loaderOne) {
        // Requests "rowsets/<this id>" with no extra parameters.
        DataSource.call(new String[]{"rowsets",getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String loader) {
                Gson gson = new Gson();
                try {
                    RowSetsDetail r = gson.fromJson(loader, RowSetsDetail.class);

                    if (loaderOne !=null) loaderOne.onLoad(r);
                } catch (JsonSyntaxException error) {
                    // A malformed body is reported as code -1 with the parser's message instead of
                    // throwing.
                    if (loaderOne !=null) loaderOne.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }
            @Override
            public void onError(int code, Message error) {
                if (loaderOne !=null) loaderOne.onError(code, error);
            }
        }, null);
    }

    /**
     * Same request as load(LoaderOne) plus a "text" parameter, passed unchanged, unlike
     * loadSearch, which replaces spaces.
     */
    public void load(LoaderOne loaderOne, String text) {
        Map<String, String> props = new HashMap<>();
        props.put("text", text);
        DataSource.call(new String[]{"rowsets",getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String loader) {
                Gson gson = new Gson();
                try {
                    RowSetsDetail r = gson.fromJson(loader, RowSetsDetail.class);

                    if (loaderOne !=null) loaderOne.onLoad(r);
                } catch (JsonSyntaxException error) {
                    if (loaderOne !=null) loaderOne.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }
            @Override
            public void onError(int code, Message error) {
                if (loaderOne !=null) loaderOne.onError(code, error);
            }
        }, props);
    }


    /**
     * May set the current section to null if no list has loaded or no entry had a template.
     */
    public static void setStartRowSet() {
        setCurrentRowSet(startRowSet);
    }
    /**
     * Сброс всех параметров
     */
    public static void clear() {
        Log.i(TAG,"clear");
        // Only the list is dropped, so the next load(Loader) goes back to the server, while the
        // current and start sections stay as they were.
        rowSets = null;
    }

    /**
     * Загружает все рабочие разделы
     * @param loader В этом callback параметре возвращается полученные данные.
     */
    static public void load(final Loader loader) {
        // On a cache hit the callback runs at once without a null check, so loader must be
        // non-null here.
        if (rowSets != null)
            loader.onLoad(rowSets);
        else {
            HashMap<String,String> props = new HashMap<>();
            // The data version from resources is sent with the request.
            props.put("version", WinTools.getString(R.string.data_version));

            DataSource.call(new String[]{"rowsets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    try {
                        // Gson yields null for an empty body, hence the null check below.
                        rowSets = gson.fromJson(result, RowSets[].class);

                        if (rowSets != null) {
                            Log.i(TAG, "rowSets: " + rowSets.length);

                            // Only entries with a template can become the start section. An entry
                            // with template "startpage" always takes it; otherwise the first
                            // templated entry is used. Example: templates catalog (id 5),
                            // startpage (id 7), tv (id 9) set 5 first, then 7, and 9 is skipped,
                            // so 7 is chosen. Since startRowSetId is never reset, on a later
                            // reload only a "startpage" entry replaces the earlier choice.
                            for (RowSets r: rowSets) {
                                if (r.template != null) {
                                    if (r.template.equals("startpage")) {
                                        startRowSet = r;
                                        startRowSetId = r.getId();
                                    }
                                    if (startRowSetId == null) {
                                        startRowSet = r;
                                        startRowSetId = r.getId();
                                    }
                                }
                            }
                        }
                        // Runs after every network load, even when parsing gave null, so the
                        // current section is reset to the start section each time.
                        setStartRowSet();

                        if (loader != null) loader.onLoad(rowSets);

                    } catch (JsonSyntaxException error) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    if (loader != null) loader.onError(code, error);
                }
            }, props);
        }
    }

    /**
     * @param id Идентификатор рабочего раздела
     * @param loader - Callback параметр возвращает данные
     */
    static public void load(String id, final RowSetsDetail.Loader loader) {
        // Static variant for a section known only by its string id, with the same parse and error
        // handling.
        DataSource.call(new String[]{"rowsets",id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Gson gson = new Gson();
                try {
                    RowSetsDetail rowSets = gson.fromJson(text, RowSetsDetail.class);
                    if (loader!=null) loader.onLoad(rowSets);
                } catch (JsonSyntaxException error) {
                    if (loader!=null) loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader!=null) loader.onError(code, error);
            }
        }, null);
    }

    /**
     * поиск только в этом разделе
     * @param text Ключ для поиска
     * @param loader - Callback параметр возвращает данные
     */
    public DataSource.dataClient loadSearch(String text, final RowSetsDetail.Loader loader) {
        HashMap<String, String> props = new HashMap<>();
        // Only spaces are encoded, as %20; other characters are passed as given.
        props.put("text", text.replace(" ","%20"));
        return loadProp(props, loader);
    }
    /**
     * Returns the handle from DataSource.call so callers can keep hold of the request; null props
     * means no extra parameters.
     */
    public DataSource.dataClient loadProp(HashMap<String, String> props, final RowSetsDetail.Loader loader) {

        return DataSource.call(new String[]{"rowsets",getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Gson gson = new Gson();
                try {
                    RowSetsDetail rowSets = gson.fromJson(text, RowSetsDetail.class);
                    if (loader!=null) loader.onLoad(rowSets);
                } catch (JsonSyntaxException error) {
                    if (loader!=null) loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader!=null) loader.onError(code, error);
            }
        }, props);
    }

    /**
     * Detail load without parameters; the request handle is discarded.
     */
    public void load(final RowSetsDetail.Loader loader) {
        loadProp(null, loader);
    }

    /**
     * Constant key identifying this object in metrics.
     */
    public String metrics() {
        return "rowset_page";
    }

    /**
     * Callback for the section list; error reporting comes from LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(RowSets[] result);
    }
    /**
     * Callback for one section's detail; errors arrive through LoaderResult's onError.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(RowSetsDetail result);
    }

    /**
     * Lightweight section holding only the id, title and both icons.
     */
    public static class RowSetsIcon extends RowSets {
        public RowSetsIcon( String id, String title, ImageScale icon, ImageScale invertedIcon) {
            super(id, title);
            this.icon = icon;
            this.invertedIcon = invertedIcon;
        }
    }

    /**
     * Copies only the id, title and icons, so the copy has no images and its getImage returns null
     * when icon is null.
     */
    public RowSetsIcon getIcon() {
        return new RowSetsIcon(getStringId(), this.title, this.icon, this.invertedIcon);
    }
}
