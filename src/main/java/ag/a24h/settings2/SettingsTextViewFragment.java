/*
 * Downloads plain text from the "url" argument and shows it in a scroll view, with an OK button
 * that closes the host activity. On non-mobile builds the text starts scrolling itself after five
 * seconds, and D-pad up and down change or stop the direction. scrollText and dispatchKeyEvent
 * share the dx, scrollOffset and mHandler fields, and onDestroyView cancels any pending step.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsTextViewFragment extends Base24hFragment {
    private static final String TAG = "SettingsTextViewFragment";

    private TextView mTextAgreement;
    private ScrollView scrollContainer;

    /**
     * Tracked here because scrollTo takes an absolute position; the value is the current vertical
     * offset in pixels.
     */
    private int scrollOffset = 0;
    String url = null;

    /**
     * Direction of travel: 1 is down, -1 is up and 0 is stopped. Starting at 1 makes the first
     * delayed step scroll down.
     */
    private int dx = 1;
    /**
     * Only scrollText is posted on this handler, so clearing all of its messages cancels any
     * pending scroll step.
     */
    private final Handler mHandler = new Handler();
    public SettingsTextViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings_text_view, container, false);
        init();

        scrollContainer = mMainView.findViewById(R.id.scrollContainer);

        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        if (url == null || url.isEmpty()) {
            url = "";
            if (Users.network != null) {
            }
        }
        Log.i(TAG, "url:" + url);
        mTextAgreement = mMainView.findViewById(R.id.agreements);

        // With no url, no request is made and the text view keeps its layout text.
        if (url != null && !url.isEmpty()) {
            HTTPTransport transport = new HTTPTransport();
            transport.get(url, true, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    String text;
                    // Text that uses bare carriage returns for line breaks gets a newline after
                    // each one. For example, "a\rb\rc" splits into 3 parts on \r but 1 on \n, so
                    // it becomes "a\r\nb\r\nc".
                    if (json.split("\r").length > json.split("\n").length) {
                        text = json.replace("\r", "\r\n");
                    } else
                        text = json;
                    text = text.trim();
                    mTextAgreement.setText(text);
                }

                @Override
                public void onError(int error, Message msg) {
                    // The error message is shown only when the whole chain is present; otherwise
                    // the text stays unchanged.
                    if (msg != null && msg.error != null && msg.error.message != null)
                        mTextAgreement.setText(msg.error.message);
                }
            });

        }

        // если тв устройство запускаем программу прокрутки
        if (!WinTools.getContext().getResources().getBoolean(R.bool.is_mobile))
            mHandler.postDelayed(this::scrollText, 5000);

        mMainView.findViewById(R.id.settings_ok).setOnClickListener((v) -> {
            Metrics.event("click_ok", 0L);
            if (getActivity() != null)
                getActivity().finish();
        });

        mMainView.findViewById(R.id.settings_ok).requestFocus();
        return mMainView;
    }

    /**
     * Автопрокрутка текста
     */
    private void scrollText() {
        // Moves one pixel per step and stops once the container cannot scroll further down.
        if (dx > 0) {
            if (scrollContainer.canScrollVertically(1))
                scrollContainer.scrollTo(0, ++scrollOffset);
            else dx = 0;
        }
        if (dx < 0) {
            // Clamps the offset at 0, and reaching the top stops the movement.
            if (--scrollOffset < 0) scrollOffset = 0;
            scrollContainer.scrollTo(0, scrollOffset);
            if (scrollOffset == 0) dx = 0;
        }
        // Schedules the next one-pixel step 50 ms later while moving; once dx is 0 the chain ends.
        if (dx != 0) mHandler.postDelayed(this::scrollText, 50);
    }

    @Override
    public void onDestroyView() {
        // Stops pending steps once the view is gone, since scrollText works on scrollContainer.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean run = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // UP while scrolling down only stops the movement; UP while stopped or already
                // going up scrolls up. So when moving down, the first press stops and the second
                // reverses.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) dx = 0;
                    else dx = -1;
                    run = true;
                    // Removing the pending step before calling scrollText directly keeps a single
                    // chain running; otherwise two chains would double the speed.
                    mHandler.removeCallbacksAndMessages(null);
                    scrollText();
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx<0) dx = 0;
                    else dx = 1;
                    run = true;
                    mHandler.removeCallbacksAndMessages(null);
                    scrollText();
                    break;
            }
        }
        // Key-downs for up and down are consumed here; every other key goes to the base handling.
        return run ? true : super.dispatchKeyEvent(event);
    }
}
