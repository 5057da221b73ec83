package ag.a24h;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Opened by a home-screen program of the older launcher links (action PREVIEW, data
 * content://pkg/program/{id}). The program is shown the way the "program" deep link shows it: its
 * content card in the main activity, which this screen starts after the start-up data is loaded.
 * A link that can't be followed (no program id, not signed in) opens the main activity as it is.
 */
public class PreviewActivity extends EventsActivity {
    private static final String TAG = PreviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("preview");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.background_base));
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        Log.i(TAG, "preview: " + getIntent().getData());
        // The program task starts the main activity with this intent's action and data and
        // finishes this one.
        DeepLinkManger.run(getIntent(), this, this::startMain);
    }

    protected void startMain() {
        Intent intent = new Intent(this, ActivityManager.getMainActivity());
        startActivity(intent);
        finish();
    }
}
