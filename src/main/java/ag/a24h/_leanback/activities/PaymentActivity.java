/*
 * Runs a card payment inside a WebView that loads a bundled payment.html and talks to it through a
 * PaymentJSInterface registered as "android". onCreate picks one of two start paths from the
 * intent: a payForms extra loads pay info from the user's first account, and a PURCHASE_OFFER
 * extra creates an offer transaction. Either path hands the returned URL to the bridge and then
 * keeps calling the page's startPayment() until the bridge reports it started. The outcome arrives
 * three ways: PaymentCard callbacks, page URLs passed to checkUrl, and transaction status from
 * polling or the transaction_info event. Each way ends in an error screen or a success screen and
 * sets the activity result read by the caller.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.system.WebClient;
import ag.a24h._leanback.system.WebClientUrl;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.system.PaymentJSInterface;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

/**
 * Acts as the PaymentCard callback target for its own PaymentJSInterface and as the URL observer
 * for WebClient.
 */
public class PaymentActivity extends CommonV3Activity implements WebClientUrl, PaymentJSInterface.PaymentCard {
    private static final String TAG = "PaymentActivity";
    /**
     * Intent extra key whose presence selects the offer path in onCreate; TITLE and PAYSYSTEM are
     * read only when it is present.
     */
    public static final String PURCHASE_OFFER = "PURCHASE_OFFER";
    public static final String TITLE = "TITLE";
    public static final String PAYSYSTEM = "PAYSYSTEM";
    private WebView webView;
    private LoadingSpinner loader;
    private TextView mMessage;
    protected ImageView stateIcon;
    protected PaymentJSInterface paymentJSInterface;
    private PayForms payForms;
    protected PurchaseOffer purchaseOffer;
    /**
     * Amount passed to loadPayInfo and returned with the restart result; onCreate rounds it to two
     * decimals.
     */
    protected float price = 0f;
    /**
     * Passed to loadPayInfo; onCreate sets it to true before the payForms path starts.
     */
    protected boolean isSavedCard = true;
    /**
     * Set in onCreate to the pref extra plus "_payment_card"; a missing extra gives
     * "null_payment_card". Metrics checks compare the current page with this key or with its
     * _error, _pay and _exit suffixes.
     */
    protected String metricsKey = "";
    protected PurchaseOffer.PaySystems paySystems;
    /**
     * Set by showError; lets exit finish at once without the confirmation dialog.
     */
    boolean payError = false;
    protected TextView titleView;
    /**
     * Set only in startPayment's onLoad; status polling and the transaction metrics need it
     * non-null.
     */
    protected Users.Account.Transaction transaction;
    /**
     * Set by loadOk; checkLoad reads it 15 s after the form start to decide whether to show the
     * error screen.
     */
    protected boolean loadForm = false;
    /**
     * True when neither an offer nor a packet extra was given; while true, back goes to the
     * superclass instead of the exit confirmation.
     */
    private boolean showingExit = false;
    /**
     * Once error() sets it, payStatus returns before sending another request.
     */
    private boolean error = false;
    /**
     * Set on a complete status; afterwards Enter finishes the activity and back skips the
     * confirmation.
     */
    private boolean paymentComplete = false;
    /**
     * Static, so it is cleared by the first instance created in the process and stays false for
     * later ones.
     */
    public static boolean firstStart = true;

    /**
     * Last transaction returned by polling; a complete or error status here makes payStatus stop.
     */
    protected Users.Account.Transaction currentTransaction;

    /**
     * Chooses between the transaction_submit and transaction_submit_double events; each start path
     * resets it to false when its transaction loads.
     */
    private boolean transactionSubmit = false;

    /**
     * Guards startStatusPoll so repeated submit or URL events do not start a second polling chain.
     */
    private boolean statusPolling = false;

    public void setTransactionSubmit(boolean transactionSubmit) {
        this.transactionSubmit = transactionSubmit;
    }

