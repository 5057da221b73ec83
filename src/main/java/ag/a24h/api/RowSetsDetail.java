/*
 * Fetches rows of a row set from the API through DataSource and turns each JSON reply into the
 * most specific Row subclass that fits it. The static load overloads build a query, adding
 * library_id only when it is non-zero, and call a URL path. They parse the reply once as a plain
 * Row to read content_type and template, then parse the same text again into the chosen subtype.
 * Instance methods on a Row already loaded reuse its id, library_id, template and searchText to
 * page through its items: promotions, channels, history or content. Each loader reports a Gson
 * syntax error as code -1, passes transport errors on unchanged, and skips its callbacks when the
 * loader is null.
 */
package ag.a24h.api;

import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Adds the parsed "rows" array to RowSets.
 */
public class RowSetsDetail extends RowSets  {

    /**
     * Gson fills this from the reply's "rows" key and leaves it null when that key is absent.
     */
    @SerializedName("rows")
    public RowSetsDetail.Row[] rows;


    /**
     * Callback for a whole row set; the error callback comes from ResponseObject.LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad(RowSetsDetail query);
    }


    /**
     * One row of a row set: its metadata, static loaders that fetch a single row by id, and
     * instance loaders that page through its items. Nested subclasses add the item array for each
     * kind of row, and the reply's content_type and template decide which subclass is built.
     */
    public static class Row extends DataLongObject 
    {
        /**
         * Uses the public path public/rows/<idSet>; passing 0 as the library makes load leave
         * library_id out.
         */
        public static void loadPublic( String idSet, Row.Loader loading){
            load(0L, new String[]{"public", "rows", idSet }, loading);
        }

        /**
         * Fetches rows/<idSet>, adding library_id only when idLibrary is non-zero.
         */
        public static void load(  String idSet, long idLibrary, Row.Loader loading){
            load( idLibrary, new String[]{"rows", idSet }, loading);
        }

        /**
         * Like the overload above, but the extra query is merged after library_id is set, so a
         * library_id key in it replaces idLibrary.
         */
        public static void load(  String idSet, long idLibrary, HashMap<String, String> query, Row.Loader loading){
            load( idLibrary, new String[]{"rows", idSet }, query, loading);
        }

