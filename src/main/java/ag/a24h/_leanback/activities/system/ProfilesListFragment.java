package ag.a24h._leanback.activities.system;

import ag.a24h._leanback.presenters.cards.ProfilesPresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * The row of profile avatars on the profile screen (ProfilesFragment). The selected avatar stays
 * in the middle, under the screen's focus ring. Selecting a profile sends "profiles_focus",
 * clicking it "profiles_select"; a long press is reported by the avatar card itself.
 */
public class ProfilesListFragment extends Base24hFragment {
    private static final String TAG = ProfilesListFragment.class.getSimpleName();

    protected HorizontalGridView gridView;
    protected final ArrayObjectAdapter adapter;

    public ProfilesListFragment() {
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(Profiles.class, new ProfilesPresenter());
        selector.addClassPresenter(WidthEmpty.class, new WidthEmptyPresenter());
        adapter = new ArrayObjectAdapter(selector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new HorizontalGridView(inflater.getContext());
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setHorizontalSpacing(GlobalVar.scaleVal(40));
        gridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_NO_EDGE);
        gridView.setWindowAlignmentOffset(0);
        gridView.setWindowAlignmentOffsetPercent(50f);
        gridView.setItemAlignmentOffsetPercent(50f);
        gridView.setItemAnimator(null);
        mMainView = gridView;

        ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(adapter);
        FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
        bridgeAdapter.setAdapterListener(new ItemBridgeAdapter.AdapterListener() {
            @Override
            public void onBind(ItemBridgeAdapter.ViewHolder viewHolder) {
                Object item = viewHolder.getItem();
                viewHolder.itemView.setOnClickListener(item instanceof Profiles ? v -> {
                    Profiles profile = (Profiles) item;
                    action("profiles_select", profile.getId(), profile);
                } : null);
            }
        });
        gridView.setAdapter(bridgeAdapter);
        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                Object item = position >= 0 && position < adapter.size() ? adapter.get(position) : null;
                if (item instanceof Profiles) {
                    Profiles profile = (Profiles) item;
                    action("profiles_focus", profile.getId(), profile);
                }
            }
        });
        init();
        return mMainView;
    }

    /**
     * Shows these items: the profiles, the "add" entry and a trailing spacer.
     */
    public void setData(DataObject[] data) {
        Log.i(TAG, "setData: " + data.length);
        adapter.setItems(Arrays.asList(data), null);
    }

    /**
     * Selects the item at once. Focus is moved to the list only when nothing on the screen has it,
     * so a focused settings button keeps it.
     */
    public void setSelectedPosition(int position) {
        if (gridView == null)
            return;
        gridView.setSelectedPosition(position);
        if (getActivity() != null && getActivity().getCurrentFocus() == null)
            gridView.requestFocus();
    }

    /**
     * Gives the list the focus back, on the selected avatar.
     */
    public void focusProfile() {
        if (gridView != null)
            gridView.requestFocus();
    }
}
