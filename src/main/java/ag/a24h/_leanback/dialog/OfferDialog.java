/*
 * Shows a purchase offer as a leanback dialog and runs payment for it. onCreate builds the screen
 * only when setPurchaseOffer has supplied a purchase beforehand. It picks the price to show,
 * starts an inline QR transaction for the first "qrcode" pay system, and fills a button grid with
 * the rest. A grid click goes through pay, which may first confirm a price change, then opens a
 * phone dialog, the sbol QR overlay or a payment activity. Success arrives as a matching
 * "transaction_info" event, an activity result or a phone dialog dismiss, and each one sets
 * paymentSuccess and runs the animated dismiss.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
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

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYouListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferDialog extends EventDialog {
    private static final String TAG = "OfferDialog";
    /**
     * Static, so it is shared by every instance. show sets it and superDismiss clears it, and
     * showQrImage stops retrying once it is false.
     */
    public static boolean isShowing = false;
    final boolean qrCodeSbolShow = false;
    /**
     * The grid item last clicked while the overlay was hidden. restoreFocus sends focus back to
     * it.
     */
    protected Presenter.ViewHolder clickItemViewHolder;
    protected FrameLayout baseMainView;
    protected ImageView qrCode;
    protected ImageView qrCodeSbol;
    protected TextView qrcodeDescription;
    /**
     * The overlay holding the second QR code. Whether it is GONE or VISIBLE decides key handling,
     * click routing and where focus returns throughout the class.
     */
    protected FrameLayout sbol;
    protected Button buttonPhone;
    protected TextView price;
    protected TextView date;
    protected VerticalGrid buttonList;
    protected ImageView purchaseImage;
    protected TextView tariff_view;
    protected PurchaseOffer purchaseOffer;
    /**
     * The period whose price is shown by default. hideSbol shows it again after showSbol has
     * replaced the price text.
     */
    protected PurchaseOffer.Purchase currentPurchase;
    protected Purchase purchase;
    /**
     * Set on every pay call, even before a price-change confirmation, so that payment_restart can
     * replay the same pay system.
     */
    protected PurchaseOffer.PaySystems paySystemsCurrent;
    public static final boolean disablePayment = false;
    /**
     * Grid contents. The first qrcode system is shown inline instead, and "linkedcard" and "store"
     * systems are left out.
     */
    protected final ArrayList<PurchaseOffer.PaySystems> paySystems = new ArrayList<>();
    protected PurchaseOffer.TransactionInfo transactionInfo;
    /**
     * The phone button pays with this system only when it is non-null. The button starts hidden.
     */
    protected PurchaseOffer.PaySystems paySystemsPhone;
    protected boolean paymentSuccess = false;

    /**
     * Transactions started by either QR flow, keyed by string id. A "transaction_info" event is
     * ignored unless its id is in this map.
     */
    private final HashMap<String, PurchaseOffer.Transaction> transactions = new HashMap<>();
    /**
     * Lets only one inline QR request run at a time. It is cleared again on both load and error.
     */
    private boolean qrCodeUse = false;

    public OfferDialog(EventsHandler callback) {
        super(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer);
        baseMainView = findViewById(R.id.base_main_view);
        qrcodeDescription = findViewById(R.id.qrcode_description);
        // The view starts transparent and fades in over 500 ms once initWindow has run.
        baseMainView.setAlpha(0);
        initWindow();
        baseMainView.animate().setDuration(500).alpha(1.0f).start();

        qrCode = findViewById(R.id.qrcode);
        qrCodeSbol = findViewById(R.id.qrcode_sbol);
        sbol = findViewById(R.id.sbol);
        price = findViewById(R.id.price);
        tariff_view = findViewById(R.id.tariff);
        date = findViewById(R.id.date);
        // The button grid is a fragment of the host activity, not a view of this dialog, so it is
        // looked up through that activity's fragment manager. dismiss removes it again.
        FragmentManager fragmentManager = ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager();
        buttonList = (VerticalGrid) fragmentManager.findFragmentById(R.id.buttonList);
        purchaseImage = findViewById(R.id.purchase);
        buttonPhone = findViewById(R.id.button_phone);
        buttonPhone.setVisibility(View.GONE);
        buttonPhone.setOnClickListener(v -> {
            if (paySystemsPhone != null)
                pay(paySystemsPhone);
        });

        // Without a purchase none of the offer is built, including the grid and its listeners.
        if (purchase != null) {
            Metrics.page("offer", purchase.getId());
            if (purchase != null && purchase.design != null && purchase.design.miniLogo != null) {
                Picasso.get().load(purchase.design.miniLogo.getUrl(126, 80)).into(purchaseImage);
            }

            // Scans periods until one with isHaveTrial also has a trialPeriod. Example: periods
            // [A, B], where only B has isHaveTrial plus a trialPeriod. The price first shows A,
            // then showPrice(B) sets trial, so B becomes currentPurchase and later periods are
            // skipped. A period with isHaveTrial but no trialPeriod still becomes currentPurchase,
            // but the scan goes on.
            boolean trial = false;
            for (PurchaseOffer.Purchase payPeriod : purchaseOffer.purchases) {
                if (!trial && payPeriod.isHaveTrial) {
                    currentPurchase = payPeriod;
                    trial = showPrice(payPeriod);
                } else if (!trial) {
                    price.setText(WinTools.getContext()
                            .getString(R.string.payment_title_price,
                                    Constants.amount(payPeriod.amount)));
                }
            }
            // When no trial was found, the first period's price is shown instead.
            if (!trial && purchaseOffer.purchases.length > 0)
                showPrice(purchaseOffer.purchases[0]);

            // currentPurchase falls back to the first period only if no isHaveTrial period was
            // seen.
            if (currentPurchase == null && purchaseOffer.purchases.length > 0) {
                currentPurchase = purchaseOffer.purchases[0];
                showPrice(currentPurchase);
            }

            Log.i(TAG, "paySystem:" +purchaseOffer.paySystems.length);
            boolean isFirstQrCode = true;
            // Example: the systems [qrcode, phone, qrcode, store] produce an inline QR for the
            // first one and a grid of [phone, qrcode].
            for (PurchaseOffer.PaySystems ps : purchaseOffer.paySystems) {
                // payFormShortName must be non-null, because a string switch on null throws
                // NullPointerException.
                switch (ps.payFormShortName) {
                    case "qrcode":
                        if (isFirstQrCode) {
                            qrCode(ps);
                            isFirstQrCode = false;
                        } else {
                            paySystems.add(ps);
                        }
                        break;
                    case "linkedcard":
                        break;
                    case "store":
                        break;
                    default:
                        paySystems.add(ps);
                        break;
                }
            }
            Log.i(TAG, "paySystem:" +paySystems.size());

            // Listeners are attached before the data is set. The adapter must be a
            // DataObjectAdapter for the cast below.
            setup();
            ((DataObjectAdapter) buttonList.getAdapter()).setData(paySystems.toArray(new PurchaseOffer.PaySystems[0]));
            ((FrameLayout.LayoutParams) buttonList.getVerticalGridView().getLayoutParams()).setMargins(0, 0, 0, 0);

            buttonList.getVerticalGridView().setGravity(Gravity.START);

            action("hide_main_loader", 0);
        }

    }


    /**
     * Fills the tariff, price and next-payment lines for one period. A trialPeriod overrides the
     * regular period in the tariff line. The result is true only when trialPeriod is set.
     * nextPayment must be non-null here.
     */
    protected boolean showPrice(PurchaseOffer.Purchase payPeriod) {
        boolean trial = false;
        if (payPeriod.period != null)
            tariff_view.setText(WinTools.getContext()
                    .getString(R.string.payment_title_tariff,
                            payPeriod.title, payPeriod.period.timeString()));

        if (payPeriod.trialPeriod != null) {
            tariff_view.setText(WinTools.getContext()
                    .getString(R.string.payment_title_tariff,
                            payPeriod.title, payPeriod.trialPeriod.timeString()));
            trial = true;
        }
        price.setText(WinTools.getContext()
                .getString(R.string.payment_title_price, Constants.amount(payPeriod.amount)));
        date.setText(WinTools.getContext()
                .getString(R.string.payment_title_date_trial,
                        TimeFunc.dayHumanFormat().format(payPeriod.nextPayment.nextPayAt),
                        Constants.amount(payPeriod.nextPayment.amount)));

        return trial;
    }

    @Override
    public void show() {
        // The flag is set before super.show so that QR retries started during showing are not
        // dropped.
        isShowing = true;
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the dialog always closes it through the animated dismiss.
        dismiss();
    }

    protected void setup() {

        if (buttonList != null) {
// то же добавляем событие на фокусировку
            buttonList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof PurchaseOffer.PaySystems) {
                    Metrics.event("focus_" + ((PurchaseOffer.PaySystems) item).payFormShortName);
                }
            });

            // событие нажатия на выбранный элемент
            // если открыт QR код, то возвращаем на него фокус, если нет запускаем оплату
            buttonList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Acts only when the item view has focus. With the overlay hidden it remembers the
                // item and pays. With it visible, focus is sent back to the overlay instead.
                if (itemViewHolder.view.isFocused())
                    if (sbol.getVisibility() == View.GONE) {
                        clickItemViewHolder = itemViewHolder;

                        if (item instanceof PurchaseOffer.PaySystems) {
                            PurchaseOffer.PaySystems payItemSystem = (PurchaseOffer.PaySystems) item;
                            Metrics.event("click_" + payItemSystem.payFormShortName);
                            pay(payItemSystem);
                        }
                    } else {
                        sbol.requestFocus();
                    }
            });
            buttonList.getVerticalGridView().requestFocus();
        }
    }

    protected void pay(PurchaseOffer.PaySystems ps) {
        pay(ps, true);
    }

    /**
     * With check true and a priceChangeDialog present, the user confirms first. Accepting calls
     * back with check false so the dialog is not shown twice. Cancelling pops the metrics page
     * and, if the overlay is open, refocuses the phone button. Without the confirmation, the call
     * dispatches on the form name, and names other than phone, qrcode and short_url do nothing.
     */
    protected void pay(final PurchaseOffer.PaySystems ps, boolean check) {
        paySystemsCurrent = ps;
        if (check && ps.priceChangeDialog != null) {
            Metrics.page("price_change", ps.getPurchaseTypeId());
            BaseDialog.confirm(
                    ps.priceChangeDialog.title,
                    ps.priceChangeDialog.message,
                    ps.priceChangeDialog.buttonOk,
                    ps.priceChangeDialog.buttonCancel,
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            pay(ps, false);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.backPage();
                            if (sbol.getVisibility() == View.VISIBLE)
                                buttonPhone.requestFocus();
                        }
                    }).setShowErrorTitle(true)
                    .show();
        } else {
            switch (ps.payFormShortName) {
                case "phone":
                    phone(ps);
                    break;
                case "qrcode":
                    showSbol(ps);
                    break;
                case "short_url":
                    shortUrl(ps);
                    break;
            }
        }
    }

    // обработка нажатия кнопок
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int act = event.getAction();
        // Only key-down events are examined. Key-up events pass straight to the dialog.
        if (act != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        boolean isOk = false;
        Log.i(TAG, "keyCode: " +event.getKeyCode());
        // если открыт QR код
        if ((GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) &&
                sbol.getVisibility() == View.VISIBLE && sbol.getAlpha() == 1) {
            // то спрашиваем подтверждение закрытия
            WinTools.blockKeyEvents(true);
            // Keys are blocked for 50 ms so the same press cannot also reach the confirmation
            // dialog just opened.
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
            // Requires alpha exactly 1, so a press during the fade-in or fade-out falls to the
            // else branch instead.
            isOk = true;
            Metrics.pageIndex("qrcode_exit_confirm");
            BaseDialog.confirm(
                    WinTools.getString(R.string.cancel_payment_tile),
                    WinTools.getString(R.string.cancel_payment_message),
                    WinTools.getString(R.string.cancel_payment_message_cancel),
                    WinTools.getString(R.string.cancel_payment_message_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            hideSbol();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.backPage();
                        }
                    }).show();
        } else {
            // если фокус на кнопке телефона, стрелки вверх, вниз и вправо дальше не передаём
            isOk = buttonPhone.isFocused() &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT);

            // With the overlay closed, or not fully shown, DPAD_LEFT closes the whole offer. Back
            // falls through to the dialog's default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                dismiss();
                isOk = true;
            }
        }
        if (isOk) return true;

        return super.dispatchKeyEvent(event);
    }

    // восстановить фокус
    protected void restoreFocus() {
        // A NullPointerException from requestFocus is caught and only printed, so losing focus
        // never crashes the dialog.
        try {
            if (clickItemViewHolder != null && clickItemViewHolder.view != null) {
                clickItemViewHolder.view.requestFocus();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // закрыть QR код
    protected void hideSbol() {
        // Keys stay blocked for 200 ms while the overlay fades out.
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
        // скрываем QR код
        sbol.animate().alpha(0.0f)
                .setDuration(300)
                .start();

        // The metrics page is returned to "offer" only if it is not already current.
        if (!Metrics.getCurrentPage().equals("offer"))
            Metrics.back("offer");
        
        // Runs after the 300 ms fade. It restores the default price that showSbol replaced, hides
        // the overlay and refocuses the clicked grid item.
        new Handler().postDelayed(() -> {
            if (currentPurchase != null) {
                showPrice(currentPurchase);
            }
            sbol.setVisibility(View.GONE);
            restoreFocus();

        }, 300);
    }

    // открыть QR код
    protected void showSbol(PurchaseOffer.PaySystems ps) {
        showSbol(ps, 0);
    }

    /**
     * Runs when the overlay is hidden, or on a retry. Attempts 0, 1 and 2 are allowed, so at most
     * three transaction requests are made per opening.
     */
    protected void showSbol(final PurchaseOffer.PaySystems ps, final long attempt) {
        if (sbol.getVisibility() == View.GONE || attempt > 0) {
            if (attempt >= 3)
                return;
            Log.i(TAG, "showSbol: >> " + attempt);
            // The QR image stays hidden until showQrImage reports it has loaded.
            qrCodeSbol.setAlpha(0);
            qrCodeSbol.setVisibility(View.GONE);

            // change price description
            for (PurchaseOffer.Purchase item : purchaseOffer.purchases) {
                // The period whose string id matches the pay system's purchaseTypeId sets the
                // price text. Its amount and title fill the {amount} and {packet_name}
                // placeholders of howToUsePacket.
                if (item.getStringId().equals(ps.purchaseTypeId)) {
                    showPrice(item);

                    String text = ps.howToUsePacket.replace("{amount}",
                            Constants.amount(item.amount))
                            .replace("{packet_name}", item.title);
                    qrcodeDescription.setText(text);
                }
            }


            Metrics.page("qrcode", purchase.getId());
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 300);
            sbol.setAlpha(0);
            sbol.setVisibility(View.VISIBLE);
            sbol.animate().alpha(1.0f)
                    .setDuration(300)
                    .start();

            // Focus moves to the phone button only after the 300 ms fade-in.
            new Handler().postDelayed(() -> {
                buttonPhone.requestFocus();
            }, 300);

            Log.i(TAG, "showSbol: >> " + attempt  + " purchaseOffer.transaction");

            purchaseOffer.transaction(ps, new PurchaseOffer.Transaction.loadOne() {
                @Override
                public void onLoad(PurchaseOffer.Transaction data) {
                    Log.i(TAG, "showSbol: >> " + attempt  + " purchaseOffer.transaction onLoad");
                    // Dropping the slash after /v2 lets qrcodeUrl supply it. A base ending in /v2/
                    // with a qrcodeUrl of /qr/1 gives .../v2/qr/1.
                    String url = DataSource.getTransport().getApi().replace("/v2/", "/v2") + data.qrcodeUrl;
                    Log.i(TAG, "qrcode: " + url);
                    showQrImage(url, qrCodeSbol, ps.getId());

                    action("hide_main_loader", 0);
                    TransactionManager.getInstance().addTransaction(data);
                    transactions.put(data.getStringId(), data);
                }

                @Override
                public void onError(int error, Message text) {
                    Log.i(TAG, "showSbol: >> " + attempt  + " purchaseOffer.transaction onError");
                    GlobalVar.GlobalVars().error(text, error);
                    action("hide_main_loader", 0);

                    // попробуем еще раз
                    new Handler().postDelayed(() -> {
                        if (sbol.getVisibility() == View.VISIBLE)
                            showSbol(ps, attempt + 1);
                    }, 1000);
                }
            });
        }
    }

    private void showQrImage(final String url, final ImageView iv, final long ps) {
        showQrImage(url, iv, ps, 0);
    }
    /**
     * c counts failed loads. Values 0 to 5 are tried, six loads in all, and past that the view is
     * only made visible.
     */
    private void showQrImage(final String url, final ImageView iv, final long ps, final int c) {
        Log.i(TAG, "showSbol: > showQrImage: " +url + " ps: " + ps);
        if (c > 5) {
            iv.setVisibility(View.VISIBLE);
            return;
        }
        iv.setAlpha(0);
        try {
            GlideToVectorYou.init()
                    .with(iv.getContext())
                    .withListener(new GlideToVectorYouListener() {
                        @Override
                        public void onLoadFailed() {
                            Metrics.event("qrcode_error", ps);
                            Log.i(TAG, "showSbol: > onLoadFailed");
                            // Retries 50 ms after a failure, but only while some offer dialog is
                            // showing.
                            if (isShowing)
                                new Handler().postDelayed(() -> {
                                    showQrImage(url, iv, ps, c + 1);
                                }, 50);
                        }

                        @Override
                        public void onResourceReady() {
                            Log.i(TAG, "showSbol: > onResourceReady");
                            Log.i(TAG, "onResourceReady");
                            iv.setVisibility(View.VISIBLE);
                            iv.animate().setDuration(500).alpha(1.0f).start();
                        }
                    })
                    .getRequestBuilder()
                    .timeout(30000)
                    .load(Uri.parse(url))
                    .into(iv);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public boolean getPaymentSuccess() {
        return paymentSuccess;
    }
    /**
     * request is the event id, narrowed to int and mapped to an ActivityResult. payment_restart
     * replays the last pay system, including its price-change check. payment_success closes the
     * dialog as paid. Other results only restore the metrics page.
     */
    protected void onActivityResult(long request) {
        if (!Metrics.getCurrentPage().equals("offer"))
            Metrics.back("offer");
        ActivityResult act = ActivityResult.getValue((int) request);
        switch (act) {
            case payment_restart: {
                if (paySystemsCurrent != null) {
                    Metrics.event("pay_restart", purchase.getId());
                    pay(paySystemsCurrent);
                }
                break;
            }
            case payment_success: {
                Metrics.event("pay_success", purchase.getId());
                paymentSuccess = true;
                dismiss();
                break;
            }
        }
    }
    // возвращаем данные по транзакции после оплаты
    public PurchaseOffer.TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);

        switch (event) {
            case "transaction_info": {
                PurchaseOffer.TransactionInfo transitionInfo = (PurchaseOffer.TransactionInfo) data.getSerializableExtra("obj");
                // A "complete" status closes the dialog only for a transaction started here. Other
                // statuses and unknown ids leave it open.
                if (transitionInfo != null && transactions.get(transitionInfo.getStringId()) != null)
                    if ("complete".equals(transitionInfo.status)) {
                        transactionInfo = transitionInfo;
                        Metrics.event("pay_success", purchase.getId());
                        paymentSuccess = true;
                        dismiss();
                    }
                break;
            }
            case "on_activity_result":
                onActivityResult(id);
                break;
        }
    }

    @Override
    public void call(String event, long id, JObject obj) {
        super.call(event, id, obj);
    }

    protected void qrCode(PurchaseOffer.PaySystems ps) {
        qrCode(ps, 0);
    }

    /**
     * Loads the inline QR code. qrCodeUse stops overlapping requests, and attempts 0 to 2 give at
     * most three tries. Each failure retries after 5 s. Unlike showSbol, it does not check whether
     * the dialog is still visible before retrying.
     */
    protected void qrCode(final PurchaseOffer.PaySystems ps, final int attempt) {
        if (!qrCodeUse && attempt < 3) {
            qrCodeUse = true;
            qrCode.setAlpha(0);
            // The host's main loader is shown here, and both callbacks hide it again.
            action("show_main_loader", 0);
            purchaseOffer.transaction(ps, new PurchaseOffer.Transaction.loadOne() {
                @Override
                public void onLoad(final PurchaseOffer.Transaction data) {
                    String url = DataSource.getTransport().getApi().replace("/v2/", "/v2") + data.qrcodeUrl;
                    Log.i(TAG, "qrcode: " + url);
                    showQrImage(url, qrCode, ps.getId());
                    TransactionManager.getInstance().addTransaction(data);
                    transactions.put(data.getStringId(), data);

                    qrCodeUse = false;
                    action("hide_main_loader", 0);
                }

                @Override
                public void onError(int id, Message text) {
                    GlobalVar.GlobalVars().error(text, id);
                    action("hide_main_loader", 0);
                    qrCodeUse = false;
                    new Handler().postDelayed(() -> qrCode(ps, attempt + 1), 5000);
                }
            });
        }
    }

    /**
     * Opens the payment activity with request code 100. The outcome is handled by onActivityResult
     * when an "on_activity_result" event arrives. getPurchases must find the period for
     * purchaseTypeId.
     */
    protected void shortUrl(PurchaseOffer.PaySystems ps) {
        PurchaseOffer.Purchase p = purchaseOffer.getPurchases(ps.purchaseTypeId);

        String str = WinTools.getContext().getString(R.string.purchase_payment_card_offer,
            Constants.amount(p.amount), p.title,
            TimeFunc.dayHumanFormat().format(
                (p.nextPayment == null ? 0 : p.nextPayment.nextPayAt))
        );

        Activity act = (Activity) getActivity();
        Intent i = new Intent(act, ActivityManager.paymentActivity);
        i.putExtra("pref", "offer");
        i.putExtra("TITLE", str);
        i.putExtra("PAYSYSTEM", ps);
        i.putExtra("PURCHASE_OFFER", purchaseOffer);
        act.startActivityForResult(i, 100);
    }

    protected void phone(PurchaseOffer.PaySystems ps) {
        // The phone dialog carries the price and an offer title built from the matching period.
        PhoneDialog phoneDialog = new PhoneDialog((EventsActivity) getActivity());
        phoneDialog.setKey("offer_payment_phone");
        PurchaseOffer.Purchase p = purchaseOffer.getPurchases(ps.purchaseTypeId);
        phoneDialog.setPrice(p.amount);
        phoneDialog.setTitleView(WinTools.getContext().
                getString(R.string.settings_payment_sbol_offer,
                        Constants.amount(p.amount), p.title,
                        TimeFunc.dayHumanFormat().format(
                                (p.nextPayment == null ? 0 : p.nextPayment.nextPayAt)
                        )));
        phoneDialog.setPaySystems(purchaseOffer, ps);
        // On close, the phone dialog's transaction info is copied here whether or not the payment
        // completed.
        phoneDialog.setOnDismissListener(dialogInterface -> {
            transactionInfo = phoneDialog.getTransactionInfo();

            WinTools.blockKeyEvents(true);
            // A 50 ms key block stops the key that closed the phone dialog from acting here too.
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
            if (phoneDialog.isPaymentComplete()) {
                paymentSuccess = true;
                dismiss();
            } else {
                // Without a completed payment, metrics and focus go back to the overlay's phone
                // button if the overlay is open, otherwise to the clicked grid item.
                if (sbol.getVisibility() == View.VISIBLE)
                    Metrics.back("qrcode", p.getId());
                else if (!Metrics.getCurrentPage().equals("offer"))
                    Metrics.back("offer", purchaseOffer.getId());

                if (sbol.getVisibility() == View.VISIBLE)
                    buttonPhone.requestFocus();
                else
                    restoreFocus();
            }
        });
        phoneDialog.show();
    }

    /**
     * Must be called before the dialog is shown, because onCreate reads both values.
     */
    public void setPurchaseOffer(PurchaseOffer purchaseOffer, Purchase purchase) {
        this.purchaseOffer = purchaseOffer;
        this.purchase = purchase;
    }

    protected void superDismiss() {
        // The flag is cleared here, after the fade, so QR retries stop only once the dialog is
        // really gone.
        isShowing = false;
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Drops the transactions registered by both QR flows.
        TransactionManager.getInstance().reset();
        if (buttonList != null)
            new Handler().postDelayed(() -> ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(buttonList).commitAllowingStateLoss(), 500);
        if (baseMainView != null)
            baseMainView.animate().setDuration(500).alpha(0.0f).start();
        // The real dismiss waits out the same 500 ms fade-out.
        new Handler().postDelayed(this::superDismiss, 500);
    }
}