    /**
     * PaymentCard callback that logs the submit metric and switches the screen to waiting for the
     * status.
     */
    @Override
    public void submit() {
        if (this.transaction != null) {
            if (transactionSubmit)
                Metrics.event("transaction_submit_double", this.transaction.getId());
            else
                Metrics.event("transaction_submit", this.transaction.getId());
        }
        // All view changes happen in runOnUiThread, so this callback can arrive on any thread.
        runOnUiThread(() -> {
            loader.setVisibility(View.VISIBLE);
            paySuccess();
            // Polling starts only on the payForms path, because only startPayment fills
            // transaction.
            if (payForms != null && transaction != null)
                startStatusPoll();
            // The loader is hidden after 5 s whatever the polling later reports.
            new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 5000);
        });
    }

    /**
     * Shows the retry-or-leave dialog, but only while WinTools reports a current activity.
     */
    public void errorShow() {
        if (WinTools.CurrentActivity() != null) {
            ConfirmDialog d = BaseDialog.confirmError(getString(R.string.payment_error_title), getString(R.string.payment_error_message), getString(R.string.payment_error_cancel), getString(R.string.payment_error_continue), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    // Steps metrics back only if the page is still the _error page that error()
                    // set.
                    if ((metricsKey + "_error").equals(Metrics.getCurrentPage())) {
                        Metrics.back(metricsKey);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    if ((metricsKey + "_error").equals(Metrics.getCurrentPage())) {
                        if (transaction != null)
                            Metrics.event("transaction_restart", transaction.getId());
                    }
                    // Restart result carries the rounded price together with the payment_restart
                    // code.
                    Intent intent = new Intent();
                    intent.putExtra("price", price);
                    setResult(ActivityResult.payment_restart.index(), intent);
                    finish();
                }
            });
            d.setWidth(650);
            d.show();
            // After 100 ms the dialog from DialogTools gets focus on its positive button if it is
            // an AlertDialog; the null check covers a button that does not exist.
            Dialog dialog = DialogTools.getAlertDialog();
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                new Handler().postDelayed(() -> {
                    Button yesButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (yesButton != null)
                        yesButton.requestFocus();
                }, 100);
            }
        }
    }

    @Override
    public void error() {
        // Set before any UI work so that a poll already scheduled stops at its next step.
        error = true;
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        });
        // Runs before the second UI block switches the page to _error, so the event fires only
        // while the page is still metricsKey.
        if (transaction != null && metricsKey.equals(Metrics.getCurrentPage())) {
            Metrics.event("transaction_error", this.transaction.getId());
        }
        runOnUiThread(() -> {
            showError();
            loader.setVisibility(View.GONE);
            if (metricsKey.equals(Metrics.getCurrentPage())) {
                Metrics.pageIndex(metricsKey + "_error");
            }
            errorShow();
        });
    }

    @Override
    public void success() {
        if (transaction != null)
            Metrics.event("transaction_success", this.transaction.getId());
    }

    /**
     * Logs the return metric, then hides the loader and finishes on the UI thread.
     */
    @Override
    public void callReturn() {
        if (transaction != null)
            Metrics.event("transaction_return", this.transaction.getId());
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_payment);
            // Page key comes from the pref extra, so every later metrics comparison depends on it.
            this.metricsKey = getActivity().getIntent().getStringExtra("pref") + "_payment_card";
            Metrics.pageIndex(metricsKey);

            this.stateIcon = findViewById(R.id.state_icon);
            this.webView = findViewById(R.id.wb);
            this.loader = findViewById(R.id.loader);

            mMessage = findViewById(R.id.messageText);
            WebClient webClient = new WebClient();
            webView.setWebViewClient(webClient);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Default result until a payment outcome or a failure replaces it.
            setResult(ActivityResult.hide_dialog.index());

            // The packet is used here only to decide showingExit; payOk reads the same extra
            // again.
            DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
            payForms = (PayForms) getIntent().getSerializableExtra("payForms");
            if (payForms != null) {
                // Rounds to cents, for example 199.456 → 19945.6 → Math.round gives 19946 →
                // 199.46.
                price = Math.round(getIntent().getFloatExtra("price", 0) * 100f) / 100f;
                Log.i(TAG, "price: " + price);
                isSavedCard = true;
                // Starts only when a user with accounts is loaded; startPayment charges
                // accounts[0].
                if (payForms != null && Users.user != null && Users.user.accounts != null)
                    startPayment();
            }
            if (findViewById(R.id.button_close) != null) {
                findViewById(R.id.button_close).setOnClickListener(v -> finish());
            }
            purchaseOffer = (PurchaseOffer) getIntent().getSerializableExtra(PURCHASE_OFFER);
            titleView = findViewById(R.id.title);

            // Offer path: the optional title is shown and the pay system from PAYSYSTEM is used to
            // create the transaction.
            if (purchaseOffer != null) {
                String title = getIntent().getStringExtra(TITLE);
                if (title != null) {
                    titleView.setText(title);
                }
                paySystems = (PurchaseOffer.PaySystems) getIntent().getSerializableExtra(PAYSYSTEM);
                startPaymentOffer();
            }

            Log.i(TAG, "getCurrentScale:" + GlobalVar.getCurrentScale());
            // Both branches apply the same scaled 64 top margin and 24 px text size to the title.
            if (firstStart) {
                firstStart = false;
                ((FrameLayout.LayoutParams) titleView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(64), 0, 0);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
            } else {
                ((FrameLayout.LayoutParams) titleView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(64), 0, 0);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
            }
            if (purchaseOffer == null && obj == null) showingExit = true;
        } catch (RuntimeException e) {
            // Any RuntimeException during setup returns error_web_form to the caller and closes
            // the screen.
            setResult(ActivityResult.error_web_form.index());
            finish();
        }

    }

    /**
     * Event hook: besides the superclass handling, a transaction_info event drives the offer
     * status screen.
     */
    @Override
    public void call(String func, long side, JObject data) {
        super.call(func, side, data);
        if ("transaction_info".equals(func)) {
            payStatus((PurchaseOffer.TransactionInfo) data);
        }
    }

    /**
     * Error screen: hides the loader and WebView, shows the close button, the error icon and a
     * message padded down by scaled 120.
     */
    private void showError() {
        Log.i(TAG, "ShowError");
        // Marks payError so a later back press closes without confirmation.
        payError = true;
        Metrics.event("pay_error", 0L);
        if (findViewById(R.id.loader) != null)
            findViewById(R.id.loader).setVisibility(View.GONE);
        if (findViewById(R.id.button_close) != null)
            findViewById(R.id.button_close).setVisibility(View.VISIBLE);
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.error));
        webView.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    protected void initJS() {
        loader.setVisibility(View.VISIBLE);
        // The bridge is added before loadUrl so the bundled page can reach it as "android" once
        // loaded.
        paymentJSInterface = new PaymentJSInterface(this);
        webView.addJavascriptInterface(paymentJSInterface, "android");

        // Scales the initial WebView zoom with the app's scale, for example scaleVal(100).
        int web_scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + web_scale);
        webView.setInitialScale(web_scale);
        webView.loadUrl("file:///android_asset/html/payment.html");
        webView.clearCache(true);
        webView.clearHistory();
        webView.computeScroll();
        webView.requestFocus();
    }

    /**
     * PaymentCard callback: hides the loader 500 ms later, then gives the WebView focus after
     * another 100 ms.
     */
    @Override
    public void start() {
        Log.i(TAG, "start");
        runOnUiThread(() -> new Handler().postDelayed(() -> {
            loader.setVisibility(View.GONE);
            new Handler().postDelayed(() -> webView.requestFocus(), 100);
        }, 500));

    }

    @Override
    public void data_load() {

    }

    @Override
    public void loadOk() {
        // Marks the form as loaded so checkLoad does not treat the page as failed.
        loadForm = true;
        runOnUiThread(() -> loader.setVisibility(View.GONE));
    }

    /**
     * Offer path: the transaction is registered with TransactionManager, not stored in
     * transaction, so submit and checkUrl start no polling for it. Its status screen comes from
     * payStatus(TransactionInfo).
     */
    private void startPaymentOffer() {
        this.initJS();
        purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction data) {
                TransactionManager.getInstance().addTransaction(data);
                setTransactionSubmit(false);
                Metrics.event("transaction_start", data.getId());
                String url = data.fullUrl;
                Log.i(TAG, "url:" + url);
                paymentJSInterface.setPaymentUrl(url);
                webView.clearCache(true);
                webView.clearHistory();
                webView.computeScroll();
                webView.setVisibility(View.VISIBLE);
                jsStartPayment();
            }

            @Override
            public void onError(int error, Message errors) {
                // With null errors no dialog is shown and the activity stays open.
                if (errors != null) {
                    if (metricsKey.equals(Metrics.getCurrentPage())) {
                        Metrics.pageIndex(metricsKey + "_pay_error");
                    }
                    // Both dialog buttons close the activity.
                    BaseDialog.alert(paySystems.title, errors.error.message, WinTools.getString(R.string.payment_start), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    }).show();
                }

            }
        });
    }

    /**
     * Pay-info path: loads the form URL and a transaction for the rounded price; errors go to
     * GlobalVar with code 2.
     */
    private void startPayment() {
        this.initJS();
        Users.user.accounts[0].loadPayInfo(payForms, price, isSavedCard, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo data) {
                setTransactionSubmit(false);
                // Stored here so polling, checkLoad and the metrics can use its id.
                transaction = data.transaction;
                if (transaction != null)
                    Metrics.event("transaction_start", transaction.getId());
                String url = data.url;
                Log.i(TAG, "url:" + url);
                paymentJSInterface.setPaymentUrl(url);
                webView.clearCache(true);
                webView.clearHistory();
                webView.computeScroll();
                webView.setVisibility(View.VISIBLE);
                jsStartPayment();
            }

            @Override
            public void onError(int error, Message errors) {
                GlobalVar.GlobalVars().error(errors, 2L);
            }
        });
    }

    /**
     * Runs 15 s after the form starts. Without loadOk it logs load_form_error with the transaction
     * id, or with the payForms id when there is no transaction, and shows the error screen.
     */
    protected void checkLoad() {
        if (!loadForm && transaction != null)
            Metrics.event("load_form_error", transaction.getId());
        else if (!loadForm && payForms != null)
            Metrics.event("load_form_error", payForms.getId());
        if (loadForm)
            loader.setVisibility(View.GONE);
        else {
            loader.setVisibility(View.GONE);
            showError();
        }
    }

    /**
     * Retries every 100 ms by calling the page's startPayment() until the bridge sets isStart. It
     * then schedules either checkLoad or a plain hide of the loader, chosen by the
     * check_payment_form_load resource.
     */
    protected void jsStartPayment() {
        if (paymentJSInterface.isStart) {
            if (getResources().getBoolean(R.bool.check_payment_form_load)) {
                new Handler().postDelayed(this::checkLoad, 15000);
            } else {
                new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 5000);
            }
        } else {
            webView.loadUrl("javascript:startPayment()");
            new Handler().postDelayed(this::jsStartPayment, 100);
        }
    }


    /**
     * URL observer: each check is a substring test and runs on its own, so one URL can match more
     * than one branch.
     */
    @Override
    public void checkUrl(String url) {
        Log.i(TAG, "result:" + url);
        // Success pages show the result panel, focus its cancel button and start polling when a
        // transaction exists.
        if (url.contains("/form/success.html")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                startStatusPoll();
        }
        if (url.contains("/form/error.html")) {
            showError();
        }
        if (url.contains("/fail")) {
            showError();
        }
        // This success URL shows the result panel but starts no polling.
        if (url.contains("form24htv/ok/")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
        }
        if (url.contains("/result.cfm")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                startStatusPoll();
        }
    }

    protected void paySuccess() {
        webView.setVisibility(View.GONE);
    }

    /**
     * Begins the single polling chain; only a status outside the four known ones resets the flag.
     */
    private void startStatusPoll() {
        if (statusPolling) return;
        statusPolling = true;
        payStatus();
    }

    /**
     * Polls the transaction once. It returns early after error(), once the activity is finishing,
     * or when the last polled status is complete or error.
     */
    protected void payStatus() {
        if (error) return;
        Log.i(TAG, "payStatus:" + isFinish);
        if (isFinish) return;
        if (currentTransaction != null) {
            Log.i(TAG, "currentTransaction:" + currentTransaction.status);
            if (currentTransaction.status.equals("complete") || currentTransaction.status.equals("error"))
                return;
        }
        // Callers start polling only when transaction is non-null.
        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                Log.i(TAG, "one.status:" + one.status);
                currentTransaction = one;
                // in_progress and pre_complete poll again after 1 s. error and complete end
                // polling through showError or payOk. Any other status stops polling with no UI
                // change, and a later page may start it again.
                switch (one.status) {
                    case "error":
                        showError();
                        break;
                    case "complete":
                        payOk(one);
                        break;
                    case "in_progress":
                    case "pre_complete":
                        new Handler().postDelayed(() -> payStatus(), 1000);
                        break;
                    default:
                        statusPolling = false;
                        break;
                }
            }

            @Override
            public void onError(int error, Message errors) {
                // Failed requests are retried every second with no limit; only the early returns
                // above end the retries.
                new Handler().postDelayed(() -> payStatus(), 1000);
            }
        });
    }

    /**
     * On key down: Enter logs metrics and closes after success. Every key code goes to the page's
     * presskey(). Delete is consumed, and back opens the exit flow unless showingExit.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (GlobalVar.isEnter(event)) {
                Metrics.eventUnique("transaction_add_char");
                if (metricsKey.equals(Metrics.getCurrentPage())) {
                    Metrics.eventUnique("add_char");
                }
                if (GlobalVar.isEnter(event) && paymentComplete) {
                    finish();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Each key down, including back, is sent to the page as presskey(code) on KitKat
                // or later.
                webView.evaluateJavascript("presskey(" + event.getKeyCode() + ");", value -> {
                });
            }
            // Delete is consumed here, so the page learns of it only through presskey.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) return true;
            if (GlobalVar.isBack(event) && !showingExit) {
                runOnUiThread(this::exit);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Closes at once after success or an error. Otherwise it records the exit pages and asks for
     * confirmation before leaving.
     */
    private void exit() {
        if (paymentComplete || payError) {
            finish();
        } else {
            if ((metricsKey + "_pay").equals(Metrics.getCurrentPage())) {
                Metrics.pageIndex(metricsKey + "_exit");
            }
            Metrics.pageIndex(metricsKey + "_exit_confirm");
            // The color map passed to the dialog is empty.
            HashMap<Integer, Integer> colorMaps = new HashMap<>();
            if (WinTools.CurrentActivity() != null)
                BaseDialog.confirm(getString(R.string.cancel_payment_tile), getString(R.string.cancel_payment_message), getString(R.string.cancel_payment_message_cancel), getString(R.string.cancel_payment_message_ok), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        showingExit = false;
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling restores the page that was current before the confirmation.
                        Metrics.backPage();
                    }
                }).setColorMaps(colorMaps).show();
        }
    }

    /**
     * Completion for polling. With a packet extra it subscribes to the packets and reloads payment
     * data. Without one it returns payment_success and shows the status text.
     */
    private void payOk(Users.Account.Transaction transaction) {
        Log.i(TAG, "payOk: " + transaction.status);
        Metrics.event("pay_ok", 0L);
        webView.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        paymentComplete = true;
        titleView.setVisibility(View.GONE);
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet != null) {
            // A QuickPackets extra subscribes to all its packets; any other packet is cast to
            // Packet and subscribed alone.
            final Packet pwd[];
            if (packet instanceof QuickPackets)
                pwd = ((QuickPackets) packet).packets;
            else
                pwd = new Packet[]{(Packet) packet};
            final Intent intent = new Intent();
            Users.subscribes(pwd, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] data) {
                    // pay_state 1 marks a successful subscription and 2 a failed one; both go back
                    // with hide_dialog.
                    intent.putExtra("pay_state", 1);
                    if (getActivity() != null)
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);

                    // After subscribing, the payment data load runs. The same result is set again
                    // when it finishes or fails, and info text is shown as an alert.
                    GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                        @Override
                        public void onLoad() {
                            if (getActivity() != null)
                                getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                        }

                        @Override
                        public void onInfo(String info) {
                            GlobalVar.GlobalVars().action("showAlertInfo", 0L, new Message(new Message.Error(info)));
                        }

                        @Override
                        public void onError(int error, Message errors) {
                            if (getActivity() != null)
                                getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                        }
                    });
                }

                @Override
                public void onError(int error, Message errors) {
                    intent.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                        if (errors != null)
                            Toasty.info(getActivity(), errors.error.message).show();
                    }

                }
            });
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.done));
        } else {
            getActivity().setResult(ActivityResult.payment_success.index());
            if (findViewById(R.id.button_close) != null) {
                findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                findViewById(R.id.button_close).requestFocus();
            }
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.done));
            webView.setVisibility(View.GONE);
            // Shows the status description of the polled transaction.
            mMessage.setText(transaction.statusDescription);
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    /**
     * Offer status screen: in_progress and pre_complete only update the message. Complete hides
     * the form, returns payment_success with the info as "obj" and focuses the close button.
     */
    private void payStatus(PurchaseOffer.TransactionInfo transactionInfo) {

        Log.i(TAG, "transactionInfo.status: " + transactionInfo.status);
        switch (transactionInfo.status) {
            case "in_progress":
            case "pre_complete":
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(transactionInfo.statusDescription);
                break;
            case "complete":
                Log.i(TAG, "transactionInfo.status: complete!!!");
                webView.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                mMessage.setText(transactionInfo.statusDescription);
                Metrics.event("pay_ok", transactionInfo.getId());
                paymentComplete = true;
                Intent intent = new Intent();
                intent.putExtra("obj", transactionInfo);
                // Success result on the offer path carries the TransactionInfo under "obj".
                getActivity().setResult(ActivityResult.payment_success.index(), intent);
                if (findViewById(R.id.button_close) != null) {
                    findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_close).requestFocus();
                }
                stateIcon.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
                break;
            // Any other status leaves the screen unchanged.
            default:
                break;
        }
    }
}
