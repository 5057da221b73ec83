/*
 * Shows an array of Content.Rating entries in a RecyclerView, one inflated holder_rating card per
 * entry with its formatted rating value, its name and a background colour built from the entry's
 * colour string. The array is held by reference and replaced through set, which redraws every row,
 * and each row's id comes from its rating's getId.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class RatingAdapter
        extends RecyclerView.Adapter<RatingAdapter.ItemHolder> {
    private static final String TAG = RatingAdapter.class.getSimpleName();
    public Content.Rating[] mDataSet;

    public RatingAdapter(final Content.Rating[] mDataSet) {
        this.mDataSet = mDataSet;
        // Stable ids have to be declared before the adapter is attached to a RecyclerView;
        // getItemId below supplies them.
        setHasStableIds(true);
    }

    public void set(final Content.Rating[] mDataSet) {
        this.mDataSet = mDataSet;
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        // A null array or an out-of-range position falls back to the default id instead of
        // indexing the array.
        if (mDataSet == null || position >= mDataSet.length)
            return super.getItemId(position);

        return mDataSet[position].getId();
    }


    public Content.Rating[] getItems() {
        return mDataSet;
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero rows, so set(null) empties the list and onBindViewHolder is
        // never asked to index it.
        return mDataSet == null ?  0 : mDataSet.length;
    }

    @Override
    public ItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater =  LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.holder_rating, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder,
                                 final int position) {
        // The holder keeps the bound rating so the row's data can be read from the holder later.
        holder.data = mDataSet[position];

        TextView tv = holder.itemView.findViewById(R.id.value);

        tv.setText(GlobalVar.rating(Double.valueOf(holder.data.rating)));
        tv = holder.itemView.findViewById(R.id.label);
        tv.setText(holder.data.name);

        Log.i(TAG, "name: " + holder.data.name);

        CardView card = holder.itemView.findViewById(R.id.bg);

        try {
            // The colour string is stored without a leading hash, so one is prepended; a malformed
            // value throws IllegalArgumentException and the card keeps its current colour, which
            // on a recycled holder is whatever the previous row set.
            card.setCardBackgroundColor(Color.parseColor("#" + holder.data.color));
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        protected Content.Rating data;

        ItemHolder(View view) {
            super(view);

        }
    }

}
