/*
 * Shows agreement text downloaded from a URL in a full-screen dialog and scrolls it one pixel per
 * step, driven by the remote's up and down keys. Values given to setUrl, setTitle and setAccepted
 * take effect only if set before the first show, because onCreate reads url, Title and isAccepted.
 * onCreate starts the download through loadText, which also schedules the first scrollText five
 * seconds later. After that, dispatchKeyEvent changes dx and calls scrollText directly. dx is the
 * shared state between them: 1 moves down, -1 moves up and 0 ends the chain of delayed steps.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementDialog extends EventDialog {
    private static final String TAG = AgreementDialog.class.getSimpleName();
    /**
     * Put into the title view by onCreate; it stays empty unless setTitle is called before the
     * first show.
     */
    private String Title = "";
    private String url;
    private ScrollView scrollContainer;
    private TextView mTextAgreement;
    /**
     * Pixel offset that this class tracks itself and hands to scrollTo; scrollText keeps it at
     * zero or above.
     */
    private int scrollOffset = 0;
    protected boolean isAccepted = false;
    /**
     * Prefix of the metrics page name: onCreate registers pref + "_agreement", and the focus
     * listeners compare the current page against the same string.
     */
    protected String pref = "";

    /**
     * Starting at 1 means the first scrollText, five seconds after loading begins, scrolls down on
     * its own without a key press.
     */
    private int dx = 1;
    // Number of pending delayed scroll steps
    protected int pendingScrolls = 0;

    public AgreementDialog(final EventsActivity activity) {
        super(activity);
    }

    /**
     * Sets both the download address and the metrics prefix. onCreate downloads text only when url
     * is non-null and non-empty.
     */
    public void setUrl(final String url, final String pref) {
        this.url = url;
        this.pref = pref;
    }

    public void setTitle(final String title) {
        this.Title = title;
    }

    public void setAccepted(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }

    public void setPref(final String pref) {
        this.pref = pref;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        scrollContainer = findViewById(R.id.scrollContainer);
        mTextAgreement = findViewById(R.id.agreements);
        Metrics.pageIndex(pref + "_agreement");

        final Window window = this.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        findViewById(R.id.settings_button).setOnClickListener(v -> cancel());
        // A click on settings_button logs a success event and closes through dismiss, not cancel,
        // so cancel's metrics are not sent.
        findViewById(R.id.settings_button).setOnClickListener(v -> {
            Metrics.event("success", 0L);
            dismiss();
        });
        Log.i(TAG, "agreement: " + url);
        if (url != null && !url.isEmpty()) {
            loadText();

        }
        ((TextView) findViewById(R.id.title)).setText(Title);

        // With isAccepted, the single close button gives way to a back/accept pair. Back goes
        // through cancel, with its cancel metric and backPage, while accept only dismisses, so an
        // OnCancelListener fires for back alone.
        if (isAccepted) {
            findViewById(R.id.settings_button).setVisibility(View.GONE);
            findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_back).setOnFocusChangeListener((v, hasFocus) -> {
                // Focus is logged only while the metrics page is still this dialog's page, so
                // focus changes after another page was registered are not counted.
                if (hasFocus && (pref + "_agreement").equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_cancel");
                }
            });
            findViewById(R.id.settings_back).setOnClickListener(v -> cancel());
            findViewById(R.id.settings_accept).setOnClickListener(v -> dismiss());
            findViewById(R.id.settings_accept).setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && (pref + "_agreement").equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_accept");
                }
            });
            findViewById(R.id.settings_accept).requestFocus();
        } else {
            findViewById(R.id.buttons).setVisibility(View.GONE);
            findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_button).requestFocus();
        }
    }

    private void loadText() {
        Log.i(TAG, "agreement: " + url);
        new HTTPTransport().get(url, true, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String content) {
                // Eight trailing newlines make the text view taller than the text itself.
                // scrollText's limit, text height minus container height, includes that extra
                // space.
                String  mAgreements = content.trim() + "\n\n\n\n\n\n\n\n";
                mTextAgreement.setText(mAgreements);
            }

            @Override
            public void onError(final int code, final Message message) {
                // Error text appears only when message, message.error and its message are all
                // present; otherwise the view keeps what it held.
                if (message != null && message.error != null && message.error.message != null) {
                    mTextAgreement.setText(message.error.message);
                }
            }
        });
        // The first step is posted five seconds after the request whether or not it has finished.
        // If the text is not yet taller than the container, that step sets dx to 0 and scrolling
        // waits for a key.
        new Handler().postDelayed(this::scrollText, 5000);
    }

    /**
     * Moves the view one pixel per step in direction dx, since scrollOffset is a pixel offset. It
     * repeats every 50 ms while dx is nonzero and the dialog is showing, so
     * 1000 px takes about 50 s.
     */
    private void scrollText() {
        Log.i(TAG, "needScroll: " + pendingScrolls + " LineNumber: " + scrollOffset + " textHeight: " + mTextAgreement.getHeight() + " scroll: " + scrollContainer.getScrollY() + " height: " + scrollContainer.getHeight());
        // Each key press starts another chain of delayed steps. pendingScrolls counts pending
        // posts, and once it passes 5 new steps are dropped, which caps how many chains run at
        // once.
        if (pendingScrolls > 5) return;
        Log.i(TAG, "dx: " + dx);
        // scrim_up shows whenever the offset is above zero. scrim_down shows until the bottom is
        // reached: with text 1200 px tall in an 800 px container, it stays visible until scrollY
        // reaches 400.
        findViewById(R.id.scrim_up).setVisibility(scrollOffset == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.scrim_down).setVisibility(scrollContainer.getScrollY() < mTextAgreement.getHeight() - scrollContainer.getHeight() ? View.VISIBLE : View.GONE);
        if (dx > 0) {
            // The bottom test uses the container's real scroll position, not scrollOffset. Once
            // the bottom is reached, dx becomes 0 and no further step is posted.
            if (scrollContainer.getScrollY() < mTextAgreement.getHeight() - scrollContainer.getHeight()) {
                scrollOffset++;
                scrollContainer.scrollTo(0, scrollOffset);
            } else dx = 0;
        }
        if (dx < 0) {
            scrollOffset--;
            // The offset is clamped at zero, and reaching zero stops upward motion the same way
            // the bottom stops downward motion.
            if (scrollOffset < 0) scrollOffset = 0;
            scrollContainer.scrollTo(0, scrollOffset);
            if (scrollOffset == 0) dx = 0;
        }
        // A step is posted only while moving and showing. pendingScrolls rises only if postDelayed
        // reports the post was queued, and each step lowers it before running.
        if (dx != 0 && isShowing())
            if (new Handler().postDelayed(() -> {
                pendingScrolls--;
                scrollText();
            }, 50) == true)
                pendingScrolls++;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int pressKey = 0;
        // Up while moving down only stops; otherwise it sets upward motion. A repeated up press
        // keeps dx at -1 and starts one more step chain. Down mirrors this.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) {
                        dx = 0;
                    } else {
                        dx = -1;
                    }
                    scrollText();
                    pressKey++;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) {
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    pressKey++;
                    break;
            }
        }
        // Up and down key-downs are consumed here; every other key, and all key-up events, go to
        // the default dispatch.
        return pressKey != 0 || super.dispatchKeyEvent(event);
    }

    @Override
    public void cancel() {
        // Logs the cancel event and steps the metrics page back before the base cancel closes the
        // dialog.
        Metrics.event("cancel", 0L);
        Metrics.backPage();
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
