/*
 * Runs the full-screen TV playback screen. It picks a player fragment, starts a channel, archive
 * program or schedule entry from the launching intent, and shows or hides the controls, program
 * guide and menu dialogs. Control flows through action(...) broadcasts handled in call(...), so
 * dialogs, player fragments and this activity react to shared named events such as "progress" or
 * "showEPG". onPostCreate builds the player before initHandler reads the intent, and onResume
 * starts a repeating timer that onPause shuts down. The timer compares the clock with idleStart to
 * hide controls, commit seeks and pause on inactivity; key presses, seeks and showControls refresh
 * idleStart.
 */
package ag.a24h;

import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.MoreDialog;
import ag.a24h.dialog.PlayManDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.player.Video;
import ag.a24h.v4.player.VideoEXO;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.wrapper.KeyWrapper;
import ag.common.wrapper.MiBoxWrapper;
import ag.counters.Metrics;
import ag.receive.Receive;
import ag.system.ActivityManager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayActivity extends EventsActivity {
    private static final String TAG = PlayActivity.class.getSimpleName();
    private TextView currentTimeView;
    private View playControls;
    /**
     * Time of the last resume that reloaded the user. onCreate seeds it, so the onResume that
     * follows within a second does not call resume again.
     */
    private long timeResume = 0;
    /**
     * Last text written to currentTimeView; showDate compares against it to skip setText when the
     * formatted time has not changed.
     */
    private String LastStr = "";
    /**
     * Mirrors the visibility of playControls and starts true. The inactivity timeout in
     * networkErrorChecking only counts while it is false.
     */
    private boolean controlsVisible = true;

    private EpgDialog epgDialog;
    private MoreDialog moreDialog;
    /**
     * Counter sent with each epg_show metrics event and incremented after each display.
     */
    private long epg_show = 0;
    private boolean epgIsShow = false;


    /**
     * Set once PlayManDialog has been offered in this activity, which makes playUrl skip it on
     * every later call.
     */
    private boolean save_show_epg_local = false;
    private View channelNumber;
    /**
     * Counts playUrl calls after a schedule start: 0 before the first and 1 after it. With
     * startSchedule set, the second and later calls set the exit_to_play result.
     */
    private int checkStart =0;
    private Schedule startSchedule;

    /**
     * Pairs one key code with the action name that dispatchKeyEvent broadcasts when that key goes
     * down; isAction only compares codes.
     */
    static class keyAction {
        private final int key;
        private final String action;

        keyAction(int num, String s) {
            key = num;
            action = s;
        }

        boolean isAction(int key) {
            return key == this.key;
        }

        String getAction() {
            return action;
        }
    }

    /**
     * Current player fragment placed in R.id.videoHolder. createPlayer keeps it when it already
     * has the wanted class, and reCreatePlayer clears it to force a new instance.
     */
    private Base24hFragment nVideoHolder;
    /**
     * Set by playChannel and by the "channel" action; a hide_dialog result from a child activity
     * replays it.
     */
    protected Channel mChannel;
    /**
     * Time of the last user activity (key event, seek, clear_idle, showControls). updateTimer and
     * networkErrorChecking measure idle periods from it.
     */
    private long idleStart = 0;
    private boolean timeoutPause = false;
    long advTime = 0;
    /**
     * Receives the ticks that the scheduled executor sends from its worker thread. It runs
     * updateTimer on the main thread's looper, so view changes happen there.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msgm) {
            updateTimer();
        }
    };
    protected ScheduledExecutorService myScheduledExecutorService;
    /**
     * Guards updateTimer against re-entry while one tick is still running.
     */
    private boolean bTimerWork = false;
    /**
     * Set once the three-minute timeout countdown has been shown, so the notice is hidden when the
     * pause fires or the user becomes active again.
     */
    private boolean timeoutPauseMessage = false;
    private PlayManDialog playManDialog;

    public EpgDialog getEpgDialog() {
        return epgDialog;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Metrics.pageIndex("play");
            // Clears the current channel, so the EPG dismiss handler and resume treat the screen
            // as empty until a playback sets one.
            ChannelList.setCurrent(null);
            // Both clocks start here: timeResume keeps the first onResume from reloading the user,
            // and idleStart starts the idle count.
            timeResume = System.currentTimeMillis();
            idleStart = System.currentTimeMillis();
            setContentView(R.layout.activity_play);
            // Failures starting the receiver, including a native link failure
            // (UnsatisfiedLinkError), are only logged so playback can still start.
            try {
                Receive.startMainThread();
            } catch (UnsatisfiedLinkError | Exception e) {
                e.printStackTrace();
            }
            channelNumber = findViewById(R.id.Number_fragment);

            currentTimeView = findViewById(R.id.currentTimeView);
            playControls = findViewById(R.id.playControls);
            epgDialog = new EpgDialog(this);
            // A long press anywhere on the root layout opens the MoreDialog through the
            // seek_bar_long action.
            findViewById(R.id.drawer_layout).setOnLongClickListener(view -> {
                action("seek_bar_long", 0L);
                return true;
            });

            // Default result for the caller, until a later step such as playUrl, onResume or a
            // schedule load sets another.
            setResult(ActivityResult.none.index());
        } catch (OutOfMemoryError | RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG,"FinishPlayer");
            finish();
        }
    }

    /**
     * Writes the clock shown in currentTimeView. Live playback with seek mode 0 shows wall-clock
     * time; otherwise it shows the playback position. nProgressSeek is multiplied by 1000 before
     * formatting while nProgress is passed as is, so the two are held in different units.
     */
    private void showDate() {
        try {
            if (null == currentTimeView)
                return;
            String str;
            if (Channel.bPlaybackLive && (DataMain.instance().getSeekMode() == 0)) {
                str = TimeFunc.timeShort().format(System.currentTimeMillis());
            } else {
                long progress = (DataMain.instance().getSeekMode() == 0) ? nProgress : (1000 * nProgressSeek);
                str = TimeFunc.timeShort().format(progress);
            }
            if (!(LastStr.equals(str))) {
                currentTimeView.setText(str);
                LastStr = str;
            }
        } catch (NullPointerException | OutOfMemoryError | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the control bar and tells the seek bar it is active, unless the EPG dialog is up.
     * Restarting idleStart gives the controls a fresh seven seconds before updateTimer hides them.
     */
    private void showControls() {
        if (epgDialog.isShowing())
            return;
        if (null != playControls)
            playControls.setVisibility(View.VISIBLE);
        controlsVisible = true;
        action("seek_bar_state", 1L);
        {
            idleStart = System.currentTimeMillis();

        }
    }


    /**
     * Hides the controls and tells the seek bar it is off. Focus returns to the root layout 100 ms
     * later, so it is not left on a view that was just hidden.
     */
    private void hideControls() {
        Log.i(TAG, "hideControls");
        if (null != playControls)
            playControls.setVisibility(View.GONE);
        controlsVisible = false;
        action("seek_bar_state", 0L);
        new Handler().postDelayed(()->{
            View view = findViewById(R.id.drawer_layout);
            view.requestFocus();
        },100);
    }

    /**
     * Hides the controls at once but opens the EPG dialog 500 ms later. An out-of-memory error
     * while showing it frees memory instead of propagating. The dismiss listener is set right
     * away, before the dialog appears.
     */
    private void showEpg() {
        epgIsShow = true;
        hideControls();

        new Handler().postDelayed(() -> {
            try {
                epgDialog.show();
                Metrics.event("epg_show", epg_show++);
            } catch (OutOfMemoryError e) {
                freeMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);
        // On dismiss, if no channel became current, a first-start launch opens the MoreDialog and
        // any other launch closes the player.
        epgDialog.setOnDismissListener(di -> {
            restoreView();
            if (ChannelList.getCurrent() == null) {
                if (getIntent().getBooleanExtra("FirstStart", false)) {
                    action("seek_bar_long", 0L);
                } else
                    finish();
            }
            Metrics.back("play");
        });
    }

    /**
     * Central handler for broadcast actions. super.call runs first, so the base activity also sees
     * every action; unknown names are ignored.
     */
    @Override
    public void call(String act, long id, JObject obj) {
        super.call(act, id, obj);
        switch (act) {
            case "scheduleDialog":
                scheduleDialog();
                break;
            case "seek_bar_long":
                exitActionDialog();
                break;
            // showEPG_UP falls through into showEPG after storing save_show_epg as true. That
            // value later keeps playUrl from offering PlayManDialog.
            case "showEPG_UP":
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg",true);
            case "showEPG":
                showEpg();
                break;
            case "showMain":
                showHome();
                break;
            case "hide_epg":
                epgIsShow = false;
                break;
            // The EPG must be dismissed first, because showControls does nothing while the dialog
            // is showing.
            case "showPlayerControls":
                if (epgDialog.isShowing())
                    epgDialog.dismiss();
                showControls();
                break;
            case "playUrl":
                playUrl();
                break;
            case "showSettings":
                showSettings(id);
                break;
            case "re_create_player":
                reCreatePlayer();
                break;
            case "clear_idle":
                idleStart = System.currentTimeMillis();
                break;
            // Player position update: it is stored, passed to saveHistory and shown through
            // showDate, which rewrites the view only when the text changes.
            case "progress":
                nProgress = id;
                saveHistory(nProgress);
                showDate();
                break;
            // A zero id only counts as activity. Non-zero values become the seek position, which
            // showDate displays only while a seek mode is active.
            case "seekChanged":
                idleStart = System.currentTimeMillis();
                if (id == 0)
                    break;
                nProgressSeek = id;
                if (DataMain.instance().getSeekMode() != 0)
                    showDate();
                break;
            case "channel":
                // The id is narrowed to int for the lookup. The vendor check runs only when the
                // show4kNotify resource is on and the channel exists.
                mChannel = DataMain.instance().get((int) id);
                if(getResources().getBoolean(R.bool.show4kNotify) && null != mChannel)
                    Vendor.isWildRed();
                break;
            default:
                break;
        }
    }

    /**
     * Runs when a stream URL starts playing. PlayManDialog is considered only when save_show_epg
     * is false and the dialog was not offered yet; then a random draw in [0,100) above 30 skips
     * it, so it appears for about 30 percent of draws. Example: rnd 12.4 gives dlg_show false,
     * sets save_show_epg_local and shows the dialog, so later calls never reach the draw.
     */
    private void playUrl() {
        saveHistory = 0;
        boolean dlg_show = GlobalVar.GlobalVars().getPrefBoolean("save_show_epg",true) || save_show_epg_local;
        Log.i(TAG, "check save_show_epg:" + dlg_show);
        if(!dlg_show){
            double rnd = Math.random()*100;
            dlg_show = rnd>30;
            Log.i(TAG, "key:" + rnd);
        }
        if(!dlg_show) {
            save_show_epg_local = true;
            if (null == playManDialog) {
                try {
                    Metrics.event("play_info", 0L);
                    playManDialog = new PlayManDialog(this);
                    playManDialog.show();

                    // Closing the dialog clears the reference and brings the controls back through
                    // showPlayerControls.
                    playManDialog.setOnDismissListener(di -> {
                        playManDialog = null;
                        action("showPlayerControls", 0L);
                    });
                    // The controls are hidden 100 ms after the dialog opens, so they are off while
                    // it is up.
                    new Handler().postDelayed(() -> hideControls(), 100);
                } catch (OutOfMemoryError|InflateException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only for a schedule-started playback: the first URL advances checkStart to 1, and each
        // later one sets exit_to_play as the activity result.
        if(startSchedule != null)
            switch (checkStart){
                case 0:
                    checkStart = 1;
                    break;
                case 1:
                    setResult(ActivityResult.exit_to_play.index());
                    break;
            }
    }

    /**
     * Opens the MoreDialog at the current position unless one is already open or the activity is
     * finishing, finished or destroyed. Dismissing it clears the field, so the next seek_bar_long
     * can open another.
     */
    private void exitActionDialog() {
            if(moreDialog == null) {
                if(isFinish) return;
                if(isDestroyed()) return;
                if(isFinishing()) return;

                moreDialog =  new MoreDialog(this);
                moreDialog.show();
                moreDialog.setProgress(nProgress);
                moreDialog.setOnDismissListener(di -> {
                    Metrics.back("play");
                    moreDialog = null;
                });
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "MoreDialog:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 11111, storage write permission is checked again after 100 ms, and
        // screen_start is broadcast only if it is granted.
        if (requestCode == 11111) {
            new Handler().postDelayed(() -> {
                int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i(TAG, "MoreDialog: storage" + storagePermission);
                if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MoreDialog:screen_start");
                    action("screen_start", 0L);
                }
            }, 100);
        }
    }

    /**
     * Stops video, opens the profile picker when no profile is chosen or the home screen
     * otherwise, and closes the player. The overridden startActivityForResult sets isFinish, which
     * stops the timer work.
     */
    private void showHome() {
        try {
            action("stopVideo", 0L);
            Intent mIntent;
            if (Profiles.current == null) {
                mIntent = new Intent(this, ProfileActivity.class);
            } else {
                mIntent = new Intent(this, HomeActivity.class);
            }
            mIntent.setAction("start");
            startActivityForResult(mIntent, 1);
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSettings(long mode) {
        action("stopVideo", 0L);
        Intent settings = new Intent(this, Settings2Activity.class);
        startActivityForResult(settings, 101);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The player fragment must exist before initHandler starts playback from the intent; focus
        // then goes to the root layout.
        createPlayer();
        initHandler();
        View view = findViewById(R.id.drawer_layout);
        view.requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs. getIntent() keeps returning the launching intent and initHandler is not
        // re-run, so a new intent does not change what plays.
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    private void selfFocus() {
        Log.i(TAG, "selfFocus");
        View view = findViewById(R.id.drawer_layout);
        view.requestFocus();
    }

    /**
     * Starts what the launching intent asks for, chosen by its action; a null action counts as
     * "none". An optional message extra is shown as an info notice 1.5 s later.
     */
    private void initHandler() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Long channelIndex;
        if (null == action) action = "none";

        Log.i(TAG, "initHandler:" + action);
        String message = intent.getStringExtra("message");
        if(message != null){
            Log.i(TAG, "Show1:" + message);
            new Handler().postDelayed(()->{
                Log.i(TAG, "Show:" + message);
                GlobalVar.GlobalVars().info(new ag.a24h.api.Message(new ag.a24h.api.Message.Error(message)),4);
            },1500);
        }

        switch (action) {
            case "ClickVideo":
                selfFocus();
                break;
            case "CATALOG": {
                showEpg();
                break;
            }
            // Loads the schedule named by the schedule extra. On success the intent action is
            // reset to none, the schedule is kept for playUrl's checkStart logic and played, and
            // the result goes back to none one second later. A load failure shows an
            // archive-expired error.
            case "PLAYBACK":
                checkStart = 0;
                action("pbLoading", 1L);
                Schedule.load(intent.getStringExtra("schedule"), new Schedule.LoaderOne() {
                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                    Log.i(TAG,"code:" + code + " error:" + error);
                    GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")),4);
                }

                    @Override
                    public void onLoad(Schedule schd) {
                        intent.setAction("none");
                        startSchedule = schd;
                        schd.playBack(null);
                        new Handler().postDelayed(()->setResult(ActivityResult.none.index()),1000);
                    }
                });
            break;
            // The channel number is the URI's last path segment, parsed and passed through
            // ChannelsLink.fix. A missing segment counts as 0, and an intent without data closes
            // the player.
            case "CHANNEL": {
                action("pbLoading", 1L);
                Uri data = intent.getData();

                long index;
                if (null != data) {
                    String lastPathSegment = data.getLastPathSegment();
                    index = Channel.ChannelsLink.fix((int) ((null != lastPathSegment) ? Long.parseLong(lastPathSegment) : 0));
                    DataMain.instance().get(index);
                    playChannel(index, 0, true);

                } else
                    finish();
                break;
            }
            case "PLAYBACK_CHANNEL": {
                action("pbLoading", 1L);
                checkStart = 0;
                Log.i(TAG, "FirstStart:" + intent.getBooleanExtra("FirstStart",false));
                channelIndex = (long) intent.getIntExtra("channel_id", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Channel channel = DataMain.instance().get(channelIndex);
                if(null != channel) {
                    // Oldest allowed start in seconds: archived_days plus one day before now. With
                    // archived_days 3 the limit is 4 × 86,400 = 345,600 s ago; an older non-zero
                    // timestamp shows an error and is moved to now.
                    long time_arch = (System.currentTimeMillis() / 1000) - ((channel.archived_days+1) * (60 * 60 * 24));
                    Log.i(TAG, "archive_time:" + time_arch + " date" + TimeFunc.fullDate().format(time_arch * 1000));
                    if(timestamp != 0 && timestamp < (System.currentTimeMillis() / 1000) - ((channel.archived_days+1) * (60 * 60 * 24))) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4);
                        timestamp = System.currentTimeMillis() / 1000;
                    }
                }
                Log.i(TAG, "timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000));
                // Starts in the last minute, or in the future, are pulled back to one minute ago;
                // a timestamp equal to now becomes now − 60 s. A zero timestamp is left as is,
                // since its distance from now is far more than a minute.
                if(System.currentTimeMillis() - (timestamp*1000) < 60*1000)
                    timestamp = (System.currentTimeMillis() - (1000*60))/1000;
                Log.i(TAG, "Auth.currentToken: timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000));
                Log.i(TAG, "channel_id:" + channelIndex + " timestamp:" + timestamp + "date:" + TimeFunc.fullDate().format(timestamp * 1000));
                // The position and the guide are moved to the start time before playback begins.
                action("progress", timestamp);
                action("search_guide", timestamp);
                playChannel(channelIndex, timestamp, true);

                break;
            }
            default: {
                // Start with the profile's last channel, or the current one if set
                channelIndex = 1L;
                if (Profiles.current != null)
                    channelIndex = (long) GlobalVar.GlobalVars().getPrefInt("last_channel_" + Profiles.current.id, 1);
                if (ChannelList.getCurrent() != null)
                    channelIndex = ChannelList.getCurrent().id;
                DataMain.instance().get(channelIndex);
                playChannel(channelIndex, 0, true);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        ApiViewAdapter.activeAdapter = null;
        // Without loaded channel data the activity only sets restart_app and returns, skipping the
        // timer, the screen-on flag and the controls.
        if(DataMain.isNullChannel()) {
            setResult(ActivityResult.restart_app.index());
            return;
        }
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);

        restoreView();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A new timer executor is made on each resume, and onPause shuts it down, so ticks only
        // run while the activity is in front.
        initActiveVal();
        idleStart = System.currentTimeMillis();
        // The user is reloaded and playback restarted only when more than a second has passed
        // since the last such reload. The onResume right after onCreate is skipped, while
        // returning after ten minutes calls resume(true).
        if (idleStart - timeResume > 1000) {
            timeResume = idleStart;
            Log.i(TAG, "onResume");
            resume(true);
        }
        View view = findViewById(R.id.drawer_layout);
        view.requestFocus();
        showControls();
        // initMiBox here pairs with restoreMiBox in onPause.
        MiBoxWrapper.initMiBox();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiBoxWrapper.restoreMiBox();
        if (null != myScheduledExecutorService) {
            myScheduledExecutorService.shutdown();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        freeMemory();
        // Returning from settings (request 101) swaps the player fragment if the chosen type
        // changed, then restarts playback.
        if (requestCode == 101) {
            createPlayer();
            action("restart", 0L);
        }
        View view = findViewById(R.id.drawer_layout);
        view.requestFocus();
        ActivityResult res = ActivityResult.getValue(resultCode);
        Log.i(TAG, "onActivityResult:" + res);
        // exit_to_play from the child closes this player as well; hide_dialog replays the current
        // channel from timestamp 0.
        switch (res) {
            case exit_to_play:
                finish();
                break;
            case hide_dialog:
                if(null != mChannel)
                    mChannel.playBack(0, true, true, true, null);
                break;
            default:
                break;
        }
        // The metrics page depends on whether the guide is still open.
        if (epgDialog != null && epgDialog.isShowing())
            Metrics.back("play_epg");
        else
            Metrics.back("play");

    }

    /**
     * Shows the loading state, then reloads the user if a channel is current. Success dismisses
     * the inactivity dialog when a timeout pause is pending, and posts restart with 1 for a
     * user-driven resume. A 401 opens the start activity and closes the player; any other error
     * retries every 500 ms until a load succeeds.
     */
    private void resume(boolean userState) {
        action("pbLoading", 1L);
        try {
            if( null == ChannelList.getCurrent())
                return;
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users usr) {
                    Log.i(TAG, "Users.subscriptions");
                    if (null != alertDialog && timeoutPause) {
                        Log.i(TAG, "onResume alertDialog");
                        alertDialog.dismiss();
                    }
                    new Handler().postDelayed(() -> action("restart", userState ? 1L : 0L), 1);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                    Log.i(TAG, "Users.subscriptions -error");
                    if(code == 401) {
                        Intent  i = new Intent(PlayActivity.this, ActivityManager.startActivity);
                        startActivity(i);
                        finish();
                        return;
                    }
                    new Handler().postDelayed(() -> resume(userState), 500);
                }
            });
        } catch ( OutOfMemoryError  e) {
            e.printStackTrace();
        }
    }

    /**
     * One tick of the monitor timer, on the main thread every 500 ms (1000 ms before Lollipop),
     * doing nothing once the activity is destroyed or finishing. In a seek mode, 1.5 s without
     * input commits the seek via play_now and restarts idleStart. After 7 s without input the
     * controls are hidden.
     */
    private void updateTimer() {
        if(isDestroyed()) return;
        if(isFinish) return;
        if (bTimerWork)
            return;
        if(advTime == 0)
            advTime = System.currentTimeMillis();

        bTimerWork = true;
        networkErrorChecking();

        // Because this resets idleStart, the seven-second hide check below cannot fire on the same
        // tick.
        if (System.currentTimeMillis() - idleStart > 1500 && (DataMain.instance().getSeekMode() != 0)) {
            Log.i(TAG, "PlayNow: " + (System.currentTimeMillis() - idleStart));
            idleStart = System.currentTimeMillis();
            action("play_now", 0L);
        }
        if (System.currentTimeMillis() - idleStart > 7000) {
            if (controlsVisible) {
                Log.i(TAG, "timer: hide" + (System.currentTimeMillis() - idleStart));
                hideControls();
            }
        }
        bTimerWork = false;
    }

    /**
     * Inactivity timeout, counted only while the controls are hidden; TimeOut.current() is read as
     * hours and 0 turns it off. With 2 hours the timeout is 7,200,000 ms, and a countdown notice
     * starts 180,000 ms earlier. At 60,000 ms past that point, left is 180 − 60 = 120 seconds.
     * Past the full timeout, playback pauses and a confirm dialog offers settings or resume.
     */
    private void networkErrorChecking() {
        int timeout = TimeOut.current() * 60 * 60 * 1000;
        if (!controlsVisible) {
            if ((TimeOut.current() > 0) && !isFinish) {
                if (System.currentTimeMillis() - idleStart > timeout - 3 * 60 * 1000) {
                    timeoutPauseMessage = true;
                    // Seconds left before the pause, rounded; zero or below hides the notice
                    // instead of showing a countdown.
                    int left = 3 * 60 - Math.round((System.currentTimeMillis() - idleStart - (timeout - 3 * 60 * 1000)) / 1000f);
                    if (left > 0)
                        GlobalVar.GlobalVars().info(new ag.a24h.api.Message(getResources().getString(R.string.settings_video_timeout_message_lost, GlobalVar.decline(left, "sec2"))),4);
                    else
                        GlobalVar.GlobalVars().hideError(4);
                }
                // timeoutPause keeps the pause and dialog from repeating on every tick until the
                // dialog is answered or the controls reappear.
                if (System.currentTimeMillis() - idleStart > timeout && !timeoutPause) {
                    timeoutPause = true;
                    if (timeoutPauseMessage)
                        GlobalVar.GlobalVars().hideError(4);
                    action("pause", 0L);
                    try {
                        Metrics.pageIndex("confirm_pause");
                        DialogTools.confirm(getString(R.string.settings_video_timeout_title)
                                , getString(R.string.settings_video_timeout_message)
                                , getString(R.string.label_settings)
                                , getString(R.string.settings_video_timeout_button)
                                , (dialog, which) -> {
                                    // Either button clears the pause and restarts the idle count.
                                    // The negative button opens settings; the other resumes
                                    // playback and goes back one metrics page.
                                    timeoutPause = false;
                                    idleStart = System.currentTimeMillis();
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        Metrics.event("confirm_pause_settings");
                                        action("showSettings", 0L);
                                    } else {
                                        Metrics.event("confirm_pause_resume");
                                        action("resume", 0L);
                                        Metrics.backPage();
                                    }
                                });
                    } catch (InflateException | VerifyError e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With the timeout off or the activity finishing, any countdown notice is hidden
                // on the UI thread.
                if (timeoutPauseMessage) {
                    runOnUiThread(()->GlobalVar.GlobalVars().hideError(4));
                }
            }
        } else {
            // Visible controls count as recent activity, so the pause flag is cleared and any
            // notice removed.
            timeoutPause = false;
            if (timeoutPauseMessage) {
                runOnUiThread(()->GlobalVar.GlobalVars().hideError(4));
            }
        }
    }


    private void initActiveVal() {
        // Single-thread scheduler with no initial delay. Fixed-delay timing measures each 500 ms
        // (or 1000 ms) gap from the end of the previous posting.
        int value = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? 1000 : 500;

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(
                () -> monitorHandler.sendMessage(monitorHandler.obtainMessage()),
                0,
                value, TimeUnit.MILLISECONDS);

    }


    /**
     * Last position from the progress action and last seek target from seekChanged; showDate
     * chooses between them by seek mode.
     */
    private long nProgress;
    private long nProgressSeek;
    private long saveHistory = 0;

    private void saveHistory(long progress) {
        long step = progress / 10000;
    }

    public void reCreatePlayer() {
        // Clearing the holder makes createPlayer build a new fragment even when the wanted class
        // is unchanged.
        nVideoHolder = null;
        Log.i(TAG, "reCreatePlayer");
        createPlayer();
    }

    /**
     * Chooses the player fragment; stream type id 1 is logged as HLS and anything else as UDP.
     * With player_type set, HLS uses VideoEXO, and UDP uses VideoEXO from API level max_ijk_sdk
     * upward; below that level only a log line is written and the current holder is kept. Without
     * the preference both use Video. If the holder already has the chosen class, the method
     * returns before any fragment transaction.
     */
    private void createPlayer() {
        Log.i(TAG,"createPlayer()");
        if(Stream.streamType().getId()==1){
            Log.i(TAG,"createPlayer:HLS");
            if(GlobalVar.GlobalVars().getPrefBoolean("player_type")){
                Log.i(TAG,"createPlayer:VideoEXO");
                if(nVideoHolder != null && nVideoHolder instanceof VideoEXO)
                    return;
                nVideoHolder = new VideoEXO();
            } else {
                Log.i(TAG,"createPlayer:Video");
                if(nVideoHolder != null && nVideoHolder instanceof Video)
                    return;
                nVideoHolder = new Video();
            }
        } else {
            Log.i(TAG,"createPlayer:UDP");
            if(GlobalVar.GlobalVars().getPrefBoolean("player_type")){
                Log.i(TAG,"createPlayer:SDK:" + getResources().getInteger(R.integer.max_ijk_sdk));
                if(Build.VERSION.SDK_INT < getResources().getInteger(R.integer.max_ijk_sdk)) {
                    Log.i(TAG,"createPlayer:VideoIJK");
                } else {
                    Log.i(TAG,"createPlayer:VideoEXO");
                    if(nVideoHolder != null && nVideoHolder instanceof VideoEXO)
                        return;
                    nVideoHolder = new VideoEXO();
                }
            } else {
                Log.i(TAG,"createPlayer:Video");
                if(nVideoHolder != null && nVideoHolder instanceof Video)
                    return;
                nVideoHolder = new Video();
            }
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.videoHolder, nVideoHolder);
        // commitAllowingStateLoss lets the swap run after state has been saved, as from
        // onActivityResult, without throwing.
        ft.commitAllowingStateLoss();
        action("showFirstView", 0L);
    }

    /**
     * Plays a channel by id, using the cached one from DataMain or loading it. A 502 retries after
     * one second from timestamp 0, dropping any archive time. Other errors show a not-available
     * alert whose button closes the player.
     */
    private void playChannel( long channel_id, long timestamp, boolean userStart) {
        Channel channel =  DataMain.instance().get(channel_id);
        if(null == channel)
            Channel.one((int)channel_id, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel chn) {
                    playChannel(chn,timestamp,userStart);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {
                    if(code == 502) {
                        new Handler().postDelayed(() -> playChannel(channel_id, 0, userStart), 1000);
                    } else {
                        WinTools.alert2("Ошибка", "Канал не доступен", (dialog, which) -> finish());
                    }
                }
            });
        else
            playChannel(channel,timestamp,userStart);
    }
    /**
     * Remembers the channel and starts playback. When playBack runs its callback, the catalog is
     * hidden and the player and controls are shown 100 ms later.
     */
    private void playChannel(Channel channel, long timestamp, boolean userStart) {
        mChannel = channel;
        channel.playBack(timestamp, false, true, userStart, () -> {
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(() -> {
                action("hideCatalog", 0L);
                action("showPlayer", 0L);
                action("showPlayerControls", 0L);
            }, 100);
        });
    }


    /**
     * Every key event counts as activity. Key-down events go, in order, to the key table, the
     * channel-number view, then each Common view from the focused one up through its parents,
     * skipping those with a GONE ancestor. An unconsumed Back hides visible controls; otherwise it
     * opens the MoreDialog for first-start or onlyTV launches, or closes the player. Any other
     * unconsumed key shows the controls and then goes to default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        idleStart = System.currentTimeMillis();

        try {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return super.dispatchKeyEvent(event);
            if (getIsBlocked())
                return true;
            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
            boolean doback = false;
            int keyCode = event.getKeyCode();
            if(KeyWrapper.isSysKey(keyCode))
                return super.dispatchKeyEvent(event);
            // With using_play_button_forChannels on, next, previous, fast-forward and rewind skip
            // the key table and fall through to the views below.
            if (getResources().getBoolean(R.bool.using_play_button_forChannels) && (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                Log.i(TAG, "media buttons");

            } else for (keyAction act : kayActions) {
                // The first matching table entry wins; its action is counted, broadcast and the
                // key consumed.
                if (act.isAction(keyCode)) {
                    Metrics.event("press_" + act.getAction(), keyCode);
                    action(act.getAction(), 0L);
                    return true;
                }
            }

            // A key consumed by the channel-number view also brings the controls up.
            if (channelNumber != null && channelNumber.dispatchKeyEvent(event)) {
                showControls();
                return true;
            }
            View focused = getCurrentFocus();
            boolean res = false;
            if (focused != null)
                do {
                    if (focused instanceof Common) {
                        View next = focused;
                        boolean visible = true;
                        // Climbs the parents until one is GONE or the chain leaves the View tree;
                        // a hidden ancestor means this Common view is not offered the key.
                        do {
                            next = (View) next.getParent();
                            if (next == null)
                                break;
                            if (next.getVisibility() == View.GONE) {
                                visible = false;
                                break;
                            }
                        } while (next.getParent() instanceof View);

                        if (visible) {
                            res = focused.dispatchKeyEvent(event);
                            if (res)
                                break;
                        }
                    }
                    if (!(focused.getParent() instanceof View))
                        break;
                    focused = (View) focused.getParent();
                } while (true);
            if (!res) {
                if (GlobalVar.isBack(event)) {
                    doback = true;
                    if (controlsVisible) {
                        hideControls();
                    } else {
                        if (getIntent().getBooleanExtra("FirstStart", false) || GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false) ) {
                            action("seek_bar_long", 0L);
                        } else {
                            finish();
                            return super.dispatchKeyEvent(event);
                        }
                    }
                } else {
                    showControls();
                }
            }
            // Back keys and keys consumed by a view stop here; the rest go to default handling.
            if (doback || res)
                return true;
            if (!super.dispatchKeyEvent(event))
                return false;
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        isFinish = true;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Key table checked in order by dispatchKeyEvent. Info, TV and menu all open the guide; up
     * also stores save_show_epg; down asks for the schedule dialog.
     */
    private final keyAction[] kayActions = new keyAction[]{
            new keyAction(KeyEvent.KEYCODE_SEARCH, "search"),
            new keyAction(KeyEvent.KEYCODE_F12, "settings"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_STOP, "exit"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_NEXT, "nextGuide"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "prevGuide"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "resume"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "togglePlay"),
            new keyAction(KeyEvent.KEYCODE_INFO, "showEPG"),
            new keyAction(KeyEvent.KEYCODE_TV, "showEPG"),
            new keyAction(KeyEvent.KEYCODE_MENU, "showEPG"),
            new keyAction(KeyEvent.KEYCODE_DPAD_UP, "showEPG_UP"),
            new keyAction(KeyEvent.KEYCODE_DPAD_DOWN, "scheduleDialog"),


    };

    private void scheduleDialog(){
    }

     @Override
    public boolean isPlayActivity() {
        return true;
    }

}
