/*
 * Fetches avatars/categories through DataSource.call with no query and parses the JSON array with
 * Gson before handing it to the Loader. Unparseable bodies reach onError as code -1, and request
 * errors are forwarded with their own code and message. A null loader makes both callbacks do
 * nothing.
 */
package ag.a24h.api;

import ag.a24h.api.models.Avatar;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A group of profile avatars, one row of the avatar picker: GET avatars/categories.
 */
public class AvatarCategorie extends DataObject {

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(AvatarCategorie[] categories);
    }

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("avatars")
    public Avatar[] avatars = new Avatar[0];

    @Override
    public long getId() {
        return id;
    }

    public static void load(final Loader loader) {
        DataSource.call(new String[]{"avatars", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                AvatarCategorie[] categories;
                try {
                    // A body that is JSON null parses to a null array, and that null is still
                    // passed to onLoad.
                    categories = new Gson().fromJson(json, AvatarCategorie[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // An explicit "avatars": null in the answer overwrites the field initializer with
                // null, so the empty array is set again here and callers can loop without a null
                // check.
                if (categories != null)
                    for (AvatarCategorie categorie : categories)
                        if (categorie.avatars == null)
                            categorie.avatars = new Avatar[0];
                if (loader != null)
                    loader.onLoad(categories);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }
}
