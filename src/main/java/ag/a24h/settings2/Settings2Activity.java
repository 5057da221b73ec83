/*
 * Shows one settings screen, picked by the integer "page" intent extra and looked up in a static
 * table of page descriptors. onCreate resolves the page and fills the title bar. It can also show
 * a price or balance header from intent extras or a balance load. It records a page-index metric
 * and then replaces any hosted fragments, except a MessageFragment, with a new instance of the
 * page's fragment class. Guests asking for pages 2, 3 or 4 get a register prompt and no fragment.
 * Child results are mapped through ActivityResult to forward codes, refresh views or close, and
 * key presses go to focused Common views before back closes the screen.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.MessageFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.filters.InfoFragment;
import ag.a24h.home.HomeActivity;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class Settings2Activity extends EventsActivity {
    private static final String TAG = Settings2Activity.class.getSimpleName();
    /**
     * Describes one page. id is the key matched against the "page" extra, titleId is the string
     * resource shown as the title, fragment is the Base24hFragment subclass created by reflection,
     * and statName is the name reported to Metrics. fragment is the only field that is not final.
     */
    public static class SettingsPage {
        private final int id;
        public final int titleId;
        public Class fragment;
        public final String statName;

        public int getId() {
            return id;
        }

        SettingsPage(int id, int titleId, Class fragment, String statName) {
            this.id = id;
            this.titleId = titleId;
            this.fragment = fragment;
            this.statName = statName;
        }
    }

    /**
     * Page id taken from the intent. It stays 0, the main settings page, when no "page" extra is
     * given. onActivityResult reads it again to decide how hide_dialog is handled.
     */
    private int current_page =0;


    /**
     * Null until onCreate binds it, which is why call() checks it before changing the title.
     */
    private TextView mTitleView;

    /**
     * Lookups scan this array in order and stop at the first matching id; every id here is
     * distinct. Child pages mostly use the parent id times 100 plus an offset, such as 601 under 6
     * or 502 under 5. Several ids share one fragment class and differ only in title or statName;
     * for example, 320, 321 and 322 all open PaymentProcessFragment.
     */
    private static final SettingsPage[] SettingsPages = {
            new SettingsPage(7, R.string.settings_title_exit, SettingsExitFragment.class, "settings_exit"),
            new SettingsPage(6, R.string.settings_title_support, SettingsSupportFragment.class, "settings_support"),
            new SettingsPage(601, R.string.settings_support_agreement, SettingsAgreementFragment.class, "settings_agreement"),
            new SettingsPage(602, R.string.settings_support_regulation, SettingsTermsFragment.class, "settings_terms_of_use"),
            new SettingsPage(603, R.string.settings_support_policy, SettingsPrivacyFragment.class, "settings_privacy_policy"),
            new SettingsPage(607, R.string.settings_support_info, InfoFragment.class, "settings_info"),

            new SettingsPage(5, R.string.settings_main_restrictions, RestrictionsFragment.class, "settings_restrictions"),
            new SettingsPage(501, R.string.settings_restrictions_profile, ProfileSelectFragment.class, "settings_restrictions_profile"),
            new SettingsPage(502, R.string.settings_restrictions_parent_controls, ParentControlFragment.class, "settings_restrictions_parent_controls"),

            new SettingsPage(4, R.string.settings_main_promocode, PromocodeFragment.class, "settings_main_promo_code"),
            new SettingsPage(401, R.string.settings_main_promocode, PromocodeConfirmFragment.class, "settings_main_promo_code_confirm"),
            new SettingsPage(411, R.string.settings_main_promocode, PromocodeOkFragment.class, "settings_main_promo_code_ok"),
            new SettingsPage(412, R.string.settings_main_promocode, PromocodeFailFragment.class, "settings_main_promo_code_fail"),


            new SettingsPage(3, R.string.settings_main_payment, PaymentSystemFragment.class, "settings_main_payment"),
            new SettingsPage(301, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans"),
            new SettingsPage(302, R.string.settings_payment_balans, PaymentPhoneFragment.class, "settings_payment_phone"),
            new SettingsPage(303, R.string.settings_payment_balans, PaymentCardFragment.class, "settings_payment_card"),
            new SettingsPage(304, R.string.settings_payment_balans, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            new SettingsPage(305, R.string.settings_payment_packet, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            // pay packet
            new SettingsPage(300, R.string.settings_payment_packet, PaymentSystemFragment.class, "settings_main_payment_packet"),
            new SettingsPage(330, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_packet"),
            new SettingsPage(331, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_packet"),
            // pay single
            new SettingsPage(343, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_single_packet"),
            new SettingsPage(342, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_single_packet"),


            // balans load amount
            new SettingsPage(310, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans_start"),
            // balans load process
            new SettingsPage(320, R.string.settings_payment_balans, PaymentProcessFragment.class, "settings_payment_process"),
            new SettingsPage(321, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_process_packet"),
            new SettingsPage(322, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_single_packet"),

            new SettingsPage(2, R.string.settings_main_subscribe, SubscriptionsFragment.class, "settings_main_subscribe"),
            new SettingsPage(201, R.string.settings_main_tariff, TariffFragment.class, "settings_main_tariff"),
            new SettingsPage(202, R.string.settings_main_packet, PacketFragment.class, "settings_main_packet"),
            new SettingsPage(210, R.string.settings_main_packet_quick, PacketQuickFragment.class, "settings_main_packet_quick"),

            new SettingsPage(1, R.string.settings_main_base, GeneralFragment.class, "settings_main_base"),
            new SettingsPage(0, R.string.settings_main, SettingsMainFragment.class, "settings"),

            new SettingsPage(9, R.string.settings_main_language, LanguageFragment.class, "settings_exit"),
            new SettingsPage(8, R.string.settings_main_language, LanguageFragment.class, "settings_profiles"),
    };

    /**
     * Linear search by id. An unknown id gets a new fallback page with id 0, the error title,
     * statName "error" and a null fragment class, so callers must not instantiate its fragment
     * without checking.
     */
    public static SettingsPage getPage(int id) {
        SettingsPage[] pg =  SettingsPages;
        for(SettingsPage page: pg){
            if (id == page.getId())
                return page;
        }

        return new SettingsPage(0, R.string.title_error , null, "error");

    }

    /**
     * Returns the shared static array itself, so any change a caller makes to an entry's fragment
     * field affects every later lookup.
     */
    public static SettingsPage[] getSettingsPages() {
        return SettingsPages;
    }

    /**
     * statName of the resolved page, reported by the "metrics_back" event. It stays null when
     * onCreate returns early for a guest or no page matches.
     */
    private String page;
    /**
     * Set only after a fragment has been created in onCreate. While it is null, the locale refresh
     * and the back metric in onActivityResult are skipped.
     */
    private SettingsPage currentSettingsPage;

    /**
     * Handles events after the base EventsActivity has processed them. The locale case re-reads
     * titleId, so pages whose title was formatted with a packet, channel or video name (202, 210)
     * revert to the plain title string.
     */
    @Override
    public void call(String action, long whom, JObject data) {
        super.call(action, whom, data);
        switch (action) {
            case "updating_locale":
                if(mTitleView!=null && currentSettingsPage!= null) {
                    String s = this.getResources().getString(currentSettingsPage.titleId);
                    mTitleView.setText(s);
                }
                break;
            case "accessCode":
                accessCode(whom);
                break;
            case "metrics_back":
                Metrics.back(page);
                break;
        }
    }

    /**
     * Logs the guest-register metrics and asks the guest to register. The button callback first
     * restores the dialog activity's view. Button index 0 logs a register start and leaves this
     * activity open; any other index logs a refusal and closes it. When called from onCreate, whom
     * is the requested page id, so the metrics carry it.
     */
    private void accessCode(long whom){

        Metrics.event("guest_settings_register", whom);
        Metrics.pageIndex("guest_settings_register");

        DialogTools.confirm(WinTools.getString(R.string.enter_title),
                WinTools.getString(R.string.enter_message),
                WinTools.getString(R.string.enter_message_no),
                WinTools.getString(R.string.enter_message_ok),
                2,
                (dialog, which) -> {
                    Activity a =
                            DialogTools.getActivity();
                    if(a instanceof EventsActivity)
                        ((EventsActivity)a ).restoreView();
                    if(which ==  0 ){
                        Metrics.event("guest_settings_register_start", 0L);
                    }else {
                        Metrics.event("guest_settings_register_no", whom);
                        this.finish();
                    }
                }
        );
        // Reads the dialog after confirm has returned. When present, cancelling it logs a back
        // page plus a cancel event and closes this activity, the same as refusing.
        Activity a =   DialogTools.getActivity();
        if(((EventsActivity)a).alertDialog!=null)
            ((EventsActivity)a ).alertDialog.setOnCancelListener(dialog -> {
                Metrics.backPage(whom);
                Metrics.event("guest_settings_register_cancel", whom);
                this.finish();
            });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        mTitleView = (TextView) findViewById(R.id.title);
        Intent i = getIntent();
        // Reset before reading the extra so that a missing or null intent opens page 0.
        current_page = 0;
        float price = 0;
        if (i != null) {
            current_page = i.getIntExtra("page", current_page);

            // Guest gate. The prompt runs 100 ms later through a Handler on the current thread,
            // and the early return means no title, metric or fragment is set for this page.
            if(Users.user!=null && Users.user.is_guest
                    && (current_page ==2 || current_page ==  4 || current_page ==3)){
                new Handler().postDelayed(
                        () ->accessCode(current_page), 100
                );
                return;
            }


            Log.i(TAG, "current_page:" + current_page);
            price = i.getFloatExtra("price", 0);
            Log.i(TAG, "price:" + price);
            // A non-zero "price" extra shows the header with a payment-type label and the
            // formatted amount. The default 0 leaves the header as the layout defines it.
            if(0 != price){
                String p = String.valueOf( Math.round(price*100));
                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.packetTime)).setText(R.string.settings_main_payment_type);
                ((TextView)findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(price));
            }
        }
        Base24hFragment f = null ;
        // The first entry with a matching id wins, and the break at the end of this block stops
        // the scan. With no match, f stays null, no fragment is added and the title keeps its
        // layout text.
        for (SettingsPage p: SettingsPages) {
            if (p.id == current_page) {
                setTitle(p.titleId);
                page = p.statName;
                mTitleView.setText(p.titleId);
                switch (p.id) {
                    case 0:
                        // Loads the balance asynchronously. The header appears only when the
                        // loaded balance is positive and a user exists, and the amount shown is
                        // parsed from Users.user.userBalance() rather than taken from the loaded
                        // object. Errors are ignored, so the header stays hidden.
                        Users.Balance.load(
                                new Users.Balance.Load() {
                                    @Override
                                    public void onLoad(Users.Balance balance) {
                                        if(balance.balance >0 && Users.user!=null){
                                            findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                                            ((TextView)findViewById(R.id.packetTime)).setText(R.string.settings_payment_balans_title);
                                            ((TextView)findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(Float.parseFloat(Users.user.userBalance())));
                                        }
                                    }

                                    @Override
                                    public void onError(int error, Message m) {

                                    }
                                }
                        );
                        break;
                    // balans amount
                    case 3:
                        // With no price passed, shows the current balance instead. When a price
                        // was passed, the block near the top has already filled the header with
                        // it.
                        if(price==0 ){
                            if( Users.user != null ){
                                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(R.id.packetTime)).setText(R.string.settings_payment_balans_title);
                                ((TextView)findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount( Float.valueOf(Users.user.userBalance())));
                            }
                        }else {
                            String s = String.valueOf( Math.round(price*100));
                        }
                        mTitleView.setText(p.titleId);
                        break;
                    // quick packet
                    case 210:
                        // A "channel" extra takes priority over a "video" extra. When neither is
                        // present, the plain titleId set above stays.
                        Channel channel = (Channel) i.getSerializableExtra("channel");
                        if (channel != null) {
                            mTitleView.setText(getString(R.string.settings_main_packet_quick, channel.name));
                        } else {
                            Video videos = (Video) i.getSerializableExtra("video");
                            if (videos != null) {
                                mTitleView.setText(getString(R.string.settings_main_video_quick, videos.name));
                            }
                        }
                        break;
                    case 310:
                        PayForms pay = (PayForms) getIntent().getSerializableExtra("payment");
                        if (pay != null ) {
                            String period = String.valueOf(pay.index);
                        }
                        break;

                    case 411:
                        int id =  getIntent().getIntExtra("key_id", 0);
                        String idTitle = String.valueOf( id );

                        break;

                    case 202:
                        // A Packet fills the title with its name, the price and the period label.
                        // QuickPackets fill the title and a total price only. For any other object
                        // the header is still made visible below, showing whatever text the layout
                        // holds.
                        DataObject o = (DataObject)i.getSerializableExtra("obj");
                        if(o instanceof Packet){
                            Packet packet = (Packet)o;
                            String packetId = String.valueOf( packet.getId() );
                            mTitleView.setText(getString(R.string.settings_main_packet, packet.name));
                            ((TextView)findViewById(R.id.packetPrices)).setText(
                                    PropertyWrapper.amount(packet.price));
                            ((TextView)findViewById(R.id.packetTime)).setText(packet.getPeriodTime());

                        }else if(o instanceof QuickPackets){
                            QuickPackets packets = (QuickPackets)o;
                            String title = packets.getTitle();
                            // Long combined titles are replaced by a generic string. For example,
                            // a 30-character title gives settings_main_packet_all, while a
                            // 24-character one is inserted into settings_main_packet.
                            if(title.length()>24){
                                mTitleView.setText(getString(R.string.settings_main_packet_all));
                            }else {
                                mTitleView.setText(getString(R.string.settings_main_packet, title));
                            }
                            ((TextView)findViewById(R.id.packetPrices)).setText(
                                    PropertyWrapper.amount(packets.totalPrice));
                        }
                        findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                        findViewById(R.id.packetTime).setVisibility(View.VISIBLE);
                        break;

                    default:
                        mTitleView.setText(p.titleId);
                        break;
                }

                // Reflective creation needs an accessible no-argument constructor. If that fails,
                // the main settings fragment is shown in its place, while the title and metric
                // still belong to the requested page.
                try {
                    f = (Base24hFragment) p.fragment.newInstance();
                } catch (InstantiationException e) {
                    f = new SettingsMainFragment();
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    f = new SettingsMainFragment();
                    e.printStackTrace();
                }

                currentSettingsPage = p;

                // Prefixes the metric name when the "prefix" extra is non-empty. For example,
                // prefix "home" with statName "settings_main_payment" gives
                // "home_settings_main_payment". A missing or empty prefix leaves it unchanged.
                String s = page;
                if(getIntent() != null ){
                    String prefix = getIntent().getStringExtra("prefix");
                    if(prefix!=null && !prefix.isEmpty())
                        s = prefix +"_"+ s;
                }

                Metrics.pageIndex(s);

                break;
            }
        }

        // Removes every hosted fragment except a MessageFragment, including any restored after
        // recreation, and then adds the new one to main_view. Each removal is a separate
        // transaction committed before the add. commitAllowingStateLoss keeps the commits from
        // throwing once state has been saved.
        if(f!=null) {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> list = fm.getFragments();
            for (Fragment fr : list) {
                if ( !(fr instanceof MessageFragment))
                    fm.beginTransaction().remove(fr).commitAllowingStateLoss();
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.main_view, f);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs a back metric for this page before handling the child's result.
        if(currentSettingsPage!=null)
            Metrics.back(currentSettingsPage.statName);
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, String.format("back settings page:%d result: %d", current_page, resultCode));

        // Forwards update_language, no_action and exit_app to this activity's caller with the same
        // code, and the last two also close this screen. Results with no case here only reach the
        // refresh calls below.
        ActivityResult act = ActivityResult.getValue(resultCode);
        switch (act) {
            case error_web_form :
                DialogTools.alert(getString(R.string.title_error), getString(R.string.error_payment), null);
                break;
            case update_language:
                setResult(ActivityResult.update_language.index());
                action("update_locale", 0);
                break;
            case no_action:
                setResult(ActivityResult.no_action.index());
                finish();
                break;
            case exit_app:
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
            case update_view:
                action("update_view", 0);
                break;

            case hide_dialog:
                // On pages 0, 2 and 201 the dialog result only refreshes the view. Any other page
                // passes a "pay_state" extra back to its caller (0 when the child sent no data)
                // and closes: at once for a quickPay launch, otherwise 10 ms later.
                if(current_page == 0 || current_page ==2 || current_page ==  201) {
                    action("update_view", 0);
                }else{
                    Intent result = new Intent();
                    int pay_state = 0;
                    if(data != null ){
                        pay_state = data.getIntExtra("pay_state", 0);
                        result.putExtra("pay_state", pay_state);
                    }

                    if(getIntent().getBooleanExtra("quickPay", false)){
                        setResult(ActivityResult.hide_dialog.index(), result);
                        finish();
                    }else {
                        setResult(ActivityResult.hide_dialog.index(), result);
                        new Handler().postDelayed(this::finish, 10);
                    }
                }
                break;
        }

        // Raw codes 20 or 201 on the main page reload the user before refreshing. Load errors go
        // to the global error handler with code 2.
        if((resultCode == 20
                || resultCode == 201)
                && current_page == 0){

            Users.self(
                    new Users.UserLoad() {
                        @Override
                        public void onLoad(Users users) {
                            action("update_view", 0);
                        }

                        @Override
                        public void onError(int error, Message m) {
                            GlobalVar.GlobalVars().error(m, 2);
                        }
                    }
            );
        }


        // Runs for every result, including those that already asked for a refresh or finished the
        // activity.
        action("update_view", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events get the custom routing; all other actions use the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN ) {
            return super.dispatchKeyEvent(event);
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " +
                event.getKeyCode());


        boolean res = false;
        View v = getCurrentFocus();
        boolean events = false;
        // Walks from the focused view up through its parents. Each Common view on the way,
        // including the focused view itself, is offered the key, and the first one that consumes
        // it ends the walk.
        if (v != null) {
            do {
                if (v instanceof Common) {
                    // only views whose ancestors are all shown get the key
                    boolean shown = true;
                    View ancestor = v;
                    while ((ancestor = (View) ancestor.getParent()) != null) {
                        if (ancestor.getVisibility() == View.GONE)
                            shown = false;
                        // Stops before the outer loop casts a parent that is not a View, such as
                        // the window's root.
                        if (!(ancestor.getParent() instanceof View))
                            break;
                    }
                    if (shown) {

                        events = v.dispatchKeyEvent(event);
                        if (events)
                            break;
                    }
                }
                if (v.getParent() instanceof View)
                    v = (View) v.getParent();
                else
                    break;

            } while (v != null);
        }

        // When no Common view consumed the key, back closes the screen. Any other unconsumed key
        // falls through to the default dispatch.
        if(!events ) {
            if (GlobalVar.isBack(event)) {
                this.finish();
                res = true;
            }
        }

        if(!(res || events) )
            return super.dispatchKeyEvent(event);

        return res ||  events;
    }

    /**
     * Every close path, including back, a refused guest prompt and result handling, opens
     * HomeActivity with request code 100 first when the intent carries FirstStart set to true.
     */
    @Override
    public void finish() {
        if(getIntent().getBooleanExtra("FirstStart", false))
            startActivityForResult(new Intent(this, HomeActivity.class), 100);
        super.finish();
    }
}
