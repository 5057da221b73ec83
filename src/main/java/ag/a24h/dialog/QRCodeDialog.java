/*
 * Builds the screen in code in onCreate, then, when a pay form is set, asks the first account for
 * a QR transaction of the price and loads its code image. Every five seconds it asks for the
 * transaction status, until the status is complete or error or the dialog closes. The chained
 * setters must run before show(), because onCreate and createView read them. checkProcess, cleared
 * in dismiss, tells pending callbacks to stop. paymentComplete turns the exit button from a cancel
 * into a plain close.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;

/**
 * Payment by QR code through the account's pay form: a QR transaction is made for the price, its
 * code is shown for the user to scan with a phone, and the transaction is polled until it is
 * complete. The dialog closes without cancel only after the payment is complete; the exit button
 * and Back cancel it. No layout file holds this screen, so its views are built here.
 */
public class QRCodeDialog extends EventDialog {
    private static final String TAG = QRCodeDialog.class.getSimpleName();
    /**
     * Metrics page; focus and click events are sent only while it is current.
     */
    private final String key = "settings_payment_qrcode";
    /** Milliseconds between two status requests. */
    private static final long CHECK_TIME = 5000;

    /**
     * When null, the screen has empty texts and no transaction is requested.
     */
    protected PayForms payForms;
    /**
     * Sent with the transaction request and shown, through Constants.amount, in the packet text
     * and the success line.
     */
    protected float price;
    protected boolean checkBalance = true;
    /**
     * Only selects the packet text of howToUse and supplies its packet name.
     */
    protected Packet purchase;

    protected ImageView qrCode;
    protected TextView message;
    protected Button exitButton;
    /**
     * The transaction answer; transactionId reads it again on every poll.
     */
    protected Users.Account.PayInfo payInfo;
    /**
     * Set by showOk; it ends polling and makes the exit button close without a cancel.
     */
    protected boolean paymentComplete = false;
    /** Cleared when the dialog closes, which stops the polling. */
    private boolean checkProcess = true;

