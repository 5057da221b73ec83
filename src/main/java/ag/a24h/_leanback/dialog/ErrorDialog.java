/*
 * A full-window network error dialog whose actions, taken from the network_error_action string
 * array, appear in a ButtonsScrollList fragment. Items with ids 0, 1 and 2 act as retry, Wi-Fi
 * settings and exit. onCreate saves the current Metrics page and switches it to connect_error;
 * dismiss removes the list fragment and switches the page back. A focus frame slides to the
 * selected item, and focus on the first item is retried until its view holder exists. Returning
 * from the settings screen, seen as on_activity_result, sets the page back to connect_error.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.content.ButtonsScrollList;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

public class ErrorDialog extends EventDialog {
    private static final String TAG = ErrorDialog.class.getSimpleName();
    private String page;
    protected ImageView icon;
    protected FrameLayout focus;

    public ErrorDialog(EventsHandler handler) {
        super(handler);
    }

    protected ButtonsScrollList buttonsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error);
        Log.i(TAG, "onCreate:");
        // The previous page is taken before pageIndex changes it, so dismiss can go back to it.
        page = Metrics.getCurrentPage();
        Metrics.pageIndex("connect_error");

        if (getWindow() != null) {

            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        buttonsList = (ButtonsScrollList)((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.buttonList);
        icon = findViewById(R.id.error_icon);
        focus = findViewById(R.id.focus);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The icon is drawn on a software layer so the paint's shadow can show. The shadow is set
        // only from API 26, where Color.argb accepts float components.
        icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            paint.setShadowLayer(5.0f, 0.0f, 5.0f,
                    Color.argb(0.25f, 0, 0, 0));
            icon.setLayerPaint(paint);
        }
        Name[] names = Name.fromStrings(this.getContext().getResources().getStringArray(R.array.network_error_action));
        ((DataObjectAdapter)buttonsList.getAdapter()).setData(names);
        // Fixes the scaled list box to 408 by 183 and centers it horizontally.
        FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) buttonsList.getVerticalGridView().getLayoutParams();
        frameParam.height = GlobalVar.scaleVal(183);
        frameParam.width = GlobalVar.scaleVal(408);
        frameParam.gravity = Gravity.CENTER_HORIZONTAL;
        buttonsList.getVerticalGridView().setLayoutParams(frameParam);
        setup();
        focus(0);
    }


    // Retries focusing the first button until its view holder is available
    protected void focus(int n) {
        // n counts attempts: up to 100 tries 10 ms apart, about 1 s in total. Retrying stops early
        // once the first item has or takes focus, and gives up silently after that.
        if (n < 100) {
            if (buttonsList != null) {
                RecyclerView.ViewHolder vh = buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0);
                if (vh != null && (vh.itemView.isFocused() || vh.itemView.requestFocus()))
                    return;
            }
            new Handler().postDelayed(() -> focus(n + 1) ,10);
        }
    }
    protected void setup() {
        if (this.buttonsList != null) {
            this.buttonsList.setOnItemViewSelectedListener(
                    (host, item, rowHolder, row) -> {
                        if (item instanceof Name) {
                            Name button = (Name) item;
                            // The frame moves 53 scaled units per item id; for example, id 2 moves
                            // it to scaleVal(106).
                            focus.animate()
                                    .translationY(GlobalVar.scaleVal(button.getId() * 53))
                                    .setDuration(300).start();
                            // Focus events are reported only while connect_error is the current
                            // page, not while the settings screen is tracked.
                            if ("connect_error".equals(Metrics.getCurrentPage()))
                                switch ((int)button.getId()) {
                                    case 0:
                                        Metrics.event("focus_retry");
                                        break;
                                    case 1:
                                        Metrics.event("focus_network");
                                        break;
                                    case 2:
                                        Metrics.event("focus_exit");
                                        break;
                                }
                        }

                    });

            this.buttonsList.setOnItemViewClickedListener(
                    (host, item, rowHolder, row) -> {
                        if (item instanceof Name) {
                            Name button = (Name) item;
                            switch ((int)button.getId()) {
                                case 0:
                                    Metrics.event("click_retry");
                                    dismiss();
                                    break;
                                case 1:
                                    Metrics.event("click_network");
                                    showNetwork();
                                    break;
                                case 2:
                                    Metrics.event("click_finish");
                                    dismiss();
                                    // Finishing is delayed 100 ms after dismiss; the activity then
                                    // ends with the exit_app result code.
                                    new Handler().postDelayed(() -> {
                                        activity.getActivity().setResult(ActivityResult.exit_app.index());
                                        activity.getActivity().finish();
                                    },100);
                                    break;

                            }

                        }

                    });
            this.buttonsList.getVerticalGridView().requestFocus();
        }
    }

    @Override
    protected void onEvent(String key, long index, Intent intent) {
        super.onEvent(key, index, intent);
        switch (key) {
            case "on_activity_result":
                // Only while the dialog is showing is the page switched back to connect_error
                // after returning from settings.
                if (this.isShowing() && !"connect_error".equals(Metrics.getCurrentPage()))
                    Metrics.back("connect_error");
                break;
        }
    }


    private void showNetwork() {
        try {
            Metrics.pageIndex("network_settings");
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            ((Activity) activity).startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // If the settings screen cannot be started, the page switch to network_settings made
            // above is undone.
            if (!"connect_error".equals(Metrics.getCurrentPage()))
                Metrics.back("connect_error");
        }
    }
    @Override
    public void dismiss() {
        try {
            // The list fragment is looked up again and removed from the host activity;
            // commitAllowingStateLoss lets this happen even after the activity saved its state. A
            // missing activity or fragment is only logged, and dismissal continues.
            FragmentManager fm = ((FragmentActivity)this.getActivity()).getSupportFragmentManager();
            this.buttonsList = (ButtonsScrollList) fm.findFragmentById(R.id.buttonList);
            fm.beginTransaction().remove(this.buttonsList).commitAllowingStateLoss();
        } catch (NullPointerException | ClassCastException ex) {
            ex.printStackTrace();
        }
        // page is null if dismiss runs before onCreate, in which case no page is restored.
        if (page != null && !page.equals(Metrics.getCurrentPage()))
            Metrics.back(page);
        super.dismiss();
    }
}
