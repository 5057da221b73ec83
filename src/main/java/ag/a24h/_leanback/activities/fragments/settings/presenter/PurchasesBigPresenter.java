/*
 * Binds large purchase cards from either a PayProduct or a Subscription, whose packet becomes the
 * product. Binding fills the title and design images through Picasso, the short description, then
 * price, trial and renewal texts and the button label. The Purchase and Packet subtypes each take
 * their own branch. When Packet.isOpen is false, every card after the first gets a negative start
 * margin so the cards overlap. A focus listener shows or hides the button, broadcasts
 * "select_packet" and toggles the "hide" overlay.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class PurchasesBigPresenter extends Presenter {

    private static final String TAG = PurchasesBigPresenter.class.getSimpleName() ;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_big_purchases, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        // Any item that is neither a PayProduct nor a Subscription leaves product null, and
        // nothing below is bound.
        PayProduct product = null ;
        if( item instanceof PayProduct )
            product = (PayProduct) item;
        // Records the Subscription case; later steps use it for the renewal text and for the id
        // sent with "select_packet".
        boolean purchase = item instanceof Subscription ;
        if( purchase )
            product = ((Subscription) item).packet;
        if (product != null) {
            TextView title  = viewHolder.view.findViewById(R.id.title);
            final View hide = viewHolder.view.findViewById(R.id.hide);
            final TextView button = viewHolder.view.findViewById(R.id.button);
            ImageView background = viewHolder.view.findViewById(R.id.background);
            ImageView logo = viewHolder.view.findViewById(R.id.logo);
            ImageView cornerBadge = viewHolder.view.findViewById(R.id.corner_badge);
            ImageView specialFeatures = viewHolder.view.findViewById(R.id.special );

            title.setText(product.name);
            // The title is shown by default and hidden below only when a non-empty logo URL is
            // loaded.
            title.setVisibility(View.VISIBLE);
            if( product.design != null ) {
                if( product.design.backgroundTV != null ) {
                    // Width query parameter is 412 scaled through GlobalVar.scaleVal.
                    String url = product.design.backgroundTV + "?w=" + GlobalVar.scaleVal(412 );
                    Log.i( TAG, "background:" + url );
                    Picasso.get().load(url).into(background);
                } else background.setImageDrawable( null);
                if( product.design.logo != null ) {
                    String url = product.design.logo.getUrl( 364, 136);
                    Log.i( TAG, "logo: " + url );
                    // An empty logo URL clears the logo and keeps the text title visible instead.
                    if( url.isEmpty()) logo.setImageDrawable( null );
                    else {
                        title.setVisibility(View.GONE);
                        Picasso.get().load(url).noFade().into(logo);
                    }
                } else logo.setImageDrawable( null );
                if( product.design.cornerBadge != null ) {
                    String url = product.design.cornerBadge.getUrl( 116, 116 );
                    Picasso.get().load(url).noFade().into(cornerBadge);
                } else cornerBadge.setImageDrawable( null );
                if( product.design.specialFeatures != null ){
                    Log.i( TAG, "specialFeatures:" + product.design.specialFeatures.getUrl( 364, 230 ) );
                    String url = product.design.specialFeatures.getUrl( 364, 230 );
                    Picasso.get().load(url).noFade().into(specialFeatures);
                } else specialFeatures.setImageDrawable( null );
            }



            ((TextView) viewHolder.view.findViewById(R.id.shortDescription)).setText( product.shortDescription );

            final TextView next = viewHolder.view.findViewById(R.id.next);
            final TextView trial = viewHolder.view.findViewById(R.id.trial);

            if ( product instanceof Purchase ) {
                Purchase purchasePacket = ((Purchase) product );
                Log.i( TAG, "trialAmount: " + purchasePacket.trialAmount + " isTrial: " + purchasePacket.isTrial );
                // A Purchase with a subscription and no "can_subscribe" action is treated as
                // already bought: it shows the bought plan's price per period and a next-payment
                // date, or an end date when there is no next payment.
                if ( purchasePacket.getSubscription() != null && !purchasePacket.existAction( "can_subscribe" ) ) {
                    if ( purchasePacket.userPurchase != null ) {
                        trial.setText(Constants.amount(purchasePacket.userPurchase.purchaseType.amount) + "/ " + purchasePacket.userPurchase.purchaseType.periodHuman.timeString() );
                    }
                    if( purchasePacket.getSubscription().nextPayAat != null ) {
                        // Spaces in the formatted date become non-breaking spaces so the date
                        // stays on one line.
                        next.setText(WinTools.getContext().getString( R.string.settings_purchase_active,
                            TimeFunc.dayHumanFormat().format( purchasePacket.getSubscription().nextPayAat).replaceAll(" ", "\u00A0")));
                    } else if( purchasePacket.getSubscription().endAt != null ) {
                        next.setText(WinTools.getContext().getString( R.string.settings_purchase_disable,
                            TimeFunc.dayHumanFormat().format( purchasePacket.getSubscription().endAt).replaceAll(" ", "\u00A0")));
                    }
                } else {
                    // A trial exists when trialAmount is positive or isTrial is set: trial text
                    // holds the trial period and amount, next text holds the regular price per
                    // period.
                    if ( purchasePacket.trialAmount > 0 || purchasePacket.isTrial ) {
                        trial.setText(  trial.getContext().getString(R.string.settings_pay_period_many,
                            purchasePacket.trialPeriod.timeString(),
                            Constants.amount( purchasePacket.trialAmount )));
                        next.setText(  trial.getContext().getString(R.string.settings_pay_newxt_period_many,
                                Constants.amount(product.price) + "/" + purchasePacket.periodHuman.timeString()));
                    } else {
                        // Without a trial, price per period is shown only when periodHuman is set,
                        // and the next line is blanked.
                        if( purchasePacket.periodHuman != null )
                            trial.setText( Constants.amount( product.price ) + "/ " + purchasePacket.periodHuman.timeString() );
                        else trial.setText(  "" );
                        next.setText( "" );
                    }
                }

                // Button label comes from the purchase's action mapped through
                // Resources.purchaseStatus.
                String status = Resources.purchaseStatus(  purchasePacket.getAction(  ));
                button.setText( status.isEmpty()? "" : status );

            } else if ( product instanceof Packet ) {
                Packet packet = (Packet) product ;
                // Plain packets always show price per period; the renewal line and button are set
                // only when the card came from a Subscription.
                trial.setText( Constants.amount( packet.price ) + "/ " + packet.periodHuman.timeString());
                if( purchase ) {
                    Subscription subscription = ((Subscription) item);
                    // A renewing subscription uses the "active" string and a non-renewing one the
                    // "disable" string; both receive the end date and the packet period.
                    next.setText(WinTools.getContext().getString(
                            !subscription.renew? R.string.settings_purchase_disable:
                                    R.string.settings_purchase_active,
                            TimeFunc.dayHumanFormat().format( TimeFunc.parse( subscription.endAt)),
                            subscription.packet.getPeriodTime().replaceAll(" ", "\u00A0")));
                    Log.i( TAG, "subscription.type: " + subscription.type );
                    // Promo subscriptions get a fixed promo label; others are labelled by the
                    // action they offer, "can_unsubscribe" while renewing, else
                    // "can_enable_renew".
                    if( subscription.type.equals( "promo") ) {
                        button.setText(R.string.promo_button);
                    } else {
                        button.setText(Resources.purchaseStatus(subscription.renew ? "can_unsubscribe" : "can_enable_renew"));
                    }
                }
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.view.getLayoutParams();
            // While the list is closed, every card except index 0 shifts left by scaleVal(-354) to
            // stack over the one before; open lists and the first card get 0.
            layoutParams.setMarginStart( ! Packet.isOpen && product.index != 0 ?
                    GlobalVar.scaleVal( -354 ):0);
            viewHolder.view.setLayoutParams(layoutParams);

            final PayProduct fProduct = product;
            // The listener reads the static Packet.isOpen at each focus change, not the value seen
            // at bind time.
            viewHolder.view.setOnFocusChangeListener((view, b) -> {
                button.setSelected( b );
                // This tests the bound item, not product: a Purchase item whose action is empty or
                // "info" keeps its button hidden even when focused, and every other item shows it
                // only while focused.
                if(  item instanceof Purchase ) {
                    if( ((Purchase) item).getAction().isEmpty() || "info".equals(((Purchase) item).getAction())) button.animate().setDuration(200).alpha( 0 ).start();
                    else {
                        button.animate().setDuration(200).alpha( b ? 1 : 0 ).start();
                    }
                } else button.animate().setDuration(200).alpha( b ? 1: 0 ).start();

                // Only focus gain broadcasts; a Subscription sends its own id with its packet as
                // payload, and any other item sends the product's id and the product.
                if( b ) {
                    if( item instanceof Subscription ){
                        Subscription subscription = ((Subscription) item);
                        Packet packet = subscription.packet;
                        Log.i( TAG, "select_packet:" + subscription.getId());
                        GlobalVar.GlobalVars().action("select_packet", subscription.getId(), packet );
                    } else GlobalVar.GlobalVars().action("select_packet",  fProduct.getId(), fProduct );
                }
                // In the open state, or on any card but the first, the "hide" overlay disappears
                // while focused and returns on blur; the first card of a closed list never shows
                // it.
                if( Packet.isOpen || fProduct.index != 0 )
                    hide.setVisibility( b ? View.GONE: View.VISIBLE);
                else hide.setVisibility( View.GONE );
            });
        }
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
