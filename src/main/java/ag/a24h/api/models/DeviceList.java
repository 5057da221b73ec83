/*
 * Gson model of a device registered to the current user, with its profile and parental settings.
 * list fetches users/self/devices, keeps the parsed array in a static field and passes it to the
 * loader. delete removes this device by its string id and passes back the parsed response. getId
 * turns string ids into small numbers through a static map shared by every instance.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DeviceList extends DataObject {

    protected static final String TAG = "DeviceList";

    @SerializedName("id")
    public String id;

    @SerializedName("profile_id")
    protected String profile_id;

    @SerializedName("name")
    public String name;

    @SerializedName("serial")
    public String serial;

    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("application_type")
    public String applicationType;

    @SerializedName("vendor")
    public String vendor;

    @SerializedName("model")
    public String model;

    @SerializedName("version")
    public String version;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("login_at")
    public String loginAt;

    @SerializedName("store_source")
    public String storeSource;

    @SerializedName("profile")
    public DeviceProfile profile;

    @SerializedName("parental_settings")
    public ParentalSettings parentalSettings;


    public int index;

    /**
     * Replaced on every successful list call.
     */
    private static DeviceList[] all;

    /** Maps the string id to a sequential numeric id, assigning a new one on first use. */
    @Override
    public long getId() {

        // Ids are numbered in the order they are first requested. The first distinct id gets 0 and
        // the next gets 1, and asking for the first id again returns 0. After inserting, the
        // recursive call finds the new entry and returns it. The numbers are held only in memory,
        // so they can differ between runs.
        Integer item = idsMap.get( this.id );
        if ( item == null ){
            idsMap.put( this.id , idsMap.size() );
            return getId();
        }
        else
            return item;

    }

    public static class DeviceProfile extends DataObject {

        @SerializedName("id")
        public String id;
    }

    public interface loadDevices extends ResponseObject.LoaderResult {
        void onLoad(DeviceList[] data);
    }

    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(DeviceList data);
    }

    public void setProfile( String id ){
        // Only stores the id in profile_id, a field separate from the profile object read from
        // JSON.
        this.profile_id = id;
    }

    public static void list(loadDevices loader ){
        // The request carries an empty parameter map.
        HashMap<String, String > params = new HashMap<>();
        DataSource.call(new String[]{"users", "self", "devices"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String result) {
                        try {
                            all = new Gson().fromJson(result, DeviceList[].class);
                            if ( loader != null )
                                loader.onLoad( all );
                        }catch (JsonSyntaxException e){
                            e.printStackTrace();
                            // A body that fails to parse is reported as code -1 with the parser's
                            // message. Every callback checks loader for null, so a null loader is
                            // allowed.
                            if ( loader != null )
                                loader.onError(-1, new Message( new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        if ( loader != null )
                            loader.onError( code, error );
                    }
                }, params);

    }

    public void delete(loadDevice deviceLoad) {
        // The path ends with this device's string id, not the numeric value from getId.
        DataSource.delete(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String result) {
                DeviceList item = new Gson().fromJson(result, DeviceList.class);
                if ( deviceLoad != null )
                    deviceLoad.onLoad( item );
            }

            @Override
            public void onError(int code, Message error) {
                if ( deviceLoad != null )
                    deviceLoad.onError( code, error );
            }
        });
    }

    /**
     * A single map shared by all instances. It only grows, gaining one entry for each distinct id
     * seen.
     */
    private static final HashMap<String, Integer> idsMap = new HashMap<>();

}
