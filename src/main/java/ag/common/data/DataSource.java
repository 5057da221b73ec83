/*
 * Static facade over a lazily created singleton that forwards GET, POST, PATCH, DELETE,
 * synchronous calls and URL building to the current HTTPTransport. The transport starts as a
 * private base instance. setTransport swaps in another one, and restoreTransport puts the base
 * instance back, so every later call goes through whichever transport is active. Asynchronous
 * GET-style calls return a dataClient handle for cancelling or reading the request URL. callCache
 * consults CacheControl, keyed by the current profile, before issuing a request.
 */
package ag.common.data;

import ag.a24h.api.Message;
import ag.a24h.api.Profiles;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

public class DataSource {
    private static final String TAG = DataSource.class.getSimpleName();
    /**
     * Created by init on first use. Every public static entry except setTransport calls init
     * first, so setTransport needs the singleton to exist already.
     */
    private static DataSource dataSource = null;
    private HTTPTransport mTransport;
    /**
     * Default transport kept so restoreTransport can return to it after another transport has
     * replaced mTransport.
     */
    private final HTTPTransport mBaseTransport = new HTTPTransport();

    public static HTTPTransport getTransport(){
        init();
        return dataSource.mTransport;
    }

    public static void setTransport(HTTPTransport transport) {
        dataSource.setHTTPTransport(transport);
    }

    public void setHTTPTransport(HTTPTransport transport) {
        this.mTransport = transport;
    }

    /**
     * Handle around a transport client. The no-argument form has a null client, so getUrl yields
     * "" and cancel does nothing; callCache returns this form when it serves data from the cache.
     */
    public static class dataClient {
        private final HTTPTransport.client client;

        public HTTPTransport.client getClient() {
            return client;
        }

        public dataClient(){
            client = null;
        }
        public String getUrl(){
            return client == null ? "" : client.getUrl();
        }

        /**
         * Package-private, so only DataSource wraps live transport clients.
         */
        dataClient(HTTPTransport.client client){
            this.client  = client;
        }

        public void cancel(){
            if (client != null)
                client.cancel();
        }
    }

    private DataSource() {
        super();
        setHTTPTransport(mBaseTransport);
    }

    public static void restoreTransport(){
        init();
        setTransport(dataSource.mBaseTransport);
    }
    private static void init(){
        if (dataSource == null){
            dataSource = new DataSource();
        }
    }
    /**
     * Returns the transport's string result directly instead of delivering it through a loader.
     */
    public static String callSync(String[] aApi, Map<String, String> aData){
        init();
        return dataSource.callApiSync(aApi, aData);
    }

    private String callApiSync(String[] aApi, Map<String, String> aData){
        return mTransport.apiSync(aApi, aData);
    }

    public static dataClient load(String aUrl, ResponseObject.LoaderAll aLoader){
        init();
        return dataSource.loadData(aUrl, aLoader);
    }

    /**
     * start is forwarded as the boolean argument of the transport's api call. The three-argument
     * call overload always passes true, while the aWithProfile and useProfiles variants pass their
     * own flags in that same slot.
     */
    public static dataClient call(String[] aApi, boolean start, ResponseObject.LoaderAll aLoader, Map<String, String> aData){
        init();
        return dataSource.callApi(aApi, start, aLoader, aData);
    }

    public static String url(String[] aApi, Map<String, String> aData){
        init();
        return dataSource.urlValue(aApi, aData);
    }

    public static dataClient call(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aData){
        init();
        return dataSource.callApi(aApi, true, aLoader, aData);
    }

    public static dataClient callCache(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aParams, boolean useProfiles){
        return callCache(aApi, aLoader, aParams, useProfiles, 0);
    }

