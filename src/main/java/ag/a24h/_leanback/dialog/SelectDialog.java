/*
 * Base for list-picker dialogs. A VerticalGrid fragment from the hosting activity shows rows, and
 * a focus frame follows the selected row. Subclasses fill values in initData and react through the
 * focus and select hooks. onCreate inflates viewId and wires the scrim and the list listeners.
 * show refreshes the data and sizes the grid to the number of values. dismiss fades the main view
 * and, after 500 ms, removes the grid fragment and closes the dialog. The cancel flag records
 * whether the dialog was closed through cancel().
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class SelectDialog extends EventDialog {
    private static final String TAG = "SelectDialog";

    /**
     * Set only by cancel() and never cleared, so once an instance has been cancelled, getCancel()
     * keeps returning true.
     */
    private boolean cancel = false;

    public boolean getCancel() {
        return cancel;
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    public SelectDialog(EventsHandler activity) {
        super(activity, R.style.main_menu_dialog);
    }

    protected VerticalGrid valueList;
    protected FrameLayout listFocus;

    /**
     * Filled by subclasses in initData; its size sets the grid height in show.
     */
    protected final ArrayList<Name> values = new ArrayList<>();

    /**
     * Subclasses may change this before onCreate to use another layout.
     */
    protected int viewId = R.layout.dialog_player_more;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation throws, a leftover valueList fragment in the activity is removed and
        // inflation is tried once more. A second failure is not caught.
        try {
            setContentView(viewId);
        } catch (IllegalArgumentException | InflateException e) {
            e.printStackTrace();
            if ((valueList = (VerticalGrid) ((FragmentActivity) activity)
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.valueList)) != null) {
                ((FragmentActivity) activity)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .remove(valueList)
                        .commitAllowingStateLoss();

            }
            setContentView(viewId);
        }

        View scrim = findViewById(R.id.scrim);
        if (scrim != null) {
            scrim.setOnClickListener(view -> cancel());
        }
        Log.i(TAG, "Create");
        valueList = (VerticalGrid) ((FragmentActivity) activity)
                .getSupportFragmentManager()
                .findFragmentById(R.id.valueList);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.PlayDialogAnimation);
        }

        listFocus = findViewById(R.id.list_focus);

        setup();
        // On the first show, initData runs twice: once in show and again here inside super.show().
        // An override that adds to values without clearing it first would add every item twice.
        initData();

    }

    protected void initData() {

    }

    /**
     * Row height in unscaled units used to size the grid, so 4 values give scaleVal(240).
     */
    protected int height = 60;

    protected void setup() {
        if (valueList != null) {
            valueList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (itemViewHolder != null) {
                    DataObject obj = (DataObject) item;
                    // The frame offset uses the adapter position of the item's id times the row
                    // view's real pixel height. For example, position 2 with 90 px rows gives 180.
                    // This local height hides the field.
                    int pos = ((DataObjectAdapter) valueList.getAdapter()).getPosition(obj.getId());
                    int height = itemViewHolder.view.getLayoutParams().height;
                    listFocus.animate().translationY(pos * height);
                    focus(obj);
                }
            });

            valueList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    select((Name) item);
                }
            });
        }
    }

    protected void focus(DataObject obj){

    }

    protected void select(Name obj){

    }

    @Override
    public void show() {
        initData();
        try {
            super.show();
            if (valueList != null) {
                valueList.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(values.size() * height);
            }
        } catch (IllegalArgumentException | InflateException | WindowManager.BadTokenException | LinkageError e) {
            e.printStackTrace();
            EventsActivity event = (EventsActivity) getActivity().getActivity();
            if (event != null) {
                valueList = (VerticalGrid) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.valueList);
                Log.i(TAG, "valueList: " + valueList);
                if (valueList != null) {
                    event.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(valueList)
                            .commitAllowingStateLoss();
                }

            }
        }
    }

    @Override
    public void dismiss() {
        Log.i(TAG, "dismiss");
        EventsActivity event = (EventsActivity) getActivity().getActivity();
        // The fragment is removed after 500 ms, the same length as the fade below. A
        // NullPointerException from the removal is printed and ignored.
        new Handler().postDelayed(() -> {
            if (event != null) {
                try {
                    event.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(valueList)
                            .commitAllowingStateLoss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        Log.i(TAG, "R.id.main1");
        if (findViewById(R.id.main1) != null) {
            findViewById(R.id.main1).animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();
        }
        Log.i(TAG, "Handler().postDelayed");
        // The window closes after the same 500 ms, once the main view has faded out.
        new Handler().postDelayed(() -> {
            super.dismiss();
        }, 500);
    }

}
