/*
 * Fetches VAST XML through XMLTransport, strips fragments the parser cannot map, parses the text
 * with GsonXml into XmlVast and reports to a LoadVast callback. onLoad receives the parsed VAST
 * element, which may be null, and onError receives a numeric code with a message. A single lazily
 * created instance is shared. saveVast separately writes an XML string, together with build and
 * package details, to the Firestore "vast_error" collection.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.models.XmlVast;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.gson.JsonSyntaxException;
import com.stanfy.gsonxml.GsonXml;

import io.sentry.SentryLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VastLoader {
    private static final String TAG = "VastLoader";

    private static VastLoader vast;

    private static ListenerRegistration syncListener;

    /**
     * Created on the first call and reused afterwards.
     */
    static VastLoader getInstance() {
        if (vast == null) vast = new VastLoader();
        return vast;
    }

    /**
     * Adds a document under a generated ID holding a timestamp, the build number, the package name
     * and the XML. Success and failure are only logged.
     */
    protected void saveVast(String vast) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.enableNetwork();

        Map<String, Object> document = new HashMap<>();
        document.put("event_time", new Date());
        document.put("app_build", WinTools.getContext().getResources().getInteger(R.integer.ver));
        document.put("message", WinTools.getContext().getPackageName());
        document.put("xml", vast);

        // The listener is kept in a static field, so it is registered once per process.
        if (syncListener == null)
            syncListener = db.addSnapshotsInSyncListener(() -> Log.d(TAG, "addSnapshotsInSyncListener"));

        // Add a new document with a generated ID
        db.collection("vast_error")
                .add(document)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d(TAG, "DocumentSnapshot added with ID: " + documentReference.getId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "DocumentSnapshot Error adding document", e);
                    }
                });

        Map<String, Object> data = new HashMap<>();


        db.collection("vast_error").document("new-city-id").set(data);


        Log.i(TAG, "getNamedQuery: " + db.getNamedQuery("vast_error").isComplete());
    }

    /**
     * Adds a success callback carrying the parsed data to the error callback inherited from
     * LoaderResult.
     */
    public interface LoadVast extends ResponseObject.LoaderResult {
        void onLoad(XmlData vast);
    }

    /**
     * Error codes reported are: -1 when the cleaned response is empty, -2 when parsing throws
     * before a result exists, 1 when the exception comes after parsing, and otherwise the
     * transport's own code unchanged.
     */
    public void load(String url, LoadVast delay) {
        long time = System.currentTimeMillis();
        Log.i(TAG, url);
        Log.i(TAG, "advertisement  url: " + url);
        XMLTransport.getInstance().api(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Log.i(TAG, "load time: " + (System.currentTimeMillis() - time) + " url:" + url);
                GsonXml gson = XMLTransport.getInstance().getGsonXml();
                XmlVast vast = null;
                try {
                    // Strip empty elements the XML parser cannot map
                    response = response.replace("<Extensions></Extensions>", "");
                    response = response.replace("<Extensions></Extensions>", "");
                    response = response.replace("<VideoClicks></VideoClicks>", "");
                    response = response.replace("<VideoClicks>\n                        </VideoClicks>", "");
                    // Every opening VideoClicks tag gets an empty ClickThrough element inserted
                    // right after it.
                    response = response.replace("<VideoClicks>", "<VideoClicks><ClickThrough></ClickThrough>");
                    response = response.replace("<Creatives/>", "");
                    // Newlines are removed only after the multi-line VideoClicks pattern above has
                    // been replaced, because that pattern depends on them.
                    response = response.replace("\n", "");
                    if (response.isEmpty()) {
                        if (delay != null)
                            delay.onError(-1, new Message(new Message.Error("")));
                    } else {
                        if (url.contains("ivi"))
                            Log.i(TAG, "advertisement  AdPlayDialog: url:" + url + "   vast: " + response);
                        // These namespace attributes are removed before parsing.
                        response = response.replace("xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.iab.com/VAST\"", "");
                        vast = gson.fromXml(response, XmlVast.class);
                        // When the VAST element has no ads, its error tracker URLs are logged and
                        // null trackers are skipped.
                        if (vast.vast != null && vast.vast.getAds().length == 0)
                            for (XMLVastModels.Tracker tracker : vast.vast.getError()) {
                                if (tracker != null)
                                    Log.i(TAG, "error:" + tracker.url);
                            }
                        else
                            Log.i(TAG, "ads:" + (vast.vast == null ? "0" : vast.vast.getAds().length));
                        if (delay != null) {

                            if (vast.vast == null || vast.vast.getAds().length == 0) {
                                Log.i(TAG, "AdPlayDialog " + response);
                            }
                            // May deliver null when the response held no VAST element; AdStarter
                            // then moves on to its next banner.
                            delay.onLoad(vast.vast);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    // The raw response and the exception go to Sentry only when AdLinks.logVast()
                    // allows it.
                    if (AdLinks.logVast()) {
                        SentryWrapper.message(response, SentryLevel.ERROR);
                        SentryWrapper.capture(e);
                    }
                    Log.i(TAG, "AdPlayDialog:  error: " + e.getMessage());
                    Log.println(Log.INFO, TAG, response);
                    Log.i(TAG, "AdPlayDialog:  error: " + response);
                    if (delay != null) {
                        if (vast == null) {
                            delay.onError(-2, new Message(new Message.Error(e.getMessage())));
                        } else delay.onError(1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int error_code, Message message) {
                // Transport errors are forwarded unchanged, so a 3xx code reaches AdStarter, which
                // does not advance on it.
                if (delay != null) delay.onError(error_code, message);
            }
        });
    }

}
