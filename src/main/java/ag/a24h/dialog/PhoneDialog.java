/*
 * Collects a ten-digit phone number through an on-screen keyboard, then starts a payment through
 * the user's account or through an external pay system. Callers set payForms or paySystems, price,
 * key and title before the first show, because onCreate reads them to decide whether to wait for
 * the pay button or pay at once. Account payments are tracked by polling the transaction every
 * five seconds in showResult. External payments report back through "transaction_info" events,
 * which process handles when they match the current transaction. value holds the entered digits,
 * paymentComplete changes what Enter and Back do, and dismiss clears checkProcess to stop polling.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PhoneDialog extends EventDialog {
    private static final String TAG = PhoneDialog.class.getSimpleName();
    /**
     * Shared switch: while false, pay() does nothing.
     */
    public static boolean Available = true;
    protected PurchaseOffer.TransactionInfo transactionInfo;
    /**
     * Set by cancel() and reset by show(), so getIsCancel tells whether the last showing ended by
     * cancelling.
     */
    protected boolean cancel = false;
    /**
     * Serves as the metrics page name. Focus and click events are logged only while the current
     * page equals it.
     */
    protected String key = "settings_payment_phone";
    protected TextView mMessage;
    protected TextView mSupport;
    protected View loader;
    protected View phone;
    protected Button closeButton;
    protected Button extButton;
    /**
     * Digits without the country prefix. Key input keeps it at no more than 10 characters, and the
     * pay button needs exactly 10.
     */
    protected String value;
    protected String titleView;
    protected TextView valueView;
    protected TextView placeHolder;
    protected KeyboardFragment keyboardFragment;
    protected PayForms payForms;

    protected float price;

    protected PurchaseOffer purchaseOffer;
    protected PurchaseOffer.PaySystems paySystems;
    /**
     * Cleared in dismiss so the five-second status polling in showResult stops after the dialog
     * closes.
     */
    private boolean checkProcess =true;
    protected Button payButton;

    public boolean getIsCancel() {
        return cancel;
    }

    public PhoneDialog(EventsActivity activity) {
        super( activity);

    }

    public void setTitleView (String title) {
        titleView = title;
    }

    public void setKey ( String key) {
        this.key = key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_phone);

        mMessage = findViewById(R.id.messageTextResult);
        mSupport = findViewById(R.id.support);
        loader = findViewById(R.id.loader);
        phone = findViewById(R.id.phoneImage);
        closeButton = findViewById(R.id.button_close);
        String email = Users.user.provider.landing.support.email;
        String url = Users.user.provider.landing.support.url;
        if ( Users.user.provider.landing.support.phone != null) {
            email = Users.user.provider.landing.support.email;
            url = Users.user.provider.landing.support.url;
        }
        // With neither an e-mail nor a URL, the support line is left blank instead of a template
        // with empty parts.
        if ( email.isEmpty() && url.isEmpty()) {
            mSupport.setText("");
        } else {
            mSupport.setText(WinTools.getContext().getString(R.string.payment_phone_support, email, url));
        }

        Window window = getWindow();
        if ( window != null ) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        payButton = findViewById(R.id.btnNext);
        valueView = findViewById(R.id.value);
        placeHolder = findViewById(R.id.value2);

        if ( titleView != null) {
            ((TextView)findViewById(R.id.title)).setText(titleView);
        }

        extButton = findViewById(R.id.btnExit);
        extButton.setOnFocusChangeListener(( view, hasFocus) -> {
            if ( hasFocus && key.equals( Metrics.getCurrentPage())) {
                Metrics.event("focus_cancel");
            }
        });
        extButton.setOnClickListener((view) -> {
            if ( key.equals( Metrics.getCurrentPage())) {
                Metrics.event("click_cancel");
            }
        cancel();
         });
        closeButton.setOnClickListener((view) -> {
            if ( key.equals( Metrics.getCurrentPage())) {
                Metrics.event("click_close");
            }
            dismiss();
        });
        // Numeric input comes from a keyboard fragment in the current activity, which is switched
        // to its small number layout and activated.
        EventsActivity activity = (EventsActivity) WinTools.CurrentActivity();
        if ( activity != null) {
            keyboardFragment = (KeyboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.keyboard);

            if ( keyboardFragment != null ) {
                keyboardFragment.setNumberSmall( true);
                keyboardFragment.setKeyboard( getContext().getString(R.string.start_phone));
                keyboardFragment.setActive( true, true);
            }
        }
        // Prefills the user's stored phone. A number longer than 10 characters loses its first
        // one; for example, "79161234567" becomes "9161234567".
        if (Users.user != null)  {
            value = Users.user.phone != null ? Users.user.phone : "";
            if ( value.length() > 10) {
                value = value.substring(1);
            }
            showValue();
        }
        if (payForms != null) {
            // A pay form that needs no phone skips number entry and starts paying right away. A
            // phone form and an external pay system both wait for the pay button. With neither
            // set, the button gets no click action.
            if (payForms.hasPhone()) {
                payButton.setOnClickListener((view) -> {
                    Metrics.event("click_pay");
                    findViewById(R.id.inputPhone).setVisibility(View.GONE);
                    findViewById(R.id.result).setVisibility(View.VISIBLE);
                    pay();
                });
            } else {
                findViewById(R.id.inputPhone).setVisibility(View.GONE);
                findViewById(R.id.result).setVisibility(View.VISIBLE);
                pay();
            }
        } else if (paySystems != null) {
            payButton.setOnClickListener((view) -> {
                Metrics.event("click_pay");
                findViewById(R.id.inputPhone).setVisibility(View.GONE);
                findViewById(R.id.result).setVisibility(View.VISIBLE);
                pay();
            });
        }
        payButton.setOnFocusChangeListener(( view, hasFocus) -> {
            if ( hasFocus && key.equals( Metrics.getCurrentPage())) {
                Metrics.event("focus_pay");
            }
        });
        payButton.requestFocus();

    }

    public String getValue() {
        return value;
    }

    public PurchaseOffer.TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    /**
     * Handles status updates for the external transaction. "complete" stores the info, returns it
     * to the host activity as a payment_success result and shows the success state. "phone_cancel"
     * cancels the dialog, and the two waiting statuses show the transaction id and the masked
     * phone. Any other status is ignored.
     */
    protected void process( PurchaseOffer.TransactionInfo obj) {
        switch ( obj.status) {
            case "complete":
                this.transactionInfo = obj;
                Intent intent = new Intent();
                intent.putExtra( "obj", obj);
                mMessage.setText( obj.statusDescription);
                getActivity().getActivity().setResult( ActivityResult.payment_success.index(), intent);
                showOk();
                break;
            case "phone_cancel":
                cancel();
                break;
            case "in_progress":
            case "pre_complete":
                mMessage.setVisibility( View.VISIBLE);
                mSupport.setVisibility( View.VISIBLE);
                loader.setVisibility( View.GONE);
                phone.setVisibility( View.VISIBLE);
                closeButton.setVisibility( View.VISIBLE);
                closeButton.requestFocus();
                if ( Users.user != null)
                    mMessage.setText( getContext().getString(R.string.payment_phone_message, obj.getStringId(), GlobalVar.maskedText2("+7 (000) 000-00-00", value)));
                break;
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "transaction_info":

                // Updates for other transactions, or any arriving before pay() has stored current,
                // are dropped.
                if ( current != null) {
                    PurchaseOffer.TransactionInfo obj = (PurchaseOffer.TransactionInfo) data.getSerializableExtra("obj");
                    if (obj != null && obj.getStringId().equals(current.getStringId())) {
                        process( obj);
                    }
                }
                break;

            case "voice_input_value": {
                Name name = (Name) data.getSerializableExtra("obj");
                if (name != null) {
                    // A voice result replaces the whole number in one step.
                    value = name.name;
                    showValue();
                }
            } break;


            case "inputKey":
                KeyView keyCode = (KeyView) data.getSerializableExtra("obj");
                if ( keyCode != null ) {
                    // DEL removes the last character and sends "shift_up" once the field is empty.
                    // Other keys append their character, upper-cased when id is non-zero. The
                    // append is kept only if the result has at most 10 characters, so an eleventh
                    // key press changes nothing.
                    if ( keyCode.code == KeyEvent.KEYCODE_DEL ) {
                        if ( value.length() > 0) {
                            value = value.substring( 0, value.length()-1);
                            if ( value.length() == 0 ) action( "shift_up", 0);
                        }

                    } else {
                        if ( key.equals( Metrics.getCurrentPage())) {
                            Metrics.eventUnique("add_char");
                        }
                        String addChar = keyCode.showValue();
                        if ( id != 0) {
                            addChar = addChar.toUpperCase();
                        }

                        final String tempValue = value + addChar;

                        if ( tempValue.length() <= 10) {
                            value = tempValue;
                            action( "shift_down", 0);
                        }
                    }
                    showValue();
                }
                break;
        }
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }

    @Override
    public void show() {
        Metrics.pageIndex( key);
        cancel = false;
        super.show();
    }


    /**
     * Walks the phone_mask_show resource. Each '0' takes the next digit of value, or stays '0' in
     * the placeholder when digits run out. Other mask characters always go into the placeholder,
     * but into the visible text only while digits remain. For a mask such as "(000)" and value
     * "91", the visible text is "(91" and the placeholder is "(910)".
     */
    protected void showValue() {
        if (getActivity() == null) return;
        String mask = getContext().getString(R.string.phone_mask_show);
        StringBuilder showValue = new StringBuilder();
        StringBuilder showShadow = new StringBuilder();

        int k = 0;

        for (int i=0; i < mask.length(); i++) {
            if ( mask.startsWith("0", i) ) {
                if ( value.length() > k) {
                    showShadow.append( value.charAt( k));
                    showValue.append(value.charAt(k++));
                } else {
                    showShadow.append( mask.charAt( i));
                }
            } else {
                showShadow.append( mask.charAt( i));
                if (value.length() > k) showValue.append( mask.charAt(i) );
            }
        }
        valueView.setText( showValue.toString());
        placeHolder.setText( showShadow.toString());

        // Paying is possible only with exactly 10 digits, and reaching 10 moves focus to the pay
        // button.
        payButton.setEnabled( value.length() == 10);
        if ( value.length() == 10) {
            payButton.requestFocus();
        }
    }

    @Override
    public void dismiss() {
        // Stops status polling before closing. The keyboard fragment is removed with a
        // state-loss-tolerant commit so the removal does not throw after the activity has saved
        // its state.
        checkProcess = false;
        if ( getActivity() != null ) {
            FragmentManager supportFragmentManager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment keyboard = supportFragmentManager.findFragmentById(R.id.keyboard_phone);
            if ( keyboard != null ) {
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.remove(keyboard);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }

    public PhoneDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public PhoneDialog setPrice(float price) {
        this.price = price;
        return this;
    }

    public void setPaySystems(PurchaseOffer purchaseOffer, PurchaseOffer.PaySystems paySystems) {
        this.purchaseOffer = purchaseOffer;
        this.paySystems = paySystems;
    }

    protected PurchaseOffer.Transaction current;
    protected void pay() {
        // Without paySystems, payment goes through the user's account. Otherwise the prefixed
        // phone is added to the pay system's data and an external transaction is requested.
        if ( Available) {
            // payment with internal system
            if (paySystems == null ) {
                payMany();
            // payment with external systems
            } else {
                paySystems.data.put( "phone", WinTools.getString(R.string.phone_pref) + value);
                purchaseOffer.transaction( paySystems, new PurchaseOffer.Transaction.loadOne() {
                    @Override
                    public void onLoad(PurchaseOffer.Transaction obj) {
                        TransactionManager transactionManager = TransactionManager.getInstance();
                        // Stored so later "transaction_info" events can be matched to this
                        // transaction.
                        current = obj;
                        transactionManager.addTransaction( obj);
                    }

                    @Override
                    public void onError(int errorCode, Message message) {
                        Metrics.pageIndex( key + "_error");
                        // Offers to retry or give up. Retrying reverts the error page in metrics
                        // and calls pay() again, while giving up closes the dialog.
                        BaseDialog.confirmError(paySystems.title, message != null&&message.error != null ? message.error.message : "", WinTools.getString(R.string.payment_error_continue), WinTools.getString(R.string.payment_cancel), new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.backLast();
                                pay();
                            }

                            @Override
                            public void onCancel() {
                                dismiss();
                            }
                        }).show();

                    }
                });
            }
        }
    }

    /**
     * Needs a logged-in user with accounts and a non-null payForms, and always uses the first
     * account. A phone form sends the prefixed number. Otherwise the loader is shown and the first
     * saved card is charged, and with no saved cards no request is made.
     */
    protected void payMany() {
        if ( Users.user != null && Users.user.accounts != null) {

            Users.Account.PayInfo.load listener = new Users.Account.PayInfo.load() {
                @Override
                public void onLoad(Users.Account.PayInfo payInfo) {
                    // Stored before showResult, which reads its transaction to poll the status.
                    PhoneDialog.this.payInfo =  payInfo;
                    Log.i( TAG, "url:"+ payInfo.full_url);
                    showResult();
                }

                @Override
                public void onError(int errorCode, Message message) {
                    if ( message == null || message.error == null) {
                        showFail(WinTools.getString(R.string.payment_error_repeat ));
                    } else {
                        showFail(message.error.message);
                    }
                }
            };

            if (payForms.hasPhone()) {
                Users.user.accounts[0].loadPayInfoPhone(payForms, WinTools.getString(R.string.phone_pref) + value, price, listener);
            } else {
                loader.setVisibility( View.VISIBLE);

                if ( Users.cards != null && Users.cards.length > 0) {
                    Users.Card card = Users.cards[0];
                    Users.Account account = Users.user.accounts[0];
                    account.loadPayInfoLink( card.id, price, listener);
                }
            }

        }
    }
    protected Users.Account.PayInfo payInfo;

    /**
     * Does nothing once the dialog is detached from its activity. Otherwise it replaces the loader
     * with a warning icon, the message and a focused close button.
     */
    private void showFail(String string) {
        if ( getActivity() != null) {
            Metrics.event( "settings_payment_process_fail", 0);
            loader.setVisibility( View.GONE);
            findViewById( R.id.done).setVisibility(View.VISIBLE);
            findViewById( R.id.button_close).setVisibility(View.VISIBLE);
            findViewById( R.id.button_close).requestFocus();
            ((ImageView)findViewById( R.id.done)).setImageDrawable(getContext().getResources().getDrawable( R.drawable.warning));
            mMessage.setText( string);
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    /**
     * Asks for the account transaction's status. While it is "in_progress" or "pre_complete",
     * another check is posted five seconds later, so polling continues until another status
     * arrives or dismiss clears checkProcess. On "complete" the charged price is shown and the
     * success state is entered.
     */
    private void showResult() {
        if ( !checkProcess) return;

        payInfo.transaction.info( new Users.Account.Transaction.loadOne() {


            @Override
            public void onLoad(Users.Account.Transaction obj) {

                Log.i( TAG, "url:" + obj.status);

                if ( obj.status.equals( "in_progress") || obj.status.equals( "pre_complete")) {
                    // poll the transaction status again
                    new Handler().postDelayed( ()->{ showResult();} , 5000);
                    mMessage.setVisibility( View.VISIBLE);

                    if ( payForms.hasPhone()) {
                        mMessage.setText( getContext().getString(R.string.payment_phone_message, obj.getStringId(), GlobalVar.maskedText2("+7 (000) 000-00-00", value)));
                    } else {
                        // For a card payment the loader is pushed down to make room for the card
                        // message.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loader.getLayoutParams();
                        lp.setMargins(0, GlobalVar.scaleVal(380), 0,0);
                        mMessage.setText( getContext().getString(R.string.payment_card_message, obj.getStringId()));
                    }
                } else {
                    loader.setVisibility( View.GONE);
                }

                if ( obj.status.equals( "complete")) {
                    mMessage.setText( getContext().getResources().getString(R.string.payment_phone_message_ok, Constants.amount(price)));
                    showOk();
                }
            }

            @Override
            public void onError(int errorCode, Message message) {
                // Failed status requests go to the global error handler, and polling is not
                // rescheduled.
                GlobalVar.GlobalVars().error( message, 4);
            }
        });
    }
    protected boolean paymentComplete = false;

    public boolean isPaymentComplete() {
        return paymentComplete;
    }

    /**
     * After this, Enter closes the dialog and Back no longer asks for confirmation.
     */
    private void showOk() {
        ((FrameLayout.LayoutParams) mMessage.getLayoutParams()).setMargins( 0, GlobalVar.scaleVal(392), 0,0);

        paymentComplete = true;
        Metrics.event( "settings_payment_process_ok");
        loader.setVisibility( View.GONE);
        findViewById( R.id.done).setVisibility(View.VISIBLE);
        findViewById( R.id.button_close).setVisibility(View.VISIBLE);
        findViewById( R.id.button_close).requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean accept = false;
        // Only key-up events are handled. After success, Enter closes the dialog. While a payment
        // is running, with the input hidden and not yet complete, Back opens a confirmation that
        // cancels the dialog when accepted and restores the previous metrics page when declined.
        // Handled keys are consumed, and all others go to the default dispatch.
        if ( event.getAction() == KeyEvent.ACTION_UP) {
            if ( paymentComplete) {
                if ( GlobalVar.isEnter( event) ) {
                    Metrics.event("click_close");
                    dismiss();
                    accept = true;
                }
            }
            if ( findViewById(R.id.inputPhone).getVisibility() == View.GONE && !paymentComplete) {
                if (GlobalVar.isBack(event)) {
                    Metrics.pageIndex("phone_exit_confirm");
                    BaseDialog.confirm( WinTools.getString(R.string.cancel_payment_tile), WinTools.getString(R.string.cancel_payment_message), WinTools.getString(R.string.cancel_payment_message_cancel), WinTools.getString(R.string.cancel_payment_message_ok), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            cancel();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.backPage();
                        }
                    }).show();
                    accept = true;

                }
            }
        }
        return accept || super.dispatchKeyEvent(event);
    }

}
