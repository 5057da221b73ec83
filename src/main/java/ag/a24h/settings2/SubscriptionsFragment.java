/*
 * Settings screen showing the user's current base tariff in a focusable card and, below it, a list
 * of add-on packets. On creation it asks the server for subscriptions; when they load, showTariff
 * fills the card through showTariffBase and then chooses packets for the list through showPacket,
 * which prefers whatever getAllPackets finds over the array it was given. Row focus and clicks
 * travel through the global action bus as "select_menu" and "show_packet", and onEvent turns them
 * into description text or a settings activity launch for page 202. Returning to request 100 with
 * result code 4 redraws the card and list.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.common.wrapper.PropertyWrapper;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionsFragment extends Base24hFragment {
    /**
     * Base subscription last read from DataMain by showTariffBase or showTariff; the card's focus
     * listener reads it, and null there yields an empty description.
     */
    private Subscription subscription;
    private TextView description;
    private CardView tariffCard;
    private TextView tariffName;
    private TextView tariffTitle;
    private TextView tariffInfo;
    /**
     * Created on the first showPacket call that has packets to show, then reused through setData
     * so the RecyclerView keeps one adapter.
     */
    private ListAdapter listAdapter;

    private RecyclerView list;

    /**
     * Only inflates and wires the views here; card and list contents stay empty until the
     * subscription load calls showTariff.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_subscriptions, container, false);

        tariffName = mMainView.findViewById(R.id.tariff_name);
        tariffInfo = mMainView.findViewById(R.id.tariff_info);
        tariffCard = mMainView.findViewById(R.id.tariff);
        tariffTitle = mMainView.findViewById(R.id.tariff_title);
        description = mMainView.findViewById(R.id.description);

        //menu current tariff
        tariffCard.setOnFocusChangeListener((v, hasFocus) -> {
            // The listener can fire while the fragment has no activity, when getResources would
            // fail; the catch below covers the same detached case.
            if( getActivity() == null)
                return;
            try {
                tariffTitle.setTextColor(getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
                if(hasFocus) {
                    // Only gaining focus writes the description; losing it leaves the text for
                    // whichever view takes focus next.
                    description.setText(subscription == null ? "" : subscription.packet.description);
                }

                // Unfocused, the background is at 0.01 alpha; focused, it is fully opaque in the
                // focus colour, the same scheme ItemHolder uses for list rows.
                tariffCard.findViewById(R.id.bg).setAlpha(hasFocus ? 1.0f : 0.01f);
                tariffCard.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
            } catch ( IllegalStateException e) {
                e.printStackTrace();
            }
        } );

        // Opens the settings activity on page 201 with request code 100, so onActivityResult can
        // refresh the screen when it returns with result 4.
        tariffCard.setOnClickListener((v)-> {
            Intent i = new Intent(getActivity(), ActivityManager.settingsActivity);
            i.putExtra( "page", 201);
            startActivityForResult(i, 100);
        });

        list = mMainView.findViewById(R.id.subPacks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);

        //подгрузка реального тарифа
        Users.subscriptions( true, new Subscription.Loader(){
            public void onLoad(Subscription[] obj){
                showTariff();
            }

            @Override
            public void onError(int status, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });

        // Focus moves to the tariff card 100 ms later, which runs its focus listener and shows the
        // base packet description.
        new Handler().postDelayed(() -> {
                tariffCard.requestFocus();
        }, 100);

        return mMainView;
    }

    /**
     * Either redirects to tariff selection or fills the card. For example, with no provider
     * permission, no base subscription and no billing subscriptions, page 201 opens at once; with
     * a base, the card shows its name, price and end date.
     */
    private void showTariffBase() {

        if( getActivity() == null)
            return;

            ImageView icon = mMainView.findViewById(R.id.icon);

            // Overwrites the field, so the focus listener from now on describes this base
            // subscription.
            subscription  = DataMain.instance().getBase();
            Subscription[] subscriptions  = Billing.getInstance().getSubscriptions();

            //если пакет в списке все пакеты можно еще разрешить возможность добавлять другие пакеты не запрашивая тариф основной
            boolean allowSelfPackaged = Users.user != null && Users.user.provider != null && Users.user.provider.isAllowAdditionalPacketsWithoutBase;

            if (!allowSelfPackaged && (subscription == null &&  ( subscriptions == null || subscriptions.length == 0))) {

                Intent i = new Intent(getActivity(), ActivityManager.settingsActivity);
                i.putExtra("page", 201);
                startActivityForResult(i, 100);

            } else {
                // No base but either permission or other subscriptions: show the "off" icon and a
                // start-subscription title, with name and info cleared.
                if (subscription == null) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.tariff_off));
                    tariffTitle.setText(R.string.settings_subscribe_start);

                    Packet minPacket = null;
                    for (Packet p:Packet.packets) {
                        if(minPacket == null || p.price < minPacket.price)
                            minPacket = p;
                    }
                    tariffName.setText(R.string.empty);
                    tariffInfo.setText(getString(R.string.empty));

                } else {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.tariff_on));
                    tariffName.setText(subscription.packet.name);
                    // The renew flag picks the active or paused info string; both are filled with
                    // the price, the human-readable end date and the packet period, then rendered
                    // as HTML.
                    tariffInfo.setText(Html.fromHtml(getString(subscription.renew ? R.string.settings_tariff_info : R.string.settings_tariff_info_pause, PropertyWrapper.amount(subscription.packet.price), TimeFunc.dayHumanFormat().format(TimeFunc.parse(subscription.endAt)), subscription.packet.getPeriodTime())));

                }
            }
    }

    /**
     * Fills the card, then picks the packet source for the list. A known base packet is passed as
     * a one-element array. Otherwise a base subscription triggers a fetch of its packet by id and
     * passes that packet's available list. With no base at all, null is passed. Whatever is
     * passed, showPacket replaces it when getAllPackets returns anything.
     */
    private void showTariff() {

        showTariffBase();
        Packet basePacket = DataMain.instance().getBasePacket();
        if( basePacket == null) {
            subscription  = DataMain.instance().getBase();
            if(subscription != null) {
                Packet.packetsOne(subscription.packet.getId(),new Packet.LoaderOne(){
                    public void onLoad(Packet allTariff){
                        showPacket(allTariff.available);
                    }
                    @Override
                    public void onError(int status, Message error) {
                        // Any error other than 404 is reported and showTariff reruns after one
                        // second, repeating for as long as the errors continue; 404 falls back to
                        // the available list already on the subscription.
                        if( status != 404) {
                            GlobalVar.GlobalVars().error(error, 2);
                            new Handler().postDelayed(()  -> {
                                    showTariff();
                            }, 1000);
                        } else {
                            showPacket( subscription.packet.available);
                        }
                    }
                });
            } else {
                showPacket(null);
            }
        } else {
            Packet[] list = {basePacket};
            showPacket(list );
        }
    }


    /**
     * First collects the available packets of every base subscription's packet, without
     * de-duplication. Only when there is no base does a second phase add more, de-duplicated by id
     * through a map local to that phase.
     */
    protected Packet[] getAllPackets() {
        ArrayList<Packet> ret = new ArrayList<Packet>();

        for( Subscription s:  DataMain.instance().getBases() ) {

            Packet basePacket = DataMain.instance().getBasePacket(s);
            if (basePacket != null && basePacket.available != null) {
                for (Packet p : basePacket.available)
                    ret.add(p);
            }
        }

        //если нет базовых то все пакеты свободные, либо отобрать по подпискам
        if( DataMain.instance().getBase() == null) {
            Subscription[] subscriptions = Billing.getInstance().getSubscriptions();

            //провайдер разрешает доступ к пакетам даже без базового тарифа
            if ( Users.user != null && Users.user.provider != null && Users.user.provider.isAllowAdditionalPacketsWithoutBase ) {
                HashMap<Long, Packet> duplicate = new HashMap<>();
                for (Packet basePackets : Packet.packets) {
                    if (basePackets.available != null)
                    for (Packet p : basePackets.available)
                        if( duplicate.get(p.getId()) == null) {
                            duplicate.put(p.getId(), p);
                            ret.add(p);
                        }
                }
            } else if (subscriptions != null && subscriptions.length > 0) {
                HashMap<Long, Packet> duplicate = new HashMap<>();

                for(Subscription s : subscriptions) {
                    for (Packet basePackets : Packet.packets)
                        if (basePackets.available != null)
                        for (Packet p : basePackets.available)
                            if (p.getId() == s.packet.getId())
                                if( duplicate.get(p.getId()) == null) {
                                    duplicate.put(p.getId(), p);
                                    ret.add(p);
                                }
                }
            }
        }

        return ret.toArray( new Packet[0] );
    }

    /**
     * Priority of sources: getAllPackets if it is non-empty, else the argument. If both are empty
     * but billing subscriptions exist, the subscribed packets themselves are listed and the method
     * returns early.
     */
    private void showPacket(Packet[] list) {

        Packet[] list2 = getAllPackets();
        if( list2 != null && list2.length != 0)
            list = list2;

        if( list == null || list.length == 0) {
            Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
            if (subscriptions != null && subscriptions.length > 0) {
                this.list.setVisibility(View.VISIBLE);
                // The RecyclerView itself is kept non-focusable in every branch.
                this.list.setFocusable(false);
                mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);

                ArrayList<Packet> packs = new ArrayList<>();
                for (Subscription subscription : subscriptions) {
                    packs.add(subscription.packet);
                }
                list2 = packs.toArray(new Packet[0]);

                if (listAdapter != null) {
                    listAdapter.setData(list2);
                } else {
                    listAdapter = new ListAdapter(list2);
                    this.list.setAdapter(listAdapter);
                }
                return;
            }
        }

        //пакет не известен.  или уже задействован пакет даже без базового тарифа.
        if (list == null || list.length == 0) {

            this.list.setVisibility(View.GONE);
            this.list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.GONE);

        } else {
            this.list.setVisibility(View.VISIBLE);
            this.list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);

            if (listAdapter != null) {
                listAdapter.setData(list);
            } else {
                listAdapter = new ListAdapter(list);
                this.list.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Handles bus actions sent by this screen's rows and by other screens; the superclass sees
     * every action first.
     */
    @Override
    protected void onEvent(String action, long intValue, Intent intent) {
        super.onEvent( action, intValue, intent);

        switch (action) {
            case "update_view":
            {
                Packet basePacket = DataMain.instance().getBasePacket();
                Subscription base = DataMain.instance().getBase();

                // With neither a base packet nor a base subscription there is nothing to show, so
                // the host activity is closed instead of redrawing.
                if (basePacket == null && base == null) {
                    if(getActivity()!= null)
                        getActivity().finish();//нет ничего нет смысла работать дальше
                } else {
                    showTariff();
                }

                break;
            }
            case "select_menu":
            {
                // The "obj" extra may be a Packet, which rows send on focus, or a
                // SettingsTypeMenu; each type supplies its own description text.
                if( intent.getSerializableExtra("obj") instanceof  Packet) {
                    Packet pt = (Packet) intent.getSerializableExtra("obj");
                    if (pt != null) {
                        description.setText(pt.description);
                    }
                }
                if( intent.getSerializableExtra("obj") instanceof  SettingsTypeMenu) {
                    SettingsTypeMenu pt = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (pt != null) {
                        description.setText(pt.getDescription());
                    }
                }
                break;
            }
            // Row clicks arrive here and open the settings activity on page 202 for the clicked
            // packet, using the same request code 100 as the tariff card.
            case "show_packet":
            {
                Intent i = new Intent(getActivity(), ActivityManager.settingsActivity);
                i.putExtra( "page", 202 );
                i.putExtra("obj", intent.getSerializableExtra("obj"));
                startActivityForResult(i, 100);
            }
        }
    }

    /**
     * Only request 100 returning result 4 redraws; any other result leaves the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 100 && resultCode == 4) {
            showTariff();
        }
    }

    /**
     * Binds an array of Packet to holder_pakets_type rows. Binding and item count read mDataSet,
     * which setData replaces; the array handed to the superclass constructor is not updated by
     * setData.
     */
    public static class ListAdapter extends ApiViewAdapter<ListAdapter.ItemHolder> {
        Packet[] mDataSet;

        public class ItemHolder extends JViewHolder {

            ItemHolder(View v, ListAdapter m) {
                super(v, m);
            }

            /**
             * Gaining focus highlights the row and broadcasts "select_menu" with the bound packet,
             * which the fragment's onEvent turns into description text.
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1.0f : 0.01f);
                itemView.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
                ((TextView) itemView.findViewById(R.id.tariff_title)).setTextColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
                if( hasFocus)
                GlobalVar.GlobalVars().action("select_menu",0, data() );
            }

        }

        public ListAdapter(Packet[] dataSet) {
            super(dataSet, null, ItemHolder.class, 0, false);
            mDataSet = dataSet;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_type, parent, false);
            return new ItemHolder(v, this);
        }

        /**
         * Each row shows the packet name as title, the price, and the period as info. Packets
         * DataMain reports as active get the "on" icon and "packages on" text, plus the price, end
         * date and period when a subscription for that id exists. Inactive packets with a
         * subscription still get the "on" icon and an "on until" end-date line.
         */
        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // The holder's data is set first because the lines below read the packet back through
            // holder.data().
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);

            ((TextView) holder.itemView.findViewById(R.id.tariff_title)).setText(((Packet) holder.data()).name);

            TextView info = (TextView) holder.itemView.findViewById(R.id.tariff_info);
            TextView name = (TextView) holder.itemView.findViewById(R.id.tariff_name);

            name.setText(PropertyWrapper.amount(((Packet) holder.data()).price));
            info.setText("");
            info.setText(mDataSet[position].getPeriodTime());

            ImageView icon = (ImageView) holder.itemView.findViewById(R.id.icon);
            // Packet ids are narrowed to int for both DataMain lookups.
            if (DataMain.instance().isTariffs((int) holder.data().getId())) {
                icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                name.setText(R.string.settings_packages_on);

                Subscription tariff = DataMain.instance().Tariffs((int) holder.data().getId());
                if( tariff != null) {
                    info.setText(Html.fromHtml(WinTools.CurrentActivity().getString(R.string.settings_tariff_info, PropertyWrapper.amount(((Packet) holder.data()).price), TimeFunc.dayFormatHuman2().format(TimeFunc.parse(tariff.endAt)), ((Packet) holder.data()).getPeriodTime())));

                }
            } else {
                Subscription tariff = DataMain.instance().Tariffs((int) holder.data().getId());
                icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));
                if( tariff != null) {
                    info.setText( WinTools.CurrentActivity().getString(R.string.settings_packages_on_to, TimeFunc.dayFormatHuman2().format(TimeFunc.parse(tariff.endAt))));
                    icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                }
            }

            holder.itemView.setOnClickListener((v)-> {
                GlobalVar.GlobalVars().action("show_packet", position, mDataSet[position]);
            });

            // A click sends "show_packet" with the row position and its bound packet; the fragment
            // answers by opening page 202.
            holder.itemView.setOnClickListener((v)-> {
                GlobalVar.GlobalVars().action("show_packet", position, holder.data());
            });

        }

        @Override
        public int getItemCount() {
            // A null array counts as zero rows.
            return mDataSet == null ? 0: mDataSet.length;
        }

        /**
         * Replaces the rows and redraws the whole list, with no per-item change notifications.
         */
        void setData(Packet[] data){
            mDataSet = data;
            notifyDataSetChanged();
        }
    }

}