    public QRCodeDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Returns this for chaining; the value is read when the dialog is created.
     */
    public QRCodeDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public QRCodeDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    public QRCodeDialog setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
        return this;
    }

    public QRCodeDialog setPurchase(Packet purchase) {
        this.purchase = purchase;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view must exist first, because createView assigns exitButton, qrCode and message,
        // which the code below uses.
        setContentView(createView(getContext()));
        initWindow();
        init();

        exitButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && key.equals(Metrics.getCurrentPage()))
                Metrics.event("focus_cancel");
        });
        exitButton.setOnClickListener(view -> {
            if (paymentComplete) {
                // The payment went through: closing is not a cancel.
                dismiss();
                return;
            }
            if (key.equals(Metrics.getCurrentPage()))
                Metrics.event("click_cancel");
            // Dialog.cancel also goes through dismiss, so polling stops here as well.
            cancel();
        });
        // The exit button is the only focusable view of the screen.
        exitButton.requestFocus();

        // Without a form the screen stays up with no code and no polling.
        if (payForms != null)
            makeTransaction();
    }

    protected View createView(Context context) {
        ag.common.widget.FrameBaseLayout root = new ag.common.widget.FrameBaseLayout(context);
        root.setId(R.id.main);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // A column 700 scaled pixels wide, centred in the full-screen root.
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(GlobalVar.scaleVal(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.gravity = Gravity.CENTER;
        root.addView(column, columnParams);

        TextView title = text(context, 30);
        title.setId(R.id.title);
        title.setText(payForms == null ? "" : payForms.title);
        column.addView(title);

        qrCode = new ImageView(context);
        qrCode.setId(R.id.qrcode);
        qrCode.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A square of 300 scaled pixels; FIT_CENTER keeps the code's proportions inside it.
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(GlobalVar.scaleVal(300), GlobalVar.scaleVal(300));
        qrParams.setMargins(0, GlobalVar.scaleVal(24), 0, GlobalVar.scaleVal(24));
        column.addView(qrCode, qrParams);

        TextView info = text(context, 20);
        info.setId(R.id.info);
        info.setText(howToUse());
        column.addView(info);

        message = text(context, 20);
        message.setId(R.id.messageTextResult);
        // Shown later for a status description, the success line or the failure line.
        message.setVisibility(View.GONE);
        column.addView(message);

        exitButton = new Button(context);
        exitButton.setId(R.id.btnExit);
        exitButton.setFocusable(true);
        // Falls back to the cancel text when the form gives no button text or an empty one.
        exitButton.setText(payForms != null && payForms.buttonText != null && !payForms.buttonText.isEmpty() ?
                payForms.buttonText : context.getString(R.string.payment_cancel));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, GlobalVar.scaleVal(24), 0, 0);
        column.addView(exitButton, buttonParams);
        return root;
    }

    private static TextView text(Context context, int size) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setTextColor(context.getResources().getColor(R.color.focusing_label_focus));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(size));
        return view;
    }

    /**
     * The packet text of the form with its {amount} and {packet_name} filled in when a packet is
     * paid for, otherwise the general text.
     */
    protected String howToUse() {
        if (payForms == null)
            return "";
        // For "Pay {amount} for {packet_name}" with price 300 and packet "Kids", this gives "Pay "
        // + Constants.amount(300) + " for Kids".
        if (purchase != null && payForms.howToUsePacket != null && !payForms.howToUsePacket.isEmpty())
            return payForms.howToUsePacket
                    .replace("{amount}", Constants.amount(price))
                    .replace("{packet_name}", purchase.name == null ? "" : purchase.name);
        return payForms.howToUse == null ? "" : payForms.howToUse;
    }

    /**
     * True when any sub-form is named "qrcode_png". Its only caller is showQrCode, which runs
     * after a form has been set.
     */
    protected boolean isPng() {
        if (payForms.payforms != null)
            for (PayForms.PayForm form : payForms.payforms)
                if ("qrcode_png".equals(form.shortname))
                    return true;
        return false;
    }

    /**
     * Asks the first account for a QR transaction of the price, then shows its code.
     */
    protected void makeTransaction() {
        // With no user or account, the failure shows and no request is sent.
        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length == 0) {
            showFail(null);
            return;
        }
        Users.Account account = Users.user.accounts[0];
        account.loadPayQR(payForms, price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo info) {
                // The dialog was closed while waiting, so the answer is dropped and no polling
                // starts.
                if (!checkProcess)
                    return;
                payInfo = info;
                // Prefers transaction_id and falls back to the string id of the embedded
                // transaction.
                String id = transactionId();
                Log.i(TAG, "transaction: " + id);
                if (id == null) {
                    showFail(null);
                    return;
                }
                Metrics.event("transaction_start", 0L);
                // This overload returns the address of the code image for the transaction id.
                showQrCode(account.loadPayQR(id));
                // The first status check runs five seconds after the code is shown.
                new Handler().postDelayed(QRCodeDialog.this::checkStatus, CHECK_TIME);
            }

            @Override
            public void onError(int code, Message error) {
                // A failed transaction request shows the error and starts no polling.
                showFail(error);
            }
        });
    }

    protected String transactionId() {
        if (payInfo == null)
            return null;
        if (payInfo.transaction_id != null && !payInfo.transaction_id.isEmpty())
            return payInfo.transaction_id;
        return payInfo.transaction == null ? null : payInfo.transaction.getStringId();
    }

    protected void showQrCode(String url) {
        Log.i(TAG, "qrcode: " + url);
        // A load that throws either of these is only logged; the code area stays empty while
        // polling continues.
        try {
            // "qrcode_png" forms send a picture, the others a vector image.
            if (isPng())
                Glide.with(qrCode.getContext()).load(url).into(qrCode);
            else
                GlideToVectorYou.init().with(qrCode.getContext()).load(Uri.parse(url), qrCode);
        } catch (IllegalArgumentException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the transaction while the dialog is open: in_progress and pre_complete ask again
     * later, complete shows the success, error the failure. A failed request is retried.
     */
    protected void checkStatus() {
        // Each pass schedules at most one next pass, so only one polling chain runs.
        if (!checkProcess || paymentComplete)
            return;
        Users.Account.Transaction.info(transactionId(), new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction transaction) {
                // A closed dialog, or an answer with no transaction or status, ends polling
                // without a retry.
                if (!checkProcess || transaction == null || transaction.status == null)
                    return;
                Log.i(TAG, "status: " + transaction.status);
                // For example, in_progress with a description shows that text and asks again five
                // seconds later.
                switch (transaction.status) {
                    case "complete":
                        showOk();
                        break;
                    case "error":
                        // Without a description, showFail falls back to the generic error text.
                        showFail(transaction.statusDescription == null ? null : new Message(transaction.statusDescription));
                        break;
                    default:
                        if (transaction.statusDescription != null && !transaction.statusDescription.isEmpty()) {
                            message.setVisibility(View.VISIBLE);
                            message.setText(transaction.statusDescription);
                        }
                        new Handler().postDelayed(QRCodeDialog.this::checkStatus, CHECK_TIME);
                        break;
                }
            }

            @Override
            public void onError(int code, Message error) {
                // A failed status request is retried every five seconds for as long as the dialog
                // is open.
                new Handler().postDelayed(QRCodeDialog.this::checkStatus, CHECK_TIME);
            }
        });
    }

    protected void showOk() {
        // Set first, so polling stops and the exit button now closes instead of cancelling.
        paymentComplete = true;
        Metrics.event("settings_payment_process_ok");
        qrCode.setImageResource(R.drawable.done);
        message.setVisibility(View.VISIBLE);
        message.setText(getContext().getString(R.string.payment_phone_message_ok, Constants.amount(price)));
        exitButton.setText(R.string.bt_close);
        exitButton.requestFocus();
    }

    protected void showFail(Message error) {
        // With no activity, the failure is neither logged nor shown.
        if (getActivity() == null)
            return;
        Metrics.event("settings_payment_process_fail", 0);
        qrCode.setImageResource(R.drawable.warning);
        message.setVisibility(View.VISIBLE);
        // A missing or empty error text is replaced by the generic payment error.
        String text = error == null ? "" : error.getMessage();
        message.setText(text.isEmpty() ? getContext().getString(R.string.payment_phone_message_error) : text);
        // The label becomes Close, but since paymentComplete stays false the click still cancels.
        exitButton.setText(R.string.bt_close);
        exitButton.requestFocus();
    }

    @Override
    public void show() {
        // Makes this page current before showing, so the exit button's focus and click events get
        // logged.
        Metrics.pageIndex(key);
        super.show();
    }

    @Override
    public void dismiss() {
        // Cleared before the dialog closes, so any check or transaction answer still pending sees
        // it and stops.
        checkProcess = false;
        super.dismiss();
    }
}
