package ag.a24h._leanback.common;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.EventsHandlerManager;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;
import ag.common.widget.RelativeBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;

/**
 * Leanback rows fragment that joins the activity's events like Base24hFragment: it registers as a
 * frame while attached, receives the broadcast actions in onEvent, and sends actions to the
 * activity or through GlobalVar.
 */
public class AtvFragment extends RowsSupportFragment implements Common, EventsFrame {
    protected final static String TAG = AtvFragment.class.getSimpleName();
    /**
     * Counts the starts of the home page for its metrics; shared by every instance.
     */
    protected static int init_count = 0;
    private static int nKey = 0;
    protected EventsHandler eventsHandler;
    protected final String key;
    /**
     * Set by the subclasses from the view they create.
     */
    protected View mMainView;
    private OnItemViewClickedListener clickedListener;

    public AtvFragment() {
        // The static counter gives each instance a distinct key.
        nKey++;
        key = getId() + "_" + nKey;
        // RowsSupportFragment takes a click listener only before its views exist, while pages set
        // theirs when their views are made: one listener is installed now and forwards clicks.
        super.setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            if (clickedListener != null)
                clickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
        });
    }

    /**
     * Sets the click listener of the items of all rows; may be called at any time.
     */
    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        clickedListener = listener;
    }

    /**
     * The typed form of the selection listener, so listeners get the Row.
     */
    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        super.setOnItemViewSelectedListener(listener);
    }

    @Override
    public View getMainView() {
        return mMainView;
    }

    /**
     * Binds the main layout's base layout, if there is one, to this fragment.
     */
    protected void init() {
        if (mMainView != null && mMainView.findViewById(R.id.main) != null) {
            final View view = mMainView.findViewById(R.id.main);
            if (view instanceof FrameBaseLayout)
                ((FrameBaseLayout) view).owner = this;
            if (view instanceof RelativeBaseLayout)
                ((RelativeBaseLayout) view).owner = this;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        eventsHandler = EventsHandlerManager.getCurrent(getActivity());
        // detach must build exactly this key to remove the same registration.
        if (eventsHandler != null)
            eventsHandler.addFrame(getClass().getSimpleName() + "_" + key, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventsHandler = EventsHandlerManager.getCurrent(getActivity());
        if (eventsHandler != null)
            eventsHandler.deleteFrame(getClass().getSimpleName() + "_" + key);
    }

    /**
     * Goes to the activity's events handler; the three-argument overload goes through GlobalVar.
     */
    public void action(String name, long value) {
        eventsHandler = EventsHandlerManager.getCurrent(getActivity());
        if (eventsHandler != null)
            eventsHandler.callMain(name, value, null);
    }

    public void action(String name, long value, JObject object) {
        GlobalVar.GlobalVars().runAction(name, value, object);
    }

    /**
     * Subclasses receive the object through onEvent as the "obj" extra of the intent.
     */
    @Override
    public void call(String name, long value, JObject object) {
        Intent intent = new Intent("mainEvent");
        if (object != null)
            intent.putExtra("obj", object);
        onEvent(name, value, intent);
    }

    protected void onEvent(String name, long value, Intent intent) {
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
