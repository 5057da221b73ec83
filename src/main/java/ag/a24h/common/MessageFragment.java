/*
 * Builds a hidden text line pinned to the bottom of the fragment and routes the alert actions from
 * onEvent to show or hide. show records which id is on screen, sets the shared static errorApi
 * flag and restarts a ten-second auto-hide. hide acts only for the shown id or for id 0. The flag
 * is shared by all instances.
 */
package ag.a24h.common;

import ag.a24h.api.Message;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The error/info line of an activity (R.id.messageFragment). It shows the text of the Message sent
 * with "showAlertError" / "showAlertInfo" (GlobalVar.error / info) and hides it on "hideAlertError"
 * with the same id (GlobalVar.hideError) or after a while. Ids name the source: 1 network,
 * 2 API, 3 playback, 4 user action.
 */
public class MessageFragment extends Base24hFragment {
    private static final String TAG = MessageFragment.class.getSimpleName();
    /**
     * errorApi becomes true only when a message arrives with this id.
     */
    private static final long ERROR_API = 2;
    /**
     * Milliseconds a line stays up (10 s); each new show restarts the count.
     */
    private static final int SHOW_TIME = 10000;

    /**
     * True while an API error (id 2) is on screen, so a later successful request can clear it.
     */
    private static volatile boolean errorApi = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passes 0, so the timer hides the line whatever id it shows.
     */
    private final Runnable autoHide = () -> hide(0);
    private TextView messageText;
    /**
     * -1 means nothing is shown; hide returns early on any negative value.
     */
    private long currentId = -1;

    public static boolean isErrorApi() {
        return errorApi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageText = new TextView(inflater.getContext());
        messageText.setTextColor(Color.WHITE);
        messageText.setBackgroundColor(0xCC202020);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(18));
        int padding = GlobalVar.scaleVal(12);
        messageText.setPadding(padding * 2, padding, padding * 2, padding);
        messageText.setGravity(Gravity.CENTER);
        messageText.setVisibility(View.GONE);
        frame.addView(messageText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mMainView = frame;
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(autoHide);
        // Clears the static flag only when this fragment shows the API error; otherwise it belongs
        // to another fragment's line.
        if (currentId == ERROR_API)
            errorApi = false;
        currentId = -1;
        messageText = null;
        super.onDestroyView();
    }

    @Override
    protected void onEvent(String name, long value, Intent intent) {
        super.onEvent(name, value, intent);
        switch (name) {
            case "showAlertError":
            case "showAlertInfo": {
                // A null intent, or an extra that is not a Message, shows nothing.
                Object obj = intent == null ? null : intent.getSerializableExtra("obj");
                if (obj instanceof Message)
                    show(value, ((Message) obj).getMessage());
                break;
            }
            case "hideAlertError":
                hide(value);
                break;
        }
    }

    private void show(long id, String text) {
        // Before onCreateView and after onDestroyView there is no view; empty text is ignored, so
        // the earlier line stays.
        if (messageText == null || text == null || text.isEmpty())
            return;
        Log.i(TAG, "show: " + id + " " + text);
        currentId = id;
        // Any other id replaces an API error on screen, so the flag drops to false.
        errorApi = id == ERROR_API;
        messageText.setText(text);
        messageText.setVisibility(View.VISIBLE);
        if (mMainView != null)
            mMainView.bringToFront();
        // Removing before posting restarts the timer: lines shown at 0 s and 8 s hide at 18 s.
        handler.removeCallbacks(autoHide);
        handler.postDelayed(autoHide, SHOW_TIME);
    }

    /**
     * Hides the line when it shows id; id 0 hides whatever is shown.
     */
    private void hide(long id) {
        // With currentId 3, hide(2) does nothing, while hide(3) or hide(0) hides the line.
        if (currentId < 0 || (id != 0 && id != currentId))
            return;
        handler.removeCallbacks(autoHide);
        currentId = -1;
        errorApi = false;
        if (messageText != null)
            messageText.setVisibility(View.GONE);
    }
}
