/*
 * Shows language settings: interface language, one row per audio language slot, and a subtitle
 * switch that adds per-slot subtitle rows while it is on. getSettingsMenu builds the rows from
 * Users.network and the "language_subtitle" preference, using ids 801–803 for fixed rows and 810+n
 * or 820+n for slot n. onEvent turns a clicked id back into a slot number by subtracting that
 * base, then cycles the value through Users.Network. Changing the subtitle switch or the locale
 * rebuilds the list and refocuses a row through selectLanguage, which retries until the row's view
 * holder exists. getAudioList, getSubtitle and getSettingsMainMenu are static builders for other
 * row sets that use the same id scheme.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Language;
import ag.a24h.api.Users;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.settings2.models.SettingsTypeMenuId;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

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

public class LanguageFragment extends Base24hFragment  {

    private RecyclerView list;
    private RestrictionsFragment.ListAdapter listAdapter;
    private TextView description;
    /**
     * Holds the rows built at creation. Later rebuilds go straight into the adapter through set(),
     * so this field keeps the first list.
     */
    private SettingsTypeMenu[] settingsMenu;

    public LanguageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_language, container, false);
        init();

        settingsMenu = getSettingsMenu();

        description = mMainView.findViewById(R.id.description);

        list = mMainView.findViewById(R.id.mainList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(settingsMenu));

        return mMainView;
    }

    /**
     * Gives one row per audio language with id 810+n, counting n from 1. Two audio languages give
     * ids 811 and 812. The description is the name of the language chosen for slot n via
     * AudioLanguage.getAudio, not the name of the loop's language. Users.network is read without a
     * null check, so it must be set before calling.
     */
    public static SettingsMenu[] getAudioList() {
        ArrayList<SettingsMenu> list = new ArrayList<>();

        int num = 1;
        for (Language l : Users.network.getAudioLanguages()) {
            Language.AudioLanguage al = Language.AudioLanguage.getAudio(num);

            list.add(new SettingsMenu( 810 + num,
                    "language_audio_item",
                    WinTools.getContext().getString(R.string.settings_language_audio_item, num ),
                    al.getName(),
                    SettingsTypeMenu.MenuType.SELECT));
            num++;
        }
        return list.toArray(new SettingsMenu[0]);

    }

    /**
     * Same layout as getAudioList, but with ids 820+n, and each description is the subtitle
     * language's own name.
     */
    public static SettingsMenu[] getSubtitle() {
        ArrayList<SettingsMenu> list = new ArrayList<>();
        int num = 1;
        for (Language l : Users.network.getSubtitleLanguages()) {
            list.add(new SettingsMenu(820 + num,
                    "language_subscription_item",
                    WinTools.getContext().getString(R.string.settings_language_subtitle_item, num),
                    l.getName(),
                    SettingsTypeMenu.MenuType.SELECT));

            num++;
        }
        return list.toArray(new SettingsMenu[0]);

    }

    /**
     * Returns an empty array when Users.network is null. Example: interface languages available,
     * two audio languages, three subtitle languages and the subtitle preference on gives ids 801,
     * 802, 811, 812, 803, 821, 822, 823 in that order.
     */
    public static SettingsTypeMenu[] getSettingsMenu() {
        ArrayList<SettingsTypeMenu> list = new ArrayList<>();
        if (Users.network != null) {

            if (Users.network.getAvailableLanguages() != null)
                list.add(new SettingsTypeMenu(801,
                        "language_interface",
                        WinTools.getString(R.string.settings_language_interface),
                        WinTools.getString(R.string.settings_language_interface_description),
                        SettingsTypeMenu.MenuType.SELECT));

            // Row 802 is a TITLE header over the audio slots. Slot 1 gets its own description
            // string, and the rest share another.
            if (Users.network.getAudioLanguages().length > 0) {
                list.add(new SettingsTypeMenu(802,
                        "language_audio_title",
                        WinTools.getString(R.string.settings_language_audio),
                        "",
                        SettingsTypeMenu.MenuType.TITLE));
                int num = 1;
                for (Language l : Users.network.getAudioLanguages()) {
                    list.add(new SettingsTypeMenu( 810 + num,
                            "language_audio",
                            WinTools.getContext().getString(R.string.settings_language_audio_item, num),
                            WinTools.getString(num == 1 ? R.string.settings_language_audio_description1 : R.string.settings_language_audio_description),
                            SettingsTypeMenu.MenuType.SELECT));

                    num++;
                }
            }
            if (Users.network.getSubtitleLanguages().length > 0) {
                list.add(new SettingsTypeMenu( 803,
                        "language_subtitle",
                        WinTools.getString(R.string.settings_language_subtitle),
                        "",
                        SettingsTypeMenu.MenuType.CHECKBOX));

                // Slot rows are added only while the subtitle switch is on, which is why toggling
                // 803 must rebuild the list. They share the key "language_subtitle" with the
                // switch row.
                if ( GlobalVar.GlobalVars().getPrefBoolean("language_subtitle", false)) {

                    int num = 1;
                    for (Language l : Users.network.getSubtitleLanguages()) {
                        list.add(new SettingsTypeMenu(820 + num,
                                "language_subtitle",
                                WinTools.getContext().getString(R.string.settings_language_subtitle_item, num),
                                WinTools.getContext().getString(num == 1 ? R.string.settings_language_subtitle_item1_description : R.string.settings_language_subtitle_item_description, num),
                                SettingsTypeMenu.MenuType.SELECT));
                        num++;
                    }
                }
            }
        }
        return list.toArray(new SettingsTypeMenu[0]);
    }


    /**
     * A compact variant that stores string resource ids instead of resolved text. Here 802 is a
     * selectable audio row rather than a header, and no per-slot rows are added.
     */
    public static SettingsTypeMenuId[] getSettingsMainMenu() {
        ArrayList<SettingsTypeMenuId> list = new ArrayList<>();
        if (Users.network != null) {

            if (Users.network.getAvailableLanguages() != null)
                list.add(new SettingsTypeMenuId( 801,
                        "language_interface",
                        R.string.settings_language_interface,
                        R.string.settings_language_interface_description,
                        SettingsTypeMenu.MenuType.SELECT));

            if (Users.network.getAudioLanguages().length > 0) {
                list.add(new SettingsTypeMenuId( 802,
                        "language_audio",
                        R.string.settings_language_audio,
                        R.string.empty,
                        SettingsTypeMenu.MenuType.SELECT));
            }
            if (Users.network.getSubtitleLanguages().length > 0) {
                list.add(new SettingsTypeMenuId( 803,
                        "language_subtitle",
                        R.string.settings_language_subtitle,
                        R.string.empty,
                        SettingsTypeMenu.MenuType.SELECT));
            }
        }
        return list.toArray(new SettingsTypeMenuId[0]);
    }

    /**
     * Retries every 10 ms until the row with this item id has a view holder, then gives it focus
     * and tells the adapter. Count starts at 0 and stops above 100, so there are at most 101
     * attempts, or about one second, before it gives up silently.
     */
    protected void selectLanguage(long id, int count) {
        if (count > 100) return;
        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(id);
        if (holder == null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> selectLanguage(id, count + 1), 10);
        } else {
            holder.itemView.requestFocus();
            listAdapter.focus(true, 0, holder.itemView, listAdapter.getItemBy(id));
        }
    }

    @Override
    protected void onEvent( String action, long param, Intent item) {
        super.onEvent(action, param, item);

        switch (action) {
            case "updating_locale": {        // перерисовка всей формы
                // The list is rebuilt so every label picks up the new locale. The activity result
                // update_language is set so the caller learns the language changed, and after 100
                // ms focus returns to the interface language row.
                listAdapter.set(getSettingsMenu());
                if(getActivity() != null) getActivity().setResult( ActivityResult.update_language.index());
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    selectLanguage( 801L, 0);
                }, 100);
            } break;
            case "update_view":
                // Redraws values only for rows currently on screen; off-screen positions give a
                // null holder.
                for (int i = 0; i < listAdapter.getItemCount(); i++) {
                    RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if(holder != null && list.getAdapter() != null) ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(holder);
                }
                break;
            case "check_menu": {
                DataMain.instance().setLoadMetaData(false);
                SettingsTypeMenu smm = (SettingsTypeMenu) item.getSerializableExtra("obj");
                // Toggling row 803 adds or removes the subtitle slot rows, so the list is rebuilt
                // and focus is put back on the switch after 50 ms.
                if(smm != null && smm.getId() == 803) {

                    listAdapter.set(getSettingsMenu());
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        selectLanguage( 803L, 0);
                    }, 50);
                }
            } break;
            case "click_menu": {
                DataMain.instance().setLoadMetaData(false);
                RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int)param);
                SettingsTypeMenu smm = (SettingsTypeMenu)item.getSerializableExtra("obj");

                if (smm != null) {
                    String key = smm.key;

                    // The slot number is the id minus the base, so 812 steps audio slot 2 and 821
                    // steps subtitle slot 1.
                    switch (key) {
                        case "language_audio":
                            Users.Network.nextAvailableAudioLanguages((int) (smm.getId() - 810));
                            break;
                        case "language_subtitle":
                            Users.Network.nextAvailableSubTileLanguages((int) (smm.getId() - 820));
                            break;
                    }

                    // Row 801 cycles the interface language and fires "update_locale". It returns
                    // early, so the old holder is not redrawn before the locale rebuild. Row 803
                    // rebuilds the list the same way as check_menu.
                    switch ( (int)smm.getId() ) {
                        case 801: {
                            Users.Network.nextAvailableLanguages();
                            action("update_locale", 0);
                            return;
                        }
                        case 803: {
                            listAdapter.set(getSettingsMenu());
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                selectLanguage( 803L, 0);
                            }, 50);
                            break;
                        }
                    }
                }

                // Redraws the clicked row's value after it was cycled, as long as the row is still
                // on screen.
                if(holder != null) listAdapter.showValue(holder);
            } break;
            case "select_menu": {
                DataMain.instance().setLoadMetaData(false);
                DataObject dataObject = (DataObject) item.getSerializableExtra("obj");
                if(dataObject instanceof SettingsTypeMenu) {
                    SettingsTypeMenu smm = (SettingsTypeMenu) dataObject;
                    // Descriptions may carry HTML markup, so they are parsed before display.
                    Spanned text = Html.fromHtml(smm.getDescription());
                    description.setText(text);
                }
            } break;
        }
    }

}
