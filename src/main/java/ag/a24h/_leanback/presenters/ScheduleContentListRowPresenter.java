package ag.a24h._leanback.presenters;

import ag.common.tools.GlobalVar;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * Row presenter of the playback sources panel (episodes and sources): no header, shadow, zoom or
 * dimming. The selected card is kept in the middle of the row; the rows put wide spacers at both
 * ends so the first and last cards can reach the middle too.
 */
public class ScheduleContentListRowPresenter extends ListRowPresenter {

    public ScheduleContentListRowPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        setHeaderPresenter(null);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        HorizontalGridView gridView = ((ViewHolder) holder).getGridView();
        gridView.setHorizontalSpacing(GlobalVar.scaleVal(8));
        gridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_NO_EDGE);
        gridView.setWindowAlignmentOffset(0);
        gridView.setWindowAlignmentOffsetPercent(50f);
        gridView.setItemAlignmentOffsetPercent(50f);
    }
}
