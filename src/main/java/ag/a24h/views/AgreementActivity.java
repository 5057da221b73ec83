/*
 * Shows an agreement text loaded from a URL and lets the user accept it or leave. The URL comes
 * from the "url" extra, falling back to Users.network.agreement, or to an empty string, which
 * skips loading. OK, or a failed load, calls next, which returns the login_next result and
 * finishes; Back asks WinTools.exitConfirm("login"). Five seconds after creation the text starts
 * scrolling down, and D-pad up and down change the shared dx direction that scrollText follows.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementActivity extends EventsActivity {

    private TextView mTextAgreement;
    private ScrollView scrollContainer;

    /**
     * Tracked here rather than read from the container, so it must change in step with every
     * scrollTo call.
     */
    private int scrollOffset = 0;
    /**
     * Starts at 1 so the first delayed call scrolls downward.
     */
    private int dx = 1;

    private final Handler scrollHandler = new Handler();
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending post before a new one is
     * made.
     */
    private final Runnable scrollRunnable = this::scrollText;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_agreement );

        Metrics.pageIndex("agreement");

        String url = getIntent().getStringExtra("url");
        Log.i( TAG, "url:" + url );
        if ( url == null ) {
            if ( Users.network == null ) {
                url = "";
            } else {
                url = Users.network.agreement;
            }
        }

        mTextAgreement = findViewById(R.id.agreements);
        scrollContainer = findViewById(R.id.scrollContainer );

        String title = getIntent().getStringExtra("title");
        if ( title == null ) title = getString( R.string.settings_support_agreement );

        ((TextView)findViewById(R.id.mainTitle)).setText( title );

        // An empty URL sends no request and leaves the layout's default text in place.
        if ( ! url.isEmpty() ) {
            new HTTPTransport().get(url, true, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {

                    // More pieces when split on "\r" than on "\n" is taken to mean CR-only line
                    // endings. For "a\rb\rc" the counts are 3 and 1, so each "\r" becomes "\r\n";
                    // for "a\r\nb" both are 2 and the text is unchanged.
                    int countrn = data.split("\r").length;
                    int countn = data.split("\n").length;

                    if ( countrn > countn ){
                        data = data.replace("\r", "\r\n");
                    }

                    // Pads the text with one blank line above and two below.
                    String text = "\r\n" + data + "\r\n\r\n";
                    mTextAgreement.setText( text );
                }

                @Override
                public void onError(int code, Message message) {
                    // A failed load behaves like pressing OK.
                    next();
                }
            });
        }

        findViewById( R.id.btnBack ).setOnClickListener(view -> WinTools.exitConfirm( "login" ));
        findViewById( R.id.btnOk ).setOnClickListener( view -> next() );

        scrollHandler.postDelayed(scrollRunnable,  5000 );
    }
    private void next(){

        Metrics.event("next", 0 );
        Intent output = new Intent();
        setResult( ActivityResult.login_next.index(), output );

        finish();
    }

    /**
     * dx is the direction: 1 scrolls down, -1 scrolls up, 0 stops. Each call moves one pixel and
     * schedules the next call 50 ms later only while dx is not 0. scrollOffset is a pixel offset.
     */
    private void scrollText(){

        if ( scrollContainer == null ) return;

        // Key presses also call scrollText directly, so any pending post is removed first to keep
        // at most one scheduled call.
        scrollHandler.removeCallbacks(scrollRunnable);

        if ( dx > 0 ) {
            // Downward scrolling stops once the container cannot scroll any further down.
            if ( this.scrollContainer.canScrollVertically( 1 ) ){
                this.scrollOffset++;
                this.scrollContainer.scrollTo( 0, this.scrollOffset );
            } else {
                dx = 0;
            }
        }

        if ( dx < 0 ) {
            this.scrollOffset--;
            // Upward scrolling clamps the offset at 0 and stops once the top is reached.
            if ( this.scrollOffset < 0 ) this.scrollOffset = 0;
            this.scrollContainer.scrollTo( 0, this.scrollOffset );
            if ( this.scrollOffset == 0 ) dx = 0;
        }

        if ( dx != 0 ) {
            scrollHandler.postDelayed(scrollRunnable, 50);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean ret = false;

        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch ( event.getKeyCode() ) {
                // Up while scrolling down stops; otherwise it scrolls up. For example dx 1 becomes
                // 0, while 0 or -1 becomes -1. scrollText then applies the step at once.
                case KeyEvent.KEYCODE_DPAD_UP:
                    ret = true;
                    if ( dx > 0 ){
                        dx = 0;
                    } else {
                        dx = -1;
                    }
                    scrollText();
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ret = true;
                    // Down mirrors Up: dx -1 becomes 0, while 0 or 1 becomes 1.
                    if ( dx < 0 ){
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    break;

            }
        }

        // Up and Down presses are consumed here and never reach the superclass; every other key is
        // passed on.
        if ( ret || super.dispatchKeyEvent( event )){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus returns to the Back button each time the activity resumes.
        findViewById( R.id.btnBack ).requestFocus();
    }
}
