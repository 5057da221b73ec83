/*
 * Shows an array of genres in a RecyclerView, inflating one holder_genre binding per position and
 * setting its name text from the genre there. A null array counts as empty, so getItemCount
 * returns 0 and no bind runs.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.api.models.contents.Content;
import ag.a24h.databinding.HolderGenreBinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Genre labels of the content card, one holder_genre chip per genre in a horizontal list.
 */
public class GenreAdapter
        extends RecyclerView.Adapter<GenreAdapter.ItemHolder> {
    public Content.ContentGenre[] mDataSet;

    public GenreAdapter(final Content.ContentGenre[] mDataSet) {
        this.mDataSet = mDataSet;
        // Stable ids come from ContentGenre.getId(), the first-seen number of the genre id.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A null array or a position past the end falls back to the base adapter's id,
        // RecyclerView.NO_ID, instead of indexing the array.
        if (mDataSet == null || position >= mDataSet.length)
            return super.getItemId(position);

        return mDataSet[position].getId();
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @Override
    public ItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new ItemHolder(HolderGenreBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        // The genre is kept on the holder next to its binding, and the name is set on every bind,
        // so a recycled chip shows its new genre.
        holder.data = mDataSet[position];
        holder.binding.name.setText(holder.data.name);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        protected final HolderGenreBinding binding;
        protected Content.ContentGenre data;

        ItemHolder(HolderGenreBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
