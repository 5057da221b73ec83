package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;

/**
 * Settings page 602, the terms of use: the text page showing the document at the address that
 * Users.network.terms gives.
 */
public class SettingsTermsFragment extends SettingsTextViewFragment {

    public SettingsTermsFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("url", Users.network == null ? null : Users.network.terms);
        setArguments(arguments);
    }
}
