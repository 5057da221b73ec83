package ag.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.R;
import ag.a24h.TvProvider;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.common.wrapper.NotificationWrapper;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.tv.TvContract;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Job: the app's rows on the Android TV home screen. When the platform starts
 * UpdateRecommendationsService, the app's channels are in the TV provider and the user's favourite
 * channels are programs of the favourites channel; a channel no longer a favourite leaves it.
 */
@Config(shadows = TvHomeJobTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class TvHomeJobTest extends AppTest {

    /** The TV has Google Play services, as an Android TV device does (Robolectric has none). */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * A favourite added as FavoriteDialog adds it (FavoritesJobTest drives that from the OSD). A request
     * that fails in the HTTP client (code 0: once, in a full run, its connection was shut down under it)
     * is sent again, as the user would press again; the backend adds a favourite once.
     */
    private static void addFavourite(long channelId) {
        Users.favorites(ChannelList.get(channelId), new Channel.LoaderOne() {
            @Override
            public void onLoad(Channel channel) {
                UsersChannel.load(true, new UsersChannel.Loader());
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                if (code == 0) addFavourite(channelId);
                else throw new AssertionError("favourite not added: " + code);
            }
        });
    }

    private static ContentValues channelNamed(TvProvider tv, String name) {
        for (ContentValues c : tv.rows("channel"))
            if (name.equals(c.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))) return c;
        return null;
    }

    private static List<ContentValues> programsOf(TvProvider tv, long channelId) {
        List<ContentValues> out = new ArrayList<>();
        for (ContentValues p : tv.rows("preview_program"))
            if (p.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId) out.add(p);
        return out;
    }

    @Test
    public void favouriteChannelsReachTheTvHomeWhenThePlatformAsks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device is a TV with the platform's TV provider
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        TvProvider tv = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);

        startApp(null);
        // through the first-time screens, as a guest, to the home screen
        toHomeScreen(60000);
        // the app's own channel on the home screen, made at its start
        String appName = app.getString(R.string.app_name);
        assertTrue("channels: " + tv.rows("channel"), AppHost.runUntil(() -> channelNamed(tv, appName) != null, 10000));
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channelNamed(tv, appName).getAsString(TvContract.Channels.COLUMN_TYPE));

        // the user's favourites: two channels
        addFavourite(101);
        addFavourite(103);
        assertTrue(AppHost.runUntil(() -> UsersChannel.getFavorites().length == 2, 15000));
        assertEquals(new HashSet<>(Arrays.asList(101L, 103L)), new HashSet<>(backend.favouriteChannelIds()));

        // the launcher asks the app for its rows
        int before = tv.changes().size();
        AppHost.startService(new Intent(app, UpdateRecommendationsService.class));

        String favName = appName + " - " + app.getString(R.string.favorite_channels);
        assertTrue("channels: " + tv.rows("channel"), AppHost.runUntil(() -> channelNamed(tv, favName) != null
                && programsOf(tv, channelNamed(tv, favName).getAsLong(TvContract.Channels._ID)).size() == 2, 15000));
        long favChannel = channelNamed(tv, favName).getAsLong(TvContract.Channels._ID);
        assertEquals(favChannel, NotificationWrapper.getAndroidTVChannelId());
        // one program a favourite, in the channel list's order, named as the backend names the channel
        List<ContentValues> programs = programsOf(tv, favChannel);
        long[] ids = {101, 103};
        for (int i = 0; i < ids.length; i++) {
            ContentValues p = programs.get(i);
            assertEquals(backend.channelName(ids[i]), p.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
            assertEquals(TvContract.PreviewPrograms.TYPE_CHANNEL, (int) p.getAsInteger(TvContract.PreviewPrograms.COLUMN_TYPE));
            assertEquals(i, (int) p.getAsInteger(TvContract.PreviewPrograms.COLUMN_WEIGHT));
            // opening it plays the channel: the start activity with the channel's fav_channel link
            Intent open = Intent.parseUri(p.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
            assertNotNull(open.getComponent());
            assertTrue(open.getDataString(), open.getDataString().endsWith("/fav_channel/" + ids[i]));
            assertTrue("written by the service: " + tv.changes(),
                    tv.changes().subList(before, tv.changes().size()).contains("insert preview_program/" + ids[i]));
        }

        // a favourite removed (as the home screen's channel menu removes it): the next refresh drops its program
        Users.favoritesDelete(UsersChannel.get(103).getFavorite().id, new UsersChannel.LoaderOne() {
            @Override
            public void onLoad(UsersChannel channel) {
                UsersChannel.load(true, new UsersChannel.Loader());
            }
        });
        assertTrue(AppHost.runUntil(() -> UsersChannel.getFavorites().length == 1, 15000));
        AppHost.startService(new Intent(app, UpdateRecommendationsService.class));
        assertTrue("programs: " + programsOf(tv, favChannel),
                AppHost.runUntil(() -> programsOf(tv, favChannel).size() == 1, 15000));
        assertEquals(backend.channelName(101), programsOf(tv, favChannel).get(0).getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
    }
}
