/*
 * Fragment that draws the layer shown over an ad, which the ad SDK drives through the
 * VastViewOverlay callbacks. The SDK hands in a listener via setActionListener; canSkip turns the
 * skip button on, updateCounter rewrites the countdown and slides the progress bar, and
 * isInteractive shows the layer and records a show event. Remote keys come in through
 * dispatchKeyEvent: Enter asks skip() to call the listener's onSkip, and Back calls onClose
 * straight away. newInstance keeps the newest instance in a static field so other code can reach
 * it through getCurrent.
 */
package ag.a24h._leanback.playback.players.ad;

import ag.a24h.R;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;
import ag.system.CalligraphyManger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay;
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayListener;

public class AdOverlay extends Base24hFragment implements VastViewOverlay {
    private static final String TAG = "AdOverlay";
    /**
     * Last instance built by newInstance; each call replaces it and nothing in this class clears
     * it.
     */
    private static AdOverlay current;

    protected FrameLayout progressView;
    protected Button skip;
    protected FrameLayout fakeFocus;
    protected Button payment;

    /**
     * Share of the ad already played, 0 to 100 after rounding; set in updateCounter.
     */
    protected long percent = 0;
    private VastViewOverlayListener listener = null;
    /**
     * Holds the SDK's last canSkip value; skip() does nothing while it is false.
     */
    protected boolean canSkip = false;
    /**
     * Position from the previous updateCounter call, used to place the progress bar one step
     * ahead.
     */
    protected double prevProgress = 0;
    /**
     * Last whole-second countdown written to the button, so the text is rewritten only when the
     * rounded value changes.
     */
    protected long lastTime = 0;

    /**
     * Set to true by isInteractive; no code in this class sets it back.
     */
    public static boolean adShow = false;

    public static AdOverlay getCurrent() {
        return current;
    }

