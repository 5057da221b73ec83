package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.common.Base24hFragment;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the fragments that play one ad media file in an activity (AdVideoFragment). It holds the
 * file and the offer from the arguments newInstance put there, drives the skip counter (time_view
 * with the bg_skip bar behind it) and the payment button from the ad events, and leaves the
 * playback itself to the subclass.
 */
public abstract class AdPlayerFragment extends Base24hFragment {
    private static final String TAG = "AdPlayerFragment";

    protected XMLVastModels.MediaFile mediaFile;
    protected QuickPackets[] quickPackets;
    protected boolean allowDisable;

    /**
     * ms, 0 until the player knows it.
     */
    protected long duration = 0;

    protected View bgSkip;
    protected View payment;
    protected TextView timeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mediaFile = (XMLVastModels.MediaFile) arguments.getSerializable("ad_url");
            quickPackets = (QuickPackets[]) arguments.getSerializable("ad_quick_packets");
            allowDisable = arguments.getBoolean("allowDisable");
        }
    }

    /**
     * Finds the controls in mMainView and wires them; the payment button is offered only when the
     * ad may be turned off by paying.
     */
    protected void initControls() {
        if (mMainView == null) return;
        payment = mMainView.findViewById(R.id.payment);
        timeView = mMainView.findViewById(R.id.time_view);
        bgSkip = mMainView.findViewById(R.id.bg_skip);
        timeView.setOnClickListener(v -> clickTime());
        payment.setOnClickListener(v -> clickPayment());
        payment.setVisibility(allowDisable ? View.VISIBLE : View.GONE);
        payment.setFocusable(allowDisable);
    }

    /**
     * Takes the payment button away, so only the skip counter is left.
     */
    protected void disableControls() {
        if (payment == null) return;
        if (payment.isFocused() && timeView != null)
            timeView.requestFocus();
        payment.setVisibility(View.GONE);
        payment.setFocusable(false);
    }

    public void setAllowDisable(boolean allowDisable) {
        this.allowDisable = allowDisable;
    }

    protected void showQuickPackets() {
        if (payment instanceof TextView)
            ((TextView) payment).setText(R.string.adv_payment);
    }

    protected void clickTime() {
        action("ad_click", 0);
    }

    protected void clickPayment() {
        action("ad_payment", 0);
    }

    abstract void play();

    abstract void resume();

    abstract void pause();

    abstract void stop();

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "ad_stop":
                stop();
                break;
            case "ad_pause":
                pause();
                break;
            case "ad_resume":
                resume();
                break;
            case "allow_disable":
                setAllowDisable(value == 1);
                break;
            case "ad_skip_time_lost":
                // ms until the ad can be skipped, shown in whole seconds
                if (timeView != null)
                    timeView.setText(TimeFunc.time2String(Math.round(value / 1000f)));
                break;
            case "ad_skip":
                if (timeView != null)
                    timeView.setText(R.string.adv_skip_all);
                moveSkipBar(value);
                break;
            case "ad_till_skip_percent":
            case "ad_till_end_percent":
                moveSkipBar(value);
                break;
        }
    }

    /**
     * The bar behind the counter slides in from -150 (0 %) to 0 (100 %).
     */
    private void moveSkipBar(long percent) {
        Log.i(TAG, "skip bar: " + percent);
        if (bgSkip != null)
            bgSkip.setTranslationX(GlobalVar.scaleVal(150f * percent / 100f - 150f));
    }
}
