/*
 * Fragment that stands in as the SDK's overlay while the visible layer is an AdOverlay given
 * through setAdOverlay. Each VastViewOverlay callback is passed on to that AdOverlay and dropped
 * while none is set, so the skip state, countdown and listener are kept only in the AdOverlay.
 * Remote keys are handled here as in AdOverlay: Enter asks the AdOverlay to skip; Back calls the
 * AdOverlay listener's onClose, reports skip_ad and consumes the key; other keys go to the base
 * dispatch.
 */
package ag.a24h._leanback.playback.players.ad;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay;
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayListener;

public class AdOverlayEventFragment extends Base24hFragment implements VastViewOverlay {
    private static final String TAG = "AdOverlayEventFragment";
    /**
     * Receives every forwarded call; it must be set before key events arrive, because
     * dispatchKeyEvent uses it without a null check.
     */
    protected AdOverlay adOverlay;

    public void setAdOverlay(AdOverlay adOverlay) {
        this.adOverlay = adOverlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates its own layout, separate from the one AdOverlay inflates.
        mMainView = inflater.inflate(R.layout.fragment_ad_overlay_event, container, false);
        Log.i(TAG, "onCreateView");
        return mMainView;
    }

    @Override
    public View getView() {
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            Log.i(TAG, ">>keyCode: " + key);
            if (GlobalVar.isEnter(event))
                adOverlay.skip();

            if (GlobalVar.isBack(event)) {
                // The listener is read from the AdOverlay, because setActionListener here stores
                // it only there.
                if (adOverlay.getListener() != null) {
                    adOverlay.getListener().onClose();
                }
                action("skip_ad", 0L);
                return true;
            }
        }

        if (result || super.dispatchKeyEvent(event)) {
            return true;
        } else {
            return false;
        }

    }


    @Override
    public void adLinkText(String s) {
        if (adOverlay != null)
            adOverlay.adLinkText(s);
    }

    @Override
    public void adTitleText(String s) {
        if (adOverlay != null)
            adOverlay.adTitleText(s);
    }

    @Override
    public void canClose(boolean b) {
        if (adOverlay != null)
            adOverlay.canClose(b);
    }

    @Override
    public void canGoto(boolean b) {
        if (adOverlay != null)
            adOverlay.canGoto(b);
    }

    @Override
    public void canSkip(boolean b) {
        Log.i(TAG, "canSkip: " + b);
        if (adOverlay != null)
            adOverlay.canSkip(b);
    }

    @Override
    public void isInteractive(boolean interactive) {
        if (adOverlay != null)
            adOverlay.isInteractive(interactive);
    }

    @Override
    public void isLoading(boolean b) {
        if (adOverlay != null)
            adOverlay.isLoading(b);
    }

    @Override
    public void isPlaying(boolean b) {
        if (adOverlay != null)
            adOverlay.isPlaying(b);
    }

    @Override
    public void setActionListener(VastViewOverlayListener listener) {
        if (adOverlay != null)
            adOverlay.setActionListener(listener);
    }

    @Override
    public void updateCounter(double v, double v1) {
        // Arguments are the current position and then the total, the order AdOverlay.updateCounter
        // uses.
        if (adOverlay != null)
            adOverlay.updateCounter(v, v1);
    }

    @Override
    public void setTuneMenu(boolean b, String s, String s1) {
        if (adOverlay != null)
            adOverlay.setTuneMenu(b, s, s1);
    }
}
