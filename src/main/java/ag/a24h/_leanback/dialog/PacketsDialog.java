package ag.a24h._leanback.dialog;

import ag.a24h.common.EventsHandler;

/**
 * The settings opened on the subscriptions page (menu id 2), for the packet links. Everything
 * else, the parental access reset included, is the settings dialog.
 */
public class PacketsDialog extends SettingsDialog {

    /**
     * Settings menu id of the subscriptions page.
     */
    protected static final long SUBSCRIPTIONS = 2;

    public PacketsDialog(EventsHandler activity) {
        super(activity);
        setStartId(SUBSCRIPTIONS);
    }
}
