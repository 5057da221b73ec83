/*
 * Binds Name objects to text labels and colors each label by its selection state. Every focus
 * change, and the focus state at bind time, is passed to the overridable focus method, which here
 * only logs. Other data types leave the view untouched, and unbinding does nothing.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class NameViewPresenter extends Presenter {
    private static final String TAG=NameViewPresenter.class.getSimpleName();

    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.presenter_view_name, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Hook for subclasses, called on each focus change of a bound view and once more at the end of
     * every bind.
     */
    protected void focus(boolean has) {
        Log.i(TAG,"focus:"+has);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, Object data) {
        if (data instanceof Name) {
            Name name = (Name) data;
            View view =  vh.view;
            view.setFocusable(true);
            view.setVisibility(View.VISIBLE);
            view.setOnFocusChangeListener((v,has)->focus(has));

            TextView textView = view.findViewById(R.id.title);
            textView.setText(name.getName());

            Log.i(TAG,"name: "+name.getName()+" isSelected: "+name.isSelect());
            // Selected names use label_select and all others use focusing_label_focus. The color
            // is set once per bind and not changed on focus.
            int color =  (name.isSelect() ?
                    R.color.label_select :
                    R.color.focusing_label_focus);
            textView.setTextColor( vh.view.getResources().getColor(color) );
            focus(view.isFocused());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder vh) {

    }
}
