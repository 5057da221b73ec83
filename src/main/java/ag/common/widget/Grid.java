package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the old screens laid out as a grid of keys (the caller sets a GridLayoutManager).
 */
public class Grid extends RecyclerView {

    public Grid(Context context) {
        super(context);
    }

    public Grid(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Grid(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
