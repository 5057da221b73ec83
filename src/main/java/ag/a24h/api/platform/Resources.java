/*
 * Keeps the platform resource catalogue, made of text dictionaries and overlay icon descriptors,
 * loaded from the platform/resources endpoint in a static field, and answers lookups from it.
 * load() parses the JSON with Gson, replaces the static resources and then calls back.
 * getContentName, purchaseStatus and get read that field and return an empty string or null until
 * something is loaded. overlay() combines get() with a static bitmap cache and a shared
 * AsyncHttpClient: it hides the ImageView for unknown icons, shows cached bitmaps at once, and
 * otherwise downloads, decodes, caches and displays the icon.
 */
package ag.a24h.api.platform;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.TreeMap;

public class Resources extends DataObject {
    private static final String TAG = "Resources";
    /**
     * Most recently parsed catalogue; it is replaced wholesale on each successful load and left as
     * is when parsing fails.
     */
    protected static Resources resources;

    /**
     * Looks up key in the content_type text group; a missing catalogue, texts map, group or key
     * yields an empty string rather than null.
     */
    public static String getContentName(String key) {
        if (resources != null && resources.texts != null) {
            HashMap<String, String> key_name = resources.texts.get("content_type");
            if (key_name != null) {
                String name = key_name.get(key);
                if (name != null)
                    return name;
            }

        }
        return "";
    }

    /**
     * Gson builds this as a TreeMap because of the declared type, so iterating it follows key
     * order.
     */
    @SerializedName("hotfixFTE")
    private TreeMap<String, FullScaleImage> hotfixFTE;

    public TreeMap<String, FullScaleImage> getHotfixFTE() {
        return hotfixFTE;
    }

    public void setHotfixFTE(TreeMap<String, FullScaleImage> hotfixFTE) {
        this.hotfixFTE = hotfixFTE;
    }

    public interface load extends ResponseObject.LoaderResult {
        void onLoad(Resources resources);

    }

    /**
     * Возвращает последний загруженный справочник ресурсов
     */
    public static Resources getResources() {
        return resources;
    }

    /**
     * Текстовые ресурсы
     */
    @SerializedName("texts")
    public HashMap<String, HashMap<String, String>> texts;

    /**
     * Иконки, которые можно отображать поверх картинки
     */
    @SerializedName("overlay_icons")
    public HashMap<String, ImageScale> overlayIcons;

    /**
     * Returns null for a null name, before a load, or when the catalogue has no overlay_icons map
     * or no such entry.
     */
    public static ImageScale get(String name) {
        if (name != null && null != resources && resources.overlayIcons != null)
            return resources.overlayIcons.get(name);
        return null;
    }


    /**
     * Decoded icons keyed by overlay name; nothing ever removes an entry, so each icon is normally
     * downloaded once per process.
     */
    private static HashMap<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * One shared client serves every icon download.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Рисует на картинке overlay
     * @param stateView на какой картинке рисовать
     * @param overlay название значка на картинке
     */
    public static void overlay(final ImageView stateView, final String overlay) {
        // An empty or missing overlay name means no badge, so the view is hidden rather than left
        // showing a previous image.
        if (overlay == null || overlay.isEmpty()) {
            stateView.setVisibility(View.GONE);
            return;
        }

        ImageScale icon = get(overlay);
        if (icon == null) {
            stateView.setVisibility(View.GONE);
            return;
        }

        // The view is made visible before the bitmap is known; on a cache miss it keeps whatever
        // image it had until the download finishes.
        stateView.setVisibility(View.VISIBLE);
        Bitmap bitmap = bitmaps.get(overlay);
        if (bitmap != null) {
            stateView.setImageBitmap(bitmap);
            return;
        }

        // Asks the icon descriptor for a URL sized scaleVal(50) in both dimensions.
        final String img = icon.getUrl(GlobalVar.scaleVal(50), GlobalVar.scaleVal(50));
        Log.i(TAG, "ico: " + img);
        try {
            client.get(WinTools.getContext(), img, null, "image/png", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        // decodeByteArray returns null for undecodable data; that null is then
                        // cached and set, and because a null entry counts as a miss, the next call
                        // downloads the icon again.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                        bitmaps.put(overlay, bitmap);
                        stateView.setImageBitmap(bitmap);
                    } catch (OutOfMemoryError ex) {
                        // Running out of memory while decoding leaves the cache unchanged and the
                        // view as it was.
                        Log.i(TAG, "Preview url: error" + img + " " + ex.getMessage());

                    }
                }

                // A failed icon download is ignored
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        } catch (OutOfMemoryError ex) {
            // If issuing the request itself runs out of memory, the current activity, when there
            // is one, is asked to free memory, and the icon is skipped for this call.
            EventsHandler activity = WinTools.getActivity();
            if (activity != null)
                activity.freeMemory();
        }


    }

    /**
     * Возвращает статус тарифа
     *
     * @param status статус тарифа
     * @return значение статуса
     */
    public static String purchaseStatus(String status) {
        // Same lookup as getContentName but in the purchase_status group; unknown statuses map to
        // an empty string.
        if (resources != null && resources.texts != null) {
            HashMap<String, String> statuses = resources.texts.get("purchase_status");
            if (statuses != null) {
                String name = statuses.get(status);
                if (name != null)
                    return name;
            }
        }
        return "";
    }


    /**
     * Asynchronous load shaped like Configuration.load: code -1 for Gson or linkage failures while
     * parsing, -2 when starting the call throws, and server errors forwarded as received.
     */
    public static void load(final load loaderOne) {

        ResponseObject.LoaderAll loader = new ResponseObject.LoaderAll() {
            @Override
            public void onError(int error, Message mess) {
                if (loaderOne != null)
                    loaderOne.onError(error, mess);
            }

            @Override
            public void onLoad(String json) {
                try {
                    // The static field is set before the callback so the callback can already use
                    // the static lookups.
                    resources = new Gson().fromJson(json, Resources.class);
                    if (loaderOne != null)
                        loaderOne.onLoad(resources);
                } catch (JsonSyntaxException | NoSuchMethodError | NoSuchFieldError ex) {
                    if (loaderOne != null)
                        loaderOne.onError(-1, new Message(new Message.Error(ex.getMessage())));
                }
            }
        };

        try {
            DataSource.call(new String[]{"platform", "resources"}, loader, null, false);
        } catch (NoSuchMethodError | NoSuchFieldError ex) {
            ex.printStackTrace();
            if (loaderOne != null)
                loaderOne.onError(-2, new Message(new Message.Error(ex.getMessage())));
        }


    }
}
