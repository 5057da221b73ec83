/*
 * Binds PayForms items into rows that show a title and description. On focus gain a row broadcasts
 * "focus_item" with the form's id and the form, highlights the value text and fades out the arrow;
 * losing focus reverses the highlight and fade.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.PayForms;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class PayFormsPresenter extends Presenter {

    private static final String TAG = PayFormsPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_pay_form, parent, false);
        Log.i(TAG, "create");
        return new ViewHolder(view);
    }

    /**
     * The broadcast is only sent on gain, but the selected state and the 300 ms arrow fade run
     * both ways: focused fades the arrow to 0, unfocused brings it back to 1.
     */
    private void focus( boolean hasFocus, View view, PayForms payForm ){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item",  payForm.getId(), payForm );
        view.findViewById( R.id.value).setSelected( hasFocus );
        view.findViewById( R.id.arrow ).animate().setDuration( 300 ).alpha( hasFocus ? 0.0f : 1.0f ).start();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        PayForms payForm = (PayForms) item ;
        View view = viewHolder.view;
        // The listener captures this item, so each rebind replaces it and focus events always
        // refer to the form currently shown.
        view.setOnFocusChangeListener((view1, b) -> focus( b, view, payForm ));

        ((TextView) view.findViewById(R.id.name)).setText( payForm.title );
        Log.i(TAG, "onBindViewHolder: " + payForm.title );
        // Applies the view's present focus state at bind time; if the row is already focused, this
        // also broadcasts "focus_item" for the new item.
        focus( view.isFocused(), view, payForm );

        ((TextView) view.findViewById(R.id.value)).setText(payForm.description );
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
