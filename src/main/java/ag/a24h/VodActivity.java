package ag.a24h;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The video catalog of one menu filter (long extra "filter"), opened from the older main menus.
 * Filters of the older API are now rows or row sets: the filter goes the way of the "filter" deep
 * link, which maps it to its row or row set and shows that in the main activity once the start-up
 * data is loaded. Without a filter, or when not signed in, the main activity opens as it is.
 */
public class VodActivity extends EventsActivity {
    private static final String TAG = VodActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long filter = getIntent().getLongExtra("filter", 0);
        Metrics.pageIndex("vod");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.background_base));
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        Log.i(TAG, "filter: " + filter);
        if (filter == 0) {
            startMain();
            return;
        }
        // The deep link task hands this intent's data on to the main activity.
        getIntent().setData(Uri.parse(getString(R.string.deeplink_scheme) + "://" + getPackageName() + "/filter/" + filter));
        DeepLinkManger.run(getIntent(), this, this::startMain);
    }

    protected void startMain() {
        Intent intent = new Intent(this, ActivityManager.getMainActivity());
        startActivity(intent);
        finish();
    }
}
