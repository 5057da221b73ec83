/*
 * Inflates the profile and home layouts in a bare FragmentActivity under a landscape TV
 * configuration, then checks that each looked-up id is present with the type the code casts it to,
 * and that fragments declared in the layouts come up as the expected classes. Each test builds its
 * own host through host() and passes each inflated root and id to has(), which names the failing
 * id by its resource name. Each fragment check comes after inflating the layout that declares it,
 * because it queries the activity's fragment manager.
 */
package ag.a24h._leanback.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * For the profile and home jobs: their layouts inflate and hold, with the types the code
 * casts them to, the views and fragments that ProfileActivity, ProfilesFragment, BaseActivity,
 * BaseMainDialog, PreviewFragment and RowFragment look up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeLayoutsTest {
    /**
     * Fails with the id's entry name, such as "loadInfo is missing", when the id is absent, and
     * names the found class when the view is not an instance of the type. Passing View.class
     * checks presence only. Returns the view it found.
     */
    private static View has(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id) + " is missing", v);
        assertTrue(root.getResources().getResourceEntryName(id) + " is a " + v.getClass().getName(),
                type.isInstance(v));
        return v;
    }

    /**
     * Gives a fresh activity on each call, already through setup. The theme is set afterwards, so
     * the inflations that follow resolve their theme attributes from AppTheme.
     */
    private static FragmentActivity host() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    @Test
    public void profileScreenLayouts() {
        FragmentActivity activity = host();
        // Inflated without a parent, so only the view hierarchy and its types are checked, not the
        // root's layout parameters.
        View profile = LayoutInflater.from(activity).inflate(R.layout.activity_profile, null);
        has(profile, R.id.loadInfo, TextView.class);
        has(profile, R.id.splash, View.class);
        has(profile, R.id.MainView, View.class);
        has(profile, R.id.versionTop, TextView.class);

        // Uses the activity's own inflater, because the profile_list_fragment lookup below expects
        // the layout's fragment to be in the activity's fragment manager.
        View profiles = activity.getLayoutInflater().inflate(R.layout.fragment_profiles, null);
        has(profiles, R.id.name, TextView.class);
        has(profiles, R.id.sub_tile, TextView.class);
        has(profiles, R.id.focus_image, CircleImageView.class);
        has(profiles, R.id.btnSettings, Button.class);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.profile_list_fragment);
        assertTrue(list instanceof ag.a24h._leanback.activities.system.ProfilesListFragment);
    }

    @Test
    public void homeScreenLayouts() {
        FragmentActivity activity = host();
        View preview = LayoutInflater.from(activity).inflate(R.layout.fragment_preview, null);
        has(preview, R.id.hide_preview, FrameLayout.class);
        has(preview, R.id.sub_title, TextView.class);
        has(preview, R.id.content_title, TextView.class);
        has(preview, R.id.big_title, TextView.class);
        has(preview, R.id.logo_promo, ImageView.class);
        has(preview, R.id.content_view, LinearLayout.class);
        has(preview, R.id.description, TextView.class);
        has(preview, R.id.property, TextView.class);
        has(preview, R.id.productPreviewContainer, FrameLayout.class);
        has(preview, R.id.all_property, LinearLayout.class);
        has(preview, R.id.productPreview, ImageView.class);
        has(preview, R.id.fide, ImageView.class);
        has(preview, R.id.age, TextView.class);

        View row = LayoutInflater.from(activity).inflate(R.layout.fragment_row, null);
        has(row, R.id.title, TextView.class);
        has(row, R.id.grid_content, View.class);

        // Uses the activity's inflater for the same reason as fragment_profiles: rowSetsList and
        // MenuFragmentDialog are looked up in the activity's fragment manager after this
        // inflation.
        View menu = activity.getLayoutInflater().inflate(R.layout.dialog_base_main, null);
        has(menu, R.id.scrim, View.class);
        has(menu, R.id.icon_menu, FrameLayout.class);
        has(menu, R.id.profile, TextView.class);
        has(menu, R.id.profile_container, RelativeLayout.class);
        has(menu, R.id.profile_image, CircleImageView.class);
        has(menu, R.id.settings, TextView.class);
        has(menu, R.id.exit, TextView.class);
        has(menu, R.id.menu_item, View.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rowSetsList)
                instanceof ag.a24h.widgets.VerticalGrid);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.MenuFragmentDialog)
                instanceof ag.a24h._leanback.dialog.MenuFragment);
    }
}
