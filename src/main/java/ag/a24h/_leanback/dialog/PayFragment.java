/*
 * This fragment builds one headerless row of product cards and sends a clicked product to the pay
 * action for its class. The constructor pairs each model class with its card presenter, wraps the
 * shared adapter in a single ListRow, and registers the click listener. setData later replaces the
 * items of that adapter, which the row already shows.
 */
package ag.a24h._leanback.dialog;

import ag.a24h._leanback.activities.fragments.settings.presenter.PurchasesBigPresenter;
import ag.a24h._leanback.presenters.cards.PurchasesPresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

/**
 * The row of products of the pay dialog (dialog_pay's pay_list_fragment). A click hands the
 * product to the activity's pay path ("pay_can_subscribe", "pay_packet", "pay_quick_packets"),
 * which asks for sign-in, the parental pin and confirmation before anything is paid.
 */
public class PayFragment extends RowsSupportFragment {

    public final DataObjectAdapter dataObjectAdapter;

    public PayFragment() {
        ClassPresenterSelector cards = new ClassPresenterSelector();
        cards.addClassPresenter(Purchase.class, new PurchasesPresenter());
        // Packets and quick-sale bundles use the large product card.
        cards.addClassPresenter(PayProduct.class, new PurchasesBigPresenter());
        cards.addClassPresenter(WidthEmpty.class, new WidthEmptyPresenter());
        // The adapter is created once and is final, so setData only swaps items inside the row
        // already attached to this fragment.
        dataObjectAdapter = new DataObjectAdapter(cards);

        // Focus gets no zoom, no dimming of the other cards, no shadow, no header and no select
        // effect, so the cards alone show the focus state.
        ListRowPresenter rowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        rowPresenter.setShadowEnabled(false);
        rowPresenter.setHeaderPresenter(null);
        rowPresenter.setSelectEffectEnabled(false);
        ArrayObjectAdapter rows = new ArrayObjectAdapter(rowPresenter);
        rows.add(new ListRow(dataObjectAdapter));
        setAdapter(rows);

        // RowsSupportFragment takes its click listener only before the views exist.
        setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> pay(item));
    }

    public void setData(DataObject[] data) {
        dataObjectAdapter.setData(data);
    }

    /**
     * Items of any other class, such as the WidthEmpty spacer, do nothing on click. QuickPackets
     * is tested before Packet, so a quick-sale bundle goes to pay_quick_packets even if it is also
     * a Packet.
     */
    protected void pay(Object item) {
        if (item instanceof Purchase) {
            Purchase purchase = (Purchase) item;
            GlobalVar.GlobalVars().action("pay_can_subscribe", purchase.getId(), purchase);
        } else if (item instanceof QuickPackets) {
            QuickPackets quickPackets = (QuickPackets) item;
            GlobalVar.GlobalVars().action("pay_quick_packets", quickPackets.getId(), quickPackets);
        } else if (item instanceof Packet) {
            Packet packet = (Packet) item;
            GlobalVar.GlobalVars().action("pay_packet", packet.getId(), packet);
        }
    }
}
