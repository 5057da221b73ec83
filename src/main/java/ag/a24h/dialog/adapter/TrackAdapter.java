/*
 * Shows each Track as a button in a RecyclerView and tracks one selected track id in value. A
 * button is drawn as selected when its track's id equals value. A click stores that track's id,
 * passes the track to Select.onSelect, and redraws every item so that only the new choice looks
 * selected. getItemId returns track ids as stable ids. setDataSet swaps the array without touching
 * value.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.common.data.DataObject;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

// List of tracks for the user to select
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ItemHolder> {
    /**
     * Fields are mapped by their Gson names; getId returns id, which serves as the adapter's
     * stable id and the selection key.
     */
    public static class Track extends DataObject {
        @SerializedName("id")
        public final int id;

        @SerializedName("name")
        public final String name;

        @SerializedName("render_index")
        public final int render_index;

        @SerializedName("group_id")
        public final int group_id;

        @SerializedName("track_id")
        public final int track_id;

        @Override
        public long getId() {
            return id;
        }

        public Track(int id, String name, final int render_index, final int group_id, final int trackId) {
            this.id = id;
            this.name = name;
            this.render_index = render_index;
            this.group_id = group_id;
            this.track_id = trackId;
        }
    }

    /**
     * Holds the id of the selected track, not a list position; it starts at 1 and callers can
     * assign it directly.
     */
    public long value = 1;
    protected Track[] mDataSet;
    protected final Select select;
    /**
     * Set only by the three-argument constructor; otherwise it stays false.
     */
    protected boolean subtitle = false;


    // Provide a suitable constructor (depends on the kind of dataset)
    public TrackAdapter(Track[] dataSet, final Select select) {
        this.mDataSet = dataSet;
        this.select = select;
        // With stable ids on, each track in the set needs a distinct id.
        setHasStableIds(true);
    }

    public TrackAdapter(Track[] dataSet, final Select select, boolean subtitle) {
        this.subtitle = subtitle;
        this.mDataSet = dataSet;
        this.select = select;
        setHasStableIds(true);
    }

    public interface Select {
        void onSelect(Track track);
    }

    @Override
    public long getItemId(int index) {
        // get returns null for an index at or past the end, and then the base adapter's default id
        // is returned instead.
        Track track = get(index);
        if (track != null)
            return track.getId();
        return super.getItemId(index);
    }

    public void notyfy() {
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public TrackAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_track_button, parent, false);

        return new ItemHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ItemHolder viewHolder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        viewHolder.data = mDataSet[position];
        final Button button = viewHolder.itemView.findViewById(R.id.button);
        // If no track has an id equal to value, no button is selected.
        button.setSelected(viewHolder.data.getId() == value);
        button.setText(viewHolder.data.name);
        button.setOnClickListener(data -> {
            // value is updated before the listener runs and the list is redrawn, so the rebind
            // shows the new selection.
            value = viewHolder.data.getId();
            select.onSelect(viewHolder.data);
            notyfy();
        });

        button.setOnFocusChangeListener((view, hasFocus) -> viewHolder.focus(hasFocus));

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.length;
    }



    public Track[] getData() {
        return mDataSet;
    }

    public Track get(int i) {
        // An index at or past the end gives null, so index 3 in a three-track set returns null.
        return (i < mDataSet.length) ? mDataSet[i] : null;
    }

    public void setDataSet(Track[] dataSet) {
        // value is not reset, so the same id stays selected if the new set contains it.
        this.mDataSet = dataSet;
        notifyDataSetChanged();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected Track data;

        public ItemHolder(@NonNull final View itemView) {

            super(itemView);

        }

        public void setData(final Track data) {
            this.data = data;
        }

        public void focus(boolean is) {
            // The text color is set to R.color.track_color on every focus change, whether focus
            // was gained or lost.
            TextView tv = itemView.findViewById(R.id.button);
            tv.setTextColor(itemView.getResources().getColor(R.color.track_color));
        }
    }
}
