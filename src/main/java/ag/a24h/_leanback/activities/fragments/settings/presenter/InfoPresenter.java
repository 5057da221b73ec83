package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.Info;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Rows of the info list of the support settings: the name of a fact and its value under it.
 */
public class InfoPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_settings_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        Info info = (Info) object;
        View view = viewHolder.view;
        ((TextView) view.findViewById(R.id.name)).setText(info.getName());
        // A fact without a value shows an empty line.
        ((TextView) view.findViewById(R.id.value)).setText(info.getValue() == null ? "" : info.getValue());
        // Info rows open nothing, so they never show an arrow.
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        view.setFocusable(true);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
