package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.common.wrapper.PropertyWrapper;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List row that shows a quick-packet offer: its title and total price, with a billing period after
 * the price. The public constructor inflates holder_packet into the parent and keeps the adapter.
 * focus() switches the name between dark and white text and toggles its selected state, and draw()
 * fills the fields from a QuickPackets item.
 */
public class PacketHolder extends JViewHolder {

    private PacketHolder( View view ) {
        super(view);
    }
    public PacketHolder( ViewGroup parent, ApiViewAdapter<?> adapter ) {
        // A null parent gives the holder a null view.
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_packet, parent, false));
        this.adapter = adapter;

    }

    @Override
    public void focus( boolean focus){
        if( focus ){
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#212121"));
            itemView.findViewById(R.id.itemName).setSelected(true);
        }else{
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#ffffff"));
            itemView.findViewById(R.id.itemName).setSelected(false);
        }

    }

    @Override
    public void draw( JObject jObject ) {
        super.draw( jObject );
        // The adapter must supply QuickPackets items; any other JObject fails this cast.
        QuickPackets packet = (QuickPackets)jObject;

        ((TextView) itemView.findViewById(R.id.itemName)).setText(packet.getTitle());

        TextView tvPrice = itemView.findViewById(R.id.price);
        tvPrice.setText( PropertyWrapper.amount(packet.totalPrice) );
        // Each pass overwrites the price text, so only the last packet's period stays visible;
        // with no packets the plain amount set above remains.
        for( Packet p:packet.packets ){
            tvPrice.setText(Html.fromHtml( PropertyWrapper.amount(packet.totalPrice)+" / "+p.getPeriodTime() ) );
        }

    }

}