        /**
         * Core loader without extra parameters: builds the query, calls the given path, and hands
         * the Row subtype chosen from the reply to the loader.
         */
        public static void load(  long idLibrary, String[] query_url, Row.Loader loading){
            HashMap<String, String> query = new HashMap<>();
            if( idLibrary != 0L )
                query.put("library_id", String.valueOf(idLibrary));
            DataSource.call(query_url, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    try {
                        // This first pass reads only the base fields, so content_type and template
                        // can choose the class for the second pass over the same text.
                        Row row = gson.fromJson(result, Row.class);

                        // Unknown content types keep the base row
                        switch ( row.contentType){
                            case "channel":
                                row = gson.fromJson(result, RowChannels.class);
                                break;
                            case "promotion":
                                row = gson.fromJson(result, RowPromotion.class);
                                break;
                            case  "content":
                                // For content rows, "favorite-v" and "content-v" become vertical
                                // rows, while "content-h" and any unlisted template become
                                // horizontal rows. For example, content_type "content" with
                                // template "promo" yields RowContentHorizontal.
                                switch ( row.template){
                                    case "favorite-v":
                                    case "content-v":
                                        row = gson.fromJson(result, RowContentVertical.class);
                                        break;
                                    case "content-h":
                                    default:
                                        row = gson.fromJson(result, RowContentHorizontal.class);
                                }
                                break;
                        }
                        if( loading != null )
                            loading.onLoad(row);
                    } catch (JsonSyntaxException exception) {
                        if( loading != null )
                            loading.onError(-1, new Message( new Message.Error( exception.getMessage() )));
                    }
                }
                    @Override
                public void onError(int idError, Message error) {
                    if( loading != null )
                        loading.onError(idError, error);
                }
            }, query );
        }

        /**
         * Same decoding as the three-argument core loader, but the caller's query is merged into
         * the request.
         */
        public static void load(  long idLibrary, String[] path_url, HashMap<String, String> query, Row.Loader loading){
            HashMap<String, String> _query = new HashMap<>();
            if( idLibrary != 0L )
                _query.put("library_id", String.valueOf(idLibrary));

            // putAll runs after library_id is set, so the caller's map wins. For example,
            // idLibrary 5 with query {library_id=7} sends library_id=7.
            _query.putAll( query );

            DataSource.call(path_url, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    try {
                        Row row = gson.fromJson(result, Row.class);

                        // Unknown content types keep the base row
                        switch ( row.contentType){
                            case "channel":
                                row = gson.fromJson(result, RowChannels.class);
                                break;
                            case "promotion":
                                row = gson.fromJson(result, RowPromotion.class);
                                break;
                            case  "content":
                                switch ( row.template){
                                    case "favorite-v":
                                    case "content-v":
                                        row = gson.fromJson(result, RowContentVertical.class);
                                        break;
                                    case "content-h":
                                    default:
                                        row = gson.fromJson(result, RowContentHorizontal.class);
                                }
                                break;
                        }
                        if( loading != null )
                            loading.onLoad(row);
                    } catch (JsonSyntaxException exception) {
                        if( loading != null )
                            loading.onError(-1, new Message( new Message.Error( exception.getMessage() )));
                    }
                }
                    @Override
                public void onError(int idError, Message error) {
                    if( loading != null )
                        loading.onError(idError, error);
                }
            }, _query );
        }

        public interface Loader extends ResponseObject.LoaderResult{
            void onLoad(Row row);
        }

        @SerializedName("is_empty")
        public boolean isEmpty;

        @SerializedName("description")
        public String description;

        /**
         * Chooses the subclass: vertical versus horizontal for content rows, and the promotion
         * subtype in loadPromotion.
         */
        @SerializedName("template")
        public String template;

        @SerializedName("row_type")
        public String row_type;

        @SerializedName("title")
        public String title;

        @SerializedName("cache_timeout")
        public int cacheTimeout;

        /**
         * load compares this with "channel", "promotion" and "content" to choose the subclass;
         * other values keep a plain Row.
         */
        @SerializedName("content_type")
        public String contentType;

        /**
         * The promotion and content pagers add this as library_id when it is non-zero.
         */
        @SerializedName("library_id")
        public long library_id;

        /**
         * Builds a page query from this row's library_id, when non-zero, plus limit and offset.
         * For example, offset 20 and limit 10 give {limit=10, offset=20}. It then fetches
         * rows/<id>.
         */
        public DataSource.dataClient loadPromotion( int _offset, int _limit, RowPromotion.Loader loading ){
            HashMap<String, String> _query = new HashMap<>();
            if( library_id != 0 )
                _query.put("library_id", String.valueOf(library_id) );
            _query.put("limit", String.valueOf(_limit) );
            _query.put("offset",String.valueOf(_offset) );
            return loadPromotion( _query, loading );
        }


        /**
         * Sends no query, so no library_id is copied onto the parsed promotions.
         */
        public DataSource.dataClient loadPromotion(  RowPromotion.Loader loading ){
            return loadPromotion( null, loading );
        }

        /**
         * Public counterpart: library_id goes in the query only when non-zero, and that same value
         * is later copied onto each parsed promotion.
         */
        public static DataSource.dataClient loadPublicPromotion(  String idRow, long idLibrary, RowPromotion.Loader loading ){
            HashMap<String, String> _query = new HashMap<>();
            if( idLibrary != 0 )
                _query.put("library_id", String.valueOf(idLibrary) );
            return loadPublicPromotion( idRow, _query, loading );
        }
        public static DataSource.dataClient loadPublicPromotion(  String idRow, HashMap<String, String> query, RowPromotion.Loader loading )
        {
            return loadPromotion( new String[]{"public","rows",idRow}, query, loading);
        }
        /**
         * Path is rows/<id>, where the id is this row's getStringId().
         */
        public DataSource.dataClient loadPromotion(  HashMap<String, String> query, RowPromotion.Loader loading )
        {
            return loadPromotion( new String[]{"rows",getStringId()}, query, loading);
        }

        /**
         * Shared promotion loader: decodes the reply into a RowPromotion subtype chosen by its
         * template, links each promotion back to that row, and returns the handle from
         * DataSource.call.
         */
        public static DataSource.dataClient loadPromotion(  String[] path_url, HashMap<String, String> query, RowPromotion.Loader loading )
        {
            return DataSource.call(path_url, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {

                    Gson gson = new Gson();

                    try {

                        // The reply is parsed as a plain Row only to read template. A null
                        // template makes the switch below throw NullPointerException, which the
                        // outer catch reports as error -1.
                        String template = gson.fromJson( result, Row.class).template;

                        // The template decides which promotion subtype to parse
                        RowPromotion<?> row;
                        // branded_button, promo-bg, promo-wide and collection-v map to their own
                        // subtypes; any other template falls back to RowPromotionBase with plain
                        // Promotion items.
                        switch (template) {
                            case "branded_button":
                                row = gson.fromJson( result, RowPromotionBrandedButton.class);
                                break;
                            case "promo-bg":
                                row = gson.fromJson( result, RowPromotionBackground.class);
                                break;
                            case "promo-wide":
                                row = gson.fromJson( result, RowPromotionPromoWide.class);
                                break;
                            case "collection-v":
                                row = gson.fromJson( result, RowPromotionCollectionVertical.class);
                                break;
                            default:
                                row = gson.fromJson( result, RowPromotionBase.class);
                        }

                        // The generic T[] is cast to Promotion[] to reach the shared fields. If
                        // the cast fails, the stack trace is printed and the row is still
                        // delivered.
                        if( row.promotions != null ) try {
                            for( Promotion prom : (Promotion[]) row.promotions ){
                                // library_id is copied only when the request carried one, parsed
                                // as a long; query library_id=7 sets each prom.library_id to 7.
                                // Every promotion also gets a back-reference to its row.
                                if( query != null ){
                                    String str = query.get("library_id");
                                    if( str != null )
                                        prom.library_id = Long.parseLong(str);
                                }
                                prom.row = row;
                            }
                        } catch ( ClassCastException e ){
                            e.printStackTrace();
                        }

                        if( loading != null )
                            loading.onLoad(row);

                    } catch (JsonSyntaxException | NullPointerException exception ) {
                        if( loading != null )
                            loading.onError(-1, new Message( new Message.Error( exception.getMessage() )));
                    }

                }

                @Override
                public void onError(int idError, Message error) {
                    if( loading != null )
                        loading.onError(idError, error);
                }

            }, query );
        }

        /**
         * Promotion row whose item type T is fixed by each concrete subclass, so Gson builds the
         * items as that type.
         */
        public static class RowPromotion<T> extends Row{
            public interface Loader extends ResponseObject.LoaderResult{
                void onLoad(RowPromotion<?> row);
            }
            @SerializedName("promotions")
            public T[] promotions;
        }

        /**
         * Fallback for templates loadPromotion does not recognise.
         */
        public static class RowPromotionBase extends RowPromotion<Promotion>{}

        public static class RowPromotionBackground extends RowPromotion<PromotionBackground>{}

        /**
         * These promotion subclasses add no fields; each only gives one template its own item
         * type.
         */
        public static class PromotionBackground extends Promotion
        {
            public PromotionBackground(long id){
                super(id);
            }
        }

        public static class RowPromotionBrandedButton extends RowPromotion<PromotionBrandedButton>{}

        public static class PromotionBrandedButton extends Promotion
        {
            public PromotionBrandedButton(long id){
                super(id);
            }
        }

        public static class RowPromotionPromoWide extends RowPromotion<PromotionPromoWide>{}

        public static class PromotionPromoWide extends Promotion
        {
            public PromotionPromoWide(long id){
                super(id);
            }
        }

        public static class RowPromotionCollectionVertical extends RowPromotion<PromotionCollectionVertical>{}

        public static class PromotionCollectionVertical extends Promotion
        {
            public PromotionCollectionVertical(long id){
                super(id);
            }
        }

        /**
         * Promotion item that can be cloned; clone narrows the result of super.clone() to
         * PromotionVertical.
         */
        public static class PromotionVertical extends Promotion implements Cloneable
        {
            public PromotionVertical(long id){
                super(id);
            }
            @Override
            public PromotionVertical clone() throws CloneNotSupportedException {
                return (PromotionVertical) super.clone();
            }
        }

        /**
         * Sends searchText as text, with spaces replaced by %20 ("news 24" becomes "news%2024"),
         * then limit and offset. Unlike the promotion and content pagers, it sends no library_id.
         */
        public DataSource.dataClient loadChannels( int _offset, int _limit, RowChannels.Loader loading ){
            HashMap<String, String> _query = new HashMap<>();
            if( searchText != null )
                _query.put("text", searchText.replace(" ", "%20") );
            _query.put("limit", String.valueOf(_limit) );
            _query.put("offset", String.valueOf(_offset) );
            return loadChannels( _query, loading );
        }

        /**
         * Passes null, which the next overload swaps for an empty map; the returned handle is
         * dropped.
         */
        public void loadChannels( RowChannels.Loader loading ) { loadChannels( null, loading); }

        /**
         * Always parses the reply as RowChannels, whatever this row's template is.
         */
        public DataSource.dataClient loadChannels( HashMap<String, String> query, RowChannels.Loader loading )
        {
            // Gives DataSource a non-null map even when the caller passed none.
            if( query == null ) query = new HashMap<>();
            return DataSource.call(new String[]{"rows",getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    try {
                        RowChannels row = gson.fromJson( result, RowChannels.class);
                        if( loading != null ) loading.onLoad( row );
                    } catch (JsonSyntaxException exception ) {
                        // Prints the stack trace before reporting -1.
                        exception.printStackTrace();
                        if( loading != null )
                            loading.onError(-1, new Message(new Message.Error(exception.getMessage())));
                    }
                }

                @Override
                public void onError(int idError, Message error) {
                    if( loading != null )
                        loading.onError(idError, error);
                }

            }, query );
        }

        public static class RowChannels extends Row
        {
            public interface Loader extends ResponseObject.LoaderResult{
                void onLoad(RowChannels row);
            }
            /**
             * Filled from the reply's "channels" key.
             */
            @SerializedName("channels")
            public ChannelList[] channels;
        }

        /**
         * Searches this row's channels for text, with a fixed limit of 100 and no offset. text
         * must be non-null because replace is called on it.
         */
        public void loadSearchChannels( String text, RowChannels.Loader loading )
        {
            HashMap<String, String> _query = new HashMap<>();
            _query.put("text", text.replace(" ", "%20"));
            _query.put("limit", String.valueOf(100));
            loadChannels( _query, loading );
        }

        /**
         * Requests at most 20 history entries from rows/<id> and parses them as RowHistory. It
         * sends no offset or library_id and returns no handle.
         */
        public void loadHistory( Row.RowHistory.Loader loading ){
            HashMap<String, String> _query = new HashMap<>();
            _query.put("limit", String.valueOf( 20 ) );
            DataSource.call(new String[]{"rows",getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    try {
                        Row.RowHistory row = gson.fromJson( result, RowHistory.class);
                        if( loading != null ) loading.onLoad( row );
                    } catch (JsonSyntaxException exception ) {
                        if( loading != null )
                            loading.onError(-1, new Message(new Message.Error(exception.getMessage())));
                    }
                }

                @Override
                public void onError(int idError, Message error) {
                    if( loading != null )
                        loading.onError(idError, error);
                }

            }, _query );
        }

        public static class RowHistory extends Row
        {
            public interface Loader extends ResponseObject.LoaderResult{
                void onLoad( RowHistory rows);
            }
            /**
             * Filled from the reply's "histories" key.
             */
            @SerializedName("histories")
            public History[] histories;
        }

        public static class RowContent<T> extends Row
        {
            public interface Loader extends ResponseObject.LoaderResult{
                void onLoad(RowContent<?> row);
            }
            public T[] contents;
        }

        /**
         * Search within this row: spaces in text become %20, and no library_id is added.
         */
        public DataSource.dataClient loadContentSearch( String text, int offset, int limit, RowContent.Loader loading ){
            HashMap<String, String> _query = new HashMap<>();
            _query.put("text", text.replace(" ", "%20"));
            _query.put("limit", String.valueOf( limit ) );
            _query.put("offset", String.valueOf(offset) );
            return loadContentParams( _query, loading );
        }

        /**
         * Sends no query at all and drops the returned handle.
         */
        public void loadContent( RowContent.Loader loading ){
            loadContentParams( null, loading );
        }

        /**
         * Page query built from library_id when non-zero, searchText when set, limit=_count and
         * offset=_offset. For example, library 3, no search, offset 0 and count 12 give
         * {library_id=3, limit=12, offset=0}.
         */
        public DataSource.dataClient loadContent( int _offset, int _count, RowContent.Loader loading ){
            HashMap<String, String> _query = new HashMap<>();
            if( library_id != 0 )
                _query.put("library_id", String.valueOf( library_id) );
            if( searchText != null )
                _query.put("text", searchText.replace(" ", "%20"));
            _query.put("limit", String.valueOf( _count ) );
            _query.put("offset",String.valueOf(_offset));
            return loadContentParams( _query, loading );
        }

        /**
         * Shared content loader for rows/<id>; the query is passed on as given, including null.
         */
        public DataSource.dataClient loadContentParams(  HashMap<String, String> query, RowContent.Loader loading ){
            return DataSource.call(new String[]{"rows",getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    Gson gson = new Gson();
                    try {

                        RowContent<?> row;
                        // The subtype follows this row's own template, read through Row.this, not
                        // the reply's template. It therefore expects a row whose template is
                        // already set.
                        switch ( Row.this.template ){
                            case "favorite-v":
                            case "content-v":
                                row = gson.fromJson( result, RowContentVertical.class);
                                break;
                            case "content-h":
                            default:
                                row = gson.fromJson( result, RowContentHorizontal.class);
                                break;
                        }
                        if( loading != null ) loading.onLoad( row );
                    } catch (JsonSyntaxException exception ) {
                        if( loading != null )
                            loading.onError(-1, new Message(new Message.Error(exception.getMessage())));
                    }
                }

                @Override
                public void onError(int idError, Message error) {
                    if( loading != null )
                        loading.onError(idError, error);
                }

            }, query );
        }

        public static class RowContents extends RowContent<Content>{}

        /**
         * Item type for RowContentVertical.
         */
        public static class ContentVertical extends Content
        {
            public ContentVertical( long id ) {
                super(id);
            }
        }
        public static class RowContentVertical extends RowContent<ContentVertical>{}


        /**
         * Category row; Gson maps the reply's "category" key to categorys.
         */
        public static class RowCategorys extends Row
        {
            public interface Loader extends ResponseObject.LoaderResult{
                void onLoad(RowCategorys row);
            }
            @SerializedName("category")
            public CategoryList[] categorys;
        }

        /**
         * Item type for RowContentHorizontal.
         */
        public static class ContentHorizontal extends Content
        {
            public ContentHorizontal( long id ) {
                super(id);
            }
        }
        public static class RowContentHorizontal extends RowContent<ContentHorizontal>{ }

        /**
         * Filter text set by the caller; when non-null, the channel and content pagers send it as
         * text.
         */
        public String searchText;
    }

}
