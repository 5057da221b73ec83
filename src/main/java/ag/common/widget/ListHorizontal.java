package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the old screens laid out as one row (the caller sets a horizontal LinearLayoutManager).
 */
public class ListHorizontal extends RecyclerView {

    public ListHorizontal(Context context) {
        super(context);
    }

    public ListHorizontal(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ListHorizontal(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
