/*
 * Runs a card payment inside a WebView and reports its outcome to the hosting activity.
 * onCreateView reads the price and pay form from the activity intent and calls startPayment.
 * startPayment registers a PaymentJSInterface bridge, loads a local payment page and asks the
 * first account for a payment URL and a transaction. Results arrive two ways: the bridge calls
 * submit, error, success or callReturn, and the WebView client passes each URL it navigates to
 * into checkUrl, which matches result paths. Both routes end in payOk or showError. payOk marks
 * the payment complete, subscribes the intent's packets and sets the activity result, and whether
 * it has run decides if leaving asks for confirmation.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.system.PaymentJSInterface;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

public class PaymentCardFragment extends Base24hFragment implements PaymentJSInterface.PaymentCard {
    private static final String TAG = "PaymentCardFragment";
    private WebView wb;
    private PaymentJSInterface paymentJSInterface;
    private PayForms payForms;
    private TextView mMessage;
    private ProgressBar progressBar;
    /**
     * Set from the pay info loaded in startPayment. The bridge callbacks read its id without a
     * null check, so they must only arrive after that load.
     */
    protected Users.Account.Transaction transaction;
    /**
     * Chooses which submit metric is sent, and is reset to false each time pay info for a new
     * transaction loads.
     */
    private boolean transactionSubmit = false;
    /**
     * Set by payOk. Once true, exit finishes the activity without the cancel confirmation.
     */
    private boolean paymentComplete = false;
    /**
     * Amount from the intent, rounded to two decimals. It is passed to loadPayInfo and shown in
     * the success message.
     */
    protected float price = 0f;
    /**
     * True while the exit confirmation dialog is open, so dispatchKeyEvent does not call exit
     * again.
     */
    private boolean showExit = false;
    private boolean isSavedCard;
    /**
     * Makes sure transaction_add_char is sent at most once per fragment, on the first key press
     * after a transaction exists.
     */
    private boolean addChar = false;

    public void setTransactionSubmit(boolean transactionSubmit) {
        this.transactionSubmit = transactionSubmit;
    }

    @Override
    public void loadOk() {

    }

    @Override
    public void submit() {
        if (transactionSubmit)
            Metrics.event("transaction_submit_double", transaction.getId());
        else
            Metrics.event("transaction_submit", transaction.getId());
        // View changes are posted to the UI thread, so this works whatever thread the bridge calls
        // from. The spinner is hidden after 5000 ms even if no further callback arrives.
        if (getActivity() != null)
            getActivity().runOnUiThread(()->{
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(()->progressBar.setVisibility(View.GONE), 5000);
            });

    }

    @Override
    public void error() {

        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.GONE));

        Metrics.event("transaction_error", transaction.getId());
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                showError();
                progressBar.setVisibility(View.GONE);
                DialogTools.confirm(getString(R.string.payment_error_title),
                        getString(R.string.payment_error_message),
                        getString(R.string.payment_error_cancel),
                        getString(R.string.payment_error_continue),
                        (di, what) -> {
                            // Button index 0 restarts the whole payment through startPayment,
                            // which loads new pay info and replaces transaction. Any other choice
                            // only records the cancel.
                            if (what == 0) {
                                Metrics.event("transaction_restart", transaction.getId());
                                startPayment();
                            } else
                                Metrics.event("transaction_error_cancel", transaction.getId());

                        });
                Dialog dialog = DialogTools.getAlertDialog();

                if (dialog instanceof AlertDialog) {
                    AlertDialog mAlertDialog = (AlertDialog) dialog;
                    // Focus moves to the positive button after 100 ms because
                    // AlertDialog.getButton returns null until the dialog has been created. The
                    // null check covers the case where it still has not been.
                    new Handler().postDelayed(() -> {
                        Button btnPositive = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (btnPositive != null)
                            btnPositive.requestFocus();
                    }, 100);
                }

            });

    }

    @Override
    public void callReturn() {
        // The page asked to go back, so the activity finishes with whatever result was last set:
        // hide_dialog from onCreateView, unless payOk's subscription callback has replaced it.
        Metrics.event("transaction_return", transaction.getId());
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                getActivity().finish();
            });
    }

    @Override
    public void success() {
        // Shows the same result panel as the success URLs in checkUrl, reached here through the
        // bridge. It focuses settings_cancel, whose click runs exit.
        Metrics.event("transaction_success", transaction.getId());
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.settings_cancel).requestFocus();
                payOk();
            });
    }

    @Override
    public void start() {

    }

    @Override
    public void data_load() {
        // Hides the spinner that has been visible since onCreateView once the bridge reports the
        // page data loaded.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Keeps every navigation inside this WebView. Each override loads the URL itself, returns true
     * so the system does not handle it, and passes the URL to checkUrl. The String overload is the
     * one older Android versions call, so both overloads must stay in step.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String current = request.getUrl().toString();
            view.loadUrl(current);
            Log.i(TAG, "load:" + current);
            checkUrl(current);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

    }

    /**
     * Matches the URL by substring. The checks are not exclusive, so a URL matching several
     * patterns triggers each matching action in order. A null activity means the fragment is
     * detached and its views are left alone.
     */
    private void checkUrl(String url) {
        if (getActivity() == null)
            return;
        Log.i(TAG, "result:" + url);

        if (url.contains("/form/success.html")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            payOk();
        }
        if (url.contains("/form/error.html"))
            showError();

        if (url.contains("/fail"))
            showError();

        if (url.contains("form24htv/ok/")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            payOk();
        }
        // On this result page the status is confirmed with the server when a transaction exists,
        // rather than trusting the URL. Without a transaction the page is taken as success.
        if (url.contains("/result.cfm")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                payStatus();
            else
                payOk();
        }
    }

    /**
     * Polls the transaction until it reaches a final state. complete leads to payOk and error to
     * showError; in_progress and any request failure retry after one second. Unknown statuses stop
     * polling without any UI change. transaction must be non-null.
     */
    protected void payStatus() {

        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                Log.i(TAG, "one.status:" + one.status);

                switch (one.status) {
                    case "complete":
                        payOk();
                        break;
                    case "in_progress":
                        new Handler().postDelayed(() -> payStatus(), 1000);
                        break;
                    case "error":
                        showError();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(int code, Message message) {
                new Handler().postDelayed(() -> payStatus(), 1000);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            mMainView = inflater.inflate(R.layout.fragment_payment_card, container, false);
            wb = mMainView.findViewById(R.id.wb);
            progressBar = mMainView.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            mMessage = mMainView.findViewById(R.id.messageText);

            // The WebView is configured here and again in startPayment, which also runs when the
            // user retries from the error dialog.
            wb.setWebViewClient(new MyWebViewClient());
            wb.getSettings().setJavaScriptEnabled(true);
            wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            init();
            if (getActivity() != null) {

                // Default result, which stays in place until payOk's subscription callback
                // replaces it with one carrying pay_state.
                getActivity().setResult(ActivityResult.hide_dialog.index());

                // Rounds to cents. For example, 199.999 becomes 19999.9, which rounds to 20000 and
                // then divides to 200.0.
                price = Math.round(getActivity().getIntent().getFloatExtra("price", 0) * 100) / 100f;
                Log.i(TAG, "price: " + price);
                isSavedCard = getActivity().getIntent().getBooleanExtra("payment_subscribe", false);
                isSavedCard = getResources().getBoolean(R.bool.save_bank_card);

                // The payment starts only when the intent carries a pay form and a loaded user has
                // accounts, because startPayment requests pay info from accounts[0].
                payForms = (PayForms) getActivity().getIntent().getSerializableExtra("payForms");
                if (payForms != null && Users.user != null && Users.user.accounts != null)
                    startPayment();

                mMainView.findViewById(R.id.settings_cancel).setOnClickListener(view -> {
                    Metrics.event("press_ok", 0);

                    exit();
                });
            }
        } catch (RuntimeException e) {
            // A runtime failure while building the view replaces it with an empty view. The
            // activity then ends with the error_web_form result, so the caller can tell the form
            // could not be shown.
            mMainView = new View(getContext());
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.error_web_form.index());
                getActivity().finish();
            }
        }
        return mMainView;
    }

    /**
     * Leaving asks for confirmation only while a packet purchase is pending. If the payment is
     * complete or the intent has no packet, the activity finishes at once.
     */
    private void exit() {
        if (getActivity() != null) {
            DataObject packet1 = (DataObject) getActivity().getIntent().getSerializableExtra("packet");

            if (paymentComplete || packet1 == null)
                getActivity().finish();
            else {
                Metrics.pageIndex("exit_confirm");
                DialogTools.confirm(
                        getString(R.string.cancel_payment_tile),
                        getString(R.string.cancel_payment_message),
                        getString(R.string.cancel_payment_message_cancel),
                        getString(R.string.cancel_payment_message_ok),
                        (di, i) -> {
                            showExit = false;
                            // The negative button confirms leaving. The other button, like
                            // cancelling the dialog, stays on the page and records a back
                            // navigation; showExit is cleared on either button.
                            if (i == AlertDialog.BUTTON_NEGATIVE) {
                                if (getActivity() != null)
                                    getActivity().finish();
                            } else
                                Metrics.backPage(0);
                        });
                if (DialogTools.getAlertDialog() != null)
                    DialogTools.getAlertDialog().setOnCancelListener((d) -> Metrics.backPage(0));
                showExit = true;
            }

        }
    }

    /**
     * Calls startPayment() in the loaded page every 100 ms until the bridge reports isStart or the
     * fragment is detached. The repeat means a call made before the page can handle it is simply
     * tried again.
     */
    protected void jsStartPayment() {
        if (getActivity() == null)
            return;
        if (paymentJSInterface.isStart)
            return;
        wb.loadUrl("javascript:startPayment()");
        new Handler().postDelayed(this::jsStartPayment, 100);
    }


    private void startPayment() {
        progressBar.setVisibility(View.VISIBLE);
        wb.setWebViewClient(new MyWebViewClient());
        wb.getSettings().setJavaScriptEnabled(true);
        wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The bridge is added as window.android before the page loads, because WebView only
        // exposes added interfaces to pages loaded after the call.
        paymentJSInterface = new PaymentJSInterface(this);
        wb.addJavascriptInterface(this.paymentJSInterface, "android");
        int web_scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + web_scale);
        wb.setInitialScale(web_scale);

        // The local page hosts the non-mobile path, where the payment URL is handed to it through
        // the bridge.
        wb.loadUrl("file:///android_asset/html/payment.html");
        mMainView.findViewById(R.id.done).setVisibility(View.GONE);
        mMessage.setText("");
        mMessage.setPadding(0, 0, 0, 0);

        // Requests a transaction and payment URL for the first account. On mobile the URL is
        // opened directly and isStart is set, so jsStartPayment is not needed. Otherwise the URL
        // goes to the bridge, the WebView cache and history are cleared, and jsStartPayment keeps
        // asking the local page to start. On error only a global message is shown.
        Users.user.accounts[0].loadPayInfo(payForms, price, isSavedCard,
                new Users.Account.PayInfo.load() {
                    @Override
                    public void onLoad(Users.Account.PayInfo payInfo) {
                        setTransactionSubmit(false);
                        transaction = payInfo.transaction;
                        Metrics.event("transaction_start", transaction.getId());
                        Log.i(TAG, "url:" + payInfo.url);
                        if (getContext().getResources().getBoolean(R.bool.is_mobile)) {
                            wb.loadUrl(payInfo.url);
                            paymentJSInterface.isStart = true;
                            new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);

                        } else {
                            paymentJSInterface.setPaymentUrl(payInfo.url);
                            wb.clearCache(true);
                            wb.clearHistory();
                            wb.computeScroll();
                            wb.setVisibility(View.VISIBLE);
                            jsStartPayment();
                        }
                        new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);

                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
    }

    /**
     * Switches to the error state: it hides the loader and WebView and shows the warning icon and
     * error text. The text is pushed down by a scaled 120 padding, which startPayment resets to
     * zero.
     */
    private void showError() {
        Metrics.event("pay_error", 0);
        if (mMainView.findViewById(R.id.loader) != null)
            mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        if (mMainView.findViewById(R.id.done) != null) {
            mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
            ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        }
        wb.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);

    }

    /**
     * Marks the payment complete. When the intent carries a packet, it also subscribes to it. The
     * success message with the price is shown at once, without waiting for the subscription.
     */
    private void payOk() {
        Metrics.event("pay_ok", 0);
        if (getActivity() == null)
            return;

        wb.setVisibility(View.GONE);
        paymentComplete = true;

        DataObject packet1 = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet1 != null) {
            Packet[] packets;
            // A QuickPackets bundle subscribes all its packets. Any other DataObject is cast to a
            // single Packet.
            if (packet1 instanceof QuickPackets)
                packets = ((QuickPackets) packet1).packets;
            else
                packets = new Packet[]{(Packet) packet1};
            // The result intent is filled in inside the callback, so the caller sees pay_state 1
            // or 2 only after the subscription call returns.
            Intent result = new Intent();
            Users.subscribes(packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] objects) {
                    result.putExtra("pay_state", 1);
                    if (getActivity() != null)
                        getActivity().setResult(ActivityResult.hide_dialog.index(), result);
                }

                @Override
                public void onError(int code, Message message) {
                    result.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), result);
                        if (message != null)
                            Toasty.info(getActivity(), message.error.message).show();
                    }
                }
            });
            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        } else {
            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            wb.setVisibility(View.GONE);
            mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        }
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key down, the first key after a transaction exists is recorded once. A back key while
        // no exit dialog is open runs exit on the UI thread and is consumed; all other keys go to
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (!addChar && transaction != null) {
                addChar = true;
                Metrics.event("transaction_add_char", transaction.getId());
            }
            if (!GlobalVar.isBack(event) || showExit || getActivity() == null)
                return super.dispatchKeyEvent(event);
            getActivity().runOnUiThread(this::exit);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
