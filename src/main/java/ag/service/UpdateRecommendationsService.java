package ag.service;

import ag.common.tools.Vendor;
import ag.common.wrapper.AndroidTVWrapper;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Refreshes the app's rows on the Android TV home screen off the main thread: the app channel,
 * the favourite channels channel with its programs, and the recommendation notification channel.
 * The launchers of WildRed and Sber show no such rows, so nothing is done there.
 */
public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = UpdateRecommendationsService.class.getSimpleName();

    public UpdateRecommendationsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Vendor.isWildRed() || Vendor.isSberValue())
            return;
        Log.i(TAG, "update");
        // initTVChannels also creates the recommendation notification channel.
        AndroidTVWrapper.initChannels();
        AndroidTVWrapper.initTVChannels();
        // null: the favourite channels are taken from the loaded favourites category.
        AndroidTVWrapper.AndroidTVFavoritesChannelsList(null, null);
    }
}
