/*
 * Sends search requests through DataSource and decodes each reply as an array of SearchTopTitle
 * items. The suggest and found lookups read through DataSource.call. found records a chosen result
 * with DataSource.post, sending the text, content type and object id. Every callback works the
 * same way: success goes to onLoad, while IllegalStateException or a Gson syntax error becomes
 * error -1 with the exception message. Transport errors pass through unchanged, and a null loader
 * is skipped.
 */
package ag.a24h.api;

import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Search {

    /**
     * Suggestions from search/suggest, sent with no query map.
     */
    public static DataSource.dataClient searchTop( Search.SearchTopTitle.Loader loading ){

        return DataSource.call(new String[]{"search","suggest"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {

                Gson gson = new Gson();

                try{

                    // Expects a JSON array at the top level; any other reply fails here and is
                    // reported as -1.
                    SearchTopTitle[] suggest = gson.fromJson( result, SearchTopTitle[].class);

                    if( loading != null ) loading.onLoad( suggest );

                } catch (IllegalStateException | JsonSyntaxException e) {
                    if( loading != null ) loading.onError(-1, new Message( new Message.Error( e.getMessage() )));
                }

            }
            @Override
            public void onError( int idError, Message error ) {
                if( loading != null ) loading.onError(idError, error);
            }
        }, null );

    }

    /**
     * Calls search/found/text with no query; "text" is a path segment here, not a parameter.
     */
    public static DataSource.dataClient searchFound( Search.SearchTopTitle.Loader loading ){

        return DataSource.call(new String[]{"search", "found", "text"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {

                Gson gson = new Gson();

                try{

                    SearchTopTitle[] suggest = gson.fromJson( result, SearchTopTitle[].class);

                    if( loading != null ) loading.onLoad( suggest );

                } catch (IllegalStateException | JsonSyntaxException e) {
                    if( loading != null ) loading.onError(-1, new Message( new Message.Error( e.getMessage() )));
                }

            }
            @Override
            public void onError( int idError, Message error ) {
                if( loading != null ) loading.onError(idError, error);
            }
        }, null );

    }

    /**
     * Passes text as the text parameter without replacing spaces, unlike the row searches.
     */
    public static DataSource.dataClient searchFound( String text, Search.SearchTopTitle.Loader loading ){

        HashMap<String, String> _query = new HashMap<>();
        _query.put("text",text);

        return DataSource.call(new String[]{"search","found"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {

                Gson gson = new Gson();

                try{

                    SearchTopTitle[] suggest = gson.fromJson( result, SearchTopTitle[].class);

                    if( loading != null ) loading.onLoad( suggest );

                } catch (IllegalStateException | JsonSyntaxException e) {
                    if( loading != null ) loading.onError(-1, new Message( new Message.Error( e.getMessage() )));
                }

            }
            @Override
            public void onError( int idError, Message error ) {
                if( loading != null ) loading.onError(idError, error);
            }
        }, _query );

    }

    /**
     * Suggestions from search/suggest for the given text.
     */
    public static DataSource.dataClient searchTop( String text, Search.SearchTopTitle.Loader loading ){

        HashMap<String, String> _query = new HashMap<>();
        _query.put("text",text);

        return DataSource.call(new String[]{"search","suggest"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {

                Gson gson = new Gson();

                try{

                    SearchTopTitle[] suggest = gson.fromJson( result, SearchTopTitle[].class);

                    if( loading != null ) loading.onLoad( suggest );

                } catch (IllegalStateException | JsonSyntaxException e) {
                    if( loading != null ) loading.onError(-1, new Message( new Message.Error( e.getMessage() )));
                }

            }
            @Override
            public void onError( int idError, Message error ) {
                if( loading != null ) loading.onError(idError, error);
            }
        }, _query );

    }


    /**
     * POSTs text, content_type and object_id to search/found, parses the reply like the lookups,
     * and returns no handle.
     */
    public static void found( String text, String contentType, String idContent, SearchTopTitle.Loader loading ){
        HashMap<String, String> _query = new HashMap<>();
        _query.put("text", text);
        _query.put("content_type", contentType );
        _query.put("object_id", idContent );

        DataSource.post(new String[]{"search","found"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                Gson gson = new Gson();
                try {

                    SearchTopTitle[] suggest = gson.fromJson( result, SearchTopTitle[].class);
                    if( loading != null )
                        loading.onLoad(suggest);

                } catch (IllegalStateException | JsonSyntaxException exception) {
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

    /**
     * Item of a search reply; Gson fills title and text from keys of the same names.
     */
    public static class SearchTopTitle extends DataLongObject{
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(SearchTopTitle[] titles );
        }

        @SerializedName("title")
        public String title;

        @SerializedName("text")
        public String text;
    }

}
