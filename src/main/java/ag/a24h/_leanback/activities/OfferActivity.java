/*
 * Shows a payment offer screen for a purchase passed in the launching intent: it fills in the
 * tariff, price and next-payment texts, shows the first "qrcode" pay system's QR code inline, and
 * lists the other pay systems as buttons in a VerticalGrid. A button click goes through pay(),
 * which opens a second QR panel (sbol), starts the payment activity for a result, or opens a phone
 * dialog. Transactions made for QR codes go to the shared TransactionManager and to a local map. A
 * "transaction_info" event whose status is "complete" for one of those transactions ends the
 * screen with payment_success. The result starts as payment_cancel, and finish() resets the
 * TransactionManager.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.PurchaseOffer.PaySystems;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.PhoneDialog;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferActivity extends EventsActivity {
    private static final String TAG = OfferActivity.class.getSimpleName();
    public static final String OFFER = "OFFER";
    public static final String PURCHASE ="PURCHASE";
    /**
     * When true, pay systems that reach the default branch in onCreate are left off the button
     * list; extra qrcode systems are still added.
     */
    public static final boolean disablePayment=false;
    protected TextView price;
    protected TextView tariff;
    protected TextView date;
    protected Purchase purchase;
    protected PurchaseOffer purchaseOffer;
    /**
     * Pay systems shown as buttons; filled in onCreate and handed to the grid adapter as an array.
     */
    protected final ArrayList<PaySystems> paySystems=new ArrayList<>();
    protected VerticalGrid buttonList;
    /**
     * Last pay system passed to pay(); onActivityResult replays it when the result is
     * payment_restart.
     */
    protected PurchaseOffer.PaySystems paySystemsCurrent;
    /**
     * First purchase with a trial; hideSbol shows its texts again after showSbol has replaced
     * them.
     */
    protected PurchaseOffer.Purchase currentPurchase;
    protected ImageView purchaseImage;
    protected FrameLayout sbol;
    protected ImageView qrCode, qrCodeSbol;
    /**
     * Holder of the last clicked button; focus goes back to it on resume, after the sbol panel
     * hides and after the phone dialog closes.
     */
    protected Presenter.ViewHolder clickItemViewHolder;
    /**
     * Set on the first showSbol call, so the sbol QR transaction is requested once per activity;
     * later calls only show the panel with the image already loaded.
     */
    boolean qrCodeSbolShow =false;
    /**
     * Transactions created by qrCode and showSbol, keyed by getStringId(); call() only accepts
     * completion events for keys found here.
     */
    private final HashMap<String, PurchaseOffer.Transaction> transactions=new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        findViewById(R.id.base_main_view).requestFocus();
        qrCode=findViewById(R.id.qrcode);
        qrCodeSbol=findViewById(R.id.qrcode_sbol);
        sbol=findViewById(R.id.sbol);
        // The cancel result is set first, so any exit that never reaches a success branch reports
        // payment_cancel.
        setResult(ActivityResult.payment_cancel.index());
        price=findViewById(R.id.price);
        tariff=findViewById(R.id.tariff);
        date=findViewById(R.id.date);
        buttonList = (VerticalGrid) getSupportFragmentManager().findFragmentById(R.id.buttonList);
        purchaseImage=findViewById(R.id.purchase);
        purchaseOffer=(PurchaseOffer)getIntent().getSerializableExtra(OFFER);
        purchase = (Purchase)getIntent().getSerializableExtra(PURCHASE);
        // The screen is only filled when a PURCHASE extra is present; in that case purchaseOffer
        // is read without a null check.
        if(purchase!=null){
            Metrics.page("offer", purchase.getId());
            if(purchase!=null && purchase.design!=null && purchase.design.miniLogo!=null)
                Picasso.get().load(purchase.design.miniLogo.getUrl(126, 80)).into(purchaseImage);
            boolean priceSet=false;
            // The loop variable hides the purchase field. The first purchase with isHaveTrial is
            // passed to showPrice, and priceSet stays false unless it has a trialPeriod. Until
            // priceSet is true, each non-trial purchase writes its own amount into price. Example:
            // [A, no trial, 100; B, trial with trialPeriod] shows A's price, then B's texts, and
            // later entries change nothing.
            for(PurchaseOffer.Purchase purchase:purchaseOffer.purchases){
                if (!priceSet && purchase.isHaveTrial){
                    currentPurchase=purchase;
                    priceSet=showPrice(purchase);
                } else if (!priceSet){
                    price.setText(getString(R.string.payment_title_price, Constants.amount(purchase.amount)));
                }
            }
            // Only the first "qrcode" pay system is rendered inline; any later ones fall through
            // to the button list.
            boolean qrCodeOne=true;
            Log.i(TAG, "paySystem:"+purchaseOffer.paySystems.length);
            for (PurchaseOffer.PaySystems paySystem: purchaseOffer.paySystems) {
                switch (paySystem.payFormShortName){
                    case "qrcode":
                        // only the first QR code pay system is shown inline, the rest become buttons
                        if (qrCodeOne) {
                            qrCodeOne = false;
                            // The loader shown here is hidden again by both qrCode callbacks, and
                            // also on the last line of this block.
                            action("show_main_loader", 0L);
                            qrCode(paySystem);
                            break;
                        } else
                            paySystems.add(paySystem);
                        break;
                    // Store and linked-card pay systems never appear on this screen.
                    case "store":
                    case "linkedcard":
                        break;
                    default:
                        if(!disablePayment){
                            paySystems.add(paySystem);
                        }
                }

            }
            Log.i(TAG, "paySystem:"+paySystems.size());
            setup();
            ((DataObjectAdapter)buttonList.getAdapter()).setData(paySystems.toArray(new PurchaseOffer.PaySystems[0]));
            ((FrameLayout.LayoutParams)buttonList.getVerticalGridView().getLayoutParams()).setMargins(0,0,0,0);
            buttonList.getVerticalGridView().setGravity(Gravity.START);
            action("hide_main_loader", 0L);
        }
    }

    /**
     * Sets tariff from period, then overwrites it with trialPeriod when one exists. It returns
     * true only in the trialPeriod case. Price is always set, and date reads nextPayment without a
     * null check, so the purchase must have nextPayment.
     */
    protected boolean showPrice(PurchaseOffer.Purchase purchase){
        boolean priceSet=false;
        if (purchase.period!=null) tariff.setText(getString(R.string.payment_title_tariff, purchase.title, purchase.period.timeString()));
        if (purchase.trialPeriod!=null) {
            tariff.setText(getString(R.string.payment_title_tariff, purchase.title, purchase.trialPeriod.timeString()));
            priceSet=true;
        }
        price.setText(getString(R.string.payment_title_price, Constants.amount(purchase.amount)));
        date.setText(getString(R.string.payment_title_date_trial, TimeFunc.dayHumanFormat().format(purchase.nextPayment.nextPayAt), Constants.amount(purchase.nextPayment.amount)));
        return priceSet;
    }

    /**
     * Any pause finishes the activity, so finish() also resets the TransactionManager and plays
     * the exit animation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(clickItemViewHolder!=null)
            clickItemViewHolder.view.requestFocus();
    }

    /**
     * Focus changes log "focus_" plus the pay form name. A click first stores the holder so focus
     * can come back to it, then logs "click_" and calls pay().
     */
    protected void setup(){
        if(buttonList!=null){
            buttonList.setOnItemViewSelectedListener(
                    (Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                        if(item instanceof PurchaseOffer.PaySystems) {
                            Metrics.event("focus_" + ((PaySystems) item).payFormShortName);
                        }
                    });
            buttonList.setOnItemViewClickedListener(
                    (Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                        clickItemViewHolder=itemViewHolder;
                        if(item instanceof PurchaseOffer.PaySystems){
                            Metrics.event("click_"+((PaySystems)item).payFormShortName);
                            pay((PaySystems)item);
                        }
                    });
            buttonList.getVerticalGridView().requestFocus();
        }
    }

    /**
     * Any payFormShortName other than these three does nothing when clicked.
     */
    protected void pay(PurchaseOffer.PaySystems paySystem){
        paySystemsCurrent=paySystem;
        switch (paySystem.payFormShortName){
            case "qrcode":
                showSbol(paySystem);
                break;
            case "short_url":
                shortUrl(paySystem);
                break;
            case "phone":
                phone(paySystem);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res=false;
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            Log.i(TAG, "keyCode: "+event.getKeyCode());
            // Back while the sbol panel is visible only closes that panel. Key events are blocked
            // for 50 ms, which is shorter than the 300 ms fade in hideSbol.
            if(GlobalVar.isBack(event) && (sbol.getVisibility()==View.VISIBLE)){
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(()->{
                    WinTools.blockKeyEvents(false);
                },50);
                // showSbol switches the metrics page to "qrcode", so leaving the panel reports a
                // return to "offer" unless that page is already current.
                if(!Metrics.getCurrentPage().equals("offer"))
                    Metrics.back("offer", tariff.getId());
                hideSbol();
                res=true;
            }

            // DPAD_LEFT closes the screen whether or not the panel is open.
            if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT) {
                finish(); res=true;
            }
        }
        // Events already consumed here never reach the default handling.
        if(!res) res=super.dispatchKeyEvent(event);
        return res;
    }

    protected void restoreFocus(){
        if(clickItemViewHolder!=null)
            clickItemViewHolder.view.requestFocus();
    }

    /**
     * After the 300 ms fade the panel is removed. The trial purchase's texts come back, because
     * showSbol may have replaced them with the clicked purchase's, and focus returns to the
     * clicked button.
     */
    protected void hideSbol(){
        sbol.animate().alpha(0).setDuration(300).start();
        new Handler().postDelayed(()->{
            if(currentPurchase!=null)
                showPrice(currentPurchase);
            sbol.setVisibility(View.GONE);
            restoreFocus();
        },300);
    }

    protected void showSbol(PurchaseOffer.PaySystems paySystem){
        // Shows the texts of each purchase whose id matches the pay system's purchaseTypeId; if
        // several match, the last one stays on screen.
        for(PurchaseOffer.Purchase purchase:purchaseOffer.purchases) {
            if (purchase.getStringId().equals(paySystem.purchaseTypeId)) {
                showPrice(purchase);
            }
        }
        Metrics.page("qrcode", tariff.getId());
        sbol.setAlpha(0);
        sbol.setVisibility(View.VISIBLE);
        sbol.animate().alpha(1).setDuration(300).start();
        if (qrCodeSbolShow) return;
        qrCodeSbolShow=true;
        purchaseOffer.transaction(paySystem, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction transaction) {
                // The API base has "/v2/" cut to "/v2" before qrcodeUrl is appended directly to
                // it.
                final String path = DataSource.getTransport().getApi().replace("/v2/","/v2") + transaction.qrcodeUrl;
                Log.i(TAG, "qrcode: "+path);
                GlideToVectorYou.init().with(qrCodeSbol.getContext()).load(Uri.parse(path), qrCodeSbol);
                action("hide_main_loader", 0L);
                // Registering with the shared manager and in the local map lets call() match a
                // later completion event for this transaction.
                TransactionManager.getInstance().addTransaction(transaction);
                transactions.put(transaction.getStringId(), transaction);
            }

            @Override
            public void onError(int code, Message msg) {
                GlobalVar.GlobalVars().error(msg, code);
                action("hide_main_loader", 0L);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(!Metrics.getCurrentPage().equals("offer"))
            Metrics.back("offer", tariff.getId());
        // Maps the raw resultCode from the payment activity to its ActivityResult value.
        ActivityResult res=ActivityResult.getValue(resultCode);
        switch (res) {
            case payment_restart:
                if (paySystemsCurrent!=null) {
                    Metrics.event("pay_restart", tariff.getId());
                    pay(paySystemsCurrent);
                }
                break;
            case payment_success:
                Metrics.event("pay_success", tariff.getId());
                setResult(ActivityResult.payment_success.index(), data);
                finish();
            default:
                setResult(ActivityResult.payment_cancel.index(), data);
                break;
        }
    }

    /**
     * Only "transaction_info" is handled here. Success requires all three: a non-null value, a
     * transaction created by this screen, and status "complete". The info object is returned under
     * "obj".
     */
    @Override
    public void call(String actionMethod, long isUI, JObject value){
        super.call(actionMethod, isUI, value);
        if ("transaction_info".equals(actionMethod)) {
            PurchaseOffer.TransactionInfo transactionInfo=(PurchaseOffer.TransactionInfo)value;
            if(transactionInfo!=null
                    && transactions.get(transactionInfo.getStringId())!=null
                    && "complete".equals(transactionInfo.status))
            {
                Metrics.event("pay_success", tariff.getId());
                Intent data = new Intent();
                data.putExtra("obj", transactionInfo);
                setResult(ActivityResult.payment_success.index(), data);
                finish();
            }
        }
    };

    /**
     * Builds the inline QR code in the same way as showSbol. The isDestroyed check skips image
     * loading and registration when the reply comes after the activity is gone, but the loader is
     * hidden either way.
     */
    protected void qrCode(PurchaseOffer.PaySystems paySystem){
        purchaseOffer.transaction(paySystem, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction transaction) {
                if(!isDestroyed()){
                    final String path = DataSource.getTransport().getApi().replace("/v2/","/v2") + transaction.qrcodeUrl;
                    Log.i(TAG, "qrcode: "+path);
                    GlideToVectorYou.init().with(qrCode.getContext()).load(Uri.parse(path), qrCode);
                    TransactionManager.getInstance().addTransaction(transaction);
                    transactions.put(transaction.getStringId(), transaction);
                }
                action("hide_main_loader", 0L);
            }

            @Override
            public void onError(int code, Message msg) {
                GlobalVar.GlobalVars().error(msg, code);
                action("hide_main_loader", 0L);
            }
        });
    }

    /**
     * The payment activity gets a title, the pay system and the whole offer, plus any "packet"
     * extra from this activity's own intent. Its result returns to onActivityResult under request
     * code 100.
     */
    protected void shortUrl(PaySystems paySystems){
        PurchaseOffer.Purchase purchase=purchaseOffer.getPurchases(paySystems.purchaseTypeId);

        // With no nextPayment, the date is formatted from 0 instead of a payment time.
        String title=getString(R.string.purchase_payment_card_offer,
                Constants.amount(purchase.amount),
                purchase.title,
                TimeFunc.dayHumanFormat().format(purchase.nextPayment==null?0:purchase.nextPayment.nextPayAt));
        Intent intent=new Intent(getActivity(), ActivityManager.paymentActivity);
        intent.putExtra("pref", "offer");
        intent.putExtra("TITLE", title);
        intent.putExtra("PAYSYSTEM", paySystems);
        intent.putExtra("PURCHASE_OFFER", purchaseOffer);
        if(getActivity()!=null && getActivity().getIntent()!=null)
            intent.putExtra("packet",getActivity().getIntent().getSerializableExtra("packet"));
        startActivityForResult(intent, 100);
    }

    /**
     * When the dialog closes, focus returns to the clicked button. The screen closes if the dialog
     * reports a completed payment; otherwise the return to "offer" is logged.
     */
    protected void phone(PaySystems paySystems){
        PhoneDialog phoneDialog=new PhoneDialog(this);
        PurchaseOffer.Purchase purchase=purchaseOffer.getPurchases(paySystems.purchaseTypeId);
        phoneDialog.setPrice(purchase.amount);
        phoneDialog.setTitleView(getString(R.string.settings_payment_sbol_offer,
                Constants.amount(purchase.amount),
                purchase.title,
                TimeFunc.dayHumanFormat().format(purchase.nextPayment==null?0:purchase.nextPayment.nextPayAt)));
        phoneDialog.setPaySystems(purchaseOffer, paySystems);
        phoneDialog.setOnDismissListener((dialog)->{
            restoreFocus();
            if(phoneDialog.isPaymentComplete())
                finish();
            else if(!Metrics.getCurrentPage().equals("offer"))
                Metrics.back("offer", tariff.getId());
        });
        phoneDialog.show();
    }

    /**
     * Clears the shared TransactionManager that the QR loaders filled, then slides the screen
     * down.
     */
    @Override
    public void finish() {
        super.finish();
        TransactionManager.getInstance().reset();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down_info);
    }
}
