package ag.advertising.unique;

import ag.a24h.api.Advertisement;
import ag.a24h.api.Message;
import ag.advertising.utils.XMLTransport;
import ag.common.tools.WinTools;

import android.util.Log;

import com.loopj.android.http.PersistentCookieStore;

/**
 * Keeps the viewer known to the ad systems. Their cookies (the user id an ad system such as AdFox
 * gives) live in one persistent cookie store that XMLTransport sends with every VAST and tracker
 * request; adInit has the ad systems set them up front.
 */
public class AdFoxUnique {
    private static final String TAG = "AdFoxUnique";
    private static PersistentCookieStore cookieStore;

    /**
     * The store is made on first use and kept in the app's shared preferences across starts.
     */
    public static synchronized PersistentCookieStore getCookieStore() {
        if (cookieStore == null)
            cookieStore = new PersistentCookieStore(WinTools.getContext());
        return cookieStore;
    }

    /**
     * Asks the backend for the ad systems' set-up addresses (ads/ad_init) and calls each one through
     * XMLTransport, which stores the cookies they answer with. Failures are only logged.
     */
    public static void adInit() {
        Advertisement.init(new Advertisement.AdInstructions.Load() {
            @Override
            public void onLoad(Advertisement.AdInstructions adInstructions) {
                if (adInstructions == null || adInstructions.instructions == null) return;
                for (Advertisement.AdInstruction instruction : adInstructions.instructions) {
                    if (instruction == null || instruction.url == null || instruction.url.isEmpty())
                        continue;
                    Log.i(TAG, "adInit: " + instruction.nik);
                    XMLTransport.getInstance().api(UniqueManager.updateUrl(instruction.url), null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "adInit error: " + code);
            }
        });
    }
}
