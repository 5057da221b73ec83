package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.databinding.DialogPlayerMoreBinding;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Exit panel of full-screen playback where Back cannot leave the player (OnlyTV, failover and
 * deep-link starts). It slides in from the right over the picture with two choices: stay, which
 * cancels the panel, or leave the application. Back cancels it as well.
 */
public class PlayerMoreDialog extends EventDialog {
    private static final String TAG = "PlayerMoreDialog";

    /**
     * Row pitch of the choices (the height of a name row), in design units.
     */
    private static final int ROW = 60;
    private static final int STAY = 0;
    private static final int EXIT = 1;

    protected DialogPlayerMoreBinding binding;
    protected VerticalGrid valueList;
    /**
     * Player position when the panel was opened, in milliseconds; reported with the choice.
     */
    protected long progress = 0;

    public PlayerMoreDialog(EventsActivity activity) {
        super(activity, R.style.main_menu_dialog);
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DialogPlayerMoreBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        binding.title.setText(R.string.exit_title);

        // The list is a <fragment> of the layout, so it lives in the activity's fragment manager.
        valueList = (VerticalGrid) ((EventsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.valueList);
        setup();
    }

    protected void setup() {
        if (valueList == null)
            return;

        Name[] names = new Name[]{
                new Name(STAY, getContext().getString(R.string.exit_dialog_no)),
                new Name(EXIT, getContext().getString(R.string.exit_dialog_ok))
        };
        ((DataObjectAdapter) valueList.getAdapter()).setData(names);

        if (valueList.getVerticalGridView() != null)
            valueList.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(ROW * names.length);

        valueList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Name) {
                Name name = (Name) item;
                binding.listFocus.animate().translationY(GlobalVar.scaleVal(ROW * name.getId())).setDuration(200).start();
                if ("playback_exit".equals(Metrics.getCurrentPage()))
                    Metrics.event(name.getId() == EXIT ? "focus_exit" : "focus_stay");
            }
        });

        valueList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (!(item instanceof Name))
                return;
            if (((Name) item).getId() == EXIT) {
                Metrics.event("click_exit", progress / 1000);
                dismiss();
                // Leaves after the panel has gone; exitApp restarts instead when exit is not
                // allowed.
                new Handler().postDelayed(WinTools::exitApp, 100);
            } else {
                Metrics.event("click_stay", progress / 1000);
                cancel();
            }
        });
    }

    /**
     * Focus goes to "stay" once the grid has bound its first row.
     */
    protected void focus(int tick) {
        if (tick >= 100 || valueList == null || valueList.getVerticalGridView() == null)
            return;
        RecyclerView.ViewHolder holder = valueList.getVerticalGridView().findViewHolderForAdapterPosition(STAY);
        if (holder != null && (holder.itemView.isFocused() || holder.itemView.requestFocus()))
            return;
        new Handler().postDelayed(() -> focus(tick + 1), 10);
    }

    @Override
    public void show() {
        super.show();
        if (binding != null) {
            binding.dialog.setTranslationX(GlobalVar.scaleVal(480));
            binding.dialog.animate().translationX(0).setDuration(300).start();
            binding.scrim.setAlpha(0f);
            binding.scrim.animate().alpha(1f).setDuration(300).start();
        }
        focus(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            Log.i(TAG, "back");
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        // The list fragment belongs to the activity, so it is removed there; otherwise the next
        // panel would inflate a second fragment with the same id.
        try {
            EventsActivity a = (EventsActivity) activity;
            if (valueList != null && !a.isFinishing()) {
                a.getSupportFragmentManager().beginTransaction()
                        .remove(valueList)
                        .commitAllowingStateLoss();
            }
        } catch (NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }

        valueList = null;
        super.dismiss();
    }
}
