/*
 * Shows a purchase dialog for whichever object is held in the shared static payObject: a content
 * item, a library or a channel list. show() asks Billing for the products sold for that object,
 * and the loader callback numbers them, stores them in purchases and calls innerShow().
 * innerShow() opens the window, and onCreate() gives purchases plus a trailing spacer to the pay
 * list fragment. While the user moves along the list, the selection listener dims products before
 * the selected position, and a left press at position 0 cancels. Broadcast events restore focus,
 * close the dialog or report payment errors, and dismiss() animates everything out before removing
 * the fragment.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class PayDialog extends EventDialog {
    private static final String TAG = "PayDialog";
    /**
     * Global switch: while false, show() cancels straight away instead of loading products.
     */
    public static boolean allowPay = true;
    /**
     * Set true after the window opens in innerShow(), and set false only at the end of dismiss()'s
     * 600 ms delay, so it stays true while the close animation runs.
     */
    public static boolean isShow = false;

    public PayDialog(final EventsHandler activity) {
        super(activity);
    }

    /**
     * Set only when a deep_start or start_object event closes the dialog, so a caller reading
     * getSkip() can tell that close from a plain cancel.
     */
    private boolean skip = false;
    public boolean getSkip(){
        return skip;
    }

    protected LinearLayout allProperty;
    protected FrameLayout productPreview;
    protected ImageView productPreviewSrc;
    protected FrameLayout back;
    protected FrameLayout balance;
    protected TextView balanceView;
    protected LinearLayout contentView;
    protected FrameLayout bgOver;
    protected DataObject[] purchases;
    protected RowPresenter.ViewHolder currentRow;
    protected ListRowPresenter.ViewHolder viewHolder;

    protected Content content;
    protected PayFragment payListFragment;
    /**
     * Static, so every instance shares it and the last setContent, setLibrary or setChannelList
     * call wins; show(), empty() and getPayObject() all read this value.
     */
    protected static DataObject payObject;

    protected boolean showContent = false;
    /**
     * Sent to Billing together with payObject; it stays 0 unless setChannelList supplies a time.
     */
    protected long timeStart = 0;
    protected boolean showBalance = true;

    public static DataObject getPayObject(){
        return payObject;
    }

    public void setShowContent(boolean showContent) {
        this.showContent = showContent ;
    }

    /**
     * content is also kept in its own field because onCreate() calls showContent() only when a
     * Content was set this way.
     */
    public void setContent(Content content){
        this.content = content;
        payObject = content;
    }

    public void setLibrary(Library library){
        payObject = library;
    }

    public void setChannelList(ChannelList channelList, long timeStart){
        payObject = channelList;
        this.timeStart = timeStart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_pay);
        WinTools.blockKeyEvents(false);

        balance = findViewById(R.id.balance);
        // The show_balance resource decides both the initial visibility and whether showBalance()
        // runs at the end of onCreate().
        showBalance = this.getContext().getResources().getBoolean(R.bool.show_balance);
        Log.i(TAG, "showBalance: "+ showBalance);
        balance.setVisibility(showBalance ? View.VISIBLE : View.GONE);

        balanceView = findViewById(R.id.balance_value);
        bgOver = findViewById(R.id.bg_over);

        // The pay page is indexed only if it is not already current, so it is not recorded twice
        // for the same screen.
        if (!"pay".equals(Metrics.getCurrentPage()))
            Metrics.pageIndex("pay");

        initWindow();

        contentView = findViewById(R.id.content_view);
        back = findViewById(R.id.back);
        allProperty = findViewById(R.id.all_property);
        productPreview = findViewById(R.id.productPreviewContainer);
        productPreviewSrc = findViewById(R.id.productPreview);

        // The fragment comes from the outer activity's support fragment manager, not from the
        // dialog; the lines below use it with no null check.
        payListFragment = (PayFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.pay_list_fragment);

        // purchases stays null when loading the products failed
        ArrayList <DataObject> ht = new ArrayList<>();
        if (purchases != null)
            ht.addAll(Arrays.asList(purchases));
        // The spacer is always appended, so the list has at least one item even with no products;
        // three products give the fragment four items.
        ht.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));

        payListFragment.setData(ht.toArray(new DataObject[]{}));

        // Only the first matching type logs an event; any other payObject type logs nothing.
        if (payObject instanceof Library) Metrics.event("pay_library",payObject.getId());
        else if (payObject instanceof Content) Metrics.event("pay_content",payObject.getId());
        else if (payObject instanceof ChannelList) Metrics.event("pay_channel",payObject.getId() );

        // With showContent false the content panel is hidden. With it true but neither content nor
        // a ChannelList set, only the back view fades in.
        if (showContent) {
            if (content != null)
                showContent();
            else if (payObject instanceof ChannelList){
                showChannel();
            }
            back.animate().alpha(1.0f).setDuration(500).start();
        } else
            contentView.setVisibility(View.GONE);

        setup();

        if (showBalance) showBalance();
    }

    /**
     * The balance is requested only when payment is allowed and the flag is on. On success it is
     * shown only while the dialog still has an activity, and is hidden otherwise. On error a dash
     * is shown in place of the amount.
     */
    protected void showBalance(){
        if (Users.allowPayment() && showBalance)
            Users.Balance.load( new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance obj) {
                    if (balance != null && obj != null){
                        if (getActivity() != null){
                            balance.setVisibility(View.VISIBLE);
                            balanceView.setText(WinTools.getContext().getString(R.string.settings_packet_balans_value, Constants.amount(obj.balance)));
                        }else
                            balance.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(int code, Message obj) {
                    balance.setVisibility(View.VISIBLE);
                    balanceView.setText(WinTools.getContext().getString(R.string.settings_payment_balans_value, "-"));
                }
            });
        else {
            findViewById(R.id.balance).setVisibility(View.GONE);
        }
    }

    protected void setup() {
        // Records the selected row, then compares each purchase's number with getPosition(). Items
        // numbered below it get alpha 0.25, the rest 1. For example, selecting position 2 dims the
        // products numbered 0 and 1.
        payListFragment.setOnItemViewSelectedListener((itemViewHolder, item, currentRowdataObject, row) -> {
                    currentRow = currentRowdataObject;
                    int ps = getPosition();
                        for (DataObject ph : this.purchases) {
                            viewHolder = (ListRowPresenter.ViewHolder) currentRowdataObject;
                            if (viewHolder != null){
                                if (ph instanceof PayProduct){
                                    PayProduct purchase = (PayProduct) ph;
                                    Log.i(TAG, "ps: "+ ps +" index: "+purchase.index);
                                    RecyclerView.ViewHolder sp = viewHolder.getGridView().findViewHolderForItemId(purchase.getId());
                                    // Only items that the grid currently has a view holder for are
                                    // updated; the others are left as they are.
                                    if (sp != null)
                                        sp.itemView.setAlpha(purchase.index < ps ? 0.25f: 1);
                                }
                                if (ph instanceof QuickPackets){
                                    QuickPackets purchase = (QuickPackets) ph;
                                    // For QuickPackets the id field serves as the list number,
                                    // because show() overwrote it with 0..n-1.
                                    Log.i(TAG, "QuickPackets  > ps: "+ ps +" index: "+purchase.id);
                                    RecyclerView.ViewHolder sp = viewHolder.getGridView().findViewHolderForItemId(purchase.getId());
                                    if (sp != null)
                                        sp.itemView.setAlpha(purchase.id < ps ? 0.25f: 1);

                                }
                            }
                        }
                });
    }

    /**
     * Fills the channel preview with logo, name and HD badge, then loads the current programme in
     * the background and sets its 900x506 image. On error, or with no programme or image URL, the
     * preview image stays empty.
     */
    protected void showChannel(){
        this.findViewById(R.id.channel_preview).setVisibility(View.VISIBLE);
        ChannelList ch = (ChannelList) payObject;

        Metrics.event("pay_channel",ch.getId());

        ch.image((ImageView)findViewById(R.id.logo_purchase), 120, 68);
        TextView title = findViewById(R.id.title_purcase);
        title.setText(ch.name);
        View hd = findViewById(R.id.hd);
        hd.setVisibility(ch.isHd?View.VISIBLE:View.GONE);

        ch.currentSchedule(new Content.LoaderScheduleContent() {
            @Override
            public void onLoad(Content content, ScheduleContent scheduleContent) {
                if (content != null){
                    String back = content.getBackground(900,506);
                    ImageView imageView = findViewById(R.id.channelProductPreview);
                    if (back != null && !back.isEmpty())
                        Picasso.get()
                                .load(back)
                                .noFade()
                                .priority(Picasso.Priority.HIGH)
                                .into(imageView);
                }
            }

            @Override
            public void onError(int code, Message obj) {

            }
        });
    }

    protected void showContent(){
        Content c;
        // When the content has a parent, the parent's details and background are shown instead of
        // the item itself.
        if (content.getParent() == null)
            c = content;
        else
            c = content.getParent();

        this.findViewById(R.id.content_preview).setVisibility(View.VISIBLE);
        // The property list is hidden while the content preview is shown; dismiss() makes it
        // visible again later.
        allProperty.setVisibility(View.GONE);
        c.showContent(contentView, null);

        // The preview container is sized to the same scaled 900x506 as the background URL
        // requested below.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
        lp.width = GlobalVar.scaleVal(900);
        lp.height = GlobalVar.scaleVal(506);
        productPreview.setLayoutParams(lp);
        productPreview.invalidate();

        String back = c.getBackground(900,506);
        if (back != null && !back.isEmpty())
            Picasso.get()
                    .load(back)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .into(productPreviewSrc);
    }

    /**
     * Logs a metrics back to the pay page unless it is already current, then returns focus to the
     * last selected row. Until a selection has happened, viewHolder is null and focus is left
     * alone.
     */
    protected void payRestoreFocus(){
        if (!"pay".equals(Metrics.getCurrentPage()))
            Metrics.back("pay");
        if (viewHolder != null && viewHolder.view != null)
            viewHolder.view.requestFocus();
    }

    @Override
    protected void onEvent(String name, long value, Intent obj) {
        super.onEvent(name, value, obj);
        switch (name){
            case "pay_restore_focus":
            case "offer_cancel":
                payRestoreFocus();
            break;

            // skip is set before dismiss() so that it already reads true while the dismissal runs.
            case "deep_start":
            case "start_object":
                skip = true;
                dismiss();
            break;
            case "payment_success":
                // After a successful payment the global payment data is reloaded, and the dialog
                // closes whether that reload succeeds or fails.
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        dismiss();
                    }

                    @Override
                    public void onError(int code, Message obj) {
                        dismiss();
                    }

                    @Override
                    public void onInfo(String msg) {

                    }
                });
            break;
            case "payment_error": {
                // The error Message comes in the intent's "obj" extra. Without one, no alert is
                // shown and focus is not restored.
                Message error = (Message) obj.getSerializableExtra("obj");
                if (error != null) {
                    Metrics.pageIndex("payment_error");
                    ConfirmDialog dialog = BaseDialog.alert(getContext().getString(R.string.payment_error_title), error.error.message,
                            getContext().getString(R.string.dialog_ok),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    payRestoreFocus();
                                }

                                @Override
                                public void onCancel() {
                                    payRestoreFocus();
                                }
                            }
                    );
                    dialog.show();
                }
            }
            break;
        }
    }

    /**
     * Returns -1 when no DataObject is selected. Returns 0 when the fragment or its adapter is
     * missing. Otherwise it returns the adapter position of the selected item's id.
     */
    public int getPosition(){
        if (currentRow != null && currentRow.getSelectedItem() instanceof DataObject) {
            DataObject obj = (DataObject) currentRow.getSelectedItem();
            if (payListFragment != null && payListFragment.dataObjectAdapter != null)
                return payListFragment.dataObjectAdapter.getPosition(obj.getId());
            else return 0;
        }
        else return -1;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only a left press on position 0 is consumed, and it cancels the dialog. Every other key
        // goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                int pos = getPosition();
                if (pos == 0) {
                    cancel();
                    res = true;
                }
            }
        }
        return res || super.dispatchKeyEvent(event);
    }

    /**
     * Hides the property list, opens the window and hides the main loader. After 300 ms it slides
     * the list up from 100 scaled pixels while fading it and dialog_main in. If there are no
     * products, empty() follows 400 ms later.
     */
    protected void innerShow(){
        action("all_property_visible", 0);

        super.show();
        isShow = true;

        GlobalVar.GlobalVars().action("hide_main_loader", 0);
        Handler h = new Handler();
        h.postDelayed(() -> {
            FragmentContainerView pay = findViewById(R.id.pay_list_fragment);
            if (pay != null){
                pay.setTranslationY(GlobalVar.scaleVal(100));
                pay.setAlpha(0);
                pay.animate().
                        translationY(0).
                        alpha(1).
                        setDuration(300).start();
            }

            if (findViewById(R.id.dialog_main) != null)
                findViewById(R.id.dialog_main).animate().alpha(1.0f).setDuration(300).start();

            if (purchases == null || purchases.length == 0){
                if (payObject != null){
                    Handler h1 = new Handler();
                    h1.postDelayed(() ->empty(payObject.getId()), 400);
                }
            }
        },300);
    }

    /**
     * Chooses the alert title and metrics page from the type of payObject. Any other type gets an
     * empty title and "pay_tariff_empty". The current page is saved first so that closing the
     * alert restores it before cancelling the pay dialog.
     */
    protected void empty(long offerId){
        String name = "";
        String page = "pay_tariff_empty";
        if (payObject instanceof ChannelList){
            name = ((ChannelList) payObject).name;
            page = "pay_tariff_channel_empty";
        }
        if (payObject instanceof Content){
            name = ((Content) payObject).name;
            page = "pay_tariff_content_empty";
        }

        if (payObject instanceof Library){
            name = ((Library) payObject).title;
            page = "pay_tariff_library_empty";
        }

        String metrics = Metrics.getCurrentPage();
        Metrics.page(page,offerId);

        // The alert is shown only while there is a current activity; otherwise only the metrics
        // page is logged and the dialog stays open.
        if (WinTools.CurrentActivity() != null){
            ConfirmDialog dialog = BaseDialog.alertError(name, WinTools.getString(R.string.no_tariffs),
                    WinTools.getString(R.string.dialog_close), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(metrics);
                            cancel();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(metrics);
                            cancel();
                        }
                    }
            );
            dialog.setWidth(550);
            dialog.show();
        }
    }

    /**
     * The main loader stays visible until products arrive. Each loader path numbers its items
     * 0..n-1 before innerShow() so that setup()'s dimming can compare positions.
     */
    @Override
    public void show() {
        if (allowPay) {
            GlobalVar.GlobalVars().action("show_main_loader", 1);
            PayProduct.Loader quickPackets = new PayProduct.Loader() {
                @Override
                public void onLoad(PayProduct[] quickPackets) {
                    Log.i(TAG,"Purchases: " + quickPackets.length);
                    int pos = 0;
                    for (PayProduct ph : quickPackets) {
                        ph.index = pos++;
                    }
                    purchases = quickPackets;
                    innerShow();

                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onLoad(QuickPackets[] quickPackets) {
                    int pos = 0;
                    for (QuickPackets ph : quickPackets) {
                        ph.id = pos++;
                    }

                    purchases = quickPackets;
                    innerShow();
                    if (quickPackets.length == 0){
                        empty(payObject.getId());
                    }
                }

                // On a load error the error is reported, the dialog still opens, and it is
                // cancelled 100 ms later, so onCreate() runs with purchases null.
                @Override
                public void onError(int code, Message obj) {
                    GlobalVar.GlobalVars().error(obj, 2);
                    innerShow();
                    new Handler().postDelayed(
                            () -> cancel(), 100);
                }
            };

            Billing.getInstance().loadPayProduct(payObject, timeStart, quickPackets);
        }else
            cancel();
    }

    /**
     * Closes in stages. The transaction is reset and the list slides out now, dialog_main fades at
     * 300 ms, and the fragment is removed with the real dismiss at 600 ms. The property list and
     * content panel are made visible again at 1500 ms, after the window has closed.
     */
    @Override
    public void dismiss() {
        Handler h1 = new Handler();
        h1.postDelayed(() -> {
            action("all_property_visible", 1);
            if (contentView != null)
                contentView.setVisibility(View.VISIBLE);

            if (allProperty != null)
                allProperty.setVisibility(View.VISIBLE);
        }, 1500);

        TransactionManager.getInstance().reset();

        Handler h = new Handler();
        h.postDelayed(() -> {
            if (findViewById(R.id.dialog_main) != null)
                findViewById(R.id.dialog_main).animate().alpha(0).setDuration(400).start();
        }, 300);

        if (findViewById(R.id.pay_list_fragment) != null)
            findViewById(R.id.pay_list_fragment).animate().translationY(GlobalVar.scaleVal(100)).alpha(0).setDuration(300).start();


        // The fragment is fetched again from the activity's manager; if none is found, only the
        // window itself is dismissed.
        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        payListFragment = (PayFragment) fragmentManager.findFragmentById(R.id.pay_list_fragment);

        Handler h1s = new Handler();
        h1s.postDelayed(() -> {
            if (payListFragment != null){
                // commitAllowingStateLoss lets the removal go ahead even if the activity has
                // already saved its state.
                fragmentManager.beginTransaction().remove(payListFragment).commitAllowingStateLoss();
            }
            isShow = false;
            super.dismiss();
        },600);
    }
}
