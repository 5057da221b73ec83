package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.R;
import ag.a24h.api.Language;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.databinding.FragmentSettingsItemBinding;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Third settings column: the languages that one audio or subtitle slot (a SettingsMenu row of the
 * property column) can take. It gets the keys after "next_items"; a click stores the language in
 * the slot, Left or Back hands the keys back with "return_property".
 */
public class SettingsItemFragment extends Base24hFragment {
    protected static final String TAG = "SettingsItemFragment";

    protected FragmentSettingsItemBinding binding;
    protected VerticalGrid verticalGrid;
    protected SettingsMenu menu;
    protected Language.AudioLanguage[] items = new Language.AudioLanguage[0];
    protected String page = "";
    /**
     * True while this column owns the D-pad.
     */
    protected boolean isFocus = false;

    public SettingsItemFragment() {
        // The list exists from the start, so setData can fill it before the views are made.
        verticalGrid = new VerticalGrid();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSettingsItemBinding.inflate(inflater, container, false);
        mMainView = binding.getRoot();
        binding.propertyFocus.setAlpha(0);
        init();
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No layout holds the list, so it is put into item_content here; after a restore the
        // child manager already has it.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.item_content);
        if (restored instanceof VerticalGrid)
            verticalGrid = (VerticalGrid) restored;
        else
            getChildFragmentManager().beginTransaction().add(R.id.item_content, verticalGrid).commitNowAllowingStateLoss();
        setup();
    }

    protected void setup() {
        verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (itemViewHolder == null || itemViewHolder.view == null)
                return;
            // The marker follows the selected row.
            binding.propertyFocus.getLayoutParams().height = itemViewHolder.view.getHeight() > 0 ?
                    itemViewHolder.view.getHeight() : binding.propertyFocus.getLayoutParams().height;
            binding.propertyFocus.requestLayout();
            int[] itemAt = new int[2];
            int[] contentAt = new int[2];
            itemViewHolder.view.getLocationInWindow(itemAt);
            binding.itemContent.getLocationInWindow(contentAt);
            binding.propertyFocus.animate().translationY(itemAt[1] - contentAt[1]).setDuration(200).start();
            if (isFocus && item instanceof DataObject && page.equals(Metrics.getCurrentPage()))
                Metrics.event("focus_item", ((DataObject) item).getId());
        });
        verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (isFocus && item instanceof Language.AudioLanguage)
                select((Language.AudioLanguage) item);
        });
    }

    /**
     * Stores the language in its slot, shows it in the slot's row and redraws both columns.
     */
    protected void select(Language.AudioLanguage language) {
        Log.i(TAG, "select: " + language.getId());
        if (page.equals(Metrics.getCurrentPage()))
            Metrics.event("click_item", language.getId());
        language.select();
        if (menu != null)
            menu.setDescription(language.getName());
        ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
        action("update_property_items", menu == null ? 0 : menu.getId());
    }

    /**
     * Shows the languages of the slot; the one stored in the slot is selected.
     */
    public void setData(SettingsMenu menu, Language.AudioLanguage[] items, String page) {
        this.menu = menu;
        this.items = items == null ? new Language.AudioLanguage[0] : items;
        this.page = page == null ? "" : page;
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(this.items);
        verticalGrid.setSelectedPosition(selectedPosition());
    }

    protected int selectedPosition() {
        for (int i = 0; i < items.length; i++)
            if (items[i].isSelect())
                return i;
        return 0;
    }

    @Override
    protected void onEvent(String name, long value, Intent intent) {
        super.onEvent(name, value, intent);
        if ("next_items".equals(name) && items.length > 0 && verticalGrid.getVerticalGridView() != null) {
            isFocus = true;
            if (!page.isEmpty() && !page.equals(Metrics.getCurrentPage()))
                Metrics.pageIndex(page);
            verticalGrid.getVerticalGridView().requestFocus();
            verticalGrid.setSelectedPosition(selectedPosition());
            binding.propertyFocus.animate().alpha(1).setDuration(200).start();
        }
    }

    protected boolean back() {
        isFocus = false;
        binding.propertyFocus.animate().alpha(0).setDuration(200).start();
        action("return_property", menu == null ? 0 : menu.getId());
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && isFocus) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_BACK:
                    result = back();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // This is the last column.
                    result = true;
                    break;
            }
        }
        return result || super.dispatchKeyEvent(event);
    }
}
