/*
 * Starts a background thread that, on an Imaqliq vendor device, passes the current activity to the
 * Imaqliq launcher-message call, and otherwise requests the Android TV favorites channel list with
 * null arguments.
 */
package ag.a24h.Managers;

import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.tools.models.ImaqliqSDK;
import ag.common.wrapper.AndroidTVWrapper;

public class FavoritesManager extends Manager
{

    public static void run()
    {
        new Thread( () ->
        {
            if(Vendor.isImaqliq())
            {
                ImaqliqSDK.receiveLauncherMessage(WinTools.CurrentActivity());
            }
            else
            {
                AndroidTVWrapper.AndroidTVFavoritesChannelsList(null, null);
            }
        } ).start();

    }


}
