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
 * One key of an on-screen keypad (digits of the login screen, letters of the search screen): a
 * square cell with the key's text, inverted while it has the focus. "<" is the delete key and "_"
 * the space key; they are drawn as the symbols the screens use for them.
 * ApiViewAdapter builds it by reflection through the (ViewGroup, ApiViewAdapter) constructor.
 */
public class NumberHolders extends JViewHolder {

    private static final int SIZE = 56;

    public NumberHolders(ViewGroup parent, ApiViewAdapter<?> adapter) {
        super(createView(parent), adapter);
    }

    private static View createView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(GlobalVar.scaleVal(SIZE), GlobalVar.scaleVal(SIZE));
        int margin = GlobalVar.scaleVal(4);
        lp.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(lp);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setFocusable(true);
        view.setClickable(true);
        return view;
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        String key = object instanceof Simple ? ((Simple) object).name : String.valueOf(object);
        if ("<".equals(key))
            key = "\u232B";
        else if ("_".equals(key))
            key = "\u2423";
        ((TextView) itemView).setText(key);
        focus(itemView.hasFocus());
    }

    @Override
    public void focus(boolean focus) {
        TextView view = (TextView) itemView;
        view.setBackgroundColor(focus ? Color.WHITE : Color.parseColor("#20FFFFFF"));
        view.setTextColor(focus ? Color.parseColor("#212121") : Color.WHITE);
    }
}
