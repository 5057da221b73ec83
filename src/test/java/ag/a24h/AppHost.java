package ag.a24h;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host that Android would be, for the start and the tests: starts the app's content providers as
 * the platform does when the process starts, launches the launcher activity, lets the main looper run in
 * real time while worker threads do their network I/O, sends remote keys to the focused window and
 * reads the windows on screen.
 */
public final class AppHost {
    private AppHost() {
    }

    /** The manifest's content providers, created as the platform creates them at process start. */
    public static void installProviders() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        if (info.providers == null) return;
        for (ProviderInfo p : info.providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /** The launch intent of the launcher activity, with a deep link as its data when one is given. */
    public static Intent launchIntent(String data) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
        if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        if (data != null && !data.isEmpty()) launch.setData(Uri.parse(data));
        return launch;
    }

    /** The activities that run, bottom first, with who started each for a result. */
    private static final List<Task> tasks = new ArrayList<>();

    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Task(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Installs the providers and starts the launcher activity (created, started, resumed, visible). */
    public static Activity start(String data) throws Exception {
        tasks.clear();
        installProviders();
        // a TV has no touch screen: views take focus as with a remote
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return launch(launchIntent(data), null, -1);
    }

    /** Starts an activity as the platform would: the one in front pauses, the new one comes up. */
    public static Activity launch(Intent intent, Activity caller, int requestCode) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri == null) return null;   // no activity for it on this device
            component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        android.content.pm.ActivityInfo info = pm.getActivityInfo(component, 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean single = info.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (clearTask) {
            for (int i = tasks.size() - 1; i >= 0; i--) end(tasks.get(i));
            tasks.clear();
        } else if (single) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (cls.isInstance(tasks.get(i).controller.get())) {
                    while (tasks.size() > i + 1) end(tasks.remove(tasks.size() - 1));
                    Task t = tasks.get(i);
                    t.controller.newIntent(intent);
                    t.controller.restart().resume().visible();
                    return t.controller.get();
                }
            }
        }
        if (!tasks.isEmpty()) {
            Task top = tasks.get(tasks.size() - 1);
            if (!top.controller.get().isFinishing()) top.controller.pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        tasks.add(new Task(c, caller, requestCode));
        return c.get();
    }

    /** Ends the activities of an earlier run, as when its process ends (for tests that start the app otherwise than from the launcher). */
    public static void finishAll() {
        for (int i = tasks.size() - 1; i >= 0; i--) end(tasks.get(i));
        tasks.clear();
    }

    private static void end(Task t) {
        try {
            Activity a = t.controller.get();
            if (!a.isDestroyed()) t.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The platform's part between two looper turns: started activities and services, finished ones, due alarms. */
    private static void host() {
        try {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                Activity caller = tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).controller.get();
                launch(next.intent, caller, next.requestCode);
            }
            for (int i = tasks.size() - 1; i >= 0; i--) {
                Task t = tasks.get(i);
                Activity a = t.controller.get();
                if (!a.isFinishing() && !a.isDestroyed()) continue;
                boolean wasTop = i == tasks.size() - 1;
                tasks.remove(i);
                end(t);
                if (t.caller != null && t.requestCode >= 0 && !t.caller.isDestroyed()) {
                    shadowOf(t.caller).callOnActivityResult(t.requestCode,
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                if (wasTop && !tasks.isEmpty()) {
                    Task top = tasks.get(tasks.size() - 1);
                    if (!top.controller.get().isFinishing()) top.controller.restart().resume().visible();
                }
            }
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
            }
            fireDueAlarms();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A started service, created and handed its intent as the platform would. */
    public static android.app.Service startService(Intent intent) throws Exception {
        android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (ri == null) return null;
        Class<? extends android.app.Service> cls = Class.forName(ri.serviceInfo.name).asSubclass(android.app.Service.class);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** Alarms whose time has come send their PendingIntent. */
    private static void fireDueAlarms() throws Exception {
        android.app.AlarmManager am = (android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager sam = shadowOf(am);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(sam.getScheduledAlarms())) {
            boolean wall = alarm.getType() == android.app.AlarmManager.RTC || alarm.getType() == android.app.AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                am.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
    }

    /** Real time for the worker threads, looper time for the app. */
    public static void run(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            step();
        }
    }

    /** Runs until the condition holds or the time is up; returns whether it holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    /**
     * Moves the looper's clock on by this time, as when a timer's wait has passed, and the real time's
     * offset with it, so that later turns do not wait for the real time to catch up.
     */
    public static void skip(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (clockOffset != Long.MIN_VALUE) clockOffset -= millis;
    }

    /** Real time less the looper's clock, taken at the first step. */
    private static long clockOffset = Long.MIN_VALUE;

    /**
     * One turn: the looper's clock is brought up to the real time, as on a device, where the app
     * compares System.currentTimeMillis() with Handler delays.
     */
    private static void step() {
        syncFocus();
        long real = System.currentTimeMillis();
        if (clockOffset == Long.MIN_VALUE) clockOffset = real - SystemClock.uptimeMillis();
        long behind = real - clockOffset - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(behind, 0)));
        host();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Activity.getCurrentFocus() as the platform answers it, the focused view of its window (Robolectric's shadow keeps its own). */
    private static void syncFocus() {
        for (Task t : tasks) {
            Activity a = t.controller.get();
            if (a.getWindow() != null) shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        }
    }

    /** The activity in front, as the platform's activity stack has it. */
    public static Activity current() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Activity a = tasks.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).getContext() instanceof Activity) return (Activity) windows.get(i).getContext();
            Activity a = activityOf(windows.get(i));
            if (a != null) return a;
        }
        return null;
    }

    private static Activity activityOf(View v) {
        android.content.Context c = v.getContext();
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The window in front. */
    public static View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalStateException("no window in front");
        return windows.get(windows.size() - 1);
    }

    /** A key by its KeyEvent name without KEYCODE_ (DPAD_CENTER, BACK, 5, ...), down and up, to the top window. */
    public static void press(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        View top = top();
        long now = SystemClock.uptimeMillis();
        syncFocus();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        syncFocus();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A key as the platform's view root delivers it to the top window: an arrow key that no view
     * handles moves the focus to the next focusable view that way, as on a device (press() only
     * dispatches).
     */
    public static void navigate(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        View top = top();
        long now = SystemClock.uptimeMillis();
        syncFocus();
        boolean handled = top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        if (!handled && direction != 0) {
            View focused = top.findFocus();
            if (focused == null) {
                top.restoreDefaultFocus();
            } else {
                View next = focused.focusSearch(direction);
                if (next != null && next != focused) next.requestFocus(direction);
            }
        }
        syncFocus();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root views of the windows on screen, bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        List<View> out = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View v : new ArrayList<>((List<View>) views.get(instance))) {
                if (v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow()) continue;
                Activity owner = activityOf(v);
                if (owner != null && !tasks.isEmpty() && owner != current()) continue;   // behind the one in front
                out.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Whether a shown TextView on any window holds this text (whole or in part). */
    public static boolean shows(String text) {
        for (View w : windows()) {
            if (findText(w, text) != null) return true;
        }
        return false;
    }

    /** Whether the focused view of the window in front holds this text (false while no window is up). */
    public static boolean focusedShows(String text) {
        if (windows().isEmpty()) return false;
        View focused = top().findFocus();
        return focused != null && findText(focused, text) != null;
    }

    public static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Whether the view lies whole on the screen: laid out, with no part cut off by a parent or the window. */
    public static boolean onScreen(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        return v != null && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    /** Whether the text shows whole: on the screen, and tall enough for all its lines. */
    public static boolean showsWhole(TextView t) {
        return onScreen(t) && t.getLayout() != null
                && t.getHeight() >= t.getLayout().getHeight() + t.getTotalPaddingTop() + t.getTotalPaddingBottom();
    }

    /**
     * Two shown texts of this window that lie on each other, or null when none do. Texts beside each
     * other in one parent are left out: an input field over its own placeholder is meant.
     */
    public static String overlappingTexts(View root) {
        List<TextView> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (int i = 0; i < texts.size(); i++) {
            for (int j = i + 1; j < texts.size(); j++) {
                TextView a = texts.get(i), b = texts.get(j);
                android.graphics.Rect ra = new android.graphics.Rect(), rb = new android.graphics.Rect();
                if (a.getParent() != b.getParent() && a.getGlobalVisibleRect(ra) && b.getGlobalVisibleRect(rb)
                        && android.graphics.Rect.intersects(ra, rb))
                    return "\"" + a.getText() + "\" " + ra + " on \"" + b.getText() + "\" " + rb;
            }
        }
        return null;
    }

    private static void collectTexts(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    public static void screen(String when) {
        System.out.println("[app] screen " + when + ":");
        for (View w : windows()) dump(w, "  ");
    }

    public static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.isFocused()) sb.append(" (focused)");
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /** A PNG of the windows on screen, dialogs centred over the activity. */
    public static void screenshot(File png) throws Exception {
        List<View> windows = windows();
        if (windows.isEmpty()) return;
        View base = windows.get(0);
        int width = Math.max(1, base.getWidth()), height = Math.max(1, base.getHeight());
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);
        for (View w : windows) {
            int save = canvas.save();
            if (w != base) canvas.translate((width - w.getWidth()) / 2f, (height - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restoreToCount(save);
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] screenshot " + width + "x" + height + " -> " + png.getAbsolutePath());
    }
}
