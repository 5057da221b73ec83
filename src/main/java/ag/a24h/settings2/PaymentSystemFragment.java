/*
 * Lists the ways to pay and opens the matching payment page. loadPaySystem fetches the first
 * account's pay forms and fills the list with an optional saved card entry followed by each active
 * pay form. onEvent shows the description of the focused entry. On a click it starts the settings
 * activity with the chosen pay form, the packet and price from this activity's intent, and a page
 * number picked from these.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PaymentSystemFragment extends Base24hFragment {
    /**
     * The full list as returned, inactive forms included, since menu ids index into it.
     */
    private PayForms[] payForms;
    private TextView description;
    private RestrictionsFragment.ListAdapter listAdapter;
    /**
     * Kept across clicks, so an entry with id -1 uses the form from an earlier click, or none.
     */
    private PayForms currentPayForms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_system, container, false);
        init();

        // Starts empty until loadPaySystem replaces the entries when the pay forms arrive.
        SettingsTypeMenu[] menus = new SettingsTypeMenu[]{};
        RecyclerView mainList=mMainView.findViewById(R.id.mainList);
        description = mMainView.findViewById(R.id.description);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        mainList.setLayoutManager(layoutManager);
        mainList.setAdapter(listAdapter= new RestrictionsFragment.ListAdapter(menus));
        loadPaySystem();
        return mMainView;
    }

    private void loadPaySystem() {
        // Nothing is loaded unless a user has at least one account, and the list then stays empty.
        if (Users.user != null && Users.user.accounts != null && Users.user.accounts.length > 0)
            Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
                @Override
                public void onLoad(PayForms[] responce) {
                    payForms=responce;
                    int count=0,i;

                    // A saved card entry is added only when the use_save_card resource allows it
                    // and at least one card is stored. It takes the first slot, and its count is
                    // added before the active forms are counted.
                    boolean saveCard= getResources().getBoolean(R.bool.use_save_card) && Users.cards != null && Users.cardCount() > 0;

                    if(saveCard && Users.cardCount()>0)
                        count++;

                    for (PayForms payForm : responce)
                        if(payForm.is_active) count++;

                    SettingsTypeMenu[] menus = new SettingsTypeMenu[count];

                    // count is reused as the next free slot and i as the index into the full
                    // array, so a menu id points back to its pay form even when inactive forms are
                    // skipped. Example: A inactive, B and C active, with a saved card, gives card
                    // (id -1), B (id 1, titled as a new card), C (id 2).
                    i=0;count=0;

                    if(saveCard) {
                        String new_item_save_card = GlobalVar.maskedText2("0000 0000 0000 0000",Users.cards[0].number);
                        menus[0]=new SettingsTypeMenu(-1, "m0"
                                , getResources().getString(R.string.settings_save_card)
                                , getResources().getString(R.string.settings_save_card_description)
                                , SettingsTypeMenu.MenuType.MORE,new_item_save_card);
                        count=1;
                    }

                    for (PayForms payForm : payForms) {
                        if(payForm.is_active) {
                            String title=payForm.title;
                            // When a saved card is shown, the first active form is relabelled as
                            // the new card option.
                            if(saveCard && count==1)
                                title=getResources().getString(R.string.settings_new_card);
                            menus[count] = new SettingsTypeMenu(
                                    i
                                    , "m" + payForm.id
                                    , title
                                    , payForm.description
                                    , SettingsTypeMenu.MenuType.MORE
                            );
                            Log.i(TAG, "pid:" + payForm.id + " payForms:" + payForm.title);
                            count++;
                        }
                        i++;

                    }

                    listAdapter.set(menus);

                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event,id,intent);
        switch (event) {
            case "select_menu":
                DataObject data = (DataObject) intent.getSerializableExtra("obj");
                if (data instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", data.getId());
                    SettingsTypeMenu menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (menu != null)
                        description.setText(menu.getDescription());
                }
                break;
            case "click_menu":
                SettingsTypeMenu menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (getActivity()==null)
                    break;
                float price=getActivity().getIntent().getFloatExtra("price",0);
                Intent intent1 = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent1.putExtra("page", 310); // стартовая страница
                DataObject packet1 = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
                intent1.putExtra("packet", packet1);
                // Only pay form entries have an id of 0 or more. The saved card entry's -1 leaves
                // currentPayForms unchanged.
                if(menu!=null && menu.id>=0) {
                    currentPayForms=payForms[menu.id];
                    intent1.putExtra("payment", currentPayForms);
                    intent1.putExtra("payForms", currentPayForms);
                }
                // With a price, the page depends on the form. It is 304 when no form is known, 302
                // or 342 for a form with a phone, and 303 or 343 otherwise, using the second of
                // each pair when a packet is present. Without a price, page 310 stays.
                if(price>0) {
                    if(currentPayForms==null)
                        intent1.putExtra("page", 304);
                    else
                    if(currentPayForms.hasPhone()) {
                        intent1.putExtra("page", 302);
                        if (packet1 != null)
                            intent1.putExtra("page", 342);
                    }
                    else {
                        intent1.putExtra("page", 303);
                        if (packet1 != null)
                            intent1.putExtra("page", 343);
                    }
                    intent1.putExtra("price", price);
                }
               startActivityForResult(intent1, 100);
                break;


        }
    }


}
