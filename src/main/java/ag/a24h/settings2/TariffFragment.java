/*
 * Shows the base tariffs in the list part of the subscriptions layout, with the other parts of
 * that layout hidden. onCreateView starts loadTariffs, whose loader hands its answer to
 * showTariffs. showTariffs filters the answer, fills the single adapter or reuses it, and then
 * focuses the first row. After that, onEvent follows the list: a focused row puts its description
 * in the text above, a chosen row opens the packet page, and a refresh redraws the rows.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Settings page 201: the base tariffs on offer, the current one marked, in the packet list of
 * the subscriptions page. Choosing a tariff opens its packet page (202), where it is subscribed
 * or paid for.
 */
public class TariffFragment extends Base24hFragment {
    private TextView description;
    private RecyclerView list;
    private SubscriptionsFragment.ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        init();

        description = mMainView.findViewById(R.id.description);
        // Only the list of the subscriptions page is used here.
        mMainView.findViewById(R.id.tariff).setVisibility(View.GONE);
        mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.GONE);

        list = mMainView.findViewById(R.id.subPacks);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));

        loadTariffs();
        return mMainView;
    }

    private void loadTariffs() {
        // The loading text stays until the loader answers. On error, the static Packet.packets
        // from an earlier load is shown, if there is one.
        description.setText(R.string.load_tariffs);
        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] packets) {
                showTariffs(packets);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                // The list already loaded stays usable.
                if (Packet.packets != null)
                    showTariffs(Packet.packets);
            }
        });
    }

    private void showTariffs(Packet[] packets) {
        // The answer can arrive after the fragment has left its activity; in that case the views
        // are left alone.
        if (getActivity() == null)
            return;
        ArrayList<Packet> tariffs = new ArrayList<>();
        if (packets != null)
            for (Packet packet : packets)
                if (Boolean.TRUE.equals(packet.base))
                    tariffs.add(packet);

        // An error with no earlier list reaches this branch: packets is null, tariffs stays empty,
        // and the no_tariffs text replaces the list.
        if (tariffs.isEmpty()) {
            description.setText(R.string.no_tariffs);
            list.setVisibility(View.GONE);
            return;
        }
        description.setText("");
        list.setVisibility(View.VISIBLE);
        // The adapter is created once. Later loads only swap its data, so the list keeps the same
        // adapter.
        if (listAdapter == null) {
            listAdapter = new SubscriptionsFragment.ListAdapter(tariffs.toArray(new Packet[0]));
            list.setAdapter(listAdapter);
        } else {
            listAdapter.setData(tariffs.toArray(new Packet[0]));
        }
        focusFirst(0);
    }

    /**
     * Retries every 10 ms, about one second at most, until the first row is laid out.
     */
    private void focusFirst(int count) {
        // count starts at 0, so at most 101 attempts are made before giving up.
        if (count > 100 || getActivity() == null)
            return;
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // A row that already has the focus is left as it is. Retrying covers the two cases where
        // the row is not yet laid out or refuses the focus.
        if (holder == null || (!holder.itemView.isFocused() && !holder.itemView.requestFocus()))
            new Handler().postDelayed(() -> focusFirst(count + 1), 10);
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "update_view":
                // Back from a packet page: the marks of the current tariff may have changed.
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
                break;
            case "select_menu":
                // With no "obj" extra the instanceof test fails, and the description stays as it
                // was.
                if (intent.getSerializableExtra("obj") instanceof Packet) {
                    Packet packet = (Packet) intent.getSerializableExtra("obj");
                    // The description is HTML and is rendered with its markup; a null description
                    // clears the text.
                    description.setText(packet.description == null ? "" : Html.fromHtml(packet.description));
                }
                break;
            case "show_packet":
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), ActivityManager.settingsActivity);
                    i.putExtra("page", 202);
                    i.putExtra("obj", intent.getSerializableExtra("obj"));
                    startActivityForResult(i, 100);
                }
                break;
        }
    }
}
