/*
 * Packet is a billing product parsed by Gson, with nested lists of available packets, channels and
 * videos. The static packets() fetches the whole list from the "packets" endpoint and keeps it in
 * the static packets field before notifying the caller. packetsOne() fetches a single packet by
 * id. getPeriodTime() and toString() turn the inherited period, name and price data into display
 * text.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Packet extends PayProduct {

    @SerializedName("available")
    public Packet[] available;

    @SerializedName("channels")
    public Channel[] channels;

    @SerializedName("videos")
    public Subscription.Video[] videos;

    /**
     * Uses periodHuman when present. Otherwise it builds a Period from period on the first call
     * and caches it in periodObject, so a later change to period is not reflected.
     */
    public String getPeriodTime(){
        if (periodHuman != null){
            return periodHuman.timeString();
        }else {
            if (periodObject == null) {
                periodObject = new Period(period);
            }
            return periodObject.timeString();
        }
    }
    private Period periodObject;

    /**
     * Holds the list from the last successful packets() load and is replaced on each one. A failed
     * load leaves the previous value in place.
     */
    static public Packet[] packets;

    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad(Packet[] packets);
    }
    /**
     * Sends no query arguments. loader may be null. A parse failure is reported as code -1 with
     * the exception message.
     */
    public static void packets(Loader loader){
            HashMap<String,String> args = new HashMap<>();

            DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String res) {
                    try{
                        // Assigned before the callback runs, so the listener can already read
                        // Packet.packets.
                        packets = new Gson().fromJson(res,Packet[].class);
                        if (loader != null) loader.onLoad(packets);
                    }catch (JsonSyntaxException| IllegalStateException e){
                        if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                    }
                }
                @Override
                public void onError(int code, Message detail) {
                    if (loader != null) loader.onError(code,detail);
                }
            },args);

    }

    public interface LoaderOne extends ResponseObject.LoaderResult{
        void onLoad(Packet packet);
    }
    /**
     * Returns the request handle from DataSource.call. The "includes=availables" argument asks the
     * server to embed related packets, which fill the available array.
     */
    public static DataSource.dataClient packetsOne(long packetId , LoaderOne loader){
        HashMap<String,String> args = new HashMap<>();
        args.put("includes", "availables");
        return DataSource.call(new String[]{"packets",String.valueOf(packetId)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String res) {
                try{
                    Packet packet = new Gson().fromJson(res,Packet.class);
                    loader.onLoad(packet);
                }catch (JsonSyntaxException| IllegalStateException e){
                    if (loader != null) loader.onError(-1,new Message(new Message.Error(e.getMessage())));
                }

            }
            @Override
            public void onError(int code, Message detail) {
                loader.onError(code,detail);
            }
        },args);
    }

    @Override
    public String toString(){
        // Returns "" when no activity is current. base selects the tariff or the packet format,
        // with name and price as format arguments.
        Activity winTools = WinTools.CurrentActivity();
        String res = "";
        if (winTools != null) {
            if (base) {
                res = winTools.getString(R.string.settings_tariff_price, name, price);
            } else {
                res = winTools.getString(R.string.settings_packet_price, name, price);
            }
        }
        return res;
    }
}
