/*
 * Shows an array of JObject items in a RecyclerView and creates each view holder by reflection
 * from a given class. It tracks two things: the "active" item, meaning the last one passed to
 * selectData, and the "focused" view, which carries the selected state. Selection changes are
 * reported to an onSelectItem callback. The constructor finds the active item by the starting id.
 * When the item with selectID is bound, its view becomes focused, and restore can be started to
 * request focus with delayed retries. D-pad keys are consumed at the list edges so focus does not
 * leave the list.
 */
package ag.common.views;

import ag.common.models.JObject;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;

public class ApiViewAdapter<T extends JViewHolder> extends RecyclerView.Adapter<T> implements View.OnKeyListener {

    final static boolean bBlock = false;
    private final String TAG = "ApiViewAdapter";
    public boolean bIsButtons = true;
    public static ApiViewAdapter activeAdapter;
    /**
     * Id of the item that should take focus when it is bound; every selectData call overwrites it.
     */
    public long selectID;
    /**
     * Must have a public constructor taking (ViewGroup, ApiViewAdapter); otherwise
     * onCreateViewHolder throws a RuntimeException.
     */
    private final Class<?> typeViews;
    private final onSelectItem mSelectItem;
    private final boolean bFirstSelect;//Выбрать первый пункт
    private View focused;
    /**
     * -1 means no focus has been recorded yet, and only in that state does onBindViewHolder adopt
     * a view as focused.
     */
    private long focusedItem = -1;
    private JObject focusedObj = null;
    private View activeView = null;//Активный

    private int activePosition = -1;

