package ag.a24h.v4.holders;

import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A text button in a horizontal list: the keyboard sets of the search screen. The chosen set stays
 * marked (selected) while the focus is elsewhere; the focused button is inverted.
 * ApiViewAdapter builds it by reflection through the (ViewGroup, ApiViewAdapter) constructor.
 */
public class ButtonHolders extends JViewHolder {

    public ButtonHolders(ViewGroup parent, ApiViewAdapter<?> adapter) {
        super(createView(parent), adapter);
    }

    private static View createView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, GlobalVar.scaleVal(48));
        lp.setMargins(0, 0, GlobalVar.scaleVal(8), 0);
        view.setLayoutParams(lp);
        view.setMinWidth(GlobalVar.scaleVal(64));
        view.setPadding(GlobalVar.scaleVal(16), 0, GlobalVar.scaleVal(16), 0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(18));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setAllCaps(true);
        view.setFocusable(true);
        view.setClickable(true);
        return view;
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        ((TextView) itemView).setText(object instanceof Simple ? ((Simple) object).name : String.valueOf(object));
        focus(itemView.hasFocus());
    }

    @Override
    public void focus(boolean focus) {
        TextView view = (TextView) itemView;
        if (focus) {
            view.setBackgroundColor(Color.WHITE);
            view.setTextColor(Color.parseColor("#212121"));
        } else {
            // The chosen set (selected by the adapter) keeps a light frame colour.
            view.setBackgroundColor(view.isSelected() ? Color.parseColor("#40FFFFFF") : Color.TRANSPARENT);
            view.setTextColor(Color.WHITE);
        }
    }
}
