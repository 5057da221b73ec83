/*
 * Routes requests to play a TV channel or a library content item through access checks before
 * playback starts. For a channel, the channel's own age access is checked first. Then the schedule
 * entry at the requested position is loaded to see whether an adult program needs a guest login or
 * a parental password. Finally the channel is started with a Start callback, whose result type
 * picks what follows: an ad, an error dialog, a parental prompt, a pay dialog, guest auth, or
 * marking the channel current. Content follows a shorter path through the library's own start
 * callback. The paths that prompt for parental control call playerSelector without a null check,
 * so setPlayerSelector must be called before them.
 */
package ag.a24h._leanback.playback;

import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.advertising.AdStarter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class PlaybackManager {
    static protected final String TAG = "PlaybackManager";

    /**
     * Holds the most recently constructed instance; getPlaybackManager returns null until one has
     * been constructed.
     */
    private static PlaybackManager playbackManager;
    protected PlayerSelector playerSelector;

    public static PlaybackManager getPlaybackManager() {
        return playbackManager;
    }

    public PlaybackManager() {
        // Each new instance replaces the static reference, so only the last one built is reachable
        // through getPlaybackManager.
        playbackManager = this;
    }

    public void setPlayerSelector(PlayerSelector playerSelector) {
        this.playerSelector = playerSelector;
    }

    public void playbackChannel(ChannelList channel_data, Runnable onStart, Runnable onFinish) {
        // Starts from position 0 and, through the next overload, with fromAny set to true.
        playbackChannel(0, channel_data, onStart, onFinish);
    }

    public void playbackChannel(long ms, ChannelList channel_data, Runnable onStart, Runnable onFinish) {
        playbackChannel(true, ms, channel_data, onStart, onFinish);
    }

    public void playbackContentAge(long ms, Library library, Content content, Runnable onStart, Runnable onFinish) {
        // The age check uses the parent content when there is one, so an item with a parent is
        // allowed or refused by its parent's access, not its own.
        if((content.getParent() != null ? content.getParent(): content).ageAccess())
            playbackContent(ms, library, content, onStart, onFinish);
        else
            playerSelector.parentControl(
                    () -> playbackContent(ms, library, content, onStart, onFinish),
                    () -> {
                        // On refusal, keys are blocked before onFinish runs 10 ms later and are
                        // unblocked at 100 ms, so key events stay ignored across the finish
                        // callback.
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(onFinish, 10);
                        new Handler().postDelayed(() -> {
                            WinTools.blockKeyEvents(false);
                        }, 100);
                    }
            );
    }

    public void playbackContent(long ms, Library library, Content content, Runnable onStart, Runnable onFinish) {
        // With a null library, nothing happens and neither onStart nor onFinish runs.
        if(library != null )
            library.startPlayBack(content, true, ms, type -> {
                switch (type){
                    // The pay dialog opens only when an activity exists and payment is available;
                    // otherwise this result ends with no callback at all.
                    case access:
                        WillPlay.set(false);
                        if (WinTools.getActivity() != null && Users.payAvailable) {
                            PayDialog dialog = new PayDialog(WinTools.getActivity());
                            dialog.setContent(content);
                            dialog.setShowContent(true);
                            dialog.setOnCancelListener(di -> Log.i(TAG, "CancelPay"));
                            dialog.setOnDismissListener(di -> {
                                // A cancelled dialog finishes; a dismissal that is neither
                                // cancelled nor skipped retries through playbackContentAge, so the
                                // age check runs again before the next start.
                                if (dialog.isCancel())
                                    onFinish.run();
                                else {
                                    if (!dialog.getSkip())
                                        playbackContentAge(ms, library, content, onStart, onFinish);
                                }
                            });
                            dialog.show();
                        }
                        break;

                    case already:
                    case ok:
                        // Both already and ok record the access time before onStart runs.
                        AgeTime.setAccessTime();
                        onStart.run();
                        break;

                    // Other result types are ignored, and neither callback runs for them.
                    default:
                }

            });
    }

    public void playbackChannel(boolean fromAny, long ms, ChannelList channel_data, Runnable onStart, Runnable onFinish) {
        // A null channel finishes at once, without logging or any check.
        if(channel_data == null) {
            onFinish.run();
            return;
        }
        Log.i(TAG, "playbackChannel: " + ms + " channel: " + channel_data.getId());

        // The callback captures the original arguments, so the parental retries below rerun the
        // whole playbackChannel with the same ms and fromAny.
        final Start start = type -> {
            Log.i(TAG, "startPlayback:" + channel_data.name + " id: " + channel_data.id + " startPlayBack: " + type);

            // Unblocks keys 10 ms after any result, undoing the block set in
            // playbackChannelInternal.
            new Handler().postDelayed(()-> {WinTools.blockKeyEvents(false);}, 10);
            Log.i(TAG, ">>StartSate: " + type + " payAvailable: " + Users.payAvailable);
            switch (type) {
                    case ad:
                        ChannelList.setCurrent(channel_data);
                        GlobalVar.GlobalVars().action("focus_play", 0L);
                        WillPlay.set(false);
                        ChannelList.setCurrent(channel_data);
                        Activity activity = WinTools.CurrentActivity();
                        if(activity != null)
                            activity.findViewById(R.id.home).setVisibility(View.GONE);
                        // The ad starts with the current stream at position 0, after the home view
                        // is hidden and the channel is made current.
                        AdStarter.instance(WinTools.getActivity()).play(channel_data, Stream.current, 0L);

                        onStart.run();
                        break;

                    case error:
                        // Prefers the channel list's last error message and falls back to the
                        // generic playback URL error; with no activity, neither the dialog nor
                        // onFinish runs.
                        String message = ChannelList.getLastErrorMessage();
                        if(message==null)
                            message = WinTools.getString(R.string.error_playback_url);
                        if( WinTools.getActivity() != null) {
                            Metrics.page("playback_load_error", channel_data.getId());
                            BaseDialog.alert(WinTools.getContext().getString(R.string.error_playback_title), message,
                                    WinTools.getString(R.string.button_close),
                                    new BaseDialog.ConfirmAction() {
                                        // Closing the alert either way ends with onFinish.
                                        @Override public void onAccept() { onFinish.run();  }
                                        @Override public void onCancel() { onFinish.run(); }
                                    }
                            ).show();
                        }

                        break;

                    case age:
                        WillPlay.set(false);
                        // Success on the parental prompt retries the same request; refusal uses
                        // the same key-blocking finish as content playback.
                        playerSelector.parentControl(
                                () -> playbackChannel(fromAny, ms, channel_data, onStart, onFinish),
                                () -> {
                                    WinTools.blockKeyEvents(true);
                                    new Handler().postDelayed(onFinish, 10);
                                    new Handler().postDelayed(() -> {
                                        WinTools.blockKeyEvents(false);
                                    }, 100);
                                }
                        );
                        break;

                    case age_schedule:
                        WillPlay.set(false);
                        // The schedule password prompt opens 100 ms after the result, under the
                        // "schedule_password_dialog" key, and retries the same request on success.
                        new Handler().postDelayed( ()-> {
                            playerSelector.parentControl("schedule_password_dialog",
                                    () -> playbackChannel(fromAny, ms, channel_data, onStart, onFinish),
                                    () -> {
                                        WinTools.blockKeyEvents(true);
                                        new Handler().postDelayed(onFinish, 10);
                                        new Handler().postDelayed(() -> {
                                                    WinTools.blockKeyEvents(false);
                                                }, 100);
                                            }
                                    );
                        }, 100);
                        break;

                    case already:
                    case ok:
                        ChannelList.setCurrent(channel_data);
                        WillPlay.set(true);
                        // Clearing the current schedule entry and content leaves the channel as
                        // the only current playback item.
                        ScheduleContent.setScheduleContentCurrent(null);
                        Content.setCurrent(null);
                        GlobalVar.GlobalVars().action("focus_play", 0L);

                        onStart.run();
                        break;

                    // Unlike the age retries, a retry after paying uses the short overload, so ms
                    // resets to 0 and fromAny to true; for example, a request at 30000 ms restarts
                    // at 0.
                    case access:
                        WillPlay.set(false);
                        if (WinTools.getActivity() != null && Users.payAvailable) {
                            PayDialog dialog = new PayDialog(WinTools.getActivity());
                            dialog.setChannelList(channel_data, 0L);
                            dialog.setShowContent(true);
                            dialog.setOnCancelListener(di -> Log.i(TAG, "CancelPay"));
                            dialog.setOnDismissListener(di -> {
                                if (dialog.isCancel())
                                    onFinish.run();
                                else {
                                    if (!dialog.getSkip())
                                        playbackChannel(channel_data, onStart, onFinish);
                                }
                            });
                            dialog.show();
                        }
                        break;

                    case guest:
                        // Guest auth runs only when payment is available; success retries the
                        // channel from position 0, failure sends the hide playback action.
                        if(Users.payAvailable)
                            AuthManager.guestAuth("guest",
                                    () -> playbackChannel(channel_data, onStart, onFinish),
                                    this::hidePlayback);

                        break;

                    default:
                }
            };
            // A channel refused at channel level skips the schedule lookup and goes straight to
            // the age prompt.
            if(!channel_data.ageAccess()) {
                start.result(StartType.age);
                return;
            }

            // Adult programs need guest login or a parental check before starting
            channel_data.currentSchedule(ms, new ScheduleContent.LoaderOne() {
                        @Override
                        public void onLoad(ScheduleContent program_data) {
                            // A program counts as adult when its content age is at least 18: an 18
                            // triggers the checks below, a 16 goes straight to playback.
                            if (program_data != null &&
                                    program_data.content != null &&
                                    program_data.content.age >= 18
                            ) {
                                Log.i(TAG, "schedule: " + program_data.content.name);
                                // A guest is sent to login before any parental check is made.
                                if (Users.isGuest()) {
                                    start.result(StartType.guest);
                                    return;
                                }

                                // When checkProgramAccess returns false, the program plays without
                                // a schedule password.
                                if (ParentalSettings.checkProgramAccess()) {
                                    start.result(StartType.age_schedule);
                                    return;
                                }
                            }

                            playbackChannelInternal(ms, fromAny, channel_data, start);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            // A failed schedule lookup does not block playback; the channel starts
                            // as if no adult program were found.
                            playbackChannelInternal(ms, fromAny, channel_data, start);
                        }
                    });
    }

    /**
     * isTv receives the fromAny flag from playbackChannel.
     */
    public void playbackChannelInternal(long ms, boolean isTv, ChannelList channel_data, Start start) {
        Log.i(TAG, "startPlayback:" + channel_data.name + " id: " + channel_data.id + " resume: " + ms + " isFullScreen: " + ScreenState.isFullScreen());

        // Keys stay blocked from here until the Start callback unblocks them 10 ms after a result
        // arrives.
        WinTools.blockKeyEvents(true);
        channel_data.setIsLoad(false);
        WillPlay.set(true);
        // Passes the current Content along with the position; the ok result later clears that
        // Content.
        channel_data.startPlayBack(ms, isTv, Content.getCurrent(), null, start);
    }

    protected void hidePlayback() {
        hidePlayback(0);
    }

    protected void hidePlayback(long ms) {
        // Sends the delay in ms with the "hide_playback_call" action; the no-argument form sends
        // 0.
        GlobalVar.GlobalVars().action("hide_playback_call", ms);
    }
}
