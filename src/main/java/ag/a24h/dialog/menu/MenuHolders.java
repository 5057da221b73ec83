/*
 * Builds each menu row in code as a bare TextView sized through GlobalVar.scaleVal, with no layout
 * resource. draw puts the filter's name into it, and focus swaps its colours. draw also calls
 * focus with the view's current focus state, so a row that is rebound while focused keeps the
 * inverted look.
 */
package ag.a24h.dialog.menu;

import ag.a24h.api.models.Filter;
import ag.common.models.JObject;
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
 * One row of the side menus (MenuFragment3, MenuScrollFragment): the filter's name on a single
 * line, inverted while it has the focus.
 * ApiViewAdapter builds it by reflection through the (ViewGroup, ApiViewAdapter) constructor.
 */
public class MenuHolders extends JViewHolder {

    public MenuHolders(ViewGroup parent, ApiViewAdapter<?> adapter) {
        super(createView(parent), adapter);
    }

    /**
     * Static because it runs inside the super(...) argument of the constructor, before the holder
     * exists.
     */
    private static View createView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        // RecyclerView.LayoutParams because the row is added straight to a RecyclerView: full
        // width and a fixed scaled height of 52.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(52)));
        view.setPadding(GlobalVar.scaleVal(32), 0, GlobalVar.scaleVal(16), 0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        // Focusable and clickable so the D-pad cursor can land on the row and Enter can click it.
        view.setFocusable(true);
        view.setClickable(true);
        return view;
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        // A Filter shows its name field and any other object its string form; a Filter whose name
        // is null shows an empty line.
        String name = object instanceof Filter ? ((Filter) object).name : String.valueOf(object);
        ((TextView) itemView).setText(name == null ? "" : name);
        focus(itemView.hasFocus());
    }

    @Override
    public void focus(boolean focus) {
        TextView view = (TextView) itemView;
        // Focused rows get a white background with dark text; others are transparent with white
        // text.
        view.setBackgroundColor(focus ? Color.WHITE : Color.TRANSPARENT);
        view.setTextColor(focus ? Color.parseColor("#212121") : Color.WHITE);
    }
}
