/*
 * Sets up Leanback list rows with no shadow or select effect, fixed scaled spacing and margins, a
 * row height taken from height, and the custom header presenter. The four constructors differ only
 * in whether useOver and a BaseRow are set. When a row holder is initialized, the grid is sized
 * and aligned, and an attached BaseRow receives the grid and row view and is then loaded. When the
 * row is unbound, that BaseRow is cancelled.
 */
package ag.a24h._leanback.presenters;

import ag.a24h._leanback.rows.BaseRow;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.widget.LinearLayout;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class CommonListRowPresenter extends ListRowPresenter {
    private static final String TAG = CommonListRowPresenter.class.getSimpleName();
    /**
     * Overwritten each time a row is initialized, so with several rows it refers to the latest
     * one, as does horizontalGridView.
     */
    protected ViewHolder rowViewHolder;
    private final HeaderPresenter homeHeaderPresenter;
    protected final int width;
    protected final int height;
    /**
     * Shifts the row view 88 scaled units toward the start and moves the alignment point 88 units
     * further in.
     */
    protected boolean useOver = false;
    protected HorizontalGridView horizontalGridView;
    protected BaseRow baseRow;

    public CommonListRowPresenter(final int width, final int height ) {
        // A focus zoom factor of 0 means no zoom, and false turns off the focus dimmer.
        super(0, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
    }

    public CommonListRowPresenter(final int width, final int height, BaseRow baseRow ) {
        super(0, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);

        this.baseRow = baseRow;
    }

    public CommonListRowPresenter(final int width, final int height, boolean useOver ) {
        super(0, false);

        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        this.useOver = useOver;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
    }

    public CommonListRowPresenter(final int width, final int height, boolean useOver, BaseRow baseRow ) {
        super(0, false);

        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        this.useOver = useOver;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
        this.baseRow = baseRow;
    }

    @Override
    protected void initializeRowViewHolder(final RowPresenter.ViewHolder holder) {
        // The shadow is switched off again before the superclass builds the holder.
        setShadowEnabled(false);
        super.initializeRowViewHolder(holder);
        rowViewHolder = (ViewHolder) holder;
        horizontalGridView = rowViewHolder.getGridView();

        // The negative start margin on the row view works against the positive 88 margin that is
        // later set on the grid.
        if (useOver ) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rowViewHolder.view.getLayoutParams();
            layoutParams.setMarginStart(-GlobalVar.scaleVal(88));
            rowViewHolder.view.setLayoutParams(layoutParams);
        }

        horizontalGridView.setHorizontalSpacing(GlobalVar.scaleVal(8));
        horizontalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rowViewHolder.getGridView().getLayoutParams();
        layoutParams.setMarginStart(GlobalVar.scaleVal(88));
        rowViewHolder.getGridView().setLayoutParams(layoutParams);

        rowViewHolder.getGridView().setMinimumHeight(GlobalVar.scaleVal(100));
        ((LinearLayout.LayoutParams) rowViewHolder.view.getLayoutParams()).setMargins(0, 0, 0, 0);
        // The row view is 27.5 scaled units taller than the item row. For example, a height of 200
        // gives scaleVal(227.5) for the view and scaleVal(200) for the grid row.
        rowViewHolder.view.getLayoutParams().height = GlobalVar.scaleVal(height + 27.5f);
        rowViewHolder.getGridView().setRowHeight(GlobalVar.scaleVal(height));

        // Integer division runs before scaling. For example, a width of 300 gives scaleVal(150),
        // or scaleVal(238) with useOver.
        if (useOver ) {
            horizontalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(width / 2 + 88));
        } else {
            horizontalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(width / 2));
        }
        Log.i(TAG, "WindowAlignmentOffset: " +  horizontalGridView.getWindowAlignmentOffset());
        // At percent 0, the offset is measured only from the grid's start edge, not from its
        // centre.
        horizontalGridView.setWindowAlignmentOffsetPercent(0f);
        // The BaseRow must receive its grid and view before load is called.
        if (baseRow != null){
            Log.i(TAG, "row:" +  baseRow.getClass() + " height:" + height);


            baseRow.setHorizontalGridView(horizontalGridView);
            baseRow.setMainView(rowViewHolder.view);
            baseRow.load();
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        // The BaseRow is cancelled before the superclass unbinds the holder.
        if (baseRow != null){
            baseRow.cancel();
        }
        super.onUnbindRowViewHolder(holder);
    }
}
