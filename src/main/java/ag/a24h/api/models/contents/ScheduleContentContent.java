/*
 * Holds the programme details embedded in a schedule entry and looks up its favourite record on
 * the server. isFavorite wraps the instance Favorite lookup, which calls the static request on
 * contents/<id>/favorite. A 404 there becomes a successful null result, meaning not a favourite,
 * while other errors pass through unchanged.
 */
package ag.a24h.api.models.contents;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class ScheduleContentContent extends DataLongObject {

    /**
     * Age rating; 18 or above marks adult content for the playback checks in ScheduleContent.
     */
    @SerializedName("age")          public int age;
    @SerializedName("title")        public String name;
    @SerializedName("short")        public String shortDescription;
    @SerializedName("cover")        public ContentCover cover;


    public ScheduleContentContent() {
    }

    /**
     * Used when a schedule entry is built from a catalogue item; the id is kept as a string.
     */
    public ScheduleContentContent(String id, String name) {
        this.idString = id;
        this.name =name;
    }

    /**
     * Проверить, лежит ли эта программа в избранном
     */
    public void isFavorite(Favorite.LoaderOne res) {
        Favorite(new Favorite.LoaderOne() {
            @Override
            public void onLoad(Favorite favorite) {
                if (res != null) res.onLoad(favorite);
            }

            @Override
            public void onError(int code, Message message) {
                // Only 404 is read as "not in favourites"; a null res suppresses every outcome
                // here.
                if (code == 404 ) {
                    if (res != null) res.onLoad(null);
                } else {
                    if (res != null) res.onError(code, message);
                }
            }
        });
    }


    /**
     * Получить информацию об избранном для этой программы
     */
    public void Favorite(Favorite.LoaderOne res) {
        Favorite(getStringId(), res);
    }



    /**
     * Получить информацию об избранном
     *
     * @param res функция обратного вызова
     **/

    public static void Favorite(String contentId, final Favorite.LoaderOne res) {
        // Parses the body into Favorite and reports Gson syntax or state errors as code -1. res
        // must be non-null on success and on server errors, since only the parse-error path checks
        // it.
        DataSource.call(new String[]{"contents", contentId, "favorite"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {

                try {
                    Gson gsonP = new Gson();
                    Favorite favorite = gsonP.fromJson(result, Favorite.class);
                    res.onLoad(favorite);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (res != null)
                        res.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
               res.onError(code, message);

            }
        },null);
    }


}
