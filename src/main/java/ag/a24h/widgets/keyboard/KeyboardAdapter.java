/*
 * Feeds an on-screen keyboard grid by binding each entry of a KeyView array to one view inflated
 * from holder_key. Each key's type picks whether it shows a label or an icon, its scaled size and
 * margins, and whether it can take focus. The key is stored as the view's tag, so the shared
 * click, long-click and focus handlers read it back from the view. They then pass it to the owning
 * KeyboardFragment, or on focus to GlobalVar.GlobalVars().action. The key array is the shared
 * state: the constructor loads a default layout, setData swaps it, and ids, positions and index
 * lookups all read it.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.common.tools.GlobalVar;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Acts as its own click, long-click and focus listener, so one instance serves every bound key;
 * each callback finds its key from the view's tag, not from the holder.
 */
public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder> implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener  {
    protected static final String TAG = "KeyboardAdapter";
    /**
     * Receives every key action and supplies the shift state used when labelling keys and choosing
     * the shift icon.
     */
    private final KeyboardFragment keyboardFragment;
    /**
     * Keys in display order; the index in this array is the adapter position. getItemCount and
     * onBindViewHolder assume it is not null.
     */
    KeyView[] mDataSet;

    /**
     * Returns the live array itself, so changes made through it go around setData and signal no
     * refresh.
     */
    public KeyView[] get() {
        return mDataSet;
    }

    @Override
    public void onClick(View v) {
        // The tag is set in onBindViewHolder, so only bound views reach here.
        KeyView keyData = (KeyView)v.getTag();
        // Reports the key's position by looking up its id in mDataSet, so the value reflects the
        // array as it stands at click time.
        keyboardFragment.action("keyPress", getPosition(keyData.getId()));
    }

    @Override
    public boolean onLongClick(View v) {
        KeyView keyData = (KeyView)v.getTag();
        // Unlike a short press, this passes the key's code and the KeyView itself rather than a
        // position.
        keyboardFragment.action("longKeyPress", keyData.code, keyData);
        // Returning false leaves the long press unconsumed, so the framework may still deliver a
        // normal click for the same press.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Both the label and the icon are recolored, whichever one is visible; the view must
        // contain both R.id.name and R.id.img.
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setTextColor(view.getResources().getColor(hasFocus ? R.color.keyboard_text_color_focus : R.color.keyboard_text_color));
        ImageView img = view.findViewById(R.id.img);
        img.setColorFilter(view.getResources().getColor(hasFocus ? R.color.keyboard_text_color_focus : R.color.keyboard_text_color));
    }

    public KeyboardAdapter(KeyboardFragment keyboardFragment) {
        this.keyboardFragment = keyboardFragment;
        // Stable ids let RecyclerView match views to keys across refreshes. getItemId supplies
        // each key's own id, so ids must be unique within the array.
        setHasStableIds(true);
        // Starts with the layout from KeyView.getKeyBoard().list(false) until setData replaces it.
        mDataSet = KeyView.getKeyBoard().list(false);
    }

    /**
     * Holds only the bound KeyView; child views are looked up by id on each bind.
     */
    public class KeyViewHolder extends RecyclerView.ViewHolder {
        KeyView data;

        KeyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Replaces the whole key set and rebinds every cell, which also re-applies the shift-dependent
     * labels and the shift icon.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setData(KeyView[] keys) {
        mDataSet = keys;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Falls back to the default id for positions past the array or when no array is set.
        if (mDataSet != null && position < mDataSet.length)
            return mDataSet[position].getId();
        return super.getItemId(position);
    }

    /**
     * Linear scan that returns the index of the first key with this id. A null array gives -1. If
     * no key matches, n has been incremented once per entry and equals the array length. Example:
     * with ids [7, 3, 9], id 3 returns 1 and id 5 returns 3.
     */
    public long getPosition(long id){
        int n = 0;
        if (mDataSet != null) {
            for (KeyView d: mDataSet) {
                if (d.getId() == id)
                    return n;
                n ++;
            }
        } else
            n = -1;
        return n;
    }

    @Override
    public void onBindViewHolder(KeyViewHolder holder, int position) {
        // Precondition: mDataSet is non-null and position is within it.
        holder.data = mDataSet[position];
        final ImageView img = holder.itemView.findViewById(R.id.img);
        final TextView name = holder.itemView.findViewById(R.id.name);
        String key = holder.data.showValue();
        if (key.equals("^")) {
            Log.i(TAG, "key:"+key);
        }
        // Labels longer than one character are always upper case, while single characters follow
        // the fragment's shift state. Example: with shift off, "a" shows as "a" and "ab" as "AB";
        // with shift on, "a" shows as "A".
        name.setText(keyboardFragment.getShift() || key.length() > 1 ? key.toUpperCase() : key.toLowerCase());
        // Resets to the text-key state first, because a recycled view may still carry an image
        // key's settings; the image cases below switch these back.
        img.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);

        // Sizing and per-type focusability are applied only when the use_scale resource is true.
        // Otherwise the view keeps the sizes from holder_key and whatever visibility and
        // focusability it already had.
        if (holder.itemView.getResources().getBoolean(R.bool.use_scale)) {
            // Undoes a GONE left behind by an EMPTY or NONE key that used this recycled view
            // before.
            holder.itemView.setVisibility(View.VISIBLE);
            // lp is the view's own params object. The direct getLayoutParams().width writes in
            // EMPTY, NONE and NUM_WORD therefore change lp too, and setLayoutParams applies them
            // after the switch.
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            // Default height for every type; cases that set no height, such as NUM or IMAGE8, keep
            // this 44, scaled by GlobalVar.scaleVal.
            lp.height = GlobalVar.scaleVal(44);
            switch (holder.data.type){
                // Placeholder cell: zero width, gone and unfocusable, so focus navigation skips it
                // while it still holds a grid position.
                case EMPTY: {
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.getLayoutParams().width = 0;
                    holder.itemView.setFocusable(false);
                    holder.itemView.setClickable(false);
                    break;
                }
                // Treated like EMPTY, with the width taken from scaleVal(0).
                case NONE: {
                    holder.itemView.getLayoutParams().width = GlobalVar.scaleVal(0);
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setFocusable(false);
                    holder.itemView.setClickable(false);
                    break;
                }
                case CHAR_ENG: {
                    lp.setMargins(0, 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(63);
                    lp.height = GlobalVar.scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case CHAR_ENG2: {
                    // The left margin comes from the key's own margin value, scaled. Most
                    // character and number cases follow this pattern, with fixed right and bottom
                    // gaps of 10.
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(70);
                    lp.height = GlobalVar.scaleVal(50);
                    lp.height = GlobalVar.scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case CHAR: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(50);
                    lp.height = GlobalVar.scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case IMAGE8: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    // Icon keys hide the label and show the key's drawable instead.
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = GlobalVar.scaleVal(122.5f);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE7: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(14));
                    lp.setMargins(GlobalVar.scaleVal(70), 0, GlobalVar.scaleVal(0), GlobalVar.scaleVal(8));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = GlobalVar.scaleVal(195);
                    lp.width = GlobalVar.scaleVal(190);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE6: {
                    lp.height = GlobalVar.scaleVal(40);
                    // Uses a fixed left margin of 95 rather than the key's own margin value.
                    lp.setMargins(GlobalVar.scaleVal(95), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(14));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = GlobalVar.scaleVal(269);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE5: {
                    // A negative left margin pulls this key 60 scaled units to the left.
                    lp.setMargins(GlobalVar.scaleVal(-60), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = GlobalVar.scaleVal(110);
                    lp.height = GlobalVar.scaleVal(50);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE4: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = GlobalVar.scaleVal(178);
                    lp.height = GlobalVar.scaleVal(50);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE3: {
                    name.setVisibility(View.GONE);
                    // The shift key's icon tracks the fragment's shift state: shift_off is swapped
                    // for shift_on while shift is active, and any other drawable is shown as is.
                    if (holder.data.drawable == R.drawable.shift_off)
                        img.setImageResource(keyboardFragment.getShift() ? R.drawable.shift_on : holder.data.drawable);
                    else
                        img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(100);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE2: {
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    // A negative left margin shifts this key 10 scaled units to the left.
                    lp.setMargins(GlobalVar.scaleVal(-10), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(100);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case IMAGE: {
                    name.setVisibility(View.GONE);
                    // Same shift-icon swap as IMAGE3.
                    if (holder.data.drawable == R.drawable.shift_off)
                        img.setImageResource(keyboardFragment.getShift() ? R.drawable.shift_on : holder.data.drawable);
                    else
                        img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.setMargins(GlobalVar.scaleVal(0), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(100);
                    lp.height = GlobalVar.scaleVal(40);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case CHAR_WORD5: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(122.5f);
                    lp.height = GlobalVar.scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case CHAR_WORD4: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(100);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case CHAR_WORD3: {
                    // CHAR_WORD3 and CHAR_WORD2 use fixed left margins of 10 and 30 and ignore the
                    // key's margin value.
                    lp.setMargins(GlobalVar.scaleVal(10), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(110);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case CHAR_WORD2: {
                    lp.setMargins(GlobalVar.scaleVal(30), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(110);
                    lp.height = GlobalVar.scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case CHAR_WORD: {
                    lp.setMargins(GlobalVar.scaleVal(-10), GlobalVar.scaleVal(0), GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(100);
                    lp.height = GlobalVar.scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case NUM_WORD: {
                    // Sets only the width, so this key keeps the default 44 height and whatever
                    // margins its layout params already held.
                    holder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    img.setVisibility(View.VISIBLE);
                    break;
                }
                case NUM_SMALL: {
                    lp.height = GlobalVar.scaleVal(40);
                    Log.i(TAG, "height: "+lp.height);
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(127);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case NUM_SMALL2: {
                    // Uses no right gap and a bottom gap of 8, smaller than the other number keys.
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(0), GlobalVar.scaleVal(8));
                    lp.width = GlobalVar.scaleVal(195);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case NUM_BIG2: {
                    lp.height = GlobalVar.scaleVal(40);
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(269);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case NUM_BIG: {
                    lp.height = GlobalVar.scaleVal(40);
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(176);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
                case NUM: {
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(14));
                    lp.setMargins(GlobalVar.scaleVal(holder.data.margin), 0, GlobalVar.scaleVal(10), GlobalVar.scaleVal(10));
                    lp.width = GlobalVar.scaleVal(122.5f);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                }
            }
            // Logs the final height and type on every bind while scaling is on.
            Log.i(TAG, "height: "+lp.height+" type: "+holder.data.type);
            // Applying the params requests a new layout, so the size changes made above take
            // effect.
            holder.itemView.setLayoutParams(lp);

        }
        // The tag is how the shared click, long-click and focus handlers find the key for a view.
        holder.itemView.setTag(holder.data);
        // Set again on each bind. The lambda reads holder.data when focus arrives, so it reports
        // the key currently bound to this holder, not the one bound when the lambda was made.
        holder.itemView.setOnFocusChangeListener((view1, hasFocus) -> {
            onFocusChange(view1, hasFocus);
            if (hasFocus)
                GlobalVar.GlobalVars().action("key_focus", holder.data.getId(), holder.data);
        });

        // The listeners are the adapter itself, so every cell shares onClick and onLongClick.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }


    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type; attachToRoot is false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_key, parent, false);
        return new KeyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Requires mDataSet to be non-null.
        return mDataSet.length;
    }

    /**
     * Bounds-checked lookup that returns null for a negative index or one at or past the array
     * length; like getItemCount, it needs a non-null array.
     */
    public KeyView get(int index){
        if (index<0)
            return null;
        if (index < mDataSet.length)
            return mDataSet[index];
        return null;
    }
}
