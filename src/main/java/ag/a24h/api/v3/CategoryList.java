/*
 * Models a channel category parsed from JSON by Gson, and keeps a static cache of every category
 * plus a current selection. load fetches the category list from channels/category_list once and
 * caches it; later calls get the cache unless reload is set. getCategory, search, AllChannels and
 * getCategoryFavor read that cache, so they return null until a load has succeeded.
 * getCurrentChannelList ties the parts together: it picks a category that holds the given channel,
 * makes it current in both this class and Profiles, and returns that category's purchased
 * channels.
 */
package ag.a24h.api.v3;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryList extends DataObject {
    protected static final String TAG = "CategoryList";

    /**
     * Set only by a successful load; clear() puts it back to null, which makes the next load()
     * fetch again.
     */
    protected static CategoryList[] allCategoryList;
    /**
     * Filled from Profiles on the first getCurrentCategoryList call, and only while null; after
     * that, only setCurrentCategoryList replaces it.
     */
    private static CategoryList currentCategoryList;

    @SerializedName("id") public final int id;
    @SerializedName("name") public final String name;

    /**
     * The three tag checks return false when the server sent no tags object.
     */
    public boolean isAllChannels() {
        return tags!=null ? tags.allChannels: false;
    }
    public boolean isStartUp() {
        return tags!=null ? tags.startup: false;
    }
    public boolean isFav() {
        return tags!=null ? tags.favorites: false;
    }
    @Override
    public long getId() {
        return id;
    }

    public CategoryList(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Linear scan of the cache by id, widening the int id to long; null when nothing is cached or
     * nothing matches.
     */
    public static CategoryList getCategory ( long id ) {
        if ( allCategoryList!=null )
            for ( CategoryList cat: allCategoryList  ){
                if ( cat.id==id) return cat;
            }
        return null;
    }

    /**
     * list must be non-null, because the log line reads list.id. Profiles is updated as well, so
     * both holders of the current category agree.
     */
    public static void setCurrentCategoryList(CategoryList list){
        currentCategoryList = list;
        Log.i(TAG, "selectCatalog: " + list.id );
        Profiles.setCurrentCategory(list);
    }


    public static CategoryList getCurrentCategoryList(){
        if (currentCategoryList == null) currentCategoryList = Profiles.getCategoryList();
        return currentCategoryList;
    }

    /**
     * Tries the profile's current category first, then the first cached category, in array order,
     * that holds the channel.
     */
    public static CategoryList search(long id ) {
        CategoryList current = Profiles.getCategoryList();
        if ( current!=null &&  current.existChannel( id ) )
            return current;

        // falls back to the "all channels" category when no category holds the channel
        CategoryList groups = null;
        // Without a cached list there is no category to search, and the cache is left untouched
        // so a later load() still requests it.
        if ( allCategoryList == null) return groups;
        for (CategoryList cat: allCategoryList ){
            // A match returns at once, so groups matters only when nothing matches; it then holds
            // the last all-channels category in the array.
            if ( cat.tags!=null && cat.tags.allChannels ) groups = cat;
            if ( cat.existChannel( id ) ) {
                return cat;
            }
        }
        return groups;
    }

    public static class Tags extends DataObject{
        @SerializedName("startup") public boolean startup;
        @SerializedName("favorites") public boolean favorites;
        @SerializedName("all_channels") public boolean allChannels;
    }

    @SerializedName("tags") public Tags tags;
    @SerializedName("channels") public Long[] channels;
    @SerializedName("scaled_icon") public ImageScale imageScale;

    /**
     * The requested size is scaled by GlobalVar.scaleVal before the URL is built. With no
     * imageScale, nothing is loaded and the view keeps whatever it showed.
     */
    public void image ( ImageView imageView, int width, int height ){
        width = GlobalVar.scaleVal(width);
        height = GlobalVar.scaleVal(height);
        if ( imageScale!=null ) {
            String url = imageScale.getUrl(width, height);
            Log.i(TAG,"img: " + url);
            Picasso.get().load( url ).into(imageView);
        }
    }

    public static CategoryList getCategoryFavor (){
        if ( allCategoryList!=null )
            for ( CategoryList cat: allCategoryList  ){
                if ( cat.tags!=null && cat.tags.favorites) return cat;
            }
        return null;
    }

    /**
     * Written by loadChannelsCurrent. While it is null, needUpdate reports true.
     */
    protected ChannelList[] channelLists;

    public static void clear(){
        allCategoryList=null;
    }
    public static CategoryList[] getAllCategoryList(){
        return allCategoryList == null ? new CategoryList[0] : allCategoryList;
    }


    /**
     * Stale when nothing has been loaded, or when any channel's current programme ended before
     * now. now is in seconds, so etm() is compared as seconds.
     */
    protected boolean needUpdate (){
        if ( channelLists==null ) return true;
        long now = System.currentTimeMillis() / 1000;
        for (ChannelList channel : channelLists) {
            if ( channel.currentSchedule!=null && channel.currentSchedule.etm()<now ) return true;
        }
        return false;
    }

    /**
     * ary must be non-null and free of null elements, since each element is unboxed.
     */
    public static boolean contains( Long[] ary, long search){
        for (Long l: ary ){
            if ( l.longValue() == search) return true;
        }
        return false;
    }

    public ChannelList[] getChannels(){
        ArrayList<ChannelList> list = new ArrayList<>();
        // A favorites category uses the user's favorite ids instead of its own channels. Results
        // follow the order of ChannelList.allChannelList, not the category order that getSortList
        // keeps.
        Long[] sort = isFav() ? UsersChannel.getFavorites() : channels;
        if ( ChannelList.allChannelList != null )
            for ( ChannelList channel : ChannelList.allChannelList  ){
                if ( contains(sort, channel.id) ) list.add(channel);
            }
        return list.toArray( new ChannelList[0] );
    }



    public boolean existChannel(long id){
        // Delegates to the int overload; the cast keeps only the low 32 bits of id.
        return existChannel((int) id);
    }

    public boolean existChannel(int id){
        // Returns false when the id list is null.
        Long[] sort = isFav() ? UsersChannel.getFavorites() : channels;
        if ( sort != null)
        for(long c: sort )
            if ( c == id ) return true;
        return false;
    }

    // accessible channels first, then the rest, each in category order
    public ChannelList[] getSortList(  ){
        ArrayList<ChannelList> list = new ArrayList<>();
        Long[] sort = isFav() ? UsersChannel.getFavorites() : channels;
        // Makes two passes over the same ids. Ids that ChannelList.get does not know are logged
        // and skipped in both passes. Example: ids [5,7,9] with 7 not accessible gives [5,9,7].
        for (long id: sort){
            ChannelList channel = ChannelList.get(id);
            if ( channel == null ){
                Log.e(TAG, "not found: " + id);
                continue;
            }
            if ( channel.access( 0L ) ) list.add(channel);
        }
        for (long id: sort){
            ChannelList channel = ChannelList.get(id);
            if ( channel == null ){
                Log.e(TAG, "not found: " + id);
                continue;
            }
            if ( channel.access( 0L ) ) continue;
            list.add(channel);
        }
        return list.toArray( new ChannelList[0] );
    }

    /**
     * Prefers the category tagged all_channels, then the first cached category, and is null with
     * an empty or missing cache.
     */
    public static CategoryList AllChannels(){
        if ( allCategoryList!=null ){
            for ( CategoryList cat: allCategoryList  ){
                if ( cat.tags!=null && cat.tags.allChannels) return cat;
            }
            if ( allCategoryList.length>0 ) return allCategoryList[0];
        }
        return null;
    }

    /**
     * Passes needUpdate() so the schedule is reloaded only when stale. Category id 0 keeps the
     * delivered list as is; any other id rebuilds its own list through getSortList and ignores the
     * argument. channelLists is stored before the caller is told.
     */
    public void loadChannelsCurrent ( final ChannelList.Loader loader ) {
        ChannelList.loadSchedule( needUpdate(), new ChannelList.Loader() {
            @Override
            public void onLoad(final ChannelList[] list ) {
                if ( id == 0 )
                    channelLists = list;
                else
                    channelLists = getSortList();
                if ( loader !=null ) {
                    loader.onLoad(channelLists  );
                }
            }

            @Override
            public void onError(int error, Message msg ) {
                if ( loader !=null )
                    loader.onError( error, msg  );
            }
        });
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad( final CategoryList[] categories  );
    }

    public static void load( final Loader loader){
        CategoryList.load( false, loader);
    }

    /**
     * When the use_channel_number_order resource is true, channels_order=num is added to the
     * request. Parsed lists are given to the loader before they are cached, so during that
     * callback allCategoryList still holds the old value. A parse error reports -1 and leaves the
     * cache untouched.
     */
    public static void load (final boolean reload, final Loader loader){
        if ( allCategoryList == null || reload ) {
            HashMap<String,String> map = new HashMap<String,String>();
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_channel_number_order))
                map.put("channels_order", "num");
            DataSource.call(new String[]{"channels", "category_list"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String body) {
                    CategoryList[] lists;
                    try {
                        lists = new Gson().fromJson(body, CategoryList[].class);
                        if ( loader !=null )
                            loader.onLoad(lists);
                    } catch (JsonSyntaxException e) {
                        if ( loader !=null ) {
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                        return;
                    }
                    // Gson yields null for an empty body, and the cache then keeps its previous
                    // contents.
                    if ( lists!=null )
                        CategoryList.allCategoryList = lists;
                }

                @Override
                public void onError(int error, Message msg) {
                    loader.onError(error, msg);
                }

            } , map, true);
        }
        else {
            // A cached answer is delivered synchronously, within this call.
            loader.onLoad( allCategoryList );
        }
    }

    /**
     * catId is only logged. When c is null, the current category is used as it is. When the
     * current category does not hold c, search picks another one, which becomes current here and
     * in Profiles. Only channels with a UsersChannel entry marked isPurchased are returned, in
     * getSortList order; with no category found, the result is empty.
     */
    public static ChannelList[] getCurrentChannelList(ChannelList c) {
        int catId = Profiles.getCategoryList() == null ? 0 : Profiles.getCategoryList().id;
        Log.i(TAG, "selectCategories: " + catId );
        CategoryList categories = CategoryList.getCurrentCategoryList();
        if ( c != null && categories != null ) {
            Log.i(TAG, "categorie: " + categories.name);
            if ( !categories.existChannel( c.getId() ) ) {
                Log.i(TAG, "categorie: clear");
                categories = null;
            }
        }
        if ( c != null && categories == null ) {
            categories = search( c.getId());
            if (categories != null) {
                setCurrentCategoryList(categories);
            }
        }
        ArrayList<ChannelList> list = new ArrayList<>();
        if ( categories != null ) {
            Log.i(TAG, "selectCategorie: " + categories.name );
            for (ChannelList channel : categories.getSortList()) {
                UsersChannel uc = UsersChannel.get(channel.getId());
                if ( uc!= null && uc.isPurchased) list.add(channel);
            }
        }
        else Log.i(TAG, "categorie: isClear");
        return list.toArray( new ChannelList[0] );
    }
}
