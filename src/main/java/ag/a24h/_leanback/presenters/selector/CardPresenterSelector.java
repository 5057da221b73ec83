/*
 * Picks the card presenter for each row item and keeps one shared selector behind the static
 * getPresenter(). Fourteen presenters are built once with the selector and reused for every item
 * of their kind. The instance getPresenter(Object) unwraps a DataView, then tests the item's class
 * in a fixed order and returns the first match, with a blank card as the fallback. getPresenters()
 * hands out the same fourteen presenters, so the two methods must change together.
 */
package ag.a24h._leanback.presenters.selector;

import ag.a24h._leanback.activities.fragments.settings.presenter.AvatarPresenter;
import ag.a24h._leanback.presenters.cards.BrandedButtonPresenter;
import ag.a24h._leanback.presenters.cards.CategoryListPresenter;
import ag.a24h._leanback.presenters.cards.ChannelListPresenter;
import ag.a24h._leanback.presenters.cards.CollectionVerticalPresenter;
import ag.a24h._leanback.presenters.cards.ContentHorizontalPresenter;
import ag.a24h._leanback.presenters.cards.ContentMainPresenter;
import ag.a24h._leanback.presenters.cards.ContentVerticalPresenter;
import ag.a24h._leanback.presenters.cards.HistoryPresenter;
import ag.a24h._leanback.presenters.cards.PromoWidePresenter;
import ag.a24h._leanback.presenters.cards.PromotionBackGroundPresenter;
import ag.a24h._leanback.presenters.cards.PromotionPresenter;
import ag.a24h._leanback.presenters.cards.PurchasesPresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Avatar;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObjectAdapter;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Cards of the home rows, the row and search pages and the avatar list. The card is chosen from
 * the class of the item (unwrapped from its DataView): the row templates parse their items into
 * their own subclasses (RowSetsDetail.Row.ContentVertical, PromotionPromoWide, ...), so the most
 * specific class is tested first. Spacers and anything unknown get a blank card.
 */
public class CardPresenterSelector extends PresenterSelector {

    /**
     * Shared by every caller of the static getPresenter(), so all adapters using it reuse the same
     * presenter objects.
     */
    private static CardPresenterSelector presenter;

    /**
     * Synchronized so that two threads asking first cannot each build a selector and end up
     * holding different presenter sets.
     */
    public static synchronized CardPresenterSelector getPresenter() {
        if (presenter == null)
            presenter = new CardPresenterSelector();
        return presenter;
    }

    /**
     * Each presenter is created once here and serves every item of its kind across all rows that
     * use this selector.
     */
    private final Presenter channelPresenter = new ChannelListPresenter();
    private final Presenter categoryPresenter = new CategoryListPresenter();
    private final Presenter contentVerticalPresenter = new ContentVerticalPresenter();
    private final Presenter contentHorizontalPresenter = new ContentHorizontalPresenter();
    private final Presenter contentPresenter = new ContentMainPresenter();
    private final Presenter historyPresenter = new HistoryPresenter();
    private final Presenter brandedButtonPresenter = new BrandedButtonPresenter();
    private final Presenter collectionPresenter = new CollectionVerticalPresenter();
    private final Presenter promoWidePresenter = new PromoWidePresenter();
    private final Presenter promoBackgroundPresenter = new PromotionBackGroundPresenter();
    private final Presenter promotionPresenter = new PromotionPresenter();
    private final Presenter purchasesPresenter = new PurchasesPresenter();
    private final Presenter avatarPresenter = new AvatarPresenter();
    private final Presenter emptyPresenter = new WidthEmptyPresenter();

    @Override
    public Presenter getPresenter(Object item) {
        // A null item, or a DataView wrapping null, matches none of the tests below and gets the
        // blank card.
        Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;

        if (object instanceof ChannelList)
            return channelPresenter;
        if (object instanceof CategoryList)
            return categoryPresenter;

        // The template classes come before Content: if a ContentVertical or ContentHorizontal is
        // also a Content, testing Content first would give it the main content card.
        if (object instanceof RowSetsDetail.Row.ContentVertical)
            return contentVerticalPresenter;
        if (object instanceof RowSetsDetail.Row.ContentHorizontal)
            return contentHorizontalPresenter;
        if (object instanceof Content)
            return contentPresenter;

        if (object instanceof History)
            return historyPresenter;

        // The four promotion templates come before the plain Promotion check for the same reason,
        // so each template keeps its own card layout.
        if (object instanceof RowSetsDetail.Row.PromotionBrandedButton)
            return brandedButtonPresenter;
        if (object instanceof RowSetsDetail.Row.PromotionCollectionVertical)
            return collectionPresenter;
        if (object instanceof RowSetsDetail.Row.PromotionPromoWide)
            return promoWidePresenter;
        if (object instanceof RowSetsDetail.Row.PromotionBackground)
            return promoBackgroundPresenter;
        if (object instanceof Promotion)
            return promotionPresenter;

        if (object instanceof Purchase)
            return purchasesPresenter;
        if (object instanceof Avatar)
            return avatarPresenter;

        // Spacers such as WidthEmpty and HeightEmpty, and any class not listed above, land here.
        // WidthEmptyPresenter sizes a spacer from its own width or height and sizes anything else
        // to zero.
        return emptyPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        // Lists exactly the fourteen presenters that getPresenter(Object) can return. A presenter
        // added there must be added here as well.
        return new Presenter[]{channelPresenter, categoryPresenter, contentVerticalPresenter,
                contentHorizontalPresenter, contentPresenter, historyPresenter, brandedButtonPresenter,
                collectionPresenter, promoWidePresenter, promoBackgroundPresenter, promotionPresenter,
                purchasesPresenter, avatarPresenter, emptyPresenter};
    }
}
