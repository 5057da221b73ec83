package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.Search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Rows of the suggested search titles next to the search keyboard.
 */
public class SearchTitlePresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_view_name, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        Search.SearchTopTitle title = (Search.SearchTopTitle) object;
        View view = viewHolder.view;
        // The title is shown; a suggestion that has only a text shows that text.
        String text = title.title != null && !title.title.isEmpty() ? title.title : title.text;
        ((TextView) view.findViewById(R.id.title)).setText(text == null ? "" : text);
        view.setFocusable(true);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
