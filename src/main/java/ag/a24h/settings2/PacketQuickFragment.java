package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

/**
 * Settings page 210: the quick-sale bundles that open the "channel" or the "video" of the intent,
 * each with its total price. Choosing one opens its packet page (202), which subscribes or pays;
 * that page's result closes this one through Settings2Activity.
 */
public class PacketQuickFragment extends Base24hFragment {
    private TextView description;
    private RestrictionsFragment.ListAdapter listAdapter;
    private QuickPackets[] quickPackets = new QuickPackets[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        init();

        description = mMainView.findViewById(R.id.description);
        RecyclerView list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(new SettingsTypeMenu[0]));

        if (getActivity() != null)
            load(getActivity().getIntent());
        return mMainView;
    }

    /**
     * Channels are asked for live viewing (timestamp 0); videos through their source.
     */
    private void load(Intent intent) {
        Channel channel = (Channel) intent.getSerializableExtra("channel");
        Video video = (Video) intent.getSerializableExtra("video");
        HashMap<String, String> args = new HashMap<>();
        String[] path;
        if (channel != null) {
            args.put("timestamp", "0");
            path = new String[]{"channels", String.valueOf(channel.getId()), "quick_sales_packets"};
        } else if (video != null && video.source != null) {
            path = new String[]{"videos", "sources", String.valueOf(video.source.id), "quick_sales_packets"};
        } else {
            description.setText(R.string.no_tariffs);
            return;
        }
        description.setText(R.string.load_tariffs);
        DataSource.call(path, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    show(new Gson().fromJson(json, QuickPackets[].class));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(e.getMessage())), 2);
                }
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        }, args);
    }

    private void show(QuickPackets[] packets) {
        if (getActivity() == null)
            return;
        quickPackets = packets == null ? new QuickPackets[0] : packets;
        if (quickPackets.length == 0) {
            description.setText(R.string.no_tariffs);
            return;
        }
        description.setText("");
        // The row id is the bundle's position; key "m0" makes the list show the row's own value,
        // the total price.
        SettingsTypeMenu[] menu = new SettingsTypeMenu[quickPackets.length];
        for (int i = 0; i < quickPackets.length; i++) {
            quickPackets[i].id = i;
            menu[i] = new SettingsTypeMenu(i, "m0", quickPackets[i].getTitle(), quickPackets[i].getDescription(),
                    SettingsTypeMenu.MenuType.MORE, PropertyWrapper.amount(quickPackets[i].totalPrice));
        }
        listAdapter.set(menu);
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        SettingsTypeMenu menu;
        switch (action) {
            case "select_menu":
                if (intent.getSerializableExtra("obj") instanceof SettingsTypeMenu) {
                    menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    description.setText(Html.fromHtml(menu.getDescription() == null ? "" : menu.getDescription()));
                }
                break;
            case "click_menu":
                menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (menu == null || menu.id < 0 || menu.id >= quickPackets.length || getActivity() == null)
                    break;
                QuickPackets item = quickPackets[menu.id];
                Metrics.event("select_packet" + item.getIds(), Math.round(100 * item.totalPrice));
                Intent packet = new Intent(getActivity(), ActivityManager.settingsActivity);
                packet.putExtra("prefix", "quick");
                packet.putExtra("page", 202);
                packet.putExtra("obj", item);
                getActivity().startActivityForResult(packet, 1);
                break;
        }
    }
}
