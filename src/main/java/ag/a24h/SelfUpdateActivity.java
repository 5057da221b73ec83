package ag.a24h;

import ag.a24h.Managers.UpdateManager;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The self-update screen of the older settings. It asks the server for the current version
 * (UpdateManager.check), offers the update, downloads the APK (App.update) and hands it to the
 * package installer through the app's FileProvider. Storage permission is asked first; when it is
 * granted the update goes on. Coming back from the installer (action CONTINUE_UPDATE) starts the
 * installer again with the file already downloaded. The screen closes when the user declines or
 * when no update can be loaded.
 */
public class SelfUpdateActivity extends EventsActivity {
    private static final String TAG = SelfUpdateActivity.class.getSimpleName();

    protected TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(ActivityResult.none.index());
        Metrics.pageIndex("self_update");
        setContentView(createView());
        UpdateManager.check("settings_update", this, false, this::close);
    }

    protected View createView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.background_base));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(content, new FrameLayout.LayoutParams(GlobalVar.scaleVal(720),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView title = new TextView(this);
        title.setText(R.string.updateApp);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(32));
        title.setTextColor(getResources().getColor(R.color.dialog_title_color));
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        status = new TextView(this);
        status.setText(getString(R.string.settings_support_update));
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
        status.setTextColor(getResources().getColor(R.color.focusing_label_focus));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, GlobalVar.scaleVal(16), 0, GlobalVar.scaleVal(32));
        content.addView(status);

        content.addView(new ProgressBar(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // App.onComplete marks this screen when it has started the installer.
        if (getIntent() != null && "CONTINUE_UPDATE".equals(getIntent().getAction())) {
            getIntent().setAction("");
            Log.i(TAG, "continue update");
            UpdateManager.restart(this, this::close);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UpdateManager.UPDATE_CODE)
            UpdateManager.onRequestPermissionsResult(permissions, grantResults, this, this::close);
    }

    protected void close() {
        Log.i(TAG, "close");
        finish();
    }
}
