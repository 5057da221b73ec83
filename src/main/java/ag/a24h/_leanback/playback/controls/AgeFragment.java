/*
 * Shows a fading badge over the player with the channel number, logo, HD mark and age-rating
 * image, and turns remote-control and broadcast events into playback changes. onEvent is the entry
 * point for actions sent by other components; it fills the badge through update, age and
 * showAge(int), and decides visibility through showAge, hide and toggle. Each fade-in records
 * startShowTime, and a posted hideAge fades the badge out once showTime has passed. For live
 * playback, next/prev schedule actions load the channel's programme list and play a neighbouring
 * programme. Channel keys move a pending selection, nCurrentChannel, through the current category
 * and start playback only after the presses stop.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class AgeFragment extends Base24hFragment {
    protected final static String TAG = AgeFragment.class.getSimpleName();


    /**
     * hideAge compares the time since startShowTime with this value, so a badge that is already
     * showing is still hidden this long after its last fresh fade-in.
     */
    protected final long  showTime = 8000L;           //Время показа плашки

    protected TextView number;

    protected ImageView logo;
    protected ImageView ageImage;
    protected ImageView hd;
    protected FrameLayout imageBg;

    /**
     * Last channel shown on the badge; update may swap it for the full entry from ChannelList.get
     * when the given one has no number.
     */
    protected ChannelList current;

    /**
     * Set from the "progress" event; selectSchedule divides it by 1000 and compares the result
     * with startTimeReal(), so it is read as milliseconds against second-based schedule times.
     */
    protected long progressTime =0L;



    /**
     * True while a schedule list is loading; selectSchedule returns early until onError or onLoad
     * clears it, even when the list is empty.
     */
    protected boolean isWork = false;
    /**
     * Set for 1000 ms by nextSchedule and prevSchedule so that repeated presses in that window are
     * dropped.
     */
    boolean isSkip = false;

    public AgeFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Time of the last fresh fade-in; the "already show" path in showAge does not reset it.
     */
    protected long startShowTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_age, container, false);
        init();

        logo = mMainView.findViewById(R.id.image);
        hd= mMainView.findViewById(R.id.hd);
        ageImage = mMainView.findViewById(R.id.age_image);
        imageBg = mMainView.findViewById(R.id.imageBg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageBg.setClipToOutline(true);
        }

        number = mMainView.findViewById(R.id.number);

        // Starting transparent makes the first showAge take the fade-in path, because its
        // visibility test needs alpha above zero.
        mMainView.setAlpha(0F);
        return mMainView;
    }

    @Override
    protected void onEvent(String action,  long time,  Intent data){
        super.onEvent(action, time, data);
        switch (action) {
            case "start_playback_content":
            case "show_content":
                // The age image is refreshed only when a Content is attached; visibility is
                // decided next whether or not one was found.
                Content content = (Content) data.getSerializableExtra("obj");
                if (content!=null){
                    age(content);
                }
                if (canShow()) {
                    showAge();
                } else {
                    hide();
                }
                break;

            case  "show_epg":
            case  "show_epg_dlg":
            case  "hide_channel_age":
            case  "stop_play":
                hide();
                break;
            case "next_schedule":
                nextSchedule();
                break;
            case "prev_schedule":
                prevSchedule();
                break;

            case  "show_channel_age":
                // Same test as canShow: trailers and ads never show the badge.
                if ( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer &&
                        PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad ) {
                    showAge();
                }
                break;
            case "progress":
                progressTime = time;
                break;
            case  "full_screen":
                // The flag travels in the time argument: 1 shows the badge and any other value
                // hides it.
                boolean visible = time==1;
                toggle(visible);
                break;
            case "play_stream":
                // HD is cleared first; only update(ChannelList) sets it again, so VOD and pack
                // shots leave it hidden.
                hd.setVisibility(View.GONE);
                Log.i(TAG, "play_stream: "+PlaybackObjectType.getPlaybackObjectType());
                // Live fills the badge from the current channel, VOD and pack shots from the
                // current library item, and any other type hides it.
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                        update(ChannelList.getCurrent());
                        break;
                    case  vod:
                    case  pack_shot:
                        update(Library.getCurrent());
                        break;
                    default:
                        hide();
                        break;
                }

                // After filling, the badge is shown only in full screen.
                if (ScreenState.isFullScreen()) {
                    showAge();
                } else {
                    Log.i(TAG, "hideFullScreen");
                    hide();
                }
                break;
            case "channel_up":
                channelUP();
                break;
            case  "channel_down":
                channelDown();
                break;
        }
    }

    /**
     * Callback given the programme judged current and the full schedule list; each implementation
     * picks a neighbour and passes it to playback.
     */
    abstract static class ChangeSchedule {
        abstract void play(ScheduleContent current, ScheduleContent[] schedules);
    }


    protected void prevSchedule() {
        if (isSkip) return;
        isSkip = true;
        new Handler().postDelayed(() -> {
            isSkip = false;
        }, 1000);
        // The list is walked with prev trailing by one; when the current programme is found, the
        // item before it is played. If it is the first entry or absent, nothing plays.
        selectSchedule(new ChangeSchedule() {
            @Override
            void play(ScheduleContent current, ScheduleContent[] schedules) {
                if (schedules.length > 0) {
                    ChannelList channelList = ChannelList.getCurrent();

                    ScheduleContent prev = null;
                    for (ScheduleContent item : schedules) {
                        if (current.getId() == item.getId()) {
                            if (prev == null) return;
                            Log.i(TAG, ">>>play  prev: " + prev.name() + " current:" + current.name());
                            playback(channelList, prev);
                            return;
                        }
                        prev = item;
                    }
                }
            }
        });
    }

    /**
     * Works only for live playback with both a current channel and a current schedule item; it
     * loads all schedules asynchronously and passes the programme that is really playing to
     * changeSchedule.
     */
    protected void selectSchedule(ChangeSchedule changeSchedule) {
        if (isWork) return;
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            if (ChannelList.getCurrent() != null) {
                if (ScheduleContent.getScheduleContentCurrent() != null) {
                    isWork = true;
                    Log.i(TAG, "nextSchedule");
                    ChannelList channelList = ChannelList.getCurrent();
                    ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
                    channelList.scheduleContentAll(new ScheduleContent.Loader() {
                        @Override
                        public void onError(int code, Message msg) {
                            isWork = false;
                        }

                        @Override
                        public void onLoad(ScheduleContent[] schedules) {
                            if (schedules.length > 0) {
                                Log.i(TAG, "nextSchedule: " + schedules.length);
                                // Starts as the app's current programme and is kept if no
                                // programme starts after the playback position.
                                ScheduleContent realScheduleContent = scheduleContent;
                                long now = progressTime/1000;
                                // Seeded with the first entry, so if even the first programme
                                // starts after now, that first programme is treated as current.
                                ScheduleContent prevSchedule = schedules[0];
                                for (ScheduleContent i : schedules) {
                                    Log.i(TAG, " i:" + i.name() + " > " + i.realTimestamp + " duration: " + i.realDuration);
                                    // The fallback is written back into the loaded item, so later
                                    // reads of realTimestamp see it.
                                    if (i.realTimestamp == 0) {
                                        i.realTimestamp = i.realTimestampOld;
                                    }
                                    if (i.realTimestamp == 0) {
                                        prevSchedule = i;
                                        continue;
                                    }
                                    Log.i(TAG, ">> real: " + TimeFunc.fullDate().format(i.realTimestamp * 1000) + " >> |" + TimeFunc.fullDate().format(now * 1000 ) + " | " + now + "|  >> " + TimeFunc.fullDate().format(i.startTimeReal() * 1000) +
                                            " === " + i.name() + " dif1: " + (i.startTimeReal() - now) + " dif12: " + (i.endTimeReal() - now) + " realTimestamp: " + i.realTimestamp + " realDuration: " + i.realDuration + " channel: " + channelList.name);

                                    //если это текущий фильм выходим
                                    if (i.startTimeReal() > now) {
                                        if (prevSchedule != null) {
                                            realScheduleContent = prevSchedule;
                                            Log.i(TAG, "realScheduleContent:  prev " + realScheduleContent.name());
                                            break;
                                        }
                                    }
                                    prevSchedule = i;
                                }
                                Log.i(TAG, "current: " + scheduleContent.name() + " current:" + realScheduleContent.name());
                                changeSchedule.play(realScheduleContent, schedules);
                            }
                            isWork = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Same 1000 ms press guard as prevSchedule, then plays the programme after the current one.
     */
    protected void nextSchedule() {
        if (isSkip) return;
        isSkip = true;
        new Handler().postDelayed(() -> {
            isSkip = false;
        }, 1000);
        selectSchedule(new ChangeSchedule() {
            @Override
            void play(ScheduleContent current, ScheduleContent[] schedules) {
                ChannelList channelList = ChannelList.getCurrent();
                // prev starts as null and then trails item by one, so the item following a
                // match is played.
                ScheduleContent prev = null;
                for (ScheduleContent item : schedules) {
                    // If the current programme is last or not in the list, the loop ends without
                    // playing anything.
                    if (prev != null && prev.getId() == current.getId()) {
                        Log.i(TAG, ">>>play  next: " + item.name() + " current:" + current.name() + " start: " + item.realTimestamp);
                        playback(channelList, item);
                        break;
                    }
                    prev = item;
                }
            }
        });
    }

    /**
     * Starts the programme. An access status opens a pay dialog when an activity exists and paying
     * is enabled; an ok status shows controls and then seeks. Other statuses are ignored.
     */
    protected void playback(ChannelList channelList, ScheduleContent item) {

        Log.i(TAG, "playback: "+item.name() + " time: "+ item.realTimestampOld + " tmm: "+TimeFunc.fullDate().format(item.realTimestampOld * 1000));
        item.startPlayBack((status) -> {
            switch (status) {
                case access:
                    if (WinTools.getActivity() != null && Users.payAvailable) {
                        PayDialog dlg = new PayDialog(WinTools.getActivity());
                        dlg.setChannelList(channelList, item.timestamp);
                        dlg.setShowContent(true);
                        dlg.show();
                        // Hidden properties and focus are restored on any dismissal. A cancel goes
                        // back to the EPG schedule page unless it is already current; otherwise
                        // playback is retried, which can open the dialog again.
                        dlg.setOnDismissListener((d) -> {
                            action("all_property_visible", 1);
                            action("focus_show", 1);
                            if (dlg.isCancel()) {
                                if (!"play_epg_schedules".equals(Metrics.getCurrentPage()))
                                    Metrics.back("play_epg_schedules");
                            } else {
                                playback(channelList, item);
                            }
                        });
                    }
                    break;
                case ok:
                    action("show_controls", 0);
                    // seek_bar_prev is sent 10 ms after show_controls instead of in the same pass.
                    new Handler().postDelayed(()->{
                        action("seek_bar_prev", 0);
                    }, 10);
                    break;
            }
        }, false);
    }






    protected void toggle(boolean show) {
        Log.i(TAG, "toggle: "+show);
        if (show) {
            showAge();
        } else {
            hide();
        }
    }

    /**
     * Clears the logo and number but leaves the age image and HD mark; resetting alpha to 0 makes
     * the next showAge fade in again instead of taking the "already show" path.
     */
    protected void hide(){
        Log.i(TAG, "hide");
        if (mMainView != null) {
            if (logo!=null) {
                logo.setImageDrawable(null);
                logo.setBackground(null);
            }
            if (number!=null) {
                number.setText("");
                number.setVisibility(View.GONE);
            }
            mMainView.setVisibility(View.GONE);
            mMainView.setAlpha(0F);

        }
    }

    /**
     * True for every playback type except trailers and ads.
     */
    private boolean canShow(){
        return PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer &&
                PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad;
    }

    /**
     * Fades the badge out once showTime has passed since startShowTime (instantly for trailers and
     * ads); before that it polls again. The NullPointerException catch covers a view that is not
     * yet inflated.
     */
    protected void hideAge() {
        if (System.currentTimeMillis() - startShowTime >= showTime) {
            try {
                if (canShow()) {
                    Log.i(TAG, "hideAge:" + ScreenState.isFullScreen());
                    mMainView.animate().alpha(0).setDuration(500).start();
                } else {
                    mMainView.setAlpha(0F);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // In this branch the elapsed time is below showTime, so t is negative and becomes 100:
            // after 3000 ms elapsed, t = 3000 - 8000 = -5000, giving a recheck every 100 ms until
            // the time is up.
            long t = (System.currentTimeMillis() - startShowTime) - showTime;
            if (t<100) t = 100;
            new Handler().postDelayed(this::hideAge, t);
        }
    }

    protected void showAge() {
        if (canShow()) {
            // Already visible: a hideAge is posted again but startShowTime is unchanged, so the
            // badge still fades at its original deadline.
            if ((mMainView.getVisibility() != View.GONE) && (mMainView.getAlpha() != 0)) {
                Log.i(TAG, "already show");
                new Handler().postDelayed(this::hideAge, showTime);
                return;
            }
            Log.i(TAG, "showAge:" + ScreenState.isFullScreen() + " type: " + PlaybackObjectType.getPlaybackObjectType());
            if (ScreenState.isFullScreen()) {
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    if (ChannelList.getCurrent()!=null) {
                        Log.i(TAG, "showAge:true type: " + PlaybackObjectType.getPlaybackObjectType() + " channel: " + ChannelList.getCurrent().name);
                    }
                    // For live playback the current channel is passed to Profiles before the
                    // fade-in.
                    Profiles.setChannel(ChannelList.getCurrent());
                }

                startShowTime = System.currentTimeMillis();

                mMainView.setVisibility(View.VISIBLE);
                mMainView.animate().alpha(1F).setDuration(500).start();
                new Handler().postDelayed(this::hideAge, showTime);
            } else {
                // Outside full screen the badge is hidden at once, with no animation.
                mMainView.setAlpha(0F);
                mMainView.setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "!canShow");
            mMainView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the ratings 0, 6, 12, 16 and 18 to their images; any other value, such as the -1 passed
     * by update, clears the image.
     */
    protected void showAge(int age)  {
        try {
            switch (age) {
                case 0:
                    ageImage.setImageDrawable(getResources().getDrawable(R.drawable.age0));
                    break;
                case 6:
                    ageImage.setImageDrawable(getResources().getDrawable(R.drawable.age6));
                    break;
                case 12:
                    ageImage.setImageDrawable(getResources().getDrawable(R.drawable.age12));
                    break;
                case 16:
                    ageImage.setImageDrawable(getResources().getDrawable(R.drawable.age16));
                    break;
                case 18:
                    ageImage.setImageDrawable(getResources().getDrawable(R.drawable.age18));
                    break;
                default:
                    ageImage.setImageDrawable(null);
                    break;
            }
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while detached from an activity; a null content shows the 0 rating.
     */
    protected void age(Content content) {
        if (getActivity()!=null) {
            if (content !=null) {
                showAge(content.age);
            } else {
                showAge(0);
            }
        }
    }

    protected void update(ChannelList channelList) {
        if (getActivity()!=null) {
            if (channelList != null) {
                Log.i(TAG, "channel: " + channelList.name);
                current = channelList;
                // A channel with number 0 is looked up again by id, and the stored entry replaces
                // it only when the lookup finds one.
                if (current.num == 0) {
                    ChannelList c = ChannelList.get(current.getId());
                    if (c != null) {
                        current = c;
                    }
                }
                if (current.num >0) {
                    number.setText(getString(R.string.number_title_num, current.num));
                    number.setVisibility(View.VISIBLE);
                } else {
                    number.setVisibility(View.GONE);
                }
                // The rating comes from the channel that was passed in, not from the replacement
                // entry.
                showAge(channelList.age);
                // The logo is loaded at 120 x 68.
                current.image(logo, 120, 68);
                hd.setVisibility(current.isHd ? View.VISIBLE : View.GONE);
            } else {
                number.setVisibility(View.GONE);
                logo.setImageDrawable(null);
                showAge(-1);
                hide();
            }
        }
    }

    /**
     * Unlike the channel overload, this runs without an activity check and leaves the age image as
     * it was.
     */
    protected void update(Library library) {
        if (library == null)  {
            hide();
        } else {
            Log.i(TAG, "library: " + library.title);
            library.image(logo, 120,68);
                number.setVisibility(View.GONE);
        }
   }

    /**
     * Channels of the category holding the current channel; a NullPointerException during the
     * lookup yields an empty array, so both channel keys then return false.
     */
    private ChannelList[] getCurrentList(){
        try {
            return CategoryList.getCurrentChannelList(ChannelList.getCurrent());
        }catch (NullPointerException e){
            return new ChannelList[0];
        }
    }
    /**
     * Channel picked by the channel keys but not yet played. It starts from the playing channel
     * and is cleared once playbackChannel starts playback, so the next press counts from the real
     * channel again.
     */
    private ChannelList nCurrentChannel = null;
    /**
     * Picks the channel after the pending one, wrapping to the first. Example in [A, B, C]:
     * pending B gives C; pending C, or a channel not in the list, leaves first at A.
     */
    private boolean channelUP(){

        ChannelList[] channels = getCurrentList();
        if (channels.length == 0) return false;
        if (nCurrentChannel == null) {
            nCurrentChannel = ChannelList.getCurrent();
        }
        if (nCurrentChannel == null) {
            nCurrentChannel = channels[0];
        }
        Log.i(TAG, ">>nCurrentChannel:" + nCurrentChannel.name + " id: " + nCurrentChannel.getId());
        ChannelList first = null;
        ChannelList prev = null;
        for (ChannelList channel : channels) {
            if (first == null) first = channel;
            if ((prev != null) && (prev.getId() == nCurrentChannel.getId())) {
                first = channel;
                break;
            }
            prev = channel;
        }
        Log.i(TAG, "CHANNEL_UP:" + first.name);
        showChannel(first);
        return true;

    }

    /**
     * Picks the channel before the pending one, wrapping to the last. Example in [A, B, C]:
     * pending C gives B; pending A breaks at once and keeps C; a channel not in the list also ends
     * on C. It returns false when no channel is playing.
     */
    private boolean channelDown() {

        ChannelList[] channels = getCurrentList();
        if (channels.length == 0) return false;

        ChannelList lastItem = channels[channels.length - 1];
        if (nCurrentChannel == null) {
            nCurrentChannel = ChannelList.getCurrent();
        }
        if (nCurrentChannel!=null) {
            Log.i(TAG, ">>nCurrentChannel:" + nCurrentChannel.name + " id: " + nCurrentChannel.getId());
            for (ChannelList channel : channels) {
                Log.i(TAG, ">>>CHANNEL_DOWN:" + channel.name + " id: " + channel.getId());
                if (channel.getId() == nCurrentChannel.getId()) {
                    break;
                }
                lastItem = channel;
            }
            Log.i(TAG, "CHANNEL_DOWN:" + lastItem.name);
            showChannel(lastItem);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Time and key of the last handled key press, used to drop channel-key repeats.
     */
    private long lastTime = 0;
    private int lastKeyCode = 0;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action!= KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // Channel keys are handled only during live playback; other types go straight to super.
        if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode=event.getKeyCode();
        boolean result = false;
        Log.i(TAG, "keyCode: "+keyCode);
        // Because the key must equal lastKeyCode, this amounts to a repeat of any of the four
        // channel keys; a repeat within 200 ms is consumed and ignored.
        if ((event.getKeyCode()== lastKeyCode) && ((keyCode == KeyEvent.KEYCODE_CHANNEL_UP ) ||
                lastKeyCode == KeyEvent.KEYCODE_PAGE_UP ||
                lastKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                lastKeyCode == KeyEvent.KEYCODE_PAGE_DOWN)) {

            if (System.currentTimeMillis() - lastTime < 200){
                return true;
            }
        }

        // Recorded for every key that passes the repeat check, not just the channel keys.
        lastTime = System.currentTimeMillis();
        lastKeyCode = keyCode;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                if ("play".equals(Metrics.getCurrentPage())) {
                    Metrics.event("press_channel_up", event.getKeyCode());
                }
                result = channelUP();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if ("play".equals(Metrics.getCurrentPage())) {
                    Metrics.event("press_channel_down", event.getKeyCode());
                }
                result = channelDown();
                break;

        }
        // Keys other than the four channel keys return false here without going to super.
        if (result) {
            showAge();
        }
        return result;
    }
    /**
     * Time of the latest selection; willPlaybackChannel waits until 500 ms after it.
     */
    private long  nStartTime = -1;
    /**
     * Updates the badge at once and defers playback, so quick presses only move the selection.
     */
    private void showChannel(ChannelList channel) {

        nCurrentChannel = channel;
        update(channel);
        nStartTime = System.currentTimeMillis();
        Log.i(TAG, "playBack: "+channel.name);
        new  Handler().postDelayed(()->{
            willPlaybackChannel(channel);
        }, 500);
    }

    /**
     * Drops the call if a newer channel was picked, and waits in 100 ms steps until 500 ms have
     * passed since the latest selection. Example: B picked at 0 ms and C at 300 ms; at 500 ms B's
     * call is skipped, and C's call at 800 ms proceeds.
     */
    private void willPlaybackChannel(ChannelList channel){
        if (nCurrentChannel!=null) {
            if (nCurrentChannel.getId() != channel.getId()) {
                Log.i(TAG, "nCurrentChannel: skip: " + channel.name);
                return;
            }
        }

        if (System.currentTimeMillis() - nStartTime >=500){
            playbackChannel(channel);
            showAge();
        } else {
            Log.i(TAG, "willPlaybackChannel: skip: " + channel.name);
            new  Handler().postDelayed(()->{
                willPlaybackChannel(channel);
            }, 100);
        }
    }

    /**
     * Waits another 1000 ms and plays only if the channel is still the pending one. The second
     * callback refreshes the badge from the playing channel, and clearing the pending channel ends
     * the selection.
     */
    private void playbackChannel(ChannelList channel){
        new  Handler().postDelayed(()->{
            boolean play = false;
            if (nCurrentChannel!=null) {
                if (nCurrentChannel.getId() == channel.getId()) {
                    play = true;
                }
            }
            if (play) {
                Log.i(TAG, "play: " + channel.name);
                WillPlay.set(true);
                PlaybackManager.getPlaybackManager().playbackChannel(channel, () -> {}, () -> {
                    update(ChannelList.getCurrent());
                });
                nCurrentChannel = null;
            } else {
                Log.i(TAG, "playbackChannel skip: " + channel.name);
            }
        }, 1000);
    }
}
