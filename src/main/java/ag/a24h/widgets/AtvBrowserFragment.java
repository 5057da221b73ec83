/*
 * A leanback browse fragment that registers itself with its host activity's event hub while
 * attached, and offers entry points that open videos, programs, filters and channels. On attach it
 * adds itself under its simple class name plus a per-instance key, and on detach it removes that
 * same key, so both calls must build identical strings. Channel playback checks access first, then
 * loads the schedule, then either restarts playback in the current player or launches one. Video
 * playback puts adult titles behind a parental-code dialog that retries playback when it closes.
 */
package ag.a24h.widgets;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.BrowseSupportFragment;

import es.dmoral.toasty.Toasty;

public class AtvBrowserFragment extends BrowseSupportFragment implements Common, EventsFrame {
    private final static String TAG = "AtvFragment";
    /**
     * Static counter shared by all instances and bumped in each constructor, so every instance
     * gets a distinct key suffix.
     */
    private static int  nKey = 0;
    private final String key;
    private View mMainView = null;

    @Override
    public View getMainView() {
        return mMainView;
    }

    private void onEvent(String event, long value, Intent intent) {
        Log.i(TAG, "onEvent:" + event + " value:" + value + " intent:" + intent);
    }

    public AtvBrowserFragment() {
        nKey++;
        // The counter part keeps keys apart, so the third instance created gets a key ending in
        // "_3".
        key = "" + getId() + "_" + nKey;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens only when the host implements EventsHandler; the name built here
        // must match the one deleted in onDetach.
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).addFrame(getClass().getSimpleName() + "_" + key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() instanceof EventsHandler)
            ((EventsHandler)getActivity()).deleteFrame(getClass().getSimpleName() + "_" + key);
    }

    /**
     * Forwards to the host's callMain with no payload object; when the host is not an
     * EventsHandler the action is dropped.
     */
    public void action(String action, long value) {
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).callMain(action, value, null);
    }

    @Override
    public void call(final String action, final long value, JObject object) {
        // Wraps the optional object under the "obj" extra of a "mainEvent" intent; onEvent only
        // logs it.
        android.content.Intent event = new android.content.Intent("mainEvent");
        if (object != null)
            event.putExtra("obj", object);

        onEvent(action, value, event);
    }

    public void showVideo(final long id) {
        //  Film open
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                playVideo(video);
            }

            @Override
            public void onError(int error, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    @Override
    public void startActivityForResult(Intent data, int fl) {
        super.startActivityForResult(data, fl);
    }

    public void showProduct(int id) {
        // Without a context nothing opens; the program screen is started with request code 100.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), ProgramActivity.class);
            intent.putExtra("program_id", id);
            startActivityForResult(intent, 100);
        }
    }

    public void showFilter(long id) {
        //  Filter open
        Filter parent = Filter.searchParent(id);
        if (parent != null) {
            if (getContext() != null) {
                final Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", parent.getId());
                if (parent.getId() != id)
                    intent.putExtra("filter_sub_id", id);
                intent.putExtra("filter_type", "program");
                startActivityForResult(intent, 0);
            }
        } else {
            final Filter search = Filter.searchVideo(id);
            if (search != null) {
                final Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", search.getId());
                if (search.getId() != id)
                    intent.putExtra("filter_sub_id", id);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * timestamp is in seconds and 0 means now, as the millisecond conversion below shows.
     */
    public void playChannel(final ChannelList channel, final long timestamp) {
        // When access is denied, this fragment and a channel destination are recorded before the
        // access message is shown, and nothing plays.
        if (!channel.access(timestamp)) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage((int) channel.id, timestamp);
            return;
        } else {
            // Only a non-zero archive time is checked for availability; live playback (0) skips
            // this check.
            if (timestamp != 0 && channel.NotAvailable(timestamp)) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
                Channel.accessMessage((int) channel.id, timestamp);
                return;
            }
        }

        TimeFunc.sysDayFormat().format((timestamp == 0 ? System.currentTimeMillis() : timestamp * 1000));

        // Playback starts only after the full schedule has loaded; a load error leaves playback
        // unstarted.
        channel.scheduleContentAll(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] items) {
                internalPlayChannel(channel, timestamp);
            }

            @Override
            public void onError(int code, Message message) {

            }
        });
    }

    private void internalPlayChannel(ChannelList channel, final long at) {
        // If the player activity is already current, it switches channel in place; otherwise a new
        // PlayActivity gets the channel and time as extras.
        if (WinTools.getActivity() instanceof PlayActivity) {
            channel.startPlayBack(at, true, null, null, null);
        } else {
            if (getActivity() == null) return;

            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", at);
            startActivityForResult(intent, 100);
        }
    }

    public View main() {
        return mMainView;
    }

    @Override
    public boolean focus() {
        // Returns false for focus and key events, so both are left to other handlers.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated browse view is kept so init and getMainView can reach it.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        return mMainView;
    }

    private void init() {
        // Links the R.id.main layout back to this fragment, but only when that view exists and is
        // a FrameBaseLayout.
        if (mMainView != null && mMainView.findViewById(R.id.main) != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    private void playVideo(final Video product) {
        //  Play product
        if (product.age >= 18 && AgeTime.notAccess()) {
            if (getActivity() == null) return;
            NumbersDialog.run((EventsActivity) getActivity(), getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String code) {
                    // A wrong code shows an error and a toast; a matching code records the access
                    // time.
                    boolean res = code.equals(Users.user.parental_code);
                    if (res == false) {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                        if (getActivity() != null)
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    } else
                        AgeTime.setAccessTime();
                    return res;
                }

                @Override
                public void onHide() {
                    // Closing the dialog runs playVideo again, so the age check is repeated
                    // against the AgeTime state left after submit.
                    playVideo(product);
                }
            });
        } else {
            Intent intent;
            // More than one episode opens the multi-episode screen, otherwise the single one. It
            // always starts at episode 0 with request code 1000 from the current activity.
            if (product.episodes.length > 1)
                intent = new Intent(WinTools.CurrentActivity(), MultiActivity.class);
            else
                intent = new Intent(WinTools.CurrentActivity(), SingleActivity.class);
            intent.putExtra("video", product);
            intent.putExtra("episode_id", 0L);
            WinTools.CurrentActivity().startActivityForResult(intent, 1000);
        }
    }
}
