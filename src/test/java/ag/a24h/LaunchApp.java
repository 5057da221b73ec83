package ag.a24h;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import backend.Backend;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, not a test:
 *   mvn -Prun-app test [-Dapp.seconds=8] [-Dapp.keys=DPAD_DOWN,DPAD_CENTER,BACK,5] [-Dapp.data=URI]
 *       [-Dapp.screenshot=target/app-screenshot.png]
 * Runs the backend stand-in on 127.0.0.1, then the Application of the manifest and its launcher activity
 * (getLeanbackLaunchIntentForPackage, with app.data as the intent's data). The main looper idles in real
 * time while worker threads do their network I/O. Prints the visible windows' views (class, id, text),
 * sends each key of app.keys to the focused window and prints the screen after it, and writes a PNG.
 * The normal test run leaves it out (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("app.seconds", 8);
        File png = new File(System.getProperty("app.screenshot", "target/app-screenshot.png"));
        Backend backend = Backend.start(Backend.PORT);
        try {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
            if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
            String data = System.getProperty("app.data", "");
            if (!data.isEmpty()) launch.setData(Uri.parse(data));
            System.out.println("[app] backend " + backend.baseUrl() + ", application "
                    + RuntimeEnvironment.getApplication().getClass().getName()
                    + ", launching " + launch.getComponent().getClassName() + (data.isEmpty() ? "" : " with " + data));
            Class<? extends Activity> cls =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(cls, launch).setup();
            run(seconds * 1000);
            screen("after " + seconds + " s");
            String keys = System.getProperty("app.keys", "");
            for (String key : keys.split(",")) {
                if (key.trim().isEmpty()) continue;
                press(key.trim());
                run(Long.getLong("app.keyMillis", 1500));
                screen("after key " + key.trim());
            }
            screenshot(png);
        } finally {
            backend.stop();
        }
    }

    /** Real time for the worker threads, looper time for the app. */
    static void run(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A key by its KeyEvent name without KEYCODE_ (DPAD_CENTER, BACK, 5, ...), down and up. */
    static void press(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalStateException("no window to send " + name + " to");
        View top = windows.get(windows.size() - 1);
        long now = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        System.out.println("[app] key " + name);
    }

    /** The root views of the windows on screen, bottom first. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        List<View> out = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View v : (List<View>) views.get(instance)) {
                if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) out.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    static void screen(String when) {
        System.out.println("[app] screen " + when + ":");
        for (View w : windows()) dump(w, "  ");
    }

    static void screenshot(File png) throws Exception {
        List<View> windows = windows();
        if (windows.isEmpty()) return;
        View base = windows.get(0);
        int width = Math.max(1, base.getWidth()), height = Math.max(1, base.getHeight());
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);
        for (View w : windows) {   // dialogs are drawn centred over the activity
            int save = canvas.save();
            canvas.translate((width - w.getWidth()) / 2f * (w == base ? 0 : 1), (height - w.getHeight()) / 2f * (w == base ? 0 : 1));
            w.draw(canvas);
            canvas.restoreToCount(save);
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] screenshot " + width + "x" + height + " -> " + png.getAbsolutePath());
    }

    static void dump(View v, String indent) {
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
}
