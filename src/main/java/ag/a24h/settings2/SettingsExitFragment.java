package ag.a24h.settings2;

import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Settings page 7: the sign-out question of the current settings, standing alone as a page of
 * Settings2Activity. The exit button takes focus at once, and Back leaves the page to the
 * activity instead of returning to a settings list.
 */
public class SettingsExitFragment extends ag.a24h._leanback.activities.fragments.settings.SettingsExitFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        focus(0);
        return view;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (GlobalVar.isBack(event))
            return false;
        return super.dispatchKeyEvent(event);
    }
}
