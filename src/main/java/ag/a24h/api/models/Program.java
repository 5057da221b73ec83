/*
 * Holds a programme of the older guide API and two loaders built on DataSource.call. filters25
 * fetches the filter tree with version=2.5, stores it in the static filter field and only then
 * notifies its loader, so later code can read Program.filter without reloading. one fetches
 * programs/{id}. Both loaders turn Gson parse failures into onError with code -1, forward request
 * errors unchanged and skip callbacks when the loader is null. getImage and getImageAr pick a
 * picture by type or by aspect ratio, falling back to the first one.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A TV programme of the older guide API (programs): what a schedule entry shows.
 */
public class Program extends DataObject {

    /**
     * Favourite mark of a programme.
     */
    public static class Favorite extends ag.a24h.api.models.system.property.Favorite {
    }

    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String name;
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("age")
    public int age;
    @SerializedName("year")
    public String year;
    @SerializedName("countries")
    public Countrie[] countries;
    @SerializedName("genres")
    public Genre[] genres;
    @SerializedName("rating_imdb")
    public float ratingIMDB;
    @SerializedName("rating_kinopoisk")
    public float ratingKinopoisk;
    @SerializedName("img")
    public Image[] img;
    @SerializedName("favorite")
    public Favorite favorite;

    /**
     * It has no SerializedName, so Gson reads it under the key isHistory; the loaders here never
     * set it.
     */
    public boolean isHistory = false; // выбрано из истории просмотров

    @Override
    public long getId() {
        return id;
    }

    /**
     * The first picture of the type, else the first picture, else "".
     */
    public String getImage(String type) {
        if (img == null || img.length == 0) return "";
        // type must not be null once img has entries, since type.equals is called on it; an image
        // with a null type simply does not match. Example: img [{type "cover", src A}, {type
        // "poster", src B}] gives B for "poster" and A for "logo".
        for (Image image : img)
            if (type.equals(image.type)) return image.src;
        return img[0].src;
    }

    /**
     * The first picture of the aspect ratio ("2:3"), else the first picture, else "".
     */
    public String getImageAr(String ar) {
        if (img == null || img.length == 0) return "";
        // The same rule holds for ar: it must not be null when img is non-empty.
        for (Image image : img)
            if (ar.equals(image.ar)) return image.src;
        return img[0].src;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Program[] programs);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Program program);
    }

    /**
     * The programme filter tree, once filters25 has loaded it.
     */
    static public Filter[] filter;

    /**
     * Loads the programme filter tree (programs/filters, version 2.5) and keeps it in filter.
     */
    static public void filters25(final Filter.Loader loader) {
        HashMap<String, String> query = new HashMap<>();
        query.put("version", "2.5");
        DataSource.call(new String[]{"programs", "filters"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Filter[] filters = new Gson().fromJson(json, Filter[].class);
                    // Stored before the loader runs and replaced on every successful parse, so a
                    // JSON null answer clears it. On a parse failure the previous tree stays.
                    Program.filter = filters;
                    if (loader != null) loader.onLoad(filters);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, query);
    }

    static public void one(long id, final LoaderOne loader) {
        DataSource.call(new String[]{"programs", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    // A JSON null body passes a null program to onLoad.
                    Program program = new Gson().fromJson(json, Program.class);
                    if (loader != null) loader.onLoad(program);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
