/*
 * Builds the top-level settings menu as an array of SettingsTypeMenu entries and shows it in a
 * vertical RecyclerView, using the list adapter from RestrictionsFragment. It also reacts to
 * events sent by the list and the app. The static generateMenu decides which entries exist from
 * user state and boolean resources, and both onCreateView and the "updating_locale" event call it.
 * When an entry gains focus, its HTML description fills the description view. A click opens the
 * settings activity at the entry's page id, except that guests clicking ids 2, 3 or 4 get an
 * "accessCode" action instead.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsMainFragment extends Base24hFragment {

    /**
     * Created in onCreateView and null before that, which is why the event handlers check it
     * before use.
     */
    protected RestrictionsFragment.ListAdapter listAdapter;

    /**
     * Holds the array the adapter was first built from. "update_view" walks its length, so it must
     * be set before that event can arrive.
     */
    private SettingsTypeMenu[] settingsMenu;

    private RecyclerView list;
    private TextView description;


    public SettingsMainFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        init();

        settingsMenu = generateMenu();
        this.list = mMainView.findViewById(R.id.mainList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);

        listAdapter = new RestrictionsFragment.ListAdapter(settingsMenu);
        list.setAdapter(listAdapter);
        description = mMainView.findViewById(R.id.description);

        return mMainView;
    }


    /**
     * Returns entries in display order, each with a fixed id. Ids 1, 5 and 6 are always present;
     * the rest depend on payment rights, guest status and boolean resources. "click_menu" turns
     * the id into the page extra, so changing an id changes the page that opens. The method is
     * static so the menu can be built without a fragment instance.
     */
    public static SettingsTypeMenu[] generateMenu() {
        List<SettingsTypeMenu> settings = new ArrayList<>();
        settings.add(new SettingsTypeMenu(1, "",
                WinTools.getString(R.string.settings_main_base),
                WinTools.getString(R.string.settings_main_base_description)));

        // When payment is allowed and the vendor check is false, id 2 is always added and id 3
        // only for non-guests. Otherwise id 2 depends only on show_tariffs, and id 3 never
        // appears.
        if (Users.allowPayment() && !Vendor.isSberValue()) {
            settings.add(new SettingsTypeMenu(2, "",
                    WinTools.getContext().getString(R.string.settings_main_subscribe),
                    WinTools.getContext().getString(R.string.settings_main_subscribe_description)));
            if (!Users.isGuest())
                settings.add(new SettingsTypeMenu(3, "",
                        WinTools.getContext().getString(R.string.settings_main_payment),
                        WinTools.getContext().getString(R.string.settings_main_payment_description)));
        } else {
            if (WinTools.getContext().getResources().getBoolean(R.bool.show_tariffs))
                settings.add(new SettingsTypeMenu(2, "",
                        WinTools.getContext().getString(R.string.settings_main_subscribe),
                        WinTools.getContext().getString(R.string.settings_main_subscribe_description)));
        }

        if (WinTools.getContext().getResources().getBoolean(R.bool.show_promo_key))
            settings.add(new SettingsTypeMenu(4, "",
                    WinTools.getContext().getString(R.string.settings_main_promocode),
                    WinTools.getContext().getString(R.string.settings_main_promocode_description)));

        if (WinTools.getContext().getResources().getBoolean(R.bool.show_profile))
            settings.add(new SettingsTypeMenu(8, "",
                    WinTools.getContext().getString(R.string.settings_main_profile),
                    WinTools.getContext().getString(R.string.settings_main_profile_description)));

        settings.add(new SettingsTypeMenu(5, "",
                WinTools.getContext().getString(R.string.settings_main_restrictions),
                WinTools.getContext().getString(R.string.settings_main_restrictions_description)));

        settings.add(new SettingsTypeMenu(6, "",
                WinTools.getContext().getString(R.string.settings_main_support),
                WinTools.getContext().getString(R.string.settings_main_support_description)));


        // The dangling else binds to the inner if, so nothing is added when show_exit_key is
        // false. Id 7 keeps its id either way but takes the enter title for guests and the exit
        // title otherwise, with the same description in both cases.
        if (WinTools.getContext().getResources().getBoolean(R.bool.show_exit_key))
            if (Users.isGuest())
                settings.add(new SettingsTypeMenu(7, "",
                        WinTools.getContext().getString(R.string.settings_main_enter)
                        , WinTools.getContext().getString(R.string.settings_main_exit_description)));
            else settings.add(new SettingsTypeMenu(7, "",
                    WinTools.getContext().getString(R.string.settings_main_exit)
                    , WinTools.getContext().getString(R.string.settings_main_exit_description)));

        return settings.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Выбор строки в меню
     *
     * @param cnt Количество повторений
     */
    protected void selectLanguage(final int cnt) {
        // Caps the retries. Starting from cnt 0, there are at most 101 attempts about 10 ms apart,
        // so polling stops after roughly a second if row 1 never appears.
        if (cnt > 100) return;
        // After the adapter's data is replaced, row 1 may not be laid out yet. A null holder
        // therefore means try again later rather than give up.
        RecyclerView.ViewHolder holder = this.list.findViewHolderForAdapterPosition(1);
        if (holder == null) {
            new Handler().postDelayed(() -> {
                selectLanguage(cnt + 1);
            }, 10);
        } else {
            holder.itemView.requestFocus();
            if (this.listAdapter != null) {
                // Besides giving the row Android focus, this tells the adapter which row and item
                // are focused, so its own highlight matches.
                this.listAdapter.focus(true, 1, holder.itemView, this.listAdapter.get(1));
            }
        }
    }

    @Override
    protected void onEvent(String key, long data, Intent intent) {
        super.onEvent(key, data, intent);
        switch (key) {
            // смена языка пользователем
            case "updating_locale":
                // Rebuilding the entries makes the titles pick up the new locale's strings. The
                // delayed call then restores focus to row 1 once the list has redrawn.
                if (listAdapter != null)
                    listAdapter.set(generateMenu());
                // Перерисовываем выбранное меню
                new Handler().postDelayed(() -> {
                    selectLanguage(0);
                }, 10);
                break;

            case "update_view":
                // Rows that are not laid out have no view holder and are skipped, so only visible
                // rows get their value redrawn.
                for (int i = 0; i < settingsMenu.length; i++) {
                    RestrictionsFragment.ListAdapter.ItemHolder item = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if (item != null && list.getAdapter() != null)
                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(item);
                }
                break;

            case "select_menu":
                DataObject object = (DataObject) intent.getSerializableExtra("obj");
                // The instanceof test also rejects a missing extra, since null is never an
                // instance of any type.
                if (object instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", object.getId());
                    SettingsTypeMenu selected = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (selected != null) {
                        // Descriptions are parsed as HTML, so markup in the string resources shows
                        // as formatting.
                        Spanned _sp = Html.fromHtml(selected.getDescription());
                        description.setText(_sp);
                    }
                }
                break;
            case "click_menu":
                SettingsTypeMenu menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (menu != null) {
                    Intent intent_settings = new Intent(getActivity(), ActivityManager.settingsActivity);

                    // Only guests clicking ids 2, 3 or 4 take the action branch. If Users.user is
                    // null, the click falls through to opening the page.
                    if ((menu.getId() == 4 || menu.getId() == 2 || menu.getId() == 3) &&
                            Users.user != null && Users.user.is_guest) {
                        action("accessCode", menu.getId());
                    } else {
                        // The page extra is the entry id itself; for example, id 5 starts the
                        // settings activity with page 5, using request code 1.
                        intent_settings.putExtra("page", menu.id);
                        if (getActivity() != null)
                            getActivity().startActivityForResult(intent_settings, 1);
                    }
                }
                break;
        }
    }
}
