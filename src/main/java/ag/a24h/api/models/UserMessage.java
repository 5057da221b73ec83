/*
 * A message addressed to the signed-in user, as returned by the server. loadAll fetches the whole
 * list from users/self/messages, and delete removes one message by its id. Each parses the JSON
 * reply with Gson and answers through its own loader interface.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public  class  UserMessage extends DataObject {


    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @SerializedName("icon")
    public String icon;

    @SerializedName("background")
    public String background;

    /**
     * Any exception raised while parsing or inside loader.onLoad is caught and reported as error
     * code -1, so a failing callback becomes an onError call.
     */
    public static void loadAll( final Loader loader ){
        DataSource.call( new String[]{"users", "self", "messages"}, false, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String result) {
                try {
                    // An empty JSON array gives an empty array, not null, so the loader can
                    // iterate it directly.
                    UserMessage[] userMessages = new Gson().fromJson(result, UserMessage[].class );
                    if( loader != null )
                        loader.onLoad(userMessages);
                } catch (JsonSyntaxException e) {
                    if( loader != null ) loader.onError( -1, new Message(new Message.Error( e.getMessage())));
                }catch (Exception e){
                    if( loader != null ) loader.onError( -1, new Message(new Message.Error( e.getMessage())));
                }
            }
            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null );
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(UserMessage[] messages);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(UserMessage userMessage);
    }


    /**
     * The delete response is parsed as a single message. A parse failure is passed to the loader
     * as an error with code -1.
     */
    public void delete(final LoaderOne loader ){
        // The message id is the last path segment, so id must be set before calling.
        DataSource.delete( new String[]{"users", "self", "messages", this.id}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String result) {
                UserMessage message;
                try {
                    message = new Gson().fromJson(result, UserMessage.class);
                } catch (JsonSyntaxException e) {
                    if( loader != null ) loader.onError( -1, new Message(new Message.Error( e.getMessage())));
                    return;
                }
                if( loader != null )
                    loader.onLoad( message);
            }

            @Override
            public void onError(int code, Message message) {
                // A null loader is allowed here, and the error is then dropped.
                if( loader != null )
                    loader.onError(code, message);
            }
        } );
    }

}
