/*
 * Gson model of a channel category with its channels and images. getImage uses the "whiteback"
 * image when one is present and otherwise builds an icon URL from the static domain. getSortList
 * and existChannel both work over the channels array.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;
import ag.common.wrapper.PropertyWrapper;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Categorie extends DataObject {

    private static final String TAG = Categorie.class.getSimpleName();

    @SerializedName("id")
    public final int id;

    @Override
    public long getId() {
        return id;
    }

    public String getImage(){

        if ( images != null ){
            for(Image i : images){
                // The first image whose itype equals "whiteback" wins; a null itype simply does
                // not match.
                if ( "whiteback".equals( i.itype ) ){
                    return i.src;
                }
            }
        }

        String url = PropertyWrapper.staticDomain();
        // Id 0 gets the favourites icon. Any other id gets a per-category icon; for example, id 7
        // yields the domain followed by "/api/icon/cat/7-w.png".
        if ( id == 0 ) {
            return url + "api/icon/favorite-w.png";
        } else {
            return url + "/api/icon/cat/" + id + "-w.png";
        }
    }

    @SerializedName("icon")
    public final String icon;

    @SerializedName("name")
    public final String name;

    @SerializedName("age")
    public final int age;

    @SerializedName("channels")
    public Channel[] channels;

    @SerializedName("images")
    public Image[] images;

    public class Image extends DataObject {

        @SerializedName("itype")
        public String itype;

        @SerializedName("src")
        public String src;
    }

    public Categorie(int id, String name, String icon, int age) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.age = age;
    }

    public static Categorie Search(int id){
        return null;
    }

    /**
     * A stable partition: channels whose access() is true come first in their original order, then
     * the rest. For example, [A open, B blocked, C open] becomes [A, C, B]. access() is called
     * twice per channel, so it must give the same answer in both passes for the array to fill
     * exactly.
     */
    public Channel[] getSortList(){
        Channel[] blockedChannels = new Channel[channels.length];
        int count = 0;
        for (Channel c: channels) {
            if (c.access()) {
                blockedChannels[count] = c;
                count++;
            }
        }

        for (Channel c: channels) {
            if (!c.access()) {
                blockedChannels[count] = c;
                count++;
            }
        }
        return blockedChannels;
    }

    public boolean existChannel( long idChannel ){
        // Compares idChannel with each channel's getId() and stops at the first match.
        for (Channel c: channels) {
            long id = c.getId();
            if ( idChannel == id ){
                Log.i(TAG, "existChannel:"+id);
                return true;
            }
        }
        return false;
    }


    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Categorie[] categorie);
    }

}
