package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.PurchaseOffer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Buttons of the pay systems of a purchase offer. The offer screens handle focus and clicks.
 */
public class PaySystemsPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_button, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        PurchaseOffer.PaySystems paySystems = (PurchaseOffer.PaySystems) object;
        View view = viewHolder.view;
        // The title of the pay system, or its name when the server sent no title.
        String text = paySystems.title != null && !paySystems.title.isEmpty() ? paySystems.title : paySystems.name;
        ((TextView) view.findViewById(R.id.title)).setText(text == null ? "" : text);
        view.setFocusable(true);
        // The button is drawn selected while it has focus.
        view.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
