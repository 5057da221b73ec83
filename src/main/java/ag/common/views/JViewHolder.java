package ag.common.views;

import ag.common.models.JObject;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder of the ApiViewAdapter lists. It keeps the item it shows and reports focus and clicks
 * of its view to the adapter, which passes them on to the list's onSelectItem callback.
 */
public class JViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {

    protected ApiViewAdapter<?> adapter;

    private JObject data;

    public JViewHolder(View itemView) {
        super(itemView);
        itemView.setFocusable(true);
        itemView.setOnFocusChangeListener(this);
        itemView.setOnClickListener(this);
    }

    public JViewHolder(View itemView, ApiViewAdapter<?> adapter) {
        this(itemView);
        this.adapter = adapter;
    }

    /**
     * Called on bind. Subclasses fill their views and call this first.
     */
    public void draw(JObject object) {
        data = object;
    }

    public void setData(JObject object) {
        data = object;
    }

    public JObject data() {
        return data;
    }

    /**
     * Shows the focused / normal state. Subclasses change colours here.
     */
    public void focus(boolean focus) {
    }

    /**
     * The adapter tells its last selected holder that it is selected again (focus restored):
     * the holder redraws its state from the real focus of its view.
     */
    public void selectItem(FocusType type) {
        focus(itemView.hasFocus());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focus(hasFocus);
        if (hasFocus)
            select(v, FocusType.focus);
    }

    @Override
    public void onClick(View v) {
        select(v, FocusType.click);
    }

    private void select(View v, FocusType type) {
        if (adapter == null || data == null)
            return;
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return;
        adapter.selectData(v, position, data, type, this);
    }
}
