package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;

/**
 * Settings page 601, the user agreement: the text page showing the document at the address that
 * Users.network.agreement gives.
 */
public class SettingsAgreementFragment extends SettingsTextViewFragment {

    public SettingsAgreementFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("url", Users.network == null ? null : Users.network.agreement);
        setArguments(arguments);
    }
}
