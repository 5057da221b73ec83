/*
 * Registers the device's advertising identifier with the server and reads ad setup data. Each
 * request method calls DataSource against ads/ad_ids or ads/ad_init. It parses the JSON reply with
 * Gson into AdId, AdIdList or AdInstructions and hands it to the caller's loader, which may be
 * null. A reply that fails to parse becomes onError(-1, null). saveId ties these together: on the
 * UI thread it loads the stored records, then updates them or posts a new one for the given
 * vendor.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Advertisement {
    private final static String TAG = "Advertisement";
    /**
     * Vendor sent by the overloads that take none.
     */
    private final static String vendor = "android";

    public static void save(String text, final AdId.Load loaderOne) {
        save(text,vendor,loaderOne);
    }

    /**
     * Builds the address of the same ads/ad_ids endpoint that save, load and delete use, with no
     * query parameters.
     */
    public static String url() {
        return DataSource.url(new String[]{ "ads", "ad_ids"}, null);
    }

    /**
     * Sends identifier and vendor in a POST to ads/ad_ids and passes the record parsed from the
     * reply to the loader.
     */
    public static void save(String text, String vndr, final AdId.Load loaderOne) {

        HashMap<String, String> params = new HashMap<>();
        params.put("identifier", text);
        params.put("vendor", vndr);

        DataSource.post(new String[]{ "ads", "ad_ids"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Gson gson = new Gson();
                    AdId id = gson.fromJson(body, AdId.class);
                    if (loaderOne != null)  loaderOne.onLoad(id);
                } catch (JsonSyntaxException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                    // Transport errors keep the server's code and message, but parse errors arrive
                    // as -1 with a null Message, so loaders have to accept a null message.
                    if (loaderOne != null)  loaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loaderOne != null)  loaderOne.onError(code, message);
            }
        }, params);
    }

    /**
     * id is the server record id (AdId.id), not the advertising identifier; it becomes the last
     * path segment of the DELETE request.
     */
    public static void delete(String id, final AdId.Load loaderOne) {
        DataSource.delete(new String[]{"ads", "ad_ids", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Gson gson = new Gson();
                    AdId id = gson.fromJson(body, AdId.class);
                    if (loaderOne != null)  loaderOne.onLoad(id);
                } catch (JsonSyntaxException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if (loaderOne != null)  loaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loaderOne != null)  loaderOne.onError(code, message);
            }
        });
    }

    /**
     * This public form always sends the default vendor; the form that takes a vendor is private
     * and is called from saveId.
     */
    public static void update(String id, String identifier, final AdId.Load loaderOne) {
        update(id, identifier, vendor, loaderOne);
    }

    private static void update(String id, String identifier, String vndr, final AdId.Load loaderOne) {

        HashMap<String, String> params = new HashMap<>();
        params.put("identifier", identifier);
        params.put("vendor", vndr);

        // PATCH to the record's path with the new identifier and vendor; the reply is parsed the
        // same way as in save.
        DataSource.patch(new String[]{"ads", "ad_ids", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Gson gson = new Gson();
                    AdId id = gson.fromJson(body, AdId.class);
                    if (loaderOne != null)  loaderOne.onLoad(id);
                } catch (JsonSyntaxException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if (loaderOne != null)  loaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loaderOne != null)  loaderOne.onError(code, message);
            }
        }, params);
    }

    /**
     * Requests the stored identifiers with no query parameters; the whole reply, including count
     * and the paging links, becomes one AdIdList.
     */
    public static void load(final AdIdList.Load loaderOne) {

        DataSource.call(new String[]{ "ads", "ad_ids"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Gson gson = new Gson();
                    AdIdList list = gson.fromJson(body, AdIdList.class);
                    if( loaderOne != null)  loaderOne.onLoad(list);
                } catch (JsonSyntaxException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if( loaderOne != null ) loaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if( loaderOne != null)  loaderOne.onError(code, message);
            }
        }, null);
    }

    /**
     * Fetches the ad_init instructions, each pairing a nik with a url, and passes them to the
     * loader.
     */
    public static void init( final AdInstructions.Load loaderOne) {

        DataSource.call(new String[]{ "ads", "ad_init"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Gson gson = new Gson();
                    AdInstructions list = gson.fromJson(body, AdInstructions.class);
                    if( loaderOne != null)  loaderOne.onLoad(list);
                } catch (JsonSyntaxException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if( loaderOne != null ) loaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if( loaderOne != null)  loaderOne.onError(code, message);
            }
        }, null);
    }

public static void saveId(String adsIdSave){
        saveId(adsIdSave,vendor);
}

    /**
     * Nothing is sent when no Activity is current. Otherwise the work is posted to that Activity's
     * UI thread, and it starts by loading the existing records so it can compare them.
     */
    public static void saveId(String adsIdSave,String vendorId){
        if ("00000000-0000-0000-0000-000000000000".equals(adsIdSave))
            return;
        Log.i(TAG,"adids:"+adsIdSave);
        Activity activity = WinTools.CurrentActivity();
        if(activity!=null){
            activity.runOnUiThread(() -> {
                // Проверим что уже такой идентификатор ранее не записан
                Advertisement.load(new Advertisement.AdIdList.Load() {
                    @Override
                    public void onLoad(Advertisement.AdIdList list) {
                        boolean isNew=true;
                        // Only entries with the same vendor are compared. An exact match stops the
                        // loop, so entries after it are not updated. Without a match or an updated
                        // entry, isNew stays true and a new record is posted.
                        if( list != null && list.results != null ){
                            // Only the results of this one reply are examined; the next and
                            // previous links are not followed.
                            for(Advertisement.AdId a : list.results){
                                if (vendorId.equals(a.vendor)){
                                    if (adsIdSave.equals(a.identifier)){
                                        isNew=false;
                                        break;
                                    } else {
                                        // идентификатор поменялся, обновляем без проверки ответа
                                        Advertisement.update(a.id, adsIdSave, vendorId, null);
                                        isNew=false;
                                    }
                                }
                            }
                        }
                        if (isNew) {
                            // по новой пошлем индетификатор рекламы  уникальный код, прибора на сервак
                            Advertisement.save(adsIdSave,vendorId,null);
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        // Если не удалось загрузить список текущих, то пошлем не взирая на все
                        Advertisement.save(adsIdSave,vendorId,null);

                    }
                });
            });
        }
    }


    /**
     * One server record: id is the key used in the update and delete paths, identifier the
     * advertising id, vendor the platform label compared in saveId.
     */
    static class AdId extends DataObject {

        @SerializedName("id")
        public String id;

        @SerializedName("identifier")
        public String identifier;

        @SerializedName("vendor")
        public String vendor;

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(AdId adId);
        }
    }

    /**
     * Reply of the ads/ad_ids list request; saveId reads only results, and count, next and
     * previous are mapped but left unused there.
     */
    static class AdIdList extends DataObject {

        @SerializedName("count")
        public int count;

        @SerializedName("next")
        public String next;

        @SerializedName("previous")
        public String previous;

        @SerializedName("results")
        public AdId results[];

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(AdIdList list);
        }

    }

    /**
     * One entry of the ad_init reply, mapping the JSON keys nik and url.
     */
    public static class AdInstruction extends DataObject {

        @SerializedName("nik")
        public String nik;

        @SerializedName("url")
        public String url;

    }

    /**
     * Wrapper that Gson fills from the ad_init reply; instructions holds the entries in the order
     * the server sends them.
     */
    public static class AdInstructions extends DataObject {

        @SerializedName("instructions")
        public AdInstruction instructions[];

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(AdInstructions adInstructions);
        }

    }
}
