package ag.a24h._leanback.activities.fragments.content;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.VerticalGridView;

/**
 * A short button list (the content card's main menu, the buttons of the error dialogs). Its
 * owner moves a focus frame over the rows, so the list stays where it is while the rows fit and
 * only scrolls, one row at a time, once the selection would leave it.
 */
public class ButtonsScrollList extends ButtonsList {

    @Override
    protected void initGridView(VerticalGridView gridView) {
        super.initGridView(gridView);
        // The selected row is aligned to the top edge, but neither edge of the list is ever
        // scrolled past, so a list that fits never moves.
        gridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        gridView.setWindowAlignmentOffsetPercent(0f);
        gridView.setWindowAlignmentOffset(0);
        gridView.setItemAlignmentOffsetPercent(0f);
        gridView.setItemAlignmentOffset(0);
        // Rows follow each other 53 units apart, the pitch the owners move their frames by.
        gridView.setVerticalSpacing(0);
    }
}