    /**
     * The cache key combines the current profile id ("" when there is no profile) with aApi. On a
     * hit, aLoader.onLoad runs synchronously with the cached string and a blank dataClient is
     * returned. On a miss, the live request's handle is returned, so only misses can be cancelled.
     * The profile id is captured at call time, so a response is stored under the profile that was
     * current when the request started.
     */
    public static dataClient callCache(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aParams, boolean useProfiles, long time){
        init();
        String id = Profiles.current == null ? "" : Profiles.current.id;
        Log.i(TAG, "cache Profiles:" + id );
        String data = CacheControl.getKeys(id, aApi);
        Log.i(TAG, "cache:" + id + " data empty:" + (data == null));
        if (data == null)
            return dataSource.callApi(aApi, useProfiles, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String aValue) {
                    Log.i(TAG, "cache: put:" + id);
                    CacheControl.putKeys(id, aApi, aValue, time);
                    if (aLoader != null)
                        aLoader.onLoad(aValue);
                }

                @Override
                public void onError(int aCode, Message aMessage) {
                    // failed requests are cached as empty for half the lifetime
                    CacheControl.putKeys(id, aApi, "", time / 2);
                    if (aLoader != null) {
                        aLoader.onError(aCode, aMessage);
                    }
                }
            }, aParams);
        else
            if (aLoader != null)
                aLoader.onLoad(data);
        return new dataClient();
    }

    public static dataClient call(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aData, boolean aWithProfile){
        init();
        return dataSource.callApi(aApi, aWithProfile, aLoader, aData);
    }

    public static void post(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aData){
        init();
        dataSource.postApi(aApi, aLoader, aData);
    }

    public static void post(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData){
        init();
        dataSource.postApi(aApi, aLoader, aData);
    }

    public static void post(String aUrl, ResponseObject.LoaderAll aLoader, Object aData, boolean asJson){
        post(aUrl, aLoader, aData, asJson, 0);
    }

    public static void post(String aUrl, ResponseObject.LoaderAll aLoader, Object aData, boolean asJson, int lastId){
        init();
        dataSource.postUrl(aUrl,aLoader, aData, asJson, lastId);
    }

    /**
     * Reaches the five-argument postApi with null params, passing withProfile through instead of
     * the default true.
     */
    public static void post(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData, boolean withProfile){
        init();
        dataSource.postApi(aApi, aLoader, aData, null, withProfile);
    }

    /**
     * With a Map parameters argument, this resolves to the four-argument postApi that calls the
     * transport without a profile flag.
     */
    public static void post(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData, Map<String, String> aParams){
        init();
        dataSource.postApi(aApi, aLoader, aData, aParams);
    }

    public static void patchFile(String[] aApi, ResponseObject.LoaderAll aLoader, RequestParams aData){
        init();
        dataSource.patchFileApi(aApi, aLoader, aData);
    }

    public static void patch(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData){
        init();
        dataSource.patchApi(aApi, aLoader, aData);
    }

    public static void patch(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aData){
        patch(aApi, aLoader, aData, null);
    }

    public static void patch(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aData, Map<String, String> aHeader){
        init();
        dataSource.patchApi(aApi, aLoader, aData, aHeader);
    }

    public static void patch(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData, Map<String, String> aParams){
        init();
        dataSource.patchApi(aApi, aLoader, aData, aParams);
    }

    public static void delete(String[] aApi, ResponseObject.LoaderAll aLoader){
        init();
        dataSource.deleteApi(aApi, aLoader);
    }

    private void patchApi(String[] aAPI, ResponseObject.LoaderAll aLoader, Map<String, String> aData, Map<String, String> aParams){
        // Wraps the map in RequestParams and passes aParams, the header map from the public patch,
        // in the transport's last position, unlike the Object overloads below.
        mTransport.patch(aAPI, new RequestParams(aData), aLoader, aParams);
    }

    private void patchApi(String[] aAPI, ResponseObject.LoaderAll aLoader, Object aData, Map<String, String> aParams){
        mTransport.patch(aAPI, aData, aParams, aLoader);
    }

    private void patchApi(String[] aAPI, ResponseObject.LoaderAll aLoader, Object aData){
        mTransport.patch(aAPI, aData, aLoader);
    }

    private void patchFileApi(String[] aAPI, ResponseObject.LoaderAll aLoader, RequestParams aData){
        mTransport.patchFile(aAPI, aData, aLoader);
    }

    private dataClient loadData(String aUrl, ResponseObject.LoaderAll aLoader){
        return new dataClient(mTransport.get(aUrl, false, aLoader));
    }

    private dataClient callApi(String[] aApi, boolean aStart, ResponseObject.LoaderAll aLoader, Map<String, String> aData){
        return new dataClient(mTransport.api(aApi, aStart, aLoader, aData));
    }

    private String urlValue(String[] aApi, Map<String, String> aData){
        return mTransport.url(aApi, aData, false);
    }

    private void postUrl(String aUrl, ResponseObject.LoaderAll aLoader, Object aData, boolean aAsJson, int lastId){
        mTransport.post(aUrl, aLoader, aData, aAsJson, lastId);
    }

    private void postApi(String[] aApi, ResponseObject.LoaderAll aLoader, Map<String, String> aData){
        mTransport.post(aApi, aLoader, aData);
    }

    private void postApi(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData, Map<String, String> aParams){
        mTransport.post(aApi, aLoader, aData, aParams);
    }
    private void postApi(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData){
        // The null argument matches both the Map and HashMap overloads, and Java picks the more
        // specific HashMap one. This call therefore ends in the five-argument postApi with
        // profiles enabled.
        postApi(aApi, aLoader, aData, null);
    }

    private void postApi(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData, HashMap<String, String> aParams){
        postApi(aApi, aLoader, aData, aParams, true);
    }

    private void postApi(String[] aApi, ResponseObject.LoaderAll aLoader, Object aData, HashMap<String, String> aParams, boolean aWithProfiles){
        mTransport.post(aApi, aLoader, aData, aParams, aWithProfiles);
    }

    private void deleteApi(String[] aAPI, ResponseObject.LoaderAll aLoader){
        mTransport.delete(aAPI, aLoader);
    }
}
