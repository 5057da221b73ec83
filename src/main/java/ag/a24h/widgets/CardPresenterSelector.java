/*
 * Picks a leanback Presenter for each row item from the simple class name of the item, or of the
 * wrapped object when the item is a DataObjectAdapter.DataView. Presenters are created lazily and
 * stored in a static map shared by every selector instance, so a type name keeps the same
 * presenter for the rest of the process. Any name without its own case gets a NameViewPresenter.
 */
package ag.a24h.widgets;

import ag.a24h._leanback.activities.fragments.settings.presenter.AvatarPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.InfoPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.PayFormsPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.PaySystemsPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.ProfileActionPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.ProfilePresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.ProfileSelectPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.PurchasesBigPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.RestrictionPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SearchTitlePresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsDoubleMenuPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsMenuPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsSelectPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsSelectSingleLinePresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsSelectSmallPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsTypeMenuPresenter;
import ag.a24h._leanback.dialog.presenter.RowSetsIconPresenter;
import ag.a24h._leanback.dialog.presenter.RowSetsPresenter;
import ag.a24h._leanback.presenters.cards.ButtonPresenter;
import ag.a24h._leanback.presenters.cards.NameViewPresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgChannelPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.a24h.widgets.presenter.SchedulePresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

public class CardPresenterSelector extends PresenterSelector {
    private final static String TAG = "CardPresenterSelector";
    /**
     * Keyed by simple class name; entries are added on first use and never removed, so all
     * selectors and rows reuse the same presenter objects.
     */
    private static final HashMap<String, Presenter> presenters = new HashMap<String, Presenter>();

    @Override
    public Presenter getPresenter(Object item) {
        Presenter presenter;

        // A null item gets a null presenter; this is logged rather than thrown.
        if (item == null) {
            Log.i(TAG, "getPresenter:null");
            return null;
        }

        final Class<?> classType = item.getClass();
        final String presenterName = classType.getSimpleName();
        // A DataView is resolved through its wrapped object, so a DataView holding a class named
        // Schedule maps to "Schedule" and a SchedulePresenter. Only simple names are used, so
        // same-named classes from different packages share one entry.
        final String itemType = "DataView".equals(presenterName) ? ((DataObjectAdapter.DataView) item).object.getClass().getSimpleName() : presenterName;

        // The cache is looked up and filled below under itemType.
        presenter = presenters.get(itemType);

        // On a cache miss a new presenter is built; later lookups of the same name return that
        // same instance.
        if (presenter == null) {
            switch (itemType) {
                // menu settings
                case "WidthEmpty":
                    presenter = new WidthEmptyPresenter();
                    break;
                case "Info":
                    presenter = new InfoPresenter();
                    break;
                case "Name":
                    presenter = new NameViewPresenter();
                    break;
                case "Avatar":
                    presenter = new AvatarPresenter();
                    break;
                case "Profiles":
                    presenter = new ProfilePresenter();
                    break;
                case "ProfileAction":
                    presenter = new ProfileActionPresenter();
                    break;
                case "ProfileSelect":
                    presenter = new ProfileSelectPresenter();
                    break;
                case "Button":
                    presenter = new ButtonPresenter();
                    break;
                // These setting names share the NameViewPresenter class, but each name is cached
                // separately, so "AutoStart" and "PlayerType" get two distinct instances.
                case "DisplayFormat":
                case "VideoDebugInfo":
                case "AutoStart":
                case "PlayerType":
                    presenter = new NameViewPresenter();
                    break;
                case "PreviewType":
                case "StreamType":
                case "AutoPlayback":
                    presenter = new NameViewPresenter();
                    break;
                case "OnlyTV":
                case "TimeOut":
                case "AgeTime":
                    presenter = new NameViewPresenter();
                    break;

                //COMMON_MENU
                case "RestrictionMenu":
                    presenter = new RestrictionPresenter();
                    break;

                case "RowSets":
                    presenter = new RowSetsPresenter();
                    break;

                case "RowSetsIcon":
                    presenter = new RowSetsIconPresenter();
                    break;

                case "SettingsSelectSmallMenu":
                    presenter = new SettingsSelectSmallPresenter();
                    break;
                // "SettingsTypeMenuId" goes to SettingsMenuPresenter; only "SettingsTypeMenu" uses
                // SettingsTypeMenuPresenter.
                case "SettingsTypeMenuId":
                case "SettingsMenu":
                    presenter = new SettingsMenuPresenter();
                    break;

                case "SettingsSelectMenu":
                    presenter = new SettingsSelectPresenter();
                    break;

                case "SettingsSelectSingleLineMenu":
                    presenter = new SettingsSelectSingleLinePresenter();
                    break;

                case "SettingsTypeMenu":
                    presenter = new SettingsTypeMenuPresenter();
                    break;

                case "SettingsDoubleMenu":
                    presenter = new SettingsDoubleMenuPresenter();
                    break;

                // epg
                case "Track":
                    presenter = new NameViewPresenter();
                    break;
                case "Channel":
                    presenter = new EpgChannelPresenter();
                    break;
                case "Categorie":
                    presenter = new EpgCategoriesPresenter();
                    break;
                case "Schedule":
                    presenter = new SchedulePresenter();
                    break;
                case "DayArchive":
                    presenter = new EpgDayPresenter();
                    break;

                case "SearchTopTitle":
                    presenter = new SearchTitlePresenter();
                    break;

                // purchases
                case "Purchase":
                case "Packet":
                case "Subscription":
                    presenter = new PurchasesBigPresenter();
                    break;
                case "PaySystems":
                    presenter = new PaySystemsPresenter();
                    break;
                case "PayForms":
                    presenter = new PayFormsPresenter();
                    break;
                // The fallback is cached as well, so an unlisted name skips the switch on later
                // requests.
                default:
                    presenter = new NameViewPresenter();
                    break;
            }
            // Every branch, default included, stores its presenter here, so after the first
            // request for a name the switch is no longer used for it.
            presenters.put(itemType, presenter);
        }

        // For a non-null item this is never null, because every branch of the switch assigns a
        // presenter.
        return presenter;
    }

}
