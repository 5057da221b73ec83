package ag.a24h.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.ResponseObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;

import java.util.ArrayList;

/**
 * Shared entry point for billing lookups, startup data loading and a few UI helpers. The lookups
 * scan Billing's current subscriptions and the global Packet.packets catalog, matching packets by
 * id. getBase() finds the active base subscription that getAvailablePackets() and getBasePacket()
 * build on. load() renews the user and then starts the global data loader, passing its callbacks
 * on to the caller's Loader. The rest holds the seek mode and builds count phrases with the
 * correct word form.
 */
public class DataMain {
    private static final String TAG = "DataMain";
    private boolean loadMetaData = false;
    private static DataMain self = null;
    private int nSeekMode = 0;

    public interface Loader extends ResponseObject.LoaderResult {
        public void onLoad();
        public void onInfo(String info);
    }

    public static DataMain instance( ){
        // Created lazily on the first call; GlobalDataLoader.getInstance() is called at that point
        // too.
        if( self == null ) {
            self = new DataMain();
            GlobalDataLoader.getInstance();

        }
        return self;
    }

    public static boolean isNullChannel() {
        return CategoryList.getAllCategoryList() == null ||
                ChannelList.getAllChannelList() == null ||
            RowSets.getRowSets() == null;
    }

    public void setChannel(int n){
        // The key depends on the profile, e.g. profile 42 stores under "channel42"; with no
        // current profile it is "channel0".
        long u_id = Profiles.current == null ? 0 : Profiles.current.getId();
        GlobalVar.GlobalVars().setPrefInt("channel"+ u_id, n );
    }

    /**
     * True when any current subscription's packet has this id; subscriptions without a packet are
     * skipped, and a null list gives false.
     */
    protected  boolean exist(long id){
        Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
        if( subscriptions != null )
            for(Subscription s:subscriptions){
                if( s.packet != null && s.packet.getId() == id ){
                    return true;
                }
            }
        return false;
    }

    /**
     * Collects packets the user could still buy: unsubscribed base packets other than the current
     * base, unsubscribed add-on packets when the provider allows add-ons without a base, and
     * unsubscribed packets listed as available under the current base packet.
     */
    public Packet[] getAvailablePackets(){
        Log.i(TAG, "getAvailablePackets");
        ArrayList<Packet> retval = new ArrayList<>();

        Subscription base = getBase();

        if( Packet.packets != null ){
            for( Packet p:Packet.packets ){
                if( p.base ){
                    if( !exist(p.getId()) ){
                        if( base == null || base.packet == null || base.packet.getId() != p.getId() ){
                            retval.add(p);
                            Log.i(TAG, "add: " + p.name+" base: "+p.base);
                        }
                    }
                }else{
                    // Add-ons from the general catalog are offered only when the user's provider
                    // explicitly allows them without a base.
                    if( Users.user != null && Users.user.provider != null && Users.user.provider.isAllowAdditionalPacketsWithoutBase ) {
                        if (exist(p.getId())) {
                            Log.i(TAG, "skip: " + p.name + "id: " + p.getId());
                        } else {
                            Log.i(TAG, "add: " + p.name + " id: " + p.getId() + " base: " + p.base);
                            retval.add(p);
                        }

                    }
                }
            }
        }

        // Packets reachable from the base packet are added whatever their base flag, skipping only
        // those already subscribed.
        if( base != null && base.packet != null && base.packet.available != null )
        {
            for( Packet p:base.packet.available) {
                if( exist(p.getId()) ){
                    Log.i(TAG, "skip: "+p.name + "id: " + p.getId());
                }else {
                    Log.i(TAG, "add: " + p.name + " id: " + p.getId() + " base: " + p.base);
                    retval.add(p);
                }
            }
        }

        return retval.toArray(new Packet[0]);
    }

    public Packet getBasePacket(){
        return getBasePacket(getBase());
    }

    /**
     * Returns the catalog entry with the subscription's packet id, not the subscription's own
     * packet object; null when there is no subscription, no catalog or no match.
     */
    public Packet getBasePacket(Subscription subscription ){
        if( subscription == null ) return null;
        if( Packet.packets == null ) return  null;
        for (Packet p:Packet.packets) {
            if (p.getId() == subscription.packet.getId()) {
                    return p;
            }
        }
        return null;
    }

    public Subscription getSubscription(long id ){
        if( Billing.getInstance().getSubscriptions() != null )
            for(Subscription s:Billing.getInstance().getSubscriptions()){
                // Expects every subscription to carry a packet; returns the first match.
                if( s.packet.getId() == id ){
                    return s;
                }
            }
        return null;
    }

    /**
     * Joins the packet names of the current subscriptions, e.g. "A, B", and gives an empty string
     * when there are none.
     */
    public String getSubscribe() {
        StringBuilder sb = new StringBuilder();
        if( Billing.getInstance().getSubscriptions() != null ) {
            for (Subscription iterator : Billing.getInstance().getSubscriptions())
            if( iterator != null ) {
                if( sb.length() > 0 ) sb.append(", ");
                sb.append(iterator.packet.name);
            }
        }
        return sb.toString();
    }

