/*
 * Shows a full-screen playback error with a support line and three action buttons, and turns
 * button focus and clicks into metrics events and app actions. The buttons live in a list fragment
 * owned by the hosting activity's fragment manager, not by the dialog. onCreate fills the views
 * and wires the listeners through setup, then focus(0) keeps retrying until the first button takes
 * focus. onEvent closes the dialog on playback or navigation events sent from elsewhere. dismiss
 * removes the list fragment before the dialog itself closes.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.content.ButtonsScrollList;
import ag.a24h._leanback.dialog.presenter.ButtonPresenter;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

public class PlaybackErrorDialog extends EventDialog {
    private static final String TAG = "ErrorDialog";

    protected ImageView icon;
    protected ButtonsScrollList buttonsList;
    protected FrameLayout focus;
    protected TextView support;
    protected TextView error;

    /**
     * Optional error text. It is read only in onCreate, so it must be set before the first show;
     * if it is null, the layout's own text stays.
     */
    private Name message;
    private String page;

    public PlaybackErrorDialog(EventsHandler activity) {
        super(activity);
    }

    public void setMessage(Name message) {
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_playback_error);

        Log.i(TAG, "onCreate:");

        // The current page is read before pageIndex replaces it with "playback_error". The
        // listeners and onEvent compare the current page against that name.
        page = Metrics.getCurrentPage();
        Metrics.pageIndex("playback_error");

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        // The list is a fragment of the activity, so the EventsHandler must also be a
        // FragmentActivity for this cast to work. A null result here makes the setAdapter call
        // below throw.
        buttonsList = (ButtonsScrollList) ((FragmentActivity) activity)
                .getSupportFragmentManager()
                .findFragmentById(R.id.buttonList);

        icon = findViewById(R.id.error_icon);
        focus = findViewById(R.id.focus);

        support = findViewById(R.id.support);
        error = findViewById(R.id.error);

        // The support text is the resource string formatted with the network's support value.
        support.setText(icon.getResources().getString(R.string.support_playback_error, Users.Network.support()));

        if (message != null) {
            error.setText(message.name);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The click and focus handlers in setup branch on each item's id being 0, 1 or 2.
        Name[] data = Name.fromStrings(
                getContext().getResources().getStringArray(R.array.playback_error_action)
        );

        DataObjectAdapter adapter = new DataObjectAdapter(new ButtonPresenter());
        adapter.setData(data);

        buttonsList.setAdapter(adapter);

        // 159 scaled units is three rows of 53, the same step that setup uses to move the focus
        // frame.
        buttonsList.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(159);

        setup();

        focus(0);
    }

    /**
     * Retries every 10 ms for up to 100 attempts (about one second) until the first row's view
     * holder exists and holds focus. After the 100th attempt it gives up silently. A null list
     * does not stop the retries early.
     */
    protected void focus(int attempt) {
        if (attempt < 100) {
            if (buttonsList != null) {
                RecyclerView.ViewHolder holder = buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0);
                if (holder != null && (holder.itemView.isFocused() || holder.itemView.requestFocus())) {
                    return;
                }
            }

            new Handler().postDelayed(() -> focus(attempt + 1), 10);
        }
    }

    protected void setup() {
        if (buttonsList != null) {
            buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    Name name = (Name) item;
                    // The focus frame moves to id × 53 scaled units, so id 2 lands at 106.
                    focus.animate()
                            .translationY(GlobalVar.scaleVal(name.getId() * 53))
                            .setDuration(300)
                            .start();
                    // Focus metrics are sent only while this dialog's page is current. Selection
                    // changes while another page is recorded are not logged.
                    if ("playback_error".equals(Metrics.getCurrentPage())) {
                        switch ((int) name.getId()) {
                            case 1:
                                Metrics.event("focus_main");
                                break;
                            case 0:
                                Metrics.event("focus_restart");
                                break;
                            case 2:
                                Metrics.event("focus_finish");
                                break;
                        }
                    }
                }
            });

            buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    Name name = (Name) item;
                    switch ((int) name.getId()) {
                        case 0: // перезапустить
                            Metrics.event("click_restart");
                            action("restart_playback_error", 0L);
                            dismiss();
                            break;
                        case 1:
                            Metrics.event("click_main");
                            // allowExit picks between hiding playback and restarting it, both for
                            // this button and for the finish button.
                            if (PlaybackManagerFragment.allowExit) {
                                action("hide_playback", 0L);
                            } else {
                                action("restart_playback", 0L);
                            }
                            dismiss();
                            break;
                        case 2:
                            Metrics.event("click_finish");
                            // Finish closes the dialog first. After 100 ms it sets the exit_app
                            // result and finishes the activity; if exit is not allowed, playback
                            // is restarted instead.
                            dismiss();
                            if (PlaybackManagerFragment.allowExit) {
                                new Handler().postDelayed(() -> {
                                    activity.getActivity()
                                            .setResult(ActivityResult.exit_app.index());
                                    activity.getActivity().finish();
                                }, 100);
                            } else {
                                action("restart_playback", 0L);
                            }
                            break;
                    }
                }
            });
            buttonsList.getVerticalGridView().requestFocus();
        }
    }

    @Override
    protected void onEvent(String actionName, long params, Intent intent) {
        super.onEvent(actionName, params, intent);
        switch (actionName) {
            case "on_activity_result":
                // After returning from another activity with the dialog still showing, the metrics
                // page is set back to playback_error.
                if (isShowing() && !"playback_error".equals(Metrics.getCurrentPage())) {
                    Metrics.back("playback_error");
                }
                break;
            case "hidePreview":
                // A dialog that has been cancelled is not dismissed again here, and no start_play
                // event is sent.
                if (!isCancel()) {
                    Metrics.event("start_play");
                    dismiss();
                }
                break;
            case "start_play":
                dismiss();
                break;
            case "full_screen":
                // Only full_screen with params 0 cancels the dialog; other values leave it open.
                if (params == 0) {
                    cancel();
                }
                break;
            case "open_deeplink":
            case "cancel_error":
                cancel();
                break;
        }
    }

    @Override
    public void dismiss() {
        // The fragment is looked up again instead of using the field, and it is removed with
        // commitAllowingStateLoss. A NullPointerException or ClassCastException during the lookup
        // or removal is printed, so super.dismiss() still runs.
        if (getActivity() != null) {
            try {
                if ((FragmentActivity) getActivity() != null) {
                    FragmentManager fragmentManager = ((FragmentActivity) getActivity())
                            .getSupportFragmentManager();
                    buttonsList = (ButtonsScrollList) fragmentManager.findFragmentById(R.id.buttonList);
                    fragmentManager.beginTransaction()
                            .remove(buttonsList)
                            .commitAllowingStateLoss();
                }
            } catch (NullPointerException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        super.dismiss();
    }
}
