package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.EventsHandler;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import java.util.HashMap;

/**
 * Shows one packet: its name, its description and its price per period. Subscribe hands the
 * packet to the usual "pay_packet" path of the activity, which does the sign-in, confirmation and
 * payment; this dialog buys nothing itself.
 */
public class PacketDialog extends ConfirmDialog {

    protected Packet packet;

    public PacketDialog(EventsHandler handler) {
        super(handler);
    }

    /**
     * Must be called before show().
     */
    public void setPacket(Packet packet) {
        this.packet = packet;
        if (packet == null)
            return;
        StringBuilder description = new StringBuilder();
        if (packet.description != null && !packet.description.isEmpty())
            description.append(packet.description).append("\n\n");
        description.append(Constants.amount(packet.price)).append("/").append(packet.getPeriodTime());

        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, packet.name);
        maps.put(R.id.description, description.toString());
        maps.put(R.id.button_ok, WinTools.getString(R.string.packet_message_ok));
        maps.put(R.id.button_cancel, WinTools.getString(R.string.packet_message_cancel));
        setMaps(maps);

        String page = Metrics.getCurrentPage();
        setConfirmAction(new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {
                Metrics.event("accept", packet.getId());
                GlobalVar.GlobalVars().action("pay_packet", packet.getId(), packet);
            }

            @Override
            public void onCancel() {
                Metrics.back(page);
            }
        });
    }

    @Override
    public void show() {
        if (packet != null)
            Metrics.page("packet", packet.getId());
        super.show();
    }
}