    public Subscription getBase(){
        if( Billing.getInstance().getSubscriptions() != null ) {
           for (Subscription iterator : Billing.getInstance().getSubscriptions())
            if( iterator != null && !iterator.isPaused ) {
                // packet.base is a Boolean, so both the null check and the true value are needed;
                // paused subscriptions never count as the base.
                if (iterator.packet != null && iterator.packet.base != null && iterator.packet.base ) {
                    return iterator;
                }
            }
        }
        return null;
    }
    /**
     * Same filter as getBase() but keeps every match; returns an empty array when none.
     */
    public Subscription[] getBases(){
        ArrayList<Subscription> subscriptionArray = new ArrayList<>();
        if( Billing.getInstance().getSubscriptions() != null ) {
            for (Subscription iterator : Billing.getInstance().getSubscriptions())
            if( iterator != null && !iterator.isPaused  ) {
                    if( iterator.packet.base != null && iterator.packet.base ){
                        subscriptionArray.add(iterator);
                    }
            }
        }
        return subscriptionArray.toArray(new Subscription[0]);
    }

    public Subscription Tariffs(int nPacketId) {
        if( Billing.getInstance().getSubscriptions() != null ) {
            for (Subscription iterator : Billing.getInstance().getSubscriptions()) {
                if (iterator.packet.getId() == nPacketId) {
                    // When the unsubscribe_tariffs resource flag is true, a matching subscription
                    // is hidden and null returned.
                    if( ((WinTools.getContext().getResources().getBoolean(R.bool.unsubscribe_tariffs) ))){
                        return null;
                    }
                    return iterator;
                }
            }
        }
        return null;
    }

    public boolean isTariffs(int nPacketId) {
        if( Billing.getInstance().getSubscriptions() != null ){
            for( Subscription sub:Billing.getInstance().getSubscriptions() ){
                if( sub.packet.getId() == nPacketId ){
                     // With that flag true any match reports true; otherwise the subscription's
                     // renew flag decides.
                     if( ( WinTools.getContext().getResources().getBoolean(R.bool.unsubscribe_tariffs) )){
                        return true;
                    }
                    return sub.renew;
                }
            }
        }
        return false;
    }


    public void setLoadMetaData( boolean b ){
        loadMetaData = b;
    }

    /**
     * Users.renew() runs before the loader starts; the callbacks only reach the caller's loader
     * when it is non-null.
     */
    public void load(Loader loader ){
        Users.renew( );

        long totalLoad = System.currentTimeMillis();
        GlobalDataLoader.getInstance().start( new DataLoader.Loader(){

            @Override
            public void onLoad() {
                if (!Metrics.getAppIsStarted())Metrics.setAppIsStarted(true);
                if (loader != null) loader.onLoad();
                // Set only after the caller's onLoad has run; the logged time covers everything
                // since start() was called.
                loadMetaData = true;
                Log.i(TAG, "FINISH: totalLoad " + (System.currentTimeMillis() - totalLoad));
            }

            @Override
            public void onInfo(String info) {
                if (loader != null) loader.onInfo(info);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        } );
    }

    public static boolean isLoading() {
        return false;
    }
    @Deprecated
    public Channel get( long channelId ){
        return null;
    }

    public int getSeekMode(){
        return nSeekMode;
    }
    public void setSeekMode(int nSeekMode){
        this.nSeekMode = nSeekMode;
        // Publishes focus as 0 for mode 0 and 1 for any other mode.
        GlobalVar.GlobalVars().action( "seekFocus", this.nSeekMode == 0 ? 0L : 1L );
    }

    public static String getHumanMin( long nSecond ){
        String str;
        if (nSecond < 60) {
            str = str_correct_endings((int) nSecond, WinTools.getContext().getResources().getStringArray(R.array.sec));
        } else {
            // The cast applies before the division, so seconds become whole minutes, e.g. 125
            // gives 2 with the min3 forms, while 59 stays "59" with the sec forms.
            str = str_correct_endings((int) nSecond / 60, WinTools.getContext().getResources().getStringArray(R.array.min3));
        }
        return str;
    }

    public static String getMin(int minutes ) {
        return str_correct_endings(minutes, WinTools.getContext().getResources().getStringArray(R.array.min2));
    }

    // Picks the word form (str_res[0..2]) that matches the number
    private static String str_correct_endings(int minutes, String[] str_res) {
        String str_minutes = minutes+" ";
        int a, b;

        a = minutes;
        while (a >= 100) a %= 100;
        // Above the resource limit only the last digit counts; if the limit were 20, 21 would pick
        // form 0 while 12 would pick form 2.
        if (a > WinTools.getContext().getResources().getInteger(R.integer.number_decline_len)) {
            a %= 10;
        }
        b = a;

        if (b == 1) str_minutes += str_res[0];
        else if (b == 2 || b == 3 || b == 4) str_minutes += str_res[1];
        else str_minutes += str_res[2];

        return  str_minutes;
    }


}
