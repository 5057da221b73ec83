/*
 * Builds a parental-control settings screen with two vertical lists: a main menu that depends on
 * how the user logged in, and a sub-list of restriction checkboxes inside a panel whose visibility
 * follows a stored preference. User actions arrive as named events in onEvent. Age-time clicks
 * cycle the stored value and refresh the view, password clicks start a two-step numeric dialog
 * flow, and checkbox changes report metrics and toggle the panel. Focus changes show the item's
 * description. The password flow asks for a new code only after the old one has matched the
 * current user's parental code.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class ParentControlFragment extends Base24hFragment {
	/**
	 * Advanced restriction items shown in subList; its length bounds the positions refreshed on
	 * update_view.
	 */
	private SettingsTypeMenu[] subSettingsMenu;
	private TextView description;
	private RecyclerView subList;
	private RecyclerView list;
	/**
	 * Panel shown only while the parent-control checkbox (id 511) is on.
	 */
	private View restrictionType;
	/**
	 * Holds the code typed in the second dialog between its onSubmit and onHide callbacks.
	 */
	private String new_password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_parent_control, container, false);
		init();

		SettingsTypeMenu[] mainSettingsMenu = baseMenu();
		list = mMainView.findViewById(R.id.mainList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
		list.setLayoutManager(layoutManager);

		subList = mMainView.findViewById(R.id.subList);
		layoutManager = new LinearLayoutManager(mMainView.getContext());
		subList.setLayoutManager(layoutManager);

		description = mMainView.findViewById(R.id.description);

		// Both lists reuse the adapter class from RestrictionsFragment, so item rendering and
		// click events come from there.
		list.setAdapter(new RestrictionsFragment.ListAdapter(mainSettingsMenu));

		restrictionType = mMainView.findViewById(R.id.restriction_type);
		// The preference key is the same as the key of menu item 511 in baseMenu, so the panel
		// starts in the state last saved for that checkbox; check_menu keeps it in sync
		// afterwards.
		boolean x = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
		restrictionType.setVisibility(x ? View.VISIBLE : View.GONE);

		// The update_view result code is handed back to the calling activity, and the sub-list is
		// only filled when an activity is attached.
		if (getActivity() != null) {
			getActivity().setResult(ActivityResult.update_view.index());
			subSettingsMenu = advancedMenu();
			subList.setAdapter(new RestrictionsFragment.ListAdapter(subSettingsMenu));
		}

		return mMainView;
	}

	/**
	 * Returns seven items, each built with an id, a key, a title and a description. The
	 * restriction flags are checkboxes; ageTime and changePassword are select items.
	 */
	public static SettingsTypeMenu[] parentControlMenu() {
		return new SettingsTypeMenu[]{
				new RestrictionMenu(523, "profileAccess", WinTools.getString(R.string.settings_restrictions_profileAccess), WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(526, "ageAccessProgram", WinTools.getString(R.string.settings_restrictions_ageAccess_program), WinTools.getString(R.string.settings_restrictions_ageAccess_program_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(524, "ageAccessCinema", WinTools.getString(R.string.settings_restrictions_ageAccess_cinema), WinTools.getString(R.string.settings_restrictions_ageAccess_cinema_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(522, "ageAccess", WinTools.getString(R.string.settings_restrictions_ageAccess), WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(525, "payAccess", WinTools.getString(R.string.settings_restrictions_payAccess), WinTools.getString(R.string.settings_restrictions_payAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new SettingsMenu(530, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime), WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
				new SettingsMenu(513, "changePassword", WinTools.getString(R.string.settings_restrictions_change_password), WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.SELECT),
		};
	}

	//строим базовое главное меню, в зависимости от того, как авторизован пользователь.
	//если через телефон то появляется пункт о восстановлении пароля.
	public static SettingsTypeMenu[] baseMenu() {

		// Phone login inserts the restore_password item (505) as an ATTENTION entry in second
		// place, giving five items instead of four; every other login type gets the same list
		// without it.
		if (Auth.getAuthType() == Auth.AuthType.phone) {
			return new SettingsTypeMenu[]{
					new SettingsTypeMenu(511, "settings_restrictions_parent_controls", WinTools.getString(R.string.settings_restrictions_parent_controls), WinTools.getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.CHECKBOX),
					new SettingsMenu(505, "restore_password", WinTools.CurrentActivity().getString(R.string.settings_restrictions_restore_password), WinTools.CurrentActivity().getString(R.string.settings_restrictions_restore_password_description), SettingsTypeMenu.MenuType.ATTENTION),
					new SettingsTypeMenu(513, "changePassword", WinTools.getString(R.string.settings_restrictions_change_password), WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.CLICK),
					new RestrictionMenu(530, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime), WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
					new SettingsMenu(514, "settings_restrictions_items", WinTools.getString(R.string.settings_main_restrictions), WinTools.getString(R.string.settings_main_restrictions), SettingsTypeMenu.MenuType.MORE),
			};
		}
		return new SettingsTypeMenu[]{
				new SettingsTypeMenu(511, "settings_restrictions_parent_controls", WinTools.getString(R.string.settings_restrictions_parent_controls), WinTools.getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new SettingsTypeMenu(513, "changePassword", WinTools.getString(R.string.settings_restrictions_change_password), WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.CLICK),
				new RestrictionMenu(530, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime), WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
				new SettingsMenu(514, "settings_restrictions_items", WinTools.getString(R.string.settings_main_restrictions), WinTools.getString(R.string.settings_main_restrictions), SettingsTypeMenu.MenuType.MORE),
		};
	}

	/**
	 * Four checkbox restrictions used to fill the sub-list in onCreateView.
	 */
	public static RestrictionMenu[] advancedMenu() {
		return new RestrictionMenu[]{
				new RestrictionMenu(523, "profileAccess", WinTools.getString(R.string.settings_restrictions_profileAccess), WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(521, "settingsAccess", WinTools.getString(R.string.settings_restrictions_settingsAccess), WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(524, "ageAccessCinema", WinTools.getString(R.string.settings_restrictions_ageAccess_cinema), WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
				new RestrictionMenu(522, "ageAccess", WinTools.getString(R.string.settings_restrictions_ageAccess), WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
		};
	}


	@Override
	protected void onEvent(String name, long value, Intent intent) {
		super.onEvent(name, value, intent);

		switch (name) {
			case "click_menu":
				SettingsTypeMenu menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
				if (menu != null) {
					// On mobile layouts the click is re-sent as select_value with the item id,
					// with no per-id handling here, and then falls through to the delayed save
					// below.
					if (getContext().getResources().getBoolean(R.bool.is_mobile)) {
						action("select_value", menu.getId(), menu);
					} else {
						// The break inside this switch only leaves the inner switch. For id 530,
						// AgeTime.next_value() advances the setting and its result is logged as
						// the metric value, update_view redraws the lists, and the code then
						// continues past the 513 check to the save.
						switch (menu.id) {
							case 530:
								int index = (int) AgeTime.next_value();
								action("update_view", 0L);
								Metrics.event(menu.key, index);
								break;
						}
						// This break leaves the outer switch, so a password click skips the
						// settings save. The 10 ms post opens the dialog after the current event
						// has finished being handled.
						if (menu.getId() == 513L) {
							new Handler().postDelayed(this::change_password, 10);
							break;
						}
					}
				}
				// Runs for mobile clicks, for a null menu and for every non-mobile id except 513.
				// After 100 ms it saves the device settings, if a device object exists.
				new Handler().postDelayed(() -> {
					if (Device.device != null) {
						Device.device.updateSettingsSave(null);
					}
				}, 100);
				break;

			case "update_view":
				// Only rows currently bound in subList return a holder; off-screen positions give
				// null and are skipped. Each found holder is redrawn through the main list's
				// adapter.
				for (int i = 0; i < subSettingsMenu.length; i++) {
					RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) subList.findViewHolderForAdapterPosition(i);
					if (list != null && list.getAdapter() != null && holder != null)
						((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(holder);
				}
				break;

			case "check_menu":
				DataObject obj = (DataObject) intent.getSerializableExtra("obj");
				if (obj instanceof SettingsTypeMenu) {
					Metrics.event(((SettingsTypeMenu) obj).key, value);

					// A value of 1 shows the restriction panel and any other value hides it,
					// matching the boolean used at creation.
					if (obj.getId() == 511L) {
						restrictionType.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
					}
				}
				break;

			case "select_menu":
				obj = (DataObject) intent.getSerializableExtra("obj");
				// The focus metric is sent with the item id before the type check, so any
				// DataObject is counted.
				Metrics.event("focus_menu", obj.getId());
				if (obj instanceof SettingsTypeMenu) {
					// Descriptions are parsed as HTML, so markup in the string resources is
					// rendered rather than shown as text.
					Spanned text = Html.fromHtml(((SettingsTypeMenu) obj).getDescription());
					description.setText(text);
				}
				break;

		}
	}

	private void change_password() {
		NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.old_password_enter_title_dialog), new NumbersDialog.Result() {
			// Carries the result of the last onSubmit over to onHide, which decides whether the
			// second dialog opens.
			private boolean verified = false;

			@Override
			public boolean onSubmit(String value) {
				// With no loaded user, the code is rejected the same way as a wrong code, but no
				// error is shown.
				if (Users.user == null) return false;
				// A null or non-matching entry is reported twice: once through the global error
				// channel with code 4, and once as a toast when an activity is attached.
				boolean x = value != null && value.equals(Users.user.parental_code);
				verified = x;
				if (!x) {
					GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
					if (getActivity() != null)
						Toasty.info(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
				}
				return x;
			}

			@Override
			public void onHide() {
				// The flag is cleared before the new dialog is posted, so a repeated hide cannot
				// open the new-password dialog again.
				if (verified) {
					verified = false;
					new Handler().postDelayed(() -> new_password(), 10);
				}
			}
		});
	}

	private void new_password() {
		NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.new_password_enter_title_dialog), new NumbersDialog.Result() {
			@Override
			public boolean onSubmit(String value) {
				// Every value is accepted, including an empty one; it is kept in the field until
				// onHide sends it.
				new_password = value;
				return true;
			}

			@Override
			public void onHide() {
				// Sends whatever new_password holds when this dialog hides. Success shows a toast,
				// and a failure forwards the server message to the global error channel with code
				// 2.
				Users.user.parentalCode(new_password, new Users.UserLoad() {
					@Override
					public void onLoad(Users data) {
						if (getActivity() != null)
							Toasty.info(getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(int i, Message msg) {
						GlobalVar.GlobalVars().error(msg, 2L);
					}
				});
			}
		});
	}
}
