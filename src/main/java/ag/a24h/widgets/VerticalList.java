package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list of the answer buttons in the error dialogs (network, time zone); the dialog sets
 * its layout manager and ApiViewAdapter.
 */
public class VerticalList extends RecyclerView {

    public VerticalList(Context context) {
        super(context);
    }

    public VerticalList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
