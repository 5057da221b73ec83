package ag.a24h._leanback.dialog.presenter;

import ag.a24h.api.models.system.Name;
import ag.a24h.databinding.PresenterButtonBinding;
import ag.common.tools.GlobalVar;
import ag.system.CalligraphyManger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * A text button of a dialog's button list (Name items). The dialogs draw the focus frame
 * themselves and move it 53 units per row, so a row is exactly 53 units high; focus only brightens
 * the text and swaps its typeface.
 */
public class ButtonPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        PresenterButtonBinding binding = PresenterButtonBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        View view = binding.getRoot();
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = GlobalVar.scaleVal(53);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setTag(binding);
        return new ViewHolder(view);
    }

    private void focus(View view, boolean hasFocus) {
        PresenterButtonBinding binding = (PresenterButtonBinding) view.getTag();
        binding.title.setAlpha(hasFocus ? 1f : 0.7f);
        binding.title.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        View view = viewHolder.view;
        PresenterButtonBinding binding = (PresenterButtonBinding) view.getTag();
        binding.title.setText(item instanceof Name ? ((Name) item).getName() : "");

        view.setOnFocusChangeListener((v, hasFocus) -> focus(view, hasFocus));
        // A recycled view may still show the focus state of its previous item.
        focus(view, view.isFocused());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
