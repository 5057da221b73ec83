package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.widget.Button;
import ag.a24h.databinding.PresenterButtonBinding;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * One action button of a list dialog (ConfirmListDialog): shows the button's title, white with dark
 * text while focused. Items come bare or wrapped in a DataView.
 */
public class ButtonPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        PresenterButtonBinding binding = PresenterButtonBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        View view = binding.getRoot();
        view.setTag(binding);
        view.setBackgroundResource(R.drawable.settings_menu_action);
        // The focused button is white, so its title turns dark.
        view.setOnFocusChangeListener((v, hasFocus) -> binding.title.setTextColor(v.getResources().getColor(
                hasFocus ? R.color.background_base : R.color.focusing_label_focus)));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
        if (!(object instanceof Button))
            return;
        PresenterButtonBinding binding = (PresenterButtonBinding) viewHolder.view.getTag();
        binding.title.setText(((Button) object).title);
        binding.title.setTextColor(viewHolder.view.getResources().getColor(
                viewHolder.view.isFocused() ? R.color.background_base : R.color.focusing_label_focus));
        viewHolder.view.setFocusable(true);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
