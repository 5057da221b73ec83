/*
 * Base class for the app's full-screen dialogs, tying each dialog to its EventsHandler. Each
 * instance gets a key from a static counter. show registers the dialog as a frame with the handler
 * under that key, and dismiss removes it, so the two calls pair up. Key-down presses are swallowed
 * while the owning activity is blocked, and call routes events into the onEvent hook that
 * subclasses override.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class EventDialog extends Dialog implements Common {
    private static final String TAG = EventDialog.class.getSimpleName();
    /**
     * Counts instances of every subclass together; each new value keeps frame keys distinct.
     */
    private static int nKey = 0;

    protected final EventsHandler activity;
    private final String key;

    public EventsHandler getActivity() {
        return activity;
    }

    public EventDialog(EventsHandler activity) {
        this(activity, R.style.full_screen_dialog);
    }

    protected void initWindow(){
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
    }

    protected EventDialog(EventsHandler activity, int themeFullScreen) {
        // Uses the handler itself as the dialog context when it is an Activity, otherwise the
        // activity WinTools reports as current.
        super((activity instanceof Activity) ?(Activity) activity :  WinTools.CurrentActivity() , themeFullScreen);

        nKey++;

        this.activity = activity;
        // getClass() prints as "class " plus the full name, so a DebtDialog built when nKey
        // reaches 3 registers as frame "DebtDialog_class ag.a24h.dialog.DebtDialog_3".
        key = getClass() + "_" + nKey;
        setOwnerActivity(activity.getActivity());
    }

    /**
     * Set only by cancel and never reset, so it tells a cancel apart from a plain dismiss.
     */
    protected boolean isCancel = false;
    public boolean isCancel() {
        return isCancel;
    }

    @Override
    public void cancel() {
        Log.i(TAG, "cancel");
        isCancel = true;
        super.cancel();
    }

    @Override
    public void show() {
        try{
            if (activity.getActivity().isDestroyed() || activity.getActivity().isFinishing()) return;

            if (activity instanceof EventsActivity)
                ((EventsActivity) activity).initActively(false);

            super.show();
            activity.addFrame(getClass().getSimpleName() + "_" + key, this);

            hideUI();
        } catch (WindowManager.BadTokenException | LinkageError e) {
            cancel();
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            cancel();
            e.printStackTrace();
        }
    }

    private void hideUI(){
        if (Vendor.isSberValue() && activity instanceof EventsActivity) ((EventsActivity)activity).hideUI();
    }

    /**
     * Subclasses can set this false to keep their frame registered after dismiss.
     */
    protected boolean detachOnDismiss = true;

    @Override
    public void dismiss() {
        try {
            if (detachOnDismiss && activity!= null) activity.deleteFrame(getClass().getSimpleName() + "_" + key);
            super.dismiss();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        // Runs hideUI 10 ms later on the calling thread's looper, even when dismiss threw; the
        // calling thread therefore needs a looper.
        new Handler().postDelayed(this::hideUI, 10);
    }

    protected void init (){
        // Must run after setContentView; it links a FrameBaseLayout with id main back to this
        // dialog.
        if (findViewById(R.id.main) != null  && findViewById(R.id.main) instanceof FrameBaseLayout)
            ((FrameBaseLayout)findViewById(R.id.main)).owner = this;
    }

    protected void onEvent(String name, long id, Intent intent) {
    }

    protected void action(String name, long id) {
        if (activity != null)
            activity.callMain(name, id, null);
    }
    protected void action(String name, long id, JObject obj) {
        GlobalVar.GlobalVars().runAction(name, id, obj);
    }
    @Override
    public void call(String name, long id, JObject obj) {
        // Wraps obj, when given, in a mainEvent intent for onEvent, which does nothing unless a
        // subclass overrides it.
        Intent intent = new Intent("mainEvent");
        if (obj != null)
            intent.putExtra("obj", obj);
        onEvent(name, id, intent);
    }

    @Override
    public View getMainView() {
        return null;
    }

    @Override
    public boolean focus() {
        return false;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                // Only key-down is swallowed while the activity reports itself blocked; key-up and
                // other actions always pass through.
                if (activity instanceof EventsActivity && ((EventsActivity) activity).getIsBlocked()) {
                    Log.i(TAG, "setIsBlocked: skip");
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Dismisses its dialog on the first ON_PAUSE, then drops the reference so later pauses do
     * nothing.
     */
    class DialogDismissLifecycleObserver implements LifecycleObserver {
        private EventDialog dialog;

        DialogDismissLifecycleObserver(EventDialog dialog) {
            this.dialog = dialog;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onPause() {
            if (dialog != null)
                dialog.dismiss();
            dialog = null;
        }
    }

}
