/*
 * Shows one billing packet, or a bundle of packets passed in as a quick offer, with its
 * description, video services and channel grid, and lets the user subscribe to it or unsubscribe
 * from it. The activity intent supplies the object, and full details are loaded for it; for a
 * bundle the loaded packets are merged into one synthetic packet, so the rest of the screen treats
 * both cases alike. The single button is wired to subscribe or unsubscribe according to the
 * subscriptions held by DataMain, with agreement and confirmation dialogs shown before the server
 * call. A 402 reply starts a rebill whose transaction is polled until it settles, and other
 * failures can lead to a payment screen whose price is reduced by the account balance. D-pad up
 * and down keys scroll the content with a slow timed loop, and three adapters render categories,
 * channels and videos.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FireBaseWrapper;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

/**
 * Fragment shared by two flows: a single packet, which sets packet directly, and a quick bundle,
 * which sets isQuick and quickPackets first and only later gets a merged packet.
 */
public class PacketFragment extends Base24hFragment {

    private RecyclerView cinemaView;
    private RecyclerView catalog;
    /**
     * Handle of the single-packet detail load, kept so onDetach can cancel it; the per-packet
     * loads of a bundle are not stored here.
     */
    private DataSource.dataClient dataClient;
    private Packet packet;
    private QuickPackets quickPackets;
    private Button btSubscriber;
    /**
     * Countdown of outstanding bundle loads; it is set to the bundle size and reaches zero only
     * when every packet has loaded.
     */
    private int packetCount = 1;
    /**
     * True when the intent carried a QuickPackets bundle; initButtons then always wires the button
     * to subscribe.
     */
    private boolean isQuick = false;
    private LinearLayout mContent;
    private ScrollView scrollContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_paket, container, false);

        mainLoading = mMainView.findViewById(R.id.pbMainLoading);
        // The loader is shown before anything else because initButtons returns early while it is
        // visible, so the button is only wired once loading has finished.
        mainLoading.setVisibility(View.VISIBLE);
        init();

        mContent = (LinearLayout) mMainView.findViewById(R.id.mainContent);
        scrollContainer=(ScrollView) mMainView.findViewById(R.id.scrollContainer);

        mMainView.findViewById(R.id.settings_button).setOnClickListener((v) -> {
            if(getActivity() != null) {
                // The settings button only closes the hosting activity, which reports the
                // hide_dialog result set below unless a later step replaces it.
                getActivity().finish();
            }
        });


        if (getActivity() == null)
            return mMainView;

        // Sets a default result so that leaving the screen without buying still reports
        // hide_dialog to the caller; a successful subscription later overrides it with a pay_state
        // extra.
        getActivity().setResult(ActivityResult.hide_dialog.index());

        // The "obj" extra decides the flow: a Packet gives the single-packet path, a QuickPackets
        // gives the bundle path, and anything else leaves packet null with no load started.
        final DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("obj");

        if (obj instanceof Packet) {
            packet = (Packet) obj;
        }

        cinemaView = (RecyclerView) mMainView.findViewById(ag.a24h.R.id.cinema);

        catalog = (RecyclerView) mMainView.findViewById(ag.a24h.R.id.catalog);
        catalog.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));



        btSubscriber = (Button) mMainView.findViewById(R.id.settings_subscribe);

        // At this point the loader is still visible, so this call changes nothing; the real wiring
        // comes from the load callbacks.
        initButtons();

        btSubscriber.requestFocus();
        (new Handler()).postDelayed(() -> {
            catalog.invalidate();
        }, 100);

        if (packet == null) {
            if (obj instanceof QuickPackets) {
                isQuick = true;
                quickPackets = (QuickPackets) obj;

                // The metric value is the total price in hundredths, rounded; a total of 299.5 is
                // sent as 29950.
                Metrics.event("show_packet" + quickPackets.getIds(), Math.round(quickPackets.totalPrice*100));

                // Each packet in the bundle is fetched again for full details; the counter tracks
                // how many replies are still outstanding.
                packetCount = quickPackets.packets.length;
                int i = 0;
                for (Packet p : quickPackets.packets) {
                    // The loop index is copied into a final local so each callback writes its
                    // reply back into the slot of the packet it requested, whatever order the
                    // replies arrive in.
                    final int _i = i;
                    Packet.packetsOne(p.getId(), new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet obj) {
                            packetCount--;
                            quickPackets.packets[_i] = obj;
                            // Only the last reply to arrive builds the merged view. If any load
                            // fails, the counter never reaches zero and the merged view is not
                            // built. With an empty bundle no load is issued at all.
                            if (packetCount == 0) packetsList(quickPackets);
                        }

                        @Override
                        public void onError(int error, Message msg) {
                            mainLoading.setVisibility(View.GONE);
                            GlobalVar.GlobalVars().error(msg, 2L);
                        }
                    });
                    // Each packet in the bundle is reported to Firebase as a cart addition, with a
                    // category label chosen by its base flag.
                    FireBaseWrapper.AddToCart(p.getId(), p.name, p.price, p.base ? "базовый" : "дополнительный",true);
                    i++;
                }
            }
        } else {

            FireBaseWrapper.AddToCart(packet.getId(), packet.name, packet.price, packet.base ? "базовый" : "дополнительный",true);

            Metrics.event("show_packet_" +packet.getId(), Math.round(packet.price*100));

            ((TextView) mMainView.findViewById(R.id.description)).setText(packet.description);
            dataClient = Packet.packetsOne(packet.getId(), new Packet.LoaderOne() {
                @Override
                public void onLoad(Packet obj) {
                    mainLoading.setVisibility(View.GONE);
                    // The freshly loaded packet replaces the one from the intent, so every later
                    // step uses the server's copy.
                    packet = obj;

                    init_packet_view();
                    init_packet();
                    // Extra call after init_packet, which has already called initButtons itself;
                    // the second call rewires the same listener.
                    initButtons();
                }

                @Override
                public void onError(int error, Message msg) {
                    mainLoading.setVisibility(View.GONE);
                    GlobalVar.GlobalVars().error(msg, 2L);
                }
            });
        }

        return mMainView;
    }



    /**
     * Wires the single button to subscribe() or unsubscribe(). The action depends on whether the
     * packet is already held: for a base packet, whether it is the current base packet; for other
     * packets, whether DataMain has a subscription with this id.
     */
    protected void initButtons() {

        // Nothing can be decided before a packet exists, and base is a boxed Boolean that is null
        // until the details are known.
        if (packet == null) return;

        if (packet.base == null) return;

        // While the loader is visible the packet data may still be incomplete, so wiring is
        // deferred to a later call.
        if (this.mainLoading.getVisibility() == View.VISIBLE) {
            return;
        }

        btSubscriber.setVisibility(View.VISIBLE);

        if (isQuick) {
            // A merged bundle is built with base false and is never held as one subscription, so
            // it can only be subscribed.
            btSubscriber.setOnClickListener(view -> subscribe(false));
            return;
        }
        if (packet.base) {
            if (DataMain.instance().getBasePacket() != null
                    && packet.getId() == DataMain.instance().getBasePacket().getId()) {
                btSubscriber.setOnClickListener(view -> unsubscribe());
            } else {
                btSubscriber.setOnClickListener(view -> subscribe(false));
            }
            return;
        }
        // The long id is narrowed to int for the subscription lookup.
        if (DataMain.instance().getSubscription((int) packet.getId()) == null) {
            btSubscriber.setOnClickListener(view -> subscribe(false));
        } else {
            btSubscriber.setOnClickListener(view -> unsubscribe());
        }
        btSubscriber.setVisibility(View.VISIBLE);
        // Focus is only chased on this path. The base and bundle paths return above without it.
        focusSubscribe(0);
    }

    // Retries taking focus on the subscribe button, up to 100 attempts
    protected void focusSubscribe(int index){
        // Starting from 0, calls with index 0 through 100 run, so there are at most 101 focus
        // attempts spaced 100 ms apart, about ten seconds in all.
        if(index>100){
            return;
        }

        if(btSubscriber.requestFocus()){
            return;
        }
        // requestFocus can return false when the button already holds focus, so that case also
        // ends the retries.
        if(btSubscriber.isFocused()){
            return;
        }


        (new Handler()).postDelayed( ()->{focusSubscribe(index+1);}, 100);
    }




    @Override
    public void onDetach() {
        super.onDetach();
        if (dataClient != null) {
            // Stops the single-packet detail load so its callback does not touch views of a
            // detached fragment.
            dataClient.cancel();
        }
    }

    /**
     * Builds one synthetic non-base packet from a fully loaded bundle. It uses the bundle's title,
     * description and total price, takes the first non-null period, and concatenates the video and
     * channel arrays in bundle order.
     */
    private void packetsList(QuickPackets packets) {
        packet = new Packet();
        packet.base = false;
        packet.name = packets.getTitle();
        packet.description = packets.getDescription();
        packet.price = packets.totalPrice;

        StringBuilder stb = new StringBuilder();

        for (Packet p : packets.packets) {
            // While the merged period is still null, each packet's period is tried, so the first
            // non-null one sticks.
            if (packet.period == null) {
                packet.period = p.period;
            }
            // The description becomes HTML: a bold name, a line break, then the trimmed
            // description and another break when present.
            stb.append("<b>");
            stb.append(p.name);
            stb.append("</b><br />");

            if(p.description!=null) {
                stb.append(p.description.trim());
                stb.append("<br />");
            }

            // Packets with null or empty videos are skipped. Otherwise the arrays are appended, so
            // two videos followed by three give a merged array of five, with the first packet's
            // videos first.
            if (p.videos != null && p.videos.length != 0)
                if (packet.videos == null) {
                    packet.videos = p.videos;
                } else {
                    Subscription.Video[] vs = new Subscription.Video[packet.videos.length + p.videos.length];
                    System.arraycopy(packet.videos, 0, vs, 0, packet.videos.length);
                    System.arraycopy(p.videos, 0, vs, packet.videos.length,
                            p.videos.length);
                    packet.videos = vs;
                }

            // Unlike videos, an empty channel array is still taken or appended; only null is
            // skipped.
            if (p.channels != null)
                if (packet.channels == null) {
                    packet.channels = p.channels;
                } else {
                    Channel[] ch = new Channel[packet.channels.length + p.channels.length];
                    System.arraycopy(packet.channels, 0, ch, 0, packet.channels.length);
                    System.arraycopy(p.channels, 0, ch, packet.channels.length,
                            p.channels.length);
                    packet.channels = ch;
                }

        }

        // The built markup is turned into styled text so the bold names render in the TextView.
        CharSequence sequence = Html.fromHtml(stb.toString());

        ((TextView) mMainView.findViewById(R.id.description)).setText(sequence);
        init_packet_view();

        init_packet();

        (new Handler()).postDelayed( ()-> {mainLoading.setVisibility(View.GONE);}, 100);

        initButtons();
    }

    /**
     * Fills the video grid and the category catalog. The catalog gets an explicit height, because
     * its rows hold grids whose sizes are computed rather than measured.
     */
    private void init_packet_view() {

        // With no videos, the whole cinema section is hidden instead of showing an empty grid.
        if(packet.videos==null || packet.videos.length==0){

            mMainView.findViewById(R.id.cinema_view).setVisibility(View.GONE);

        }else {
            // Videos are laid out three per row.
            cinemaView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            cinemaView.setAdapter(new CinemaAdapter(packet.videos));
        }

        final Categorie[] temp_categories = getPacket(packet);
        // The catalog height starts at 200 design units. Each category adds 120 per row of six
        // channels plus 80 for its header. For 13 channels: 13/6 rounds to 2, giving 240; 12 is
        // less than 13, so one more row makes 360; the header makes 440; the total is 640.
        int catalogHeigh=200;
        for (Categorie c : temp_categories) {
            Log.i(TAG, "категории: "+ c.name+ "channels: "+ c.channels.length);

            int temp_cat = Math.round(c.channels.length/6f);
            int temp_cat_heigh=temp_cat*120;

            // Math.round can round down, so a leftover partial row is added here. For 10 channels
            // the rounding already gives 2 rows, since 12 is not less than 10, and nothing is
            // added.
            if((temp_cat*6)<c.channels.length){ temp_cat_heigh+=120;}
            temp_cat_heigh+=80;
            catalogHeigh+= temp_cat_heigh;
        }

        catalog.setAdapter(new CategoriesAdapter(temp_categories));


        // A second after setup, the content container is switched back to wrap its content, so it
        // grows to fit the views sized above.
        new Handler().postDelayed(() -> {
            FrameLayout.LayoutParams layLayoutParams = (FrameLayout.LayoutParams)mContent.getLayoutParams();
            layLayoutParams.height= ViewGroup.LayoutParams.WRAP_CONTENT;
            mContent.setLayoutParams(layLayoutParams);
            mContent.refreshDrawableState();

        }, 1000);

        // The summed design-unit height is converted by GlobalVar.scaleVal before it is applied to
        // the catalog.
        mMainView.findViewById(R.id.catalog).getLayoutParams().height=GlobalVar.scaleVal(catalogHeigh);

    }

    /**
     * Sets the button label from the subscription state. The label is "disconnect" for a held
     * packet and "connect" otherwise. It then reveals the content, hides both loaders and rewires
     * the button.
     */
    private void init_packet() {

        // Resources and strings need an attached activity, so a late callback after detach stops
        // here.
        if (getActivity() == null) {
            return;
        }

        if (!packet.base) {
            final Subscription s = DataMain.instance().getSubscription((int) packet.getId());
            if (s != null) {
                // For a held non-base packet, the button is explicitly enabled when the
                // unsubscribe_tariffs flag is set or the subscription renews.
                if (getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
                    btSubscriber.setClickable(true);
                    btSubscriber.setFocusable(true);
                    btSubscriber.setVisibility(View.VISIBLE);
                } else if (s.renew) {
                    btSubscriber.setClickable(true);
                    btSubscriber.setFocusable(true);
                    btSubscriber.setVisibility(View.VISIBLE);
                }
                btSubscriber.setText(getString(R.string.bt_disconnect));
            } else {
                btSubscriber.setClickable(true);
                btSubscriber.setFocusable(true);
                btSubscriber.setVisibility(View.VISIBLE);
                btSubscriber.setText(getString(R.string.bt_connect));
            }
        } else {
            // The label for a base packet defaults to connect and becomes disconnect only when its
            // id matches the current base packet.
            btSubscriber.setText(getString(R.string.bt_connect));
            if (DataMain.instance().getBasePacket() != null &&
                    packet.getId() == DataMain.instance().getBasePacket().getId()) {
                btSubscriber.setText(getString(R.string.bt_disconnect));
            }
            btSubscriber.setVisibility(View.VISIBLE);
            btSubscriber.setClickable(true);
            btSubscriber.setFocusable(true);
        }

        mMainView.findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);

        // The loader must be hidden before the initButtons call below, or that call would return
        // without wiring.
        mainLoading.setVisibility(View.GONE);

        initButtons();
    }

    private Categorie[] getPacket(Packet packet) {
        return null;
    }

    protected CardView mainLoading;
    /**
     * Builds the unsubscribe confirmation from template placeholders. A base packet with the
     * unsubscribe_tariffs flag off gets only an informational alert. Otherwise confirming calls
     * subscribeStart, which unsubscribes because the packet is already held.
     */
    private void unsubscribe() {
        Metrics.event("unsubscribe", 0);
        // Spaces in the packet name are swapped for non-breaking entities, so the name stays
        // unbroken where the text is rendered as HTML.
        String message = getString(R.string.packet_message_del)
                .replace("{packet}", packet.name.replace(" ", "&nbsp;"))
                .replace("{price}", String.valueOf(packet.price))
                .replace("{account}", Users.user.username)
                .replace("{tarrifname}", (packet.base ? getString(R.string.packet_tariff) : getString(R.string.packet_packet)));

        // Without the unsubscribe_tariffs flag a base tariff cannot be dropped here, so only an
        // alert with an empty handler is shown.
        if (packet.base && !getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            DialogTools.alert(getString(R.string.packet_title_del)
                            .replace("{tarrifname}",
                                    (packet.base ? getString(R.string.packet_Tariff) : getString(R.string.packet_packet))),
                    getString(R.string.packet_title_del_now).replace("{tarrifname}", (packet.base ? getString(R.string.packet_tariff) : getString(R.string.packet_packet))),
                    (dialog, which) -> {
                    });
            return;
        }
        DialogTools.confirm(getString(R.string.packet_title_del)
                        .replace("{tarrifname}",
                                (packet.base ? getString(R.string.packet_tariff) : getString(R.string.packet_packet))),
                message,
                getString(R.string.packet_unsubscribe_ok), getString(R.string.packet_message_cancel),
                (dialog, which) -> {
                    // The change goes ahead only when the dialog reports BUTTON_NEGATIVE; any
                    // other button leaves the subscription as it is.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        subscribeStart();
                    }
                });
    }


    /**
     * Shows the agreement page at the given URL in a cancelable dialog. Only a dismissal that was
     * not a cancel re-enters subscribe with confirmed set, which skips the agreement checks.
     */
    private void agreement(String url) {
        // The flag is reset on every call so a cancel from an earlier dialog does not block this
        // one.
        cancel = false;
        final AgreementDialog dlg = new AgreementDialog((EventsActivity) getActivity());
        dlg.setUrl(url, "settings");
        dlg.show();
        dlg.setCancelable(true);

        // A cancel sets the flag, so the dismiss that follows it does nothing.
        dlg.setOnCancelListener(dialogInterface -> cancel = true);

        dlg.setOnDismissListener(dialogInterface -> {
            if (!cancel) {
                subscribe(true);
            }
        });
    }

    /**
     * Set by the agreement dialog's cancel listener and read by its dismiss listener.
     */
    boolean cancel = false;


    /**
     * Result handler of the latest subscribeStart, kept in a field so the delayed rebill after a
     * 402 can reuse it.
     */
    private Subscription.Loader callBack=null;
    /**
     * Entry point of the subscribe button. Unless confirmed, it first shows the packet's
     * agreement, or the first non-empty agreement among the bundle's packets. It then asks for
     * confirmation before calling subscribeStart.
     */
    private void subscribe(boolean confirmed) {
        // Both null and empty agreement strings mean no agreement is needed.
        if (!confirmed && packet.agreement != null && !packet.agreement.equals("")) {
            agreement(packet.agreement);
            return;
        }
        if (!confirmed && quickPackets!=null){
            for (final Packet p : quickPackets.packets) {
                if(p.agreement!=null && !p.agreement.isEmpty()){
                    agreement(p.agreement);
                    return;
                }
            }
        }
        String title = (getString(R.string.packet_message_title)
                        .replace("{packet}", packet.name.replace(" ", "&nbsp;")))
                        .replace("{tarrifname}", (packet.base? getString(R.string.packet_packet) : getString( R.string.packet_packet)));


        // The price placeholder becomes the formatted amount, a slash and the period text, with
        // the literal one-month period text replaced by the month string resource; the spaces in
        // the whole part become non-breaking.
        String message = getString(R.string.packet_message)
                .replace("{price}", (PropertyWrapper.amount(packet.price) + "/"
                        + packet.getPeriodTime().replace("1 месяц", getString(R.string.month))).replace(" ", "&nbsp;"))
                .replace("{account}", Users.user == null ? "" : Users.user.username)
                .replace("{packet}", packet.name.replace(" ", "&nbsp;"))
                .replace("{tarrifname}", (packet.base ? getString(R.string.packet_tariff) : getString(R.string.packet_packet)));

        Metrics.event("subscribe", 0);

        DialogTools.confirm(title, message,
                getString(R.string.packet_message_cancel), getString(R.string.packet_message_ok),
                (dialog, which) -> {
                    // A button index of 0 starts the subscription; any other index is only
                    // recorded as a cancel metric.
                    if (which == 0) {
                        subscribeStart();
                    } else {
                        Metrics.event("subscribe_cancel", 0);
                    }
                });

        (new Handler()).postDelayed(() -> {
        }, 10);
    }

    /**
     * Reports the purchase outcome to Firebase. It reports the single or merged packet when one
     * exists, otherwise each packet of the bundle.
     */
    private void payment(boolean paided) {
        if (packet != null) {
            FireBaseWrapper.Purchase(packet.getId(), packet.name, packet.price, packet.base ? "базовый" : "дополнительный", paided);
        } else {
            for (Packet p : quickPackets.packets) {
                FireBaseWrapper.Purchase(p.getId(), p.name, p.price, p.base ? "базовый" : "дополнительный", paided);
            }
        }

    }


    /**
     * Guards against a second server call while one is in flight; each path of the callback clears
     * it.
     */
    boolean isSubscribing = false;

    /**
     * Sends the subscribe or unsubscribe request. Which one is chosen by whether DataMain already
     * holds a subscription with this packet's id, so the same method serves both buttons.
     */
    private void subscribeStart() {

        if (getActivity() == null) return;

        if (isSubscribing) return;

        isSubscribing = true;
        mainLoading.setVisibility(View.VISIBLE);


        // On success the shared data is reloaded before the activity closes, so the caller sees
        // the new subscriptions.
        callBack = new Subscription.Loader() {

            @Override
            public void onLoad(Subscription[] list) {
                isSubscribing = false;

                DataMain.instance().load(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        mainLoading.setVisibility(View.GONE);

                        if (getActivity() != null) {
                            Intent result = new Intent();
                            // The pay_state extra accompanies the same hide_dialog result code,
                            // which lets the caller tell a completed purchase from a plain close.
                            result.putExtra("pay_state", 1);
                            getActivity().setResult(ActivityResult.hide_dialog.index(), result);
                            getActivity().finish();
                        }
                        // payment runs after finish has been requested; it only needs the packet
                        // fields, not the views.
                        payment(true);
                    }

                    @Override
                    public void onInfo(String text) {
                        ((TextView) mMainView.findViewById(R.id.progressTitle)).setText(text);
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        mainLoading.setVisibility(View.GONE);
                        if (msg != null) {
                            GlobalVar.GlobalVars().error(msg, 4L);
                        }
                        payment(false);
                    }
                });
            }

            @Override
            public void onError(int error, Message msg) {
                isSubscribing = false;
                mainLoading.setVisibility(View.GONE);
                if (msg != null) {
                    // Errors without a message are ignored apart from hiding the loader; this
                    // includes the onError(0, null) calls made by rebill and the transaction
                    // checks.
                    switch (error) {
                        case 402:
                            // The rebill is posted briefly later, outside this callback, and
                            // reuses the stored handler so a paid rebill can finish the same flow.
                            new Handler().postDelayed(() -> {
                                if (callBack != null) {
                                    rebill(callBack);
                                }
                            }, 10);
                            break;
                        // A 400 shows the server's message as a toast and then opens the payment
                        // flow.
                        case 400:
                            if (getActivity() != null) {
                                Toasty.info(getActivity(),
                                        msg.error.message,
                                        Toast.LENGTH_LONG).show();
                            }
                            startPayment();
                            break;
                        default:
                            if (msg.error != null && msg.error.message != null) {
                                try {
                                    DialogTools.alert(
                                            getString(R.string.subscribe_error_title),
                                            msg.error.message,
                                            (dialog, which) -> {
                                            });
                                } catch (IllegalStateException e) {
                                    // Fragment.getString throws IllegalStateException once the
                                    // fragment is no longer attached, so that failure is only
                                    // logged.
                                    e.printStackTrace();
                                }
                            } else {
                                GlobalVar.GlobalVars().error(msg, 4L);
                            }
                            break;
                    }
                }
            }
        };

        // With the unsubscribe_tariffs flag, base and non-base packets follow the same toggle:
        // subscribe when not held, otherwise unsubscribe.
        if (getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            if (DataMain.instance().getSubscription((int) packet.getId()) == null) {
                if (quickPackets == null) {
                    // When not held, a single packet is subscribed by id, while a bundle sends all
                    // its packets in one request.
                    Users.subscribe(packet.getId(), callBack);
                } else {
                    Users.subscribes(quickPackets.packets, callBack);
                }
            } else {
                Users.unSubscribe(packet.getId(), callBack);
            }
            return;
        }

        final Subscription subscription = DataMain.instance().getSubscription((int) packet.getId());
        // Without the flag, a base packet still toggles by id, while the non-base path below also
        // records start metrics and checkout events.
        if (packet.base) {
            if (subscription == null) {
                Users.subscribe(packet.getId(), callBack);
            } else {
                Users.unSubscribe(packet.getId(), callBack);
            }
        } else {
            if (subscription == null) {

                if (quickPackets == null) {
                    // This branch also reports a checkout start to Firebase for each packet being
                    // bought.
                    Metrics.event("subscribe_start", packet.getId());
                    Users.subscribe(packet.getId(), callBack);
                    FireBaseWrapper.StartCheckout(packet.getId(), packet.name, packet.price, packet.base ? "базовый" : "дополнительный",true);
                } else {
                    Metrics.event("subscribe_quick_start", 0);
                    Users.subscribes(quickPackets.packets, callBack);
                    for (Packet p : quickPackets.packets) {
                        FireBaseWrapper.StartCheckout(p.getId(), p.name, p.price, p.base ? "базовый" : "дополнительный", true);
                    }
                }
            } else {
                Users.unSubscribe(packet.getId(), callBack);
            }
        }
    }


    /**
     * Charges the account for the packet, or for every packet of the bundle, then follows the
     * transaction. If no user or account is present, onError(0, null) is passed to the handler,
     * which clears the in-flight flag and hides the loader.
     */
    private void rebill(Subscription.Loader callBack) {
        mainLoading.setVisibility(View.VISIBLE);

        Users.Account account = Users.user == null ? null : Users.user.getAccount();
        if (account == null) {
            callBack.onError(0, null);
            return;
        }

        account.rebill(quickPackets == null ? new Packet[]{packet} : quickPackets.packets, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo obj) {
                showTransactionResult(obj, callBack);
            }

            @Override
            public void onError(int error, Message msg) {
                mainLoading.setVisibility(View.GONE);
                // A failed rebill falls back to the payment screen.
                startPayment();
            }
        });
    }

    /**
     * Polls a rebill transaction every five seconds while its status is in_progress. On complete
     * it shows the status text and runs subscribeStart again. On error it reports failure to the
     * handler and opens payment.
     */
    private void showTransactionResult(final Users.Account.PayInfo payInfo
            , final Subscription.Loader callBack) {
        if (getActivity() == null) {
            return;
        }
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction trans) {

                Log.i(TAG, "url:" + trans.status);
                // Statuses are compared one by one, so a status other than in_progress, complete
                // or error stops polling without any further action.
                if (trans.status.equals("in_progress")) {
                    new Handler().postDelayed(() -> showTransactionResult(payInfo, callBack), 5000);
                }
                if (trans.status.equals("complete")) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(trans.statusDescription)), 4L);
                    mainLoading.setVisibility(View.GONE);
                    // The account has now been charged, so the original request is sent again.
                    subscribeStart();
                }
                if (trans.status.equals("error")) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(trans.statusDescription)), 4L);
                    // The handler gets onError(0, null), which resets the in-flight flag without
                    // showing a second message.
                    callBack.onError(0, null);
                    mainLoading.setVisibility(View.GONE);
                    startPayment();
                }
            }

            @Override
            public void onError(int error, Message msg) {
                GlobalVar.GlobalVars().error(msg, 4L);
                mainLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same polling as the overload above, but it looks the transaction up by id, shows each
     * in-progress status as info, and uses the stored callBack field for the error case.
     */
    private void showTransactionResult(final String transaction_id) {
        if (getActivity() == null) {
            return;
        }
        Users.Account.Transaction.info(transaction_id, new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction trans) {

                Log.i(TAG, "url:" + trans.status);
                if (trans.status.equals("in_progress")) {
                    new Handler().postDelayed(() -> showTransactionResult(transaction_id), 5000);
                    GlobalVar.GlobalVars().info(new Message(new Message.Error(trans.statusDescription)), 4L);
                }
                if (trans.status.equals("complete")) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(trans.statusDescription)), 4L);
                    mainLoading.setVisibility(View.GONE);
                    subscribeStart();
                }
                if (trans.status.equals("error")) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(trans.statusDescription)), 4L);
                    callBack.onError(0, null);
                    mainLoading.setVisibility(View.GONE);
                    startPayment();
                }
            }

            @Override
            public void onError(int error, Message msg) {
                GlobalVar.GlobalVars().error(msg, 4L);
                mainLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the account balance first, so the payment screen can ask only for the difference; a
     * failed balance lookup counts as a zero balance.
     */
    private void startPayment() {
        if (!Users.allowPayment()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        Users.Balance.load(new Users.Balance.Load() {
            @Override
            public void onLoad(Users.Balance balance) {
                startPayment(balance.balance);
            }

            @Override
            public void onError(int error, Message msg) {
                startPayment(0);
            }
        });
    }

    /**
     * Requests invoice parameters for the rounded price, using the bundle total when there is one.
     * On error it retries the payment flow with the vendor branch turned off, so the fallback
     * cannot loop back here.
     */
    private void subscribeStartSber(final float amountBalance) {
        // Math.round rounds half up, so a price of 299.5 becomes 300.
        final int price = quickPackets == null ? Math.round(packet.price) : Math.round(quickPackets.totalPrice);

        Users.user.accounts[0].invoiceParams("smartpay", price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo pi) {
                Log.i(TAG, "transaction_id:" + pi.transaction.getId());
                Log.i(TAG, "invoice_id:" + pi.invoice_id);
                long invoice_id = pi.invoice_id;
            }

            @Override
            public void onError(int error, Message msg) {
                Log.i(TAG, "onError SberWrapper.isSber");
                startPayment(amountBalance, false);
            }
        });

    }


    /**
     * The one-argument form always allows the vendor-specific branch.
     */
    private void startPayment(final float amountBalance) {
        startPayment(amountBalance, true);
    }

    /**
     * Sends the user to pay the remaining amount. It uses the vendor invoice path when allowed, a
     * result back to the caller when the intent asked for quickPay, or the settings activity on
     * payment page 300.
     */
    private void startPayment(final float amountBalance, final boolean sber) {

        if (!Users.allowPayment()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // The balance metric uses the balance rounded to an integer, and is sent only when the
        // balance is positive.
        if (amountBalance > 0) {
            Metrics.event("payment_balance", Math.round(amountBalance));
        }

        Log.i(TAG, "SberWrapper.isSber:" + Vendor.isSberValue());

        if (sber && Vendor.isSberValue()) {
            Log.i(TAG, "SberWrapper.isSber");
            subscribeStartSber(amountBalance);
            return;
        }

        if (getActivity().getIntent().getBooleanExtra("quickPay", false)) {
            Metrics.event("start_payment_quick", 0);
            Intent result = new Intent();
            result.putExtra("obj", getActivity().getIntent().getSerializableExtra("obj"));
            // The price passed on is the packet price minus the balance. With a price of 299 and a
            // balance of 100, 199 is sent.
            result.putExtra("price", packet.price - amountBalance);
            result.putExtra("packet", packet);
            if (quickPackets != null) {
                // The same "packet" key is written again, so for a bundle the QuickPackets object
                // replaces the merged packet in the result.
                result.putExtra("packet", quickPackets);
            }
            getActivity().setResult(ActivityResult.start_payment.index(), result);
            getActivity().finish();
            return;
        }


        final Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("packet", packet);
        if (quickPackets != null) {
            intent.putExtra("packet", quickPackets);
        }
        if (packet != null) {
            // For a bundle the merged packet already carries the total price, so the later put
            // below stores the same difference again under the same key.
            intent.putExtra("price", packet.price - amountBalance);
        }
        if (quickPackets != null) {
            intent.putExtra("price", quickPackets.totalPrice - amountBalance);
        }
        intent.putExtra("page", 300);
        Metrics.event("start_payment_packet", packet.getId());
        // The settings activity is started with request code 1.
        getActivity().startActivityForResult(intent, 1);


    }

    /**
     * Current manual scroll offset of the content, in pixels.
     */
    private int scrollPosition=0;
    /**
     * Scroll direction: 1 scrolls down, -1 scrolls up, and 0 stops the loop.
     */
    private int scrollDirection=1;

    /**
     * Moves the content one pixel in the current direction every 50 ms until it reaches the
     * content height or the top, then sets the direction to 0, which ends the loop.
     */
    private void scrollText() {
        Log.i(TAG, "Scroll:"+mContent.getHeight());
        if(scrollDirection>0) {
            if (scrollPosition < mContent.getHeight()) {
                scrollPosition += 1;
                scrollContainer.scrollTo(0, scrollPosition);
            } else scrollDirection=0;
        }
        // Going up, the offset is clamped at zero, and reaching zero stops the scrolling.
        if(scrollDirection<0) {
            scrollPosition -= 1;
            if(scrollPosition<0) scrollPosition=0;
            scrollContainer.scrollTo(0, scrollPosition);
            if(scrollPosition==0)  scrollDirection=0;
        }
        // The next step is only scheduled while a direction is set, so setting it to 0 elsewhere
        // stops the loop at its next run.
        if(scrollDirection!=0){
            (new Handler()).postDelayed(this::scrollText, 50);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean r=false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                // Up while scrolling down only stops the motion; otherwise it starts scrolling up.
                // Down works the same way in reverse.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(scrollDirection>0) scrollDirection=0;
                    else scrollDirection = -1;

                    scrollText();
                    r=true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(scrollDirection<0) scrollDirection=0;
                    else scrollDirection = 1;
                    scrollText();
                    r=true;
                    break;
            }
        }
        // Only up and down presses are consumed; all other keys and key releases go to the base
        // class.
        return r || super.dispatchKeyEvent(event);
    }



    /**
     * Lists the categories, each as a title above a six-column channel grid whose height is set
     * from its channel count.
     */
    public static class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ItemHolder>{

        final Categorie mDataSet[];

        CategoriesAdapter(Categorie[] dataSet) {
            mDataSet = dataSet;
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {
            Categorie data;
            ItemHolder(View view) {
                super(view);
            }
        }

        @Override
        public CategoriesAdapter.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            final View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.holder_pakets_categories, viewGroup, false);

            return new CategoriesAdapter.ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(CategoriesAdapter.ItemHolder holder, int i) {
            holder.data = mDataSet[i];
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(holder.data.name);

            Log.i(TAG, "категория:"+holder.data.name);
            final RecyclerView rv=(RecyclerView)holder.itemView.findViewById(R.id.channels);

            // Rows are counted as in the catalog height, without the 80-unit header. For 7
            // channels: 7/6 rounds to 1, giving 120; 6 is less than 7, so it becomes 240 before
            // scaling.
            int temp_cat = Math.round(holder.data.channels.length/6f);

            int temp_cat_heigh=120*temp_cat;

            if((temp_cat*6)<holder.data.channels.length){ temp_cat_heigh+=120;}

            temp_cat_heigh= GlobalVar.scaleVal(temp_cat_heigh);
            rv.setLayoutManager(new GridLayoutManager(holder.itemView.getContext(), 6));
            rv.setAdapter(new ChannelsAdapter(holder.data.channels));
            rv.getLayoutParams().height=temp_cat_heigh;
        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }

    /**
     * Shows channel tiles: the name, a color image loaded into the ImageView, and a background
     * image loaded separately.
     */
    public static class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ItemHolder>{

        final Channel mDataSet[];

        ChannelsAdapter(Channel[] dataSet) {
            mDataSet = dataSet;
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {
            Channel data;
            Target bgTarget;
            ItemHolder(View view) {
                super(view);
            }
        }

        @Override
        public ChannelsAdapter.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            final View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.holder_pakets_channels, viewGroup, false);

            return new ChannelsAdapter.ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(ChannelsAdapter.ItemHolder holder, int i) {
            holder.data = mDataSet[i];
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(holder.data.name);



            ImageView temp=(ImageView)holder.itemView.findViewById(R.id.logo);
            // Images are requested at 160 by 90 design units, converted by GlobalVar.scaleVal and
            // passed as w and h query parameters.
            int w_img=GlobalVar.scaleVal(160);
            int h_img=GlobalVar.scaleVal(90);

            String bg_img=holder.data.cover.color_bg+"?w="+w_img +"&h="+h_img;
            Log.i(TAG, "cinema img:"+bg_img);
            Glide.with(temp.getContext()).asBitmap().load(bg_img)
                    .into( temp );

            bg_img=holder.data.cover.bg+"?w="+w_img +"&h="+h_img;
            Log.i(TAG, "cinema img:"+bg_img);
            try {
                // Picasso holds targets only weakly, so this one is stored in the holder to keep
                // it alive until the background arrives.
                holder.bgTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        BitmapDrawable drawable = new BitmapDrawable(temp.getContext().getResources(), bitmap);
                        // The loaded bitmap becomes the view's background, under the color image
                        // Glide put into the same ImageView.
                        temp.setBackground(drawable);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                Picasso.get().load(bg_img).into(holder.bgTarget);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }

    /**
     * Shows the packet's video services as tiles with a title and an image requested at 348 by 90
     * design units.
     */
    public static class CinemaAdapter extends RecyclerView.Adapter<CinemaAdapter.ItemHolder>{

        final Subscription.Video mDataSet[];

        CinemaAdapter(Subscription.Video[] dataSet) {
            mDataSet = dataSet;
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {
            Subscription.Video data;
            ItemHolder(View view) {
                super(view);
            }
        }

        @Override
        public CinemaAdapter.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            final View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.holder_video, viewGroup, false);

            return new CinemaAdapter.ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(CinemaAdapter.ItemHolder holder, int i) {
            holder.data = mDataSet[i];
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(holder.data.title);



            ImageView temp=(ImageView)holder.itemView.findViewById(R.id.logo);

            ((TextView) holder.itemView.findViewById(R.id.name)).setText(holder.data.title);

            int w_img=GlobalVar.scaleVal(348);
            int h_img=GlobalVar.scaleVal(90);

            // The query string asks for an image sized to the tile's scaled dimensions.
            String bg_img=holder.data.getPacketImage()+"?w="+w_img +"&h="+h_img;
            Log.i(TAG, "cinema img:"+bg_img);
            Glide.with(temp.getContext()).asBitmap().load(bg_img)
                    .into( temp );


        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }



}
