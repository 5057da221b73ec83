/*
 * Styles Leanback row headers with a scaled text size, padding, line height, bottom margin, colour
 * and header typeface. The header stays fully opaque whatever the selection state and is hidden
 * when its text is empty. The constructor uses the lb_row_header layout with no select animation,
 * and a null item makes the header view gone.
 */
package ag.a24h._leanback.presenters;

import ag.a24h.R;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.CalligraphyManger;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;

public class HeaderPresenter extends RowHeaderPresenter {
    private static final String TAG = HeaderPresenter.class.getName();

    public HeaderPresenter()   {
        super(R.layout.lb_row_header, false);
        setNullItemVisibilityGone(true);
    }

    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
        // Keeps the header fully opaque at every select level instead of fading it.
        holder.view.setAlpha(1f);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        super.onBindViewHolder(holder, item);

        RowHeaderView headerView = holder.view.findViewById(androidx.leanback.R.id.row_header);
        // The size is the scaled pixel value.
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));

        // A start padding of 88 scaled units lines the text up with the 88 margin that
        // CommonListRowPresenter gives the grid.
        headerView.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);

        headerView.setAllCaps(false);
        headerView.setTextColor(headerView.getResources().getColor(R.color.focusing_label_focus));
        // setLineHeight exists only from API 28; older versions keep the layout's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            headerView.setLineHeight(GlobalVar.scaleVal(24));
        }
        headerView.setAlpha(1f);
        ((LinearLayout.LayoutParams) holder.view.getLayoutParams())
                .setMargins(0, 0, 0, GlobalVar.scaleVal(8));
        // The typeface is applied only while an activity is current. A RuntimeException is
        // printed, and the header then keeps its previous typeface.
        if (WinTools.CurrentActivity() != null) {
            try {
                headerView.setTypeface(CalligraphyManger.getFaceHead());
            } catch ( RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Visibility is set both ways on every bind, so a reused view hidden for empty text is
        // shown again for a header with text.
        if (headerView.getText().equals("")) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
    }
}