    private JObject activeData = null;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the adapter has to be
     * created on a thread that has one, normally the UI thread.
     */
    private final Handler mHideHandler = new Handler();

    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // While no focused view exists, restore returns false and this keeps polling every 100
            // ms.
            if (!restore(false))
                mHideHandler.postDelayed(mFocusRunnable, 100);
        }
    };

    private JViewHolder lastObject = null;
    /**
     * Count of restore attempts; restore(true) resets it and each retry adds one.
     */
    private int nRestore = 0;
    private JObject[] mDataSet;

    public JObject[] getDataSet() {
        return mDataSet;
    }

    /**
     * Only the array is replaced; focusedItem, activePosition and the stored objects still refer
     * to old positions until focus changes.
     */
    public void setDataSet(JObject[] mDataSet) {
        this.mDataSet = mDataSet;
        notifyDataSetChanged();
    }

    /**
     * Нажатие кнопок навигации
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Returning true consumes the key. DOWN is consumed on the last item and UP on the first,
        // so with 5 items and activePosition 4, DOWN stays in the list. RIGHT is consumed unless
        // the focused position equals the active one.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return activePosition == getItemCount() - 1;
            case KeyEvent.KEYCODE_DPAD_UP:
                return activePosition == 0;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return !isUpdateFocus();
        }
        return false;
    }

    public void setOnLongClickListener(OnLongClickListener longClickListener) {
        onLongClickListener = longClickListener;
    }

    /**
     * Before anything is focused this falls back to the first item; an empty array gives null.
     */
    public JObject getFocusedObj() {
        if (mDataSet.length == 0)
            return null;
        if (focusedObj == null)
            return mDataSet[0];
        return focusedObj;
    }

    private boolean isUpdateFocus() {
        if (focusedItem == -1)
            return false;
        return focusedItem == activePosition;
    }

    /**
     * Обновление фокуса
     */
    public boolean updateFocus() {
        // Does nothing when the marker is already on the active position. Otherwise it moves the
        // selected marker to the active view and reports a focus event again.
        if (!(focused == null || focusedItem != activePosition))
            return false;//Фокус не меняется

        Log.i("UPDATE", "updateFocus" + typeViews);

        // If nothing has been activated, the item at the focused position is used; with
        // focusedItem -1 it stays null, nothing is reported, and the method still returns true.
        if (activeData == null) {
            activeData = getObjectByPos((int) focusedItem);
        }
        if (activeData != null) {
            updateFocus(activeView, activePosition);
            selectData(activeView, activePosition, activeData, FocusType.focus, lastObject);

        }
        return true;
    }

    protected JObject data() {
        return activeData;
    }


    private void updateFocus(View focused, int position) {
        // Only one view holds the selected state at a time: the old one is cleared before the new
        // one is marked.
        if (this.focused != null) {
            this.focused.setSelected(false);
        }
        //Получение фокуса
        this.focused = focused;
        if (focused != null) {
            this.focused.setSelected(true);
        }
        focusedItem = position;
    }

    public void clear() {
        if (focused != null)
            focused.setSelected(false);
        focused = null;
        // After this, the next bind of the selectID item adopts its view as focused again.
        focusedItem = -1l;
    }

    /**
     * @param noPost обнулить кол-во попыток восстановления фокуса
     */
    boolean restore(boolean noPost) {
        // If requestFocus fails, it is retried every 500 ms while fewer than 10 attempts have been
        // made. After success or after the attempts run out, the callback and the last holder
        // receive a focus event. For example, restore(true) fails, then the retries raise nRestore
        // from 1 up to 10, and the focus event is then sent even though focus was not taken.
        if (noPost)
            nRestore = 0;
        else
            nRestore++;

        boolean res = false;
        if (focused != null) {
            res = true;

            if (!focused.requestFocus() && nRestore < 10) {
                Log.i(TAG, "restore:postDelayed");
                mHideHandler.postDelayed(mFocusRunnable, 500);
            } else {
                if (mSelectItem != null)
                    mSelectItem.select(focused, focusedObj, FocusType.focus);
                if (lastObject != null) {
                    lastObject.selectItem(FocusType.focus);
                }
            }
        }
        return res;
    }


    void selectData(View focused, int position, JObject obj, FocusType type, JViewHolder viewHolder) {
        // The active state is always recorded. Without a callback the method stops here, so
        // focusedObj and the marker do not change.
        lastObject = viewHolder;
        activeView = focused;
        activePosition = position;
        activeData = obj;
        selectID = obj.getId();
        if (mSelectItem == null)
            return;
        focusedObj = obj;
        // For a focus event the marker is moved only if none exists yet, and that happens after
        // the callback; other event types move it before the callback.
        if (type != FocusType.focus)
            updateFocus(focused, position);
        mSelectItem.select(focused, obj, type);
        if (this.focused == null)
            updateFocus(focused, position);

    }


    public interface onSelectItem {
        void select(View v, JObject obj, FocusType type);
    }

    public interface OnLongClickListener {
        boolean onLongClick(JViewHolder view);
    }



    // Create new views (invoked by the layout manager)
    @Override
    public T onCreateViewHolder(ViewGroup parent,
                               int viewType) {
        T res = null;
        try {
            // The unchecked cast relies on typeViews being a subclass of T.
            res =  (T )typeViews.getConstructor(ViewGroup.class, ApiViewAdapter.class)
                    .newInstance(parent, this);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            throw new RuntimeException("Cannot create view holder " + typeViews, e);
        }
        return res;
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses these as stable ids. Positions of -1 or past the end, and null
        // entries, all give -1.
        if (mDataSet == null)
            return -1;
        if (position == -1)
            return -1;
        return position < mDataSet.length && mDataSet[position] != null ? mDataSet[position].getId() : -1;
    }

    private JObject getObjectByPos(int position) {
        if (position < 0)
            return null;
        if (position >= getItemCount())
            return null;
        // Positions outside 0 to count-1 give null instead of throwing.
        return mDataSet[position];
    }

    public long getPositionId(long id) {
        if (mDataSet == null)
            return -1;
        long position = -1;
        // The position of the first matching id is returned, or -1 when no item matches.
        for (JObject obj : mDataSet) {
            position++;
            if (obj.getId() == id)
                return position;
        }
        return -1;
    }

    /**
     * now is the id of the item to start as active. For example, with ids [7, 9, 12] and now 9,
     * activePosition becomes 1; if no item matches, it stays -1.
     */
    public ApiViewAdapter(JObject[] dataSet, onSelectItem callback, Class<?> view, long now, boolean bFirstSelect) {
        this.bFirstSelect = bFirstSelect;
        mDataSet = dataSet;
        mSelectItem = callback;
        typeViews = view;
        selectID = now;
        // Set here in the constructor, before any observer is registered; RecyclerView does not
        // allow changing it once the adapter is observed.
        setHasStableIds(true);

        activePosition = -1;

        int position = -1;
        if (mDataSet != null) for (JObject obj : mDataSet) {
            position++;
            if (now == obj.getId()) {
                activePosition = position;
                activeData = obj;
                break;
            }
        }
        Log.i("GUIDE", "pos?: " + activePosition);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        final JObject obj = mDataSet[position];
        holder.draw(obj);
        // The tag stores the holder so that code holding only the item view can reach it.
        holder.itemView.setTag(holder);

        holder.itemView.setOnLongClickListener(v -> {
            // The listener is read at click time, so one set after binding still applies.
            if (onLongClickListener != null)
                return onLongClickListener.onLongClick(holder);
            return false;
        });

        // The first bound holder whose id equals selectID becomes focused. It then requests focus
        // right away only when bFirstSelect is true.
        if (focusedItem == -1 && selectID == obj.getId()) {
            focusedItem = position;
            focusedObj = obj;
            ///Нет инициализации выбраного фокуса, назначаем позиционируем
            focused = holder.itemView;
            if (bFirstSelect) {
                restore(true);
            }
        }
    }

    private OnLongClickListener onLongClickListener;
}
