/*
 * Shows a settings page with a single menu entry that opens the promo code dialog. onCreateView
 * inflates the layout, then initMenu builds the entry list with getMenu and wires the
 * VerticalGrid's selection and click listeners. Several paths lead to enterPromoCode: selecting a
 * focused item, a click, a D-pad right press, or the events enter_promo_code, focus_second and
 * focus_item with id 401. When the dialog is dismissed, the fragment raises return_settings and
 * sets disable for 500 ms, and during that time the event-driven paths do not open the dialog
 * again.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h.api.models.interfaces.SettingsSelectMenu;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PromoCodeDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;

//Ввод промокода
public class PromoCodeFragment extends SettingsSecondFragment {


        /**
         * Stays true for 500 ms after the promo code dialog closes. While it is true, onEvent
         * ignores enter_promo_code, focus_item and focus_second, so the return to settings does
         * not reopen the dialog at once. The D-pad right path in dispatchKeyEvent does not read
         * it.
         */
        protected boolean disable = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_promo_code, container, false);

        init();
        initMenu();
        isFocus = true;
        defFocus = true;
        return mMainView;
    }

    protected @Nullable
    DataObject[] settingsMenu;

    /**
     * Returns an empty array when there is no current activity, because the label string is read
     * from an activity. Otherwise it returns one SELECT entry with id 401, the id that onEvent
     * matches for focus_item.
     */
    @Nullable
    protected DataObject[] getMenu() {
        ArrayList<DataObject> list = new ArrayList<DataObject>();
        Activity act = WinTools.CurrentActivity();
        if (act != null) {
            list.add(new SettingsSelectMenu(401, "add_profile", act.getString(R.string.settings_add_promo_code), "", SettingsTypeMenu.MenuType.SELECT));
        }
        return list.toArray(new DataObject[0]);
    }

    protected VerticalGrid verticalGrid;
    protected void initMenu() {
        settingsMenu = getMenu();
        Log.i(TAG, "show_main_loader:dialog");

        // The grid is a child fragment looked up by R.id.menuList. If it is not found, no
        // listeners or data are set.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {

            verticalGrid.setOnItemViewSelectedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                if (item instanceof SettingsTypeMenu) {
                    settingsTypeMenuCurrent = (SettingsTypeMenu)item;
                    // Selection opens the dialog only when the selected item's view holds focus,
                    // so a selection reported without focus does nothing.
                    if (itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused())
                        action("enter_promo_code", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
            });
            verticalGrid.setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                    // A click opens the dialog whichever item was clicked, without checking
                    // disable.
                    enterPromoCode();
            });
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);

            if (verticalGrid.getVerticalGridView() != null) {
                // The height is one 96-unit row per entry plus 4, passed through
                // GlobalVar.scaleVal: one entry gives scaleVal(100) and an empty menu gives
                // scaleVal(4). The grid is then centred vertically, which relies on its layout
                // params being FrameLayout params.
                verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 96 + 4);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);
            }
        }
    }

    protected SettingsTypeMenu settingsTypeMenuCurrent;

        protected void enterPromoCode() {
            // The dialog needs the hosting activity, cast to EventsActivity. The cast throws if
            // the host is another type, and with no activity nothing happens.
            if (getActivity() != null) {
                PromoCodeDialog dialog = new PromoCodeDialog((EventsActivity) getActivity());

                dialog.show();
                // The dismiss listener is attached after show(). On dismiss, disable is set before
                // return_settings is raised, and a Handler on the current thread's looper clears
                // it 500 ms later.
                dialog.setOnDismissListener(dialog2 -> {
                    disable = true;
                    action("return_settings", 0);
                    new Handler().postDelayed(() -> {
                        disable = false;
                    }, 500);
                });
            }
        }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        // Each case opens the dialog only while disable is false; focus_item also needs id 401,
        // the menu entry's id.
        switch (event) {
            case "enter_promo_code":
                if (!disable)
                    enterPromoCode();
                break;
            case "focus_item":
                if (id == 401 && !disable)
                    enterPromoCode();
                break;

            case "focus_second":
                if (!disable)
                    enterPromoCode();
                break;
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {
                // D-pad right opens the dialog and consumes the key; other keys and key-up events
                // go to the base class.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    enterPromoCode();
                    result = true;
                    break;
            }
        return result || super.dispatchKeyEvent(event);
    }

}
