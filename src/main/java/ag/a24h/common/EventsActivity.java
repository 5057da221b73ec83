/*
 * Base screen for the app's activities: it applies the stored orientation, the chosen locale and
 * the ViewPump context wrapping, and registers itself as the current activity in GlobalVar,
 * DialogTools and WinTools. It keeps a map of named event frames, and callMain broadcasts each
 * action to every frame, including this activity's own call(). It remaps and blocks key events,
 * polls for user messages on a timer, and opens the playback, program, filter, settings and
 * payment screens. It also reads their results back in onActivityResult. The isFinish flag is
 * cleared in onResume and set in onPause, finish and onDestroy, and it stops the message polling
 * and fail-over checks while the screen is not in front.
 */
package ag.a24h.common;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.ParentControl;
import ag.a24h.PlayActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ErrorDialog;
import ag.a24h._leanback.dialog.PlaybackErrorDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.UserMessage;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.dialog.PaymentDialog;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.FailOverChecker;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.service.UpdateRecommendationsService;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.R;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.lifecycle.MutableLiveData;

import es.dmoral.toasty.Toasty;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventsActivity extends FragmentActivity implements EventsHandler, Common {
    /**
     * Dialog that onResume makes the current DialogTools alert, after it dismisses another alert
     * that is showing; may be null.
     */
    public Dialog alertDialog;
    protected static final String TAG = "EventsActivity";
    private static final int KEY_EVENT_INTERVAL = 1000;
    /**
     * Last intent returned through onActivityResult, exposed by getActivityResult; null until a
     * result arrives or when the result carried no intent.
     */
    protected Intent activityResult;
    /**
     * Built in onCreate; onDestroy unregisters it from the support fragment manager.
     */
    protected FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks;
    /**
     * Receivers of callMain broadcasts, keyed by name. addFrame and deleteFrame change it under a
     * lock on the map itself, and a second put with the same key replaces the earlier frame.
     */
    private final HashMap<String, Common> eventsFrames = new HashMap<>();
    /**
     * Non-null while the network error dialog exists; network_connection_error creates one only
     * when this is null, and the dialog's dismiss listener resets it.
     */
    private ErrorDialog errorDialog;
    private NetworkConnectionErrorDialog networkConnectionErrorDialog;
    /**
     * While true, superDispatchKeyEvent consumes every key event.
     */
    private boolean isBlocked = false;
    /**
     * Counts setIsBlocked calls, so a delayed unblock can tell whether a newer call has replaced
     * it.
     */
    private int blockRequest = 0;
    /**
     * Set while a user-message load or its alert is pending, so checkMessage does not start a
     * second one.
     */
    private boolean checkingMessage = false;
    private final Handler messageHandler = new Handler();
    /**
     * One runnable instance, so removeCallbacks in checkMessageStart can cancel the pending check
     * before posting a new one.
     */
    private final Runnable checkMessageRunnable = this::checkMessage;
    protected boolean isFinish = false;
    /**
     * Starts true, so checkMessageStart returns at once unless a subclass sets it to false.
     */
    protected boolean messageNotAllow = true;
    /**
     * View that had focus when the activity paused; focus() asks it for focus again on resume.
     */
    private View focusItem;
    /**
     * Target kept when access or payment blocks an action; paymentOk runs it after a payment
     * succeeds.
     */
    private Destination destination;

    public int getOrientation() {
        // Falls back to landscape when resources or configuration are not available yet.
        if (getResources() == null || getResources().getConfiguration() == null)
            return Configuration.ORIENTATION_LANDSCAPE;
        return getResources().getConfiguration().orientation;
    }

    /**
     * Runs before onCreate and applies the orientation last stored in the application's LiveData,
     * so a new screen opens in the orientation of the previous one; nothing happens when the
     * application or the value is missing.
     */
    public EventsActivity() {
        Log.i(TAG, "EventsActivity: " + getClass());
        if (a24hApplication.getSelf() != null) {
            MutableLiveData<Integer> orientation = a24hApplication.getSelf().getOrientation();
            if (orientation != null && orientation.getValue() != null) {
                Log.i(TAG, "orientation: " + orientation.getValue());
                setRequestedOrientation(orientation.getValue());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation so the next activity's constructor can apply it.
        a24hApplication.getSelf().setOrientation(newConfig.orientation);
    }

    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the ViewPump interceptors set up by initCalligraphyInterceptor
        // take part in view inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        Log.i(TAG, "attachBaseContext: " + getClass());
    }

    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        Log.i(TAG, "RequestedOrientation: " + requestedOrientation);
    }

    /**
     * Language code that updateLocale last compared or applied; stays empty when the language
     * interface is off.
     */
    protected String currentLocale = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the chosen locale is in place before the base class and
        // subclasses build their views.
        updateLocale();

        super.onCreate(savedInstanceState);
        // Each new screen clears the static parental-control check flag.
        ParentControl.parentControlCheck = false;
        Log.i(TAG, "onCreate: " + getClass());
        // Makes this the current activity for the three helpers that later calls, such as the
        // WinTools.getActivity calls in playGuide, rely on.
        GlobalVar.GlobalVars().setActivity(this);
        DialogTools.setActivity(this);
        WinTools.setActivity(this);

        // When a leanback vertical grid fragment starts, this callback removes the focus-search
        // listener from its grid frame. This happens only when the fragment already has a view and
        // the frame is found.
        fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentStarted(fm, f);
                Log.i(TAG, "onFragmentStarted: " + f.getClass());
                if (f instanceof VerticalGridSupportFragment) {
                    VerticalGridSupportFragment verticalGrid = (VerticalGridSupportFragment) f;
                    if (verticalGrid.getView() != null) {
                        BrowseFrameLayout frameLayout = verticalGrid.getView().findViewById(R.id.grid_frame);
                        if (frameLayout != null) {
                            frameLayout.setOnFocusSearchListener(null);
                        }
                    }
                    Log.i(TAG, "setOnFocusSearchListener:clear");
                }
            }
        };
    }

    /**
     * Returns an empty string when the language interface is off. On API 24 and later it returns
     * all configured locales as tags, for example "en-US,ru-RU"; older versions give only the
     * primary language code, such as "en".
     */
    public String getCurrentLocale() {
        String result = "";
        if (getResources().getBoolean(ag.a24h.R.bool.use_language_interface)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = getResources().getConfiguration().getLocales().toLanguageTags();
            } else {
                result = getResources().getConfiguration().locale.getLanguage();
            }
        }
        return result;
    }

    protected void updateLocale() {
        a24hApplication.initCalligraphyInterceptor();
        // The interceptor setup above still runs when the language interface is off; only the
        // locale work is skipped.
        if (!getResources().getBoolean(ag.a24h.R.bool.use_language_interface)) return;
        WinTools.setActivity(this);

        // An empty code means no language was chosen, and the system locale is left as it is.
        String current = Language.availableLanguagesCode();

        Log.i(TAG, "updateLocale: " + current);
        if (!current.isEmpty()) {
            currentLocale = Locale.getDefault().getLanguage();
            Log.i(TAG, "updateLocale: currentLocale " + currentLocale);

            // Compares against the lowercased default language. For example, a chosen "ru" with
            // default "en" calls setLocale("ru") and stores "ru", while equal codes leave
            // currentLocale at the default.
            if (!current.equals(currentLocale.toLowerCase()))
            {
                Log.i(TAG, "updateLocale: setLocale " + current);
                PropertyWrapper.setLocale(current);
                currentLocale = current;
            }
        }
        // Runs whenever the language interface is on, even when the locale did not change.
        GlobalVar.updateLocale();
    }

    /**
     * Stops video first. When both the parental-control restriction and settings-access
     * preferences are on, the settings screen opens only after the password dialog succeeds, and
     * keys are unblocked so the password can be entered; otherwise keys are blocked and settings
     * open directly.
     */
    protected void showSettings(long page) {
        action("stopVideo", 0);
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            WinTools.blockKeyEvents(false);
            PasswordDialog.changeValue(() -> startSettings(page));
        } else {
            WinTools.blockKeyEvents(true);
            startSettings(page);
        }
    }

    /**
     * Same password gate as showSettings, but the key blocking state is not touched.
     */
    protected void showPackets(long page) {
        action("stopVideo", 0);
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            PasswordDialog.changeValue(() -> startPackets(page));
        } else {
            startPackets(page);
        }
    }

    /**
     * Opens the configured settings activity with request code 101; this base version does not
     * pass page on.
     */
    protected void startSettings(long page) {
        Intent intent = new Intent(EventsActivity.this, ActivityManager.settingsActivity);
        startActivityForResult(intent, 101);
    }

    /**
     * Hook with no body here, so showPackets reaches nothing unless a subclass overrides it.
     */
    protected void startPackets(long page) {
    }

    /**
     * Returns the map itself, the same instance callMain copies from, not a copy.
     */
    public HashMap<String, Common> getEventsFrames() {
        return eventsFrames;
    }

    @Override
    public void addFrame(String key, Common frame) {
        synchronized (eventsFrames) {
            eventsFrames.put(key, frame);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only ACTION_DOWN events are examined; key-up and other actions go straight to the
            // normal dispatch.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.dispatchKeyEvent(event);
            } else if (!getResources().getBoolean(ag.a24h.R.bool.is_mobile) && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)) {
                // digit keys are swallowed on non-mobile devices
                return true;
            }
            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
            // Back broadcasts show_menu and is then still dispatched, so the activity's own back
            // handling also runs.
            if (GlobalVar.isBack(event)) {
                action("show_menu", 0);
            }
            return super.dispatchKeyEvent(event);
        } catch (IllegalStateException ex) {
            // A dispatch crash is counted as a metric and the event is reported as not handled.
            Metrics.event("key_event_crash", event.getKeyCode());
            ex.printStackTrace();
            return false;
        }
    }

    public void restoreView() {
        Log.i(TAG, "restoreView");
        // Immersive fullscreen that hides both the status and navigation bars; onResume calls this
        // before initActively applies hideUI.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate: " + getClass());
    }

    public boolean getIsBlocked() {
        return isBlocked;
    }

    /**
     * Blocking takes effect at once, but unblocking waits 50 ms and is dropped if another call
     * came in meanwhile. For example, setIsBlocked(false) takes request 5, and a
     * setIsBlocked(true) within 50 ms raises the counter to 6, so the delayed runnable sees 5 != 6
     * and keys stay blocked.
     */
    public void setIsBlocked(boolean isBlocked) {
        Log.i(TAG, "setIsBlocked: " + isBlocked);
        final int request = ++blockRequest;
        if (isBlocked) {
            this.isBlocked = isBlocked;
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (request == blockRequest) this.isBlocked = isBlocked;
            }, 50);
        }
    }

    private void updateRecommendations() {
        // Device models whose name contains this marker skip the recommendations service entirely.
        if (Build.MODEL.contains("Vermax")) {
            return;
        }
        Log.i(TAG, "updateRecommendations");

        // Failures to start the service, such as the IllegalStateException newer Android versions
        // throw for background service starts, are only printed.
        try {
            Intent recommendationIntent = new Intent(this, UpdateRecommendationsService.class);
            startService(recommendationIntent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: " + getClass());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart: " + getClass());
        // Re-checks the launch intent for a deep link and then broadcasts app_restart.
        DeepLinkManger.checkLaunch(getIntent());
        action("app_restart", 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState: " + getClass());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: " + getClass());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged:" + hasFocus + " cls: " + getClass());
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the hidden-bar flags whenever the window gains focus, for example after a
        // dialog closes.
        if (hasFocus) {
            hideUI();
        }
    }

    /**
     * onResume passes false and onActivityResult passes true, so only a returning result also
     * makes this WinTools' activity. The frame key is the simple class name, so a later instance
     * of the same class replaces the earlier one in the map.
     */
    public void initActively(boolean changeActivity) {
        a24hApplication.initCalligraphyInterceptor();
        GlobalVar.GlobalVars().setActivity(this);
        if (changeActivity) {
            WinTools.setActivity(this);
        }
        DialogTools.setActivity(this);
        addFrame(getClass().getSimpleName(), this);
        hideUI();
    }

    public void hideUI() {
        Log.i(TAG, "call hideUI");
        // Does nothing unless the use_scale resource is true; before KitKat the immersive flag is
        // left out and the other flags still apply.
        if (getResources().getBoolean(ag.a24h.R.bool.use_scale)) {
            getWindow().getDecorView().setSystemUiVisibility(
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                            View.SYSTEM_UI_FLAG_IMMERSIVE : 0)
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            Log.i(TAG, "hideUI");
        }
    }


    @Override
    public void onResume() {
        Log.i(TAG, "onResume: " + getClass());
        // Errors from the base resume or the metrics wrapper are printed so the rest of the resume
        // sequence still runs.
        try {
            super.onResume();
            YandexWrapper.Resume(this);
        } catch (IllegalArgumentException | IncompatibleClassChangeError e) {
            e.printStackTrace();
        }
        // Order matters: bars are restored, the activity is registered, and only then are dialogs
        // swapped and isFinish cleared, because checkMessageStart and testFake both stop when
        // isFinish is true.
        restoreView();

        Log.i(TAG, "start:" + isFinish);
        initActively(false);
        freeMemory();
        try {
            // An alert left showing by another screen is dismissed unless it is an EPG dialog;
            // then this screen's own alertDialog, possibly null, becomes the current one.
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing() && !(DialogTools.getAlertDialog() instanceof EpgDialog)) {
                DialogTools.getAlertDialog().dismiss();
            }
            DialogTools.setAlertDialog(alertDialog);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        isFinish = false;
        Log.i(TAG, "resumeActivity: " + false);
        resumeActivity();
        // The first message check comes after 1 minute; later rounds pass 0 and use the
        // message_timeout resource.
        checkMessageStart(1);
        focus();
        // Fail-over checks run only when the use_fail_over resource is on.
        if (getResources().getBoolean(ag.a24h.R.bool.use_fail_over)) testFake();
    }

    protected void resumeActivity() {
        action("resume_activity", 0);
    }

    /**
     * Passes itself as the callback, so any re-run that FailOverChecker triggers stops once
     * isFinish is set.
     */
    protected void testFake() {
        if (isFinish) return;
        FailOverChecker.testState(this::testFake, this);
    }

    /**
     * Runs only when the app instance exists: finalization and two GC requests, with memory logged
     * before and after. Any exception is printed.
     */
    @Override
    public void freeMemory() {
        try {
            if (GlobalVar.GlobalVars().app() != null) {
                MemoryChecker.memory("start freeMemory");
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
                MemoryChecker.memory("stop freeMemory");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: " + getClass());
        // The frame is removed by simple class name, so whatever frame is registered under that
        // name stops receiving broadcasts.
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        deleteFrame(getClass().getSimpleName());
        isFinish = true;
        try {
            System.gc();
            super.onDestroy();
        } catch (NoSuchFieldError | NullPointerException | IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: " + getClass());

        // Remembered before the base pause so focus() can restore it on the next resume.
        focusItem = getCurrentFocus();
        try {
            super.onPause();
        } catch (OutOfMemoryError e) {
            freeMemory();
            e.printStackTrace();
            new Handler().postDelayed(() -> super.onPause(), 10);
        }
        YandexWrapper.Pause(this);
        // Marks the screen as not in front, which stops message polling and fail-over re-runs
        // until onResume.
        isFinish = true;
    }

    @Override
    public void callMain(String action, long value, JObject obj) {
        // Below API 21 the broadcast runs synchronously on the calling thread; otherwise
        // callMainThread delivers it asynchronously.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callMain4(action, value, obj);
        } else callMainThread(action, value, obj);
    }

    /**
     * The method lock covers only scheduling. A background thread copies the frame map, and each
     * frame's call runs later on the UI thread in HashMap iteration order, not registration order.
     * A frame removed after the copy still receives this action.
     */
    public synchronized void callMainThread(final String action, final long value, final JObject obj) {
        try {
            // Every action except progress is logged; the checks below only add extra log lines
            // for selected actions.
            if (!action.equals("progress")) {
                Log.i(TAG, ">>action: " + action + " value:" + value);
            }
            if (action.equals("stop_play")) {
                Log.i(TAG, "action: " + action + " value:" + value);
            }
            if (action.equals("hide_controls")) {
                Log.i(TAG, ">action: " + action + " value:" + value);
            }
            if (action.equals("full_screen") && value == 1) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("player_pause")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("pre_select_object")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("select_object")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("show_main_loader")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("pause_play")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("hide_playback")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            if (action.equals("restore_select_object")) {
                Log.i(TAG, "action: " + action + " target:" + this.getClass());
            }
            new Thread(() -> {
                try {
                    HashMap<String, Common> frames;
                    synchronized (eventsFrames) {
                        // The copy is made under the same lock as addFrame and deleteFrame, so
                        // later changes to the map do not affect this loop.
                        frames = (HashMap<String, Common>) eventsFrames.clone();
                    }
                    for (Map.Entry<String, Common> entry : frames.entrySet()) {
                        try {
                            // The Handler is created inside the UI-thread runnable, so it binds to
                            // the main looper; its post delays each call to a later message on
                            // that thread.
                            runOnUiThread(() ->
                                    new Handler().post(() -> entry.getValue().call(action, value, obj))
                            );
                        } catch (ConcurrentModificationException ex) {
                            ex.printStackTrace();
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            if (WinTools.getActivity() != null) {
                                WinTools.getActivity().freeMemory();
                            }
                        }
                    }
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }).start();
        } catch (OutOfMemoryError | RuntimeException ex) {
            freeMemory();
            Log.i(TAG, "eventsFrames: " + eventsFrames.size());
            ex.printStackTrace();
            if (!"update_timer_action".equals(action)) {
                new Handler().postDelayed(() -> callMain(action, value, obj), 100);
            }
        }
    }

    /**
     * Calls each frame directly on the calling thread, over a clone taken without the map's lock.
     * Errors from one frame are printed so the other frames still get the action.
     */
    public synchronized void callMain4(final String action, final long value, final JObject obj) {
        if (!"progress".equals(action))
            Log.i(TAG, "action: " + action + " value: " + value);

        try {
            for (Map.Entry<String, Common> entry : (((Map<String, Common>) eventsFrames.clone())).entrySet()) {
                try {
                    entry.getValue().call(action, value, obj);
                } catch (OutOfMemoryError | RuntimeException ex) {
                    try {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        if (WinTools.getActivity() != null) {
                            WinTools.getActivity().freeMemory();
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException | OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            freeMemory();
            Log.i(TAG, "eventsFrames: " + eventsFrames.size());
            ex.printStackTrace();
            if (!"update_timer_action".equals(action)) {
                new Handler().postDelayed(() -> callMain(action, value, obj), 100);
            }
        }
    }

    @Override
    public void deleteFrame(String key) {
        synchronized (eventsFrames) {
            eventsFrames.remove(key);
        }
    }

    @Override
    public boolean focus() {
        try {
            if (focusItem != null) {
                return focusItem.requestFocus();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void keyPress(String key) {
        int sym = 0;
        // Names outside this set leave sym at 0, and nothing is sent.
        switch (key) {
            case "left":
                sym = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case "up":
                sym = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case "right":
                sym = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case "down":
                sym = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case "enter":
                sym = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case "back":
                sym = KeyEvent.KEYCODE_BACK;
                break;
        }
        if (sym != 0) {
            final int code = sym;
            // Instrumentation's synchronous key sending cannot run on the main thread, so it runs
            // on a new thread.
            new Thread(() -> {
                Instrumentation inst = new Instrumentation();
                inst.sendKeyDownUpSync(code);
            }).start();
        }
    }

    /**
     * Same name-to-key mapping as keyPress, but sends a key-down, waits one second, then sends a
     * key-up, which gives a long press.
     */
    private void keyLongPress(final String key) {
        int sym = 0;
        switch (key) {
            case "left":
                sym = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case "up":
                sym = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case "right":
                sym = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case "down":
                sym = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case "enter":
                sym = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case "back":
                sym = KeyEvent.KEYCODE_BACK;
                break;
        }
        if (sym != 0) {
            final int code = sym;
            new Thread(() -> {
                Instrumentation inst = new Instrumentation();
                inst.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                inst.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP, code));
            }).start();
        }
    }

    protected void playGuide(final Schedule schedule) {
        // Inside the player the schedule plays in place; other screens open PlayActivity.
        if (this instanceof PlayActivity) {
            schedule.playBack(null);
        } else {
            Channel channel = DataMain.instance().get(schedule.channel_id);
            // A missing channel, denied access or unloaded base data stores the destination on the
            // current WinTools activity, which may not be this one, and shows the access message.
            if (channel == null || !channel.access() || DataMain.instance().getBase() == null) {
                EventsActivity activity = (EventsActivity) WinTools.getActivity();
                if (activity != null) {
                    activity.setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
                }
                Channel.accessMessage(schedule.channel_id, schedule.timestamp);
            } else {
                Intent intent = new Intent(this, PlayActivity.class);
                intent.setAction("PLAYBACK");
                // Passes only the schedule id, with request code 100.
                intent.putExtra("schedule", schedule.id);
                startActivityForResult(intent, 100);
            }
        }
    }

    public void playVideo(long video_id, long episode_id, long position) {
        // Does nothing when already in VodActivity. Load errors are ignored, so nothing opens.
        if (!(this instanceof VodActivity)) {
            Video.one(video_id, new Video.LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    // When the video's source does not exist, the current activity keeps a
                    // destination built from the id cast to int and the episode, and the access
                    // message is shown.
                    if (Video.notExist(video.source.id)) {
                        WinTools.getActivity().setDestination(new Destination((int) video_id, "playVideo", episode_id));
                        video.accessMessage();
                        return;
                    }
                    Intent intent = new Intent(getBaseContext(), VodActivity.class);
                    intent.putExtra("video", video);
                    intent.putExtra("episode_id", episode_id);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);
                }

                @Override
                public void onError(int code, Message message) {

                }
            });
        }
    }

    public void playChannel(Channel channel, long timestamp) {
        // Three cases: no access stores the destination on the current activity and shows the
        // message; an archive time with base data not loaded does the same on this activity;
        // otherwise the day's guide loads first.
        if (!channel.access()) {
            EventsActivity activity = (EventsActivity) WinTools.getActivity();
            if (activity != null) {
                activity.setDestination(new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage(channel.id, timestamp);
        } else if (timestamp != 0 && DataMain.instance().getBase() == null) {
            setDestination(new Destination(channel.id, "channel", timestamp));
            Channel.accessMessage(channel.id, timestamp);
        } else {
            // The timestamp is in seconds and 0 means live, which uses the current time. For
            // example, 1700000000 becomes 1700000000000 ms before it is formatted as a day.
            // Playback starts whether the guide loads or fails.
            channel.guideList(TimeFunc.sysDayFormat().format(timestamp == 0 ? System.currentTimeMillis() : timestamp * 1000), new Schedule.Loader() {
                @Override
                public void onLoad(Schedule[] items) {
                    internalPlayChannel(channel, timestamp);
                }

                @Override
                public void onError(int code, Message message) {
                    internalPlayChannel(channel, timestamp);
                }
            });
        }
    }

    private void internalPlayChannel(Channel channel, long timestamp) {
        if (this instanceof PlayActivity) {
            // Inside the player the channel plays in place, with timestamp == 0 passed as the
            // second flag; elsewhere PlayActivity gets the channel id and timestamp.
            channel.playBack(timestamp, timestamp == 0, true, true, null);
        } else {
            Intent intent = new Intent(this, PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", timestamp);
            startActivityForResult(intent, 100);
        }
    }

    public void showProgram(long programId) {
        // Counts the event, then opens the program screen with request code 100.
        Metrics.event("show_program", programId);
        Intent intent = new Intent(this, ProgramActivity.class);
        intent.putExtra("program_id", programId);
        startActivityForResult(intent, 100);
    }

    public void showFilter(final long id) {
        // Looks for a program filter first. If the match's id differs from the requested id, the
        // requested one is sent as a sub id. For example, id 42 under parent 7 gives filter_id 7
        // and filter_sub_id 42.
        Filter filter = Filter.searchParent(id);
        if (filter != null) {
            Intent intent = new Intent(this, BrowserFilterActivity.class);
            intent.putExtra("filter_id", filter.getId());
            if (filter.getId() != id)
                intent.putExtra("filter_sub_id", id);
            intent.putExtra("filter_type", "program");
            startActivityForResult(intent, 0);
        } else {
            // The video fallback always sends filter_sub_id, even when it equals filter_id. When
            // neither search finds a filter, nothing opens.
            Filter filterVideo = Filter.searchVideo(id);
            if (filterVideo != null) {
                Intent intent = new Intent(this, BrowserFilterActivity.class);
                intent.putExtra("filter_id", filterVideo.getId());
                intent.putExtra("filter_sub_id", id);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Starts the target with request code 100 and finishes this screen at once; the action is set
     * only when it is non-null.
     */
    private void start(Class<?> cls, String action) {
        Intent intent = new Intent(this, cls);
        if (action != null) intent.setAction(action);
        startActivityForResult(intent, 100);
        finish();
    }

    /**
     * Chain: load the profile by name, make it active, set Profiles.current, reload DataMain, then
     * broadcast change_profile with the profile. An error at any step ends the chain silently.
     */
    protected void profile(String name) {
        Profiles.load(name, new Profiles.LoadProfile() {
            @Override
            public void onLoad(final Profiles obj) {
                obj.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profiles) {
                        Profiles.current = profiles;
                        DataMain.instance().load(new DataMain.Loader() {
                            @Override
                            public void onInfo(String info) {
                            }

                            @Override
                            public void onLoad() {
                                EventsActivity.this.callMain("change_profile", 0, profiles);
                            }

                            @Override
                            public void onError(int code, Message message) {
                            }
                        });
                    }

                    @Override
                    public void onError(int code, Message message) {
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    @Override
    public void call(String action, long value, JObject obj) {
        // Actions this activity handles when it receives its own broadcasts; other actions are
        // ignored.
        switch (action) {
            case "showSettings":
                showSettings(value);
                break;
            case "showPackets":
                showPackets(value);
                break;
            case "network_connection_ok":
                network_connection_ok();
                break;
            case "network_connection_error":
                // A NoClassDefFoundError while building the error dialog is printed instead of
                // thrown.
                try {
                    network_connection_error();
                } catch (NoClassDefFoundError ex) {
                    ex.printStackTrace();
                }
                break;
            case "start_object_play":
            // Player and EPG starts always request the player.
            case "start_object_epg": {
                startObject((DataObject) obj, true);
                break;
            }
            case "start_object": {
                // Adapter views are unwrapped, and the player is requested only when the view has
                // a base row.
                if (obj instanceof DataObjectAdapter.DataView) {
                    DataObjectAdapter.DataView view = ((DataObjectAdapter.DataView) obj);
                    startObject(view.object, view.getBaseRow() != null);
                } else
                    startObject((DataObject) obj, false);
                break;
            }
            case "update_locale":
                // Applies the locale, broadcasts updating_locale so every frame refreshes, then
                // registers this as the current activity in all three helpers again.
                updateLocale();
                action("updating_locale", 0);
                GlobalVar.GlobalVars().setActivity(this);
                DialogTools.setActivity(this);
                WinTools.setActivity(this);
                break;
            case "updating_locale":
                GlobalVar.updateLocale();
                break;
            case "showAlertError":
                // Brings the message fragment to the front only when the layout has one.
                if (findViewById(ag.a24h.R.id.messageFragment) != null) {
                    findViewById(ag.a24h.R.id.messageFragment).bringToFront();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Hook with no body here; subclasses decide what starting an object means.
     */
    protected void startObject(DataObject object, boolean usePlayer) {
    }

    private void network_connection_ok() {
        Log.i(TAG, "network_connection_ok");
        // Cancelling fires the dialog's dismiss listener, which clears errorDialog.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.cancel();
        }
    }

    private void network_connection_error() {
        Log.i(TAG, "network_connection_error");
        // Nothing happens while an error dialog already exists, so repeated error broadcasts show
        // one dialog.
        if (errorDialog == null) {
            // A playback error dialog is cancelled and cleared first, then this method runs again
            // after 500 ms, so the network dialog replaces it.
            if (DialogTools.getAlertDialog() instanceof PlaybackErrorDialog) {
                DialogTools.getAlertDialog().cancel();
                DialogTools.setAlertDialog(null);
                new Handler().postDelayed(this::network_connection_error, 500);
            } else {
                errorDialog = new ErrorDialog(this);
                // Whether playback was running is captured before the pause broadcast, so the
                // dismiss listener can resume only what was playing.
                final boolean play = PlaybackManagerFragment.isPlay();
                action("player_pause", 0);
                errorDialog.setOnDismissListener(di -> {
                    // Unless the dialog was cancelled, closing it starts an online check and
                    // restarts playback that was running. In either case the reference is cleared
                    // and the listener of the current alert is detached.
                    if (!errorDialog.isCancel()) {
                        OnlineChecker.checksOnline(-1);
                        if (play) action("restart_playback", 0);
                    }
                    errorDialog = null;
                    if (DialogTools.getAlertDialog() != null) {
                        DialogTools.getAlertDialog().setOnDismissListener(null);
                    }
                });
                DialogTools.setAlertDialog(errorDialog);
                errorDialog.show();
            }
            // Reached in both branches, including the 500 ms retry branch.
            GlobalVar.GlobalVars().hideError(1);
        }
    }

    /**
     * Closes the connection error dialog of the NetworkConnectionErrorDialog variant if it is
     * showing.
     */
    private void network_connection_okOld() {
        if (networkConnectionErrorDialog != null && networkConnectionErrorDialog.isShowing()) {
            networkConnectionErrorDialog.dismiss();
        }
    }

    /**
     * Dismisses any other current alert, then shows the connection error dialog once; closing it
     * clears the reference and starts an online check.
     */
    private void network_connection_errorOld() {
        if (DialogTools.getAlertDialog() != null && !(DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog)) {
            DialogTools.getAlertDialog().dismiss();
        }
        if (networkConnectionErrorDialog == null) {
            networkConnectionErrorDialog = new NetworkConnectionErrorDialog(this);
            networkConnectionErrorDialog.showConnectError();
            networkConnectionErrorDialog.setOnDismissListener(di -> {
                networkConnectionErrorDialog = null;
                OnlineChecker.checksOnline(-1);
            });
            DialogTools.setAlertDialog(networkConnectionErrorDialog);
        }
    }

    /**
     * Dismisses the current alert after 10 ms, only if it is still showing then.
     */
    private void hideDialog() {
        new Handler().postDelayed(() -> {
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing())
                DialogTools.getAlertDialog().dismiss();
        }, 10);
    }

    /**
     * Forwards to GlobalVar's action dispatcher, which the frames receive through callMain.
     */
    protected void action(String action, long value) {
        GlobalVar.GlobalVars().action(action, value);
    }

    protected void action(String action, long id, JObject obj) {
        GlobalVar.GlobalVars().action(action, id, obj);
    }

    /**
     * In the chooser, the saved card (PaymentDialog.SAVED_CARD) opens payment page 304 with no
     * form. An index of 0 or more selects Users.payForms[which]: a form with a phone opens page
     * 331, and one with a URL opens page 330 with card saving taken from use_save_card. Other
     * negative values do nothing.
     */
    private void quick_payment(Intent intentResult) {
        Log.i(TAG, "Pay " + intentResult.getFloatExtra("price", 0));
        // Does nothing unless payments are allowed; the chooser opens after a 10 ms delay.
        if (Users.allowPayment()) {
            new Handler().postDelayed(() -> {
                    DialogTools.selectPayment(intentResult, (dialog, which) -> {
                        if (which == PaymentDialog.SAVED_CARD) {
                            startPay(intentResult, 304, false, null);
                        } else if (which >= 0) {
                            Log.i(TAG, "Pay:" + Users.payForms[which].id);
                            if (Users.payForms[which].hasPhone()) {
                                startPay(intentResult, 331, false, Users.payForms[which]);
                            } else if (Users.payForms[which].hasUrl()) {
                                startPay(intentResult, 330, getResources().getBoolean(ag.a24h.R.bool.use_save_card), Users.payForms[which]);
                            }
                        }
                    });
                }
                , 10);
        }
    }

    /**
     * Opens the settings activity at the given page with the chosen form, the price and packet
     * copied from the result intent, the subscribe flag and quickPay set, using request code 101.
     */
    private void startPay(Intent intentResult, int i, boolean payment_subscribe, PayForms payForms) {
        Intent intent = new Intent(getBaseContext(), ActivityManager.settingsActivity);
        intent.putExtra("page", i);
        intent.putExtra("payForms", payForms);
        intent.putExtra("price", intentResult.getFloatExtra("price", 0));
        intent.putExtra("packet", intentResult.getSerializableExtra("packet"));
        intent.putExtra("payment_subscribe", payment_subscribe);
        intent.putExtra("quickPay", true);
        startActivityForResult(intent, 101);
        Log.i(TAG, "payment_subscribe:" + payment_subscribe);
    }

    private void paymentOk() {
        // Without a stored destination a successful payment shows nothing; with one, the
        // destination runs on the base fragment and an info toast is shown.
        if (destination != null) {
            destination.run(Destination.baseFragment);
            Toasty.info(this, "Платеж успешен").show();
        }
    }

    @Override
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public Intent getActivityResult() {
        return activityResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        super.onActivityResult(requestCode, resultCode, intentResult);

        // Passes true so a returning result also makes this WinTools' activity, then stores the
        // intent and broadcasts the raw result code.
        initActively(true);
        activityResult = intentResult;
        ActivityResult result = ActivityResult.getValue(resultCode);
        Log.i(TAG, "onActivityResult: " + this + " result: " + resultCode + " requestCode: " + requestCode);
        action("on_activity_result", resultCode);
        switch (result) {
            case restart_app:
                // Clears error slot 4 and shows the returned message there after 300 ms, only when
                // it is non-empty.
                if (intentResult != null) {
                    String message = intentResult.getStringExtra("message");
                    GlobalVar.GlobalVars().hideError(4);
                    if (message != null && !message.isEmpty()) {
                        new Handler().postDelayed(() -> {
                            GlobalVar.GlobalVars().info(new Message(new Message.Error(message)), 4);
                        }, 300);
                    }
                }
                break;
            case exit_app:
                Log.i(TAG, "exit_app: " + ActivityResult.exit_app.index() + " parent:" + getIntent());
                // Passes exit_app to its own caller and finishes, so each calling EventsActivity
                // receives the same result and also finishes.
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
            case hide_dialog:
                if (intentResult != null) {
                    // pay_state 2 shows a failure toast and 1 runs paymentOk; any other value only
                    // hides the dialog. Nothing happens without an intent.
                    int state = intentResult.getIntExtra("pay_state", 0);
                    if (state == 2)
                        Toasty.error(this, "Платеж не прошел").show();
                    if (state == 1)
                        paymentOk();
                    hideDialog();
                }
                break;
            case start_payment: {
                // Hides the current dialog, then opens the payment chooser 100 ms later with the
                // returned intent.
                hideDialog();
                new Handler().postDelayed(() -> quick_payment(intentResult), 100);
                break;
            }
            default:
        }
    }

    public boolean getMessageNotAllow() {
        return messageNotAllow;
    }

    public boolean getMessageAllowShow() {
        return !getMessageNotAllow();
    }

    public boolean isFinish() {
        return isFinish;
    }

    private void checkMessageStart(long minutes) {
        // Returns early when the screen is not in front, destroyed, the init screen, not allowed
        // to show messages, or without resources.
        if (isFinish) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        if (this instanceof InitAppActivity) {
            return;
        }
        if (getMessageNotAllow()) {
            return;
        }
        if (getResources() == null) return;
        // 0 means the message_timeout resource value. Minutes become milliseconds, so 5 gives
        // 300000 ms. The removeCallbacks call keeps at most one check pending.
        if (minutes == 0)
            minutes = getResources().getInteger(ag.a24h.R.integer.message_timeout);
        Log.i(TAG, "checkMessageStart:" + isFinish);
        messageHandler.removeCallbacks(checkMessageRunnable);
        messageHandler.postDelayed(checkMessageRunnable, minutes * 60000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: " + getClass());
        Log.i(TAG, "intent:" + intent.getAction());
        Log.i(TAG, "intent data:" + intent.getDataString());
        // Hands the new intent to the deep-link manager.
        DeepLinkManger.run(intent, this, null);
    }

    private void checkMessage() {
        if (checkingMessage) return;
        if (isFinishing() || isDestroyed() || isFinish) {
            return;
        }
        // When the user is not authorised nothing is rescheduled, so polling waits for the next
        // onResume.
        if (Auth.isAuth())
            if (DialogTools.getAlertDialog() == null || !DialogTools.getAlertDialog().isShowing()) {
                if (getMessageAllowShow()) {
                    checkingMessage = true;
                    try {
                        UserMessage.loadAll(new UserMessage.Loader() {
                            @Override
                            public void onLoad(UserMessage[] items) {
                                // Only the first message is shown. Accepting deletes it, clears
                                // the flag and reschedules; cancelling only goes back a page,
                                // leaving checkingMessage set and no check scheduled.
                                if (items.length > 0) {
                                    UserMessage item = items[0];
                                    Metrics.pageIndex("user_message");
                                    BaseDialog.alert(item.title, item.text, EventsActivity.this.getString(ag.a24h.R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            item.delete(null);
                                            checkingMessage = false;
                                            Metrics.backPage();
                                            checkMessageStart(0);
                                        }

                                        @Override
                                        public void onCancel() {
                                            Metrics.backPage();
                                        }
                                    }).show();
                                }
                                // An empty list, like a load error, clears the flag and waits the
                                // default timeout.
                                if (items.length == 0) {
                                    checkingMessage = false;
                                    checkMessageStart(0);
                                }
                            }

                            @Override
                            public void onError(int code, Message message) {
                                checkingMessage = false;
                                checkMessageStart(0);
                            }
                        });
                    } catch (Exception | OutOfMemoryError ex) {
                        // An exception while starting the load retries in 30 minutes.
                        checkingMessage = false;
                        checkMessageStart(30);
                    }
                } else {
                    // When messages are not allowed to show right now, the check runs again in 5
                    // minutes.
                    checkMessageStart(5);
                }
            } else {
                // While an alert is showing, the check waits the default timeout.
                checkMessageStart(0);
            }
    }

    @Override
    public void startActivity(Intent intent) {
        Log.i(TAG, "startActivity: " + getClass() + " intent: " + intent);
        try {
            // Turns off window animations and adds the no-animation flag; launch failures are
            // printed instead of thrown.
            this.getWindow().getAttributes().windowAnimations = 0;
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            super.startActivity(intent);
        } catch (IllegalStateException | NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // Same no-animation setup as startActivity; missing activities and denied launches are
            // also printed, so no result comes back for them.
            this.getWindow().getAttributes().windowAnimations = 0;
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            super.startActivityForResult(intent, requestCode);
        } catch (IllegalStateException | ActivityNotFoundException | SecurityException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // While blocked, every key is consumed before logging or remapping.
        if (getIsBlocked()) {
            return true;
        }
        Log.i(TAG, "superDispatchKeyEvent: " + keyCode);
        // keys without a key code are mapped by scan code to channel up/down
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            switch (event.getScanCode()) {
                case 104:
                    // The remapped event goes through this activity's dispatchKeyEvent, so its
                    // digit and back rules apply; other unknown scan codes pass through unchanged.
                    return this.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_CHANNEL_UP));
                case 109:
                    return this.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_CHANNEL_DOWN));
            }
        }
        // Escape is handled as Back
        return super.superDispatchKeyEvent(keyCode == KeyEvent.KEYCODE_ESCAPE ? new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK) : event);
    }

    @Override
    public void finish() {
        Log.i(TAG, "finish: " + getClass());
        try {
            // Set first so the polling and fail-over loops stop. WinTools is cleared only when it
            // still points to this screen, so finishing an older screen does not unregister a
            // newer one.
            isFinish = true;
            if (WinTools.CurrentActivity() == this) WinTools.setActivity(null);
            Log.i(TAG, "finish:" + this);
            super.finish();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isDestroyed() {
        // Logs each call; checkMessageStart calls this on every scheduling attempt.
        boolean destroyed = super.isDestroyed();
        Log.i(TAG, "isDestroyed: " + getClass() + " res: " + destroyed);
        return destroyed;
    }

    public Activity getActivity() {
        return this;
    }

    public boolean isPlayActivity() {
        // Default for screens other than the player.
        return false;
    }

    public View getMainView() {
        return null;
    }
}
