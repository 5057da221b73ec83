package ag.a24h.dialog;

import ag.a24h._leanback.playback.dialog.PlayerMoreDialog;
import ag.a24h.common.EventsActivity;

/**
 * Exit panel of the legacy player (PlayActivity, long press on the seek bar): stay or leave the
 * application. It is the player's exit panel under the name the legacy player uses.
 */
public class MoreDialog extends PlayerMoreDialog {

    public MoreDialog(EventsActivity activity) {
        super(activity);
    }
}