    public static AdOverlay newInstance() {
        current = new AdOverlay();
        return current;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            Log.i(TAG, ">>keyCode: " + key);
            // Enter does not consume the event: after skip() it still goes on to the base dispatch
            // below.
            if (GlobalVar.isEnter(event))
                skip();

            // Back closes the ad through the listener even before skipping is allowed, then
            // reports skip_ad and consumes the key.
            if (GlobalVar.isBack(event)) {
                if (listener != null) {
                    listener.onClose();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_ad_overlay, container, false);
        Log.i(TAG, "Create");
        init();
        skip = mMainView.findViewById(R.id.skip);
        // The button stays disabled until the SDK reports through canSkip that skipping is
        // allowed.
        canSkip = false;
        skip.setEnabled(false);
        skip.setOnClickListener(v -> this.skip());

        fakeFocus = mMainView.findViewById(R.id.fackeFocus);
        progressView = mMainView.findViewById(R.id.ad_progress);
        skip.bringToFront();
        // Focus starts on the fakeFocus view, not on the disabled skip button.
        fakeFocus.requestFocus();
        return mMainView;
    }


    protected void skip() {
        Log.i(TAG, "canSkip: " + canSkip);
        if (canSkip) {
            if (listener != null) {
                // Channel id 0 is sent when no channel is current.
                Metrics.event("valvoro_ad_skip", ChannelList.getCurrent() == null ? 0 : ChannelList.getCurrent().getId());
                listener.onSkip();
            }
            else
                Log.i(TAG, "listener - now ");
        }
    }


    public void update() {
        if(skip != null) {
            skip.setVisibility(View.VISIBLE);
            skip.bringToFront();
            fakeFocus.requestFocus();
        }
    }

    public VastViewOverlayListener getListener() {
        return listener;
    }

    @Override
    public View getView() {
        return mMainView;
    }

    @Override
    public void adLinkText(String text) {
        Log.i(TAG, "adLinkText: " + text);
    }


    @Override
    public void adTitleText(String text) {
        Log.i(TAG, "adTitleText: " + text);
    }

    @Override
    public void canClose(boolean canClose) {
        Log.i(TAG, "canClose: " + canClose);
    }

    @Override
    public void canGoto(boolean canGoto) {
        Log.i(TAG, "canGoto: " + canGoto);
    }

    @Override
    public void canSkip(boolean canSkip) {
        Log.i(TAG, "canSkip: " + canSkip);
        this.canSkip = canSkip;
        // new Handler() binds to the calling thread's Looper, so this callback must come on a
        // thread that has one; focus is asked for now and again 50 ms later.
        new Handler().postDelayed(() -> skip.requestFocus(), 50);
        skip.setEnabled(canSkip);
        skip.requestFocus();
    }


    public void show(){
        if (mMainView != null)
            mMainView.setVisibility(View.VISIBLE);
    }

    public void hide(){
        if (mMainView != null)
            mMainView.setVisibility(View.GONE);
    }

    @Override
    public void isInteractive(boolean isInteractive) {
        Log.i(TAG, "isInteractive: " + isInteractive);
        adShow = true;
        mMainView.setVisibility(View.VISIBLE);
        Metrics.event("interactive", adShow ? 1L : 0L);
        if(adShow) {
            mMainView.requestFocus();
            // The event carries the value from AdValvoroCounter.show() and the channel id as text,
            // "0" when no channel is current.
            Metrics.event("valvoro_ad", AdValvoroCounter.show(), String.valueOf(ChannelList.getCurrent() != null ? ChannelList.getCurrent().getId() : 0));

            new Handler().postDelayed(() -> skip.requestFocus(), 10);
        }
    }

    @Override
    public void isLoading(boolean isLoaded) {
        Log.i(TAG, "isLoading: " + isLoaded);
        // Passes the flag to the host as show_player_loader: 1 when true, 0 when false.
        action("show_player_loader", (isLoaded) ? 1L : 0L);
    }

    @Override
    public void isPlaying(boolean isPlaying) {
        Log.i(TAG, "isPlaying: " + isPlaying);
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach");
    }

    @Override
    public void setActionListener(VastViewOverlayListener listener) {
        Log.i(TAG, "setActionListener: " + listener);
        this.listener = listener;
        // skip is still null if the SDK sets the listener before onCreateView has run.
        if(skip != null) {
            skip.setVisibility(View.VISIBLE);
            skip.bringToFront();
            skip.requestFocus();
        }

    }

    @Override
    public void updateCounter(double current, double total) {
        // Skipped while detached, since getResources needs the fragment to be attached.
        if(getActivity() != null) {
            // For current 15 and total 60 this gives 25.
            percent = Math.round(100.0 * current / total);
            if (canSkip) {
                skip.setText(getResources().getString(R.string.adv_skip_all));
                skip.setTypeface(CalligraphyManger.getFace());
            } else {
                // Remaining seconds until the ad can be skipped
                double s = total - current;
                // For total 30 and current 12.4, s is 17.6 and t is 18, which TimeFunc.time2String
                // formats as the button text.
                long t = Math.round(s);
                if (lastTime != t) {
                    lastTime = t;

                    Log.i(TAG, "Time: " + t);

                    skip.setTypeface(CalligraphyManger.getFaceMono());
                    skip.setText(TimeFunc.time2String((int) t));
                }
            }
            // The target is current plus the step since the last call, scaled to a 1280-wide bar
            // that starts 1280 to the left; for total 30, current 15 and prevProgress 14 it is
            // 16*1280/30-1280, about -597, with setDuration(33).
            progressView.animate().translationX(GlobalVar.scaleVal(Math.round((current + current - prevProgress) * 1280 / total - 1280))).setDuration(Math.round(total * 1.1f)).start();
            prevProgress = current;
        }
    }

    @Override
    public void setTuneMenu(boolean isVisible, String s, String s1) {
        Log.i(TAG, "setTuneMenu: " + isVisible + "  s: " + s + " s1: " + s1);

    }

}
