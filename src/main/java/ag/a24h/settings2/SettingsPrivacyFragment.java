package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;

/**
 * Settings page 603, the privacy policy: the text page showing the document at the address that
 * Users.network.privacy gives.
 */
public class SettingsPrivacyFragment extends SettingsTextViewFragment {

    public SettingsPrivacyFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("url", Users.network == null ? null : Users.network.privacy);
        setArguments(arguments);
    }
}
