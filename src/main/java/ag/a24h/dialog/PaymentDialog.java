package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.holders.SelectHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of the way to pay a quick purchase (DialogTools.selectPayment): the saved bank card, then
 * the active phone and card forms of the account. The choice goes to the listener as SAVED_CARD
 * or as the index of the form in Users.payForms; cancelling reports -1. Nothing is paid here.
 */
public class PaymentDialog extends Dialog {
    private static final String TAG = PaymentDialog.class.getSimpleName();

    public static final int SAVED_CARD = -10;

    private final Activity activity;
    private DialogInterface.OnClickListener selectItem;
    private Name[] items = new Name[0];
    private String description = "";
    /**
     * The listener is told once: the choice, or -1 when the dialog closes without one.
     */
    private boolean answered = false;

    public PaymentDialog(Activity activity) {
        super(activity, R.style.AppDialogTheme);
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.list_select, null);
        setContentView(view);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.settings_payment_system_title);
        ((TextView) view.findViewById(R.id.description)).setText(description);

        ListVertical list = view.findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        ApiViewAdapter.onSelectItem onSelectItem = (v, item, type) -> {
            if (type == FocusType.click) {
                Metrics.event("select_payment", item.getId());
                answer((int) item.getId());
                dismiss();
            }
        };
        list.setAdapter(new ApiViewAdapter(items, onSelectItem, SelectHolder.class, items[0].getId(), true));

        Window window = getWindow();
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setOnCancelListener(dialog -> Metrics.event("cancel", 0));
        setOnDismissListener(dialog -> answer(-1));
    }

    /**
     * Loads the saved cards and the account's pay forms, then shows the choice. intent carries the
     * "price" to pay.
     */
    public void show(Intent intent, DialogInterface.OnClickListener selectItem) {
        this.selectItem = selectItem;
        float price = intent == null ? 0 : intent.getFloatExtra("price", 0);
        if (price > 0)
            description = activity.getString(R.string.payment_title_price, PropertyWrapper.amount(price));

        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length == 0) {
            answer(-1);
            return;
        }
        // A failed card load only leaves the saved card out.
        Users.Card.load(new Users.Card.CardLoad() {
            @Override
            public void onLoad(Users.Card[] cards) {
                loadForms();
            }

            @Override
            public void onError(int code, Message error) {
                loadForms();
            }
        });
    }

    private void loadForms() {
        Users.user.accounts[0].loadPayFormCatch(new Users.Account.loadAll() {
            @Override
            public void onLoad(PayForms[] forms) {
                items = items(forms);
                if (items.length == 0 || activity.isFinishing() || activity.isDestroyed()) {
                    answer(-1);
                    return;
                }
                DialogTools.setAlertDialog(PaymentDialog.this);
                if (activity instanceof EventsActivity)
                    ((EventsActivity) activity).alertDialog = PaymentDialog.this;
                Metrics.pageIndex("select_payment");
                show();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                answer(-1);
            }
        });
    }

    /**
     * Only the ways the quick payment can open: the saved card, phone forms and card (URL) forms.
     * The id of a form is its index in the loaded array.
     */
    private Name[] items(PayForms[] forms) {
        List<Name> list = new ArrayList<>();
        if (activity.getResources().getBoolean(R.bool.use_save_card) && Users.cards != null && Users.cardCount() > 0) {
            String number = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
            list.add(new Name(SAVED_CARD, activity.getString(R.string.settings_save_card) + " " + number));
        }
        if (forms != null)
            for (int i = 0; i < forms.length; i++) {
                PayForms form = forms[i];
                if (form.is_active && (form.hasPhone() || form.hasUrl()))
                    list.add(new Name(i, form.title));
            }
        return list.toArray(new Name[0]);
    }

    private void answer(int which) {
        if (answered || selectItem == null)
            return;
        answered = true;
        selectItem.onClick(this, which);
    }
}
