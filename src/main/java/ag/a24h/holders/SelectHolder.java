package ag.a24h.holders;

import ag.a24h.api.models.system.Name;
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
 * One answer row of the select dialogs (debt, notification, network and time zone errors, the
 * select list): a single line of text, inverted while it has the focus.
 * ApiViewAdapter builds it by reflection through the (ViewGroup, ApiViewAdapter) constructor.
 */
public class SelectHolder extends JViewHolder {

    public SelectHolder(ViewGroup parent, ApiViewAdapter<?> adapter) {
        super(createView(parent), adapter);
        // The adapter keeps the focus inside the answer list (ApiViewAdapter.onKey).
        itemView.setOnKeyListener(adapter);
    }

    private static View createView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(GlobalVar.scaleVal(24), GlobalVar.scaleVal(12), GlobalVar.scaleVal(24), GlobalVar.scaleVal(12));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(18));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setFocusable(true);
        view.setClickable(true);
        return view;
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        String text = object instanceof Name ? ((Name) object).getName() : String.valueOf(object);
        ((TextView) itemView).setText(text);
        focus(itemView.hasFocus());
    }

    @Override
    public void focus(boolean focus) {
        TextView view = (TextView) itemView;
        view.setBackgroundColor(focus ? Color.WHITE : Color.TRANSPARENT);
        view.setTextColor(focus ? Color.parseColor("#212121") : Color.WHITE);
        view.setSelected(focus);
    }
}
