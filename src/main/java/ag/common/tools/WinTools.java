/*
 * Holds app-wide UI state in static fields: the current context and the registered EventsHandler.
 * Dialogs and exit handling are built on that state. Activities register through setActivity,
 * which also replaces the context; alert, alert2, exitConfirm and exitApp then read the handler's
 * activity, so nothing is shown until a handler is registered. Message dialogs inflate
 * dialog_message and render the text as HTML with clickable links, and a failure while building
 * one schedules another attempt a minute later. exitConfirm wraps the confirm dialog with metrics
 * events and, on the exit choice, either finishes the current activity or restarts the
 * application, depending on allowExit.
 */
package ag.common.tools;

import ag.a24h.Login2Activity;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h.a24hApplication;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class WinTools {
    private static final String TAG = "WinTools";

    /**
     * Set by setContext or setActivity and read by getString and the exit dialog; passing null to
     * setActivity clears the handler but leaves this context in place.
     */
    private static Context mContext;

    /**
     * Only alert3 assigns this field, and its Ok button or hideAlert clears it; alert keeps its
     * dialog in a local, so getAlertDialog and hideAlert only ever see dialogs from alert2.
     */
    private static AlertDialog alertDialog = null;
    private static EventsHandler eventsHandler = null;
    public static final float colorMatrix[] = {
            1.3f, 0.0f, 0.0f, 0, 255,
            0.0f, 1.3f, 0.0f, 0, 255,
            0.0f, 0.0f, 1.3f, 0, 255,
            0.0f, 0.0f, 0.0f, 1.0f, 1.0f};
    public static final float colorMatrixFocus2[] = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0};

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Calls initActively(false) on the registered handler's activity, casting it to
     * EventsActivity, so it assumes that activity is one; it does nothing while no handler is
     * registered.
     */
    public static void restore(){
        if( eventsHandler != null ){
             ((EventsActivity)eventsHandler.getActivity()).initActively( false );
        }
    }

    /**
     * A non-null handler becomes the dialog host and its activity becomes the shared context; null
     * only unregisters the handler.
     */
    public static void setActivity(EventsHandler src) {
        Log.i(TAG, "setActivity: " + src);
        if (src != null) {
            mContext = src.getActivity();
            eventsHandler = src;
        } else {
            eventsHandler = null;
        }
    }

    /**
     * Only takes effect when the handler object itself is an EventsActivity; any other handler
     * type ignores the request.
     */
    public static void blockKeyEvents(boolean block) {
        if ( eventsHandler != null ){
            if( eventsHandler instanceof EventsActivity ) ((EventsActivity)eventsHandler).setIsBlocked( block );
        }
    }

    public static EventsHandler getActivity() {
        return eventsHandler;
    }

    /**
     * Returns null when no handler is registered, so callers such as isActive and exitApp must
     * handle that case.
     */
    public static Activity CurrentActivity(){
        if( eventsHandler == null ) return null;
        return eventsHandler.getActivity();
    }

    /**
     * Returns an empty string instead of failing when no context has been set yet or when the
     * resource id is 0.
     */
    public static String getString(int resource) {

        if (getContext() == null)
            return "";

        if (resource == 0)
            return "";

        return getContext().getString(resource);
    }

    /**
     * Builds a dialog with a scaled centered title and a single Ok button, which dismisses the
     * dialog before calling the optional listener.
     */
    public static void alert(String title, String text, final DialogInterface.OnClickListener listener) {
        try {
            View dialog = null;
            dialog = LayoutInflater.from( getActivity().getActivity() ).inflate(R.layout.dialog_message, null);
            TextView view = dialog.findViewById(R.id.message);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(Html.fromHtml(text));
            view.setTextSize(24);
            // This scaled size replaces the plain 24 set on the line above, because the later
            // setTextSize call wins.
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobalVar.scaleVal( 24 ));

            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity().getActivity() );

            TextView titleView = new TextView(mContext);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(10,10,10,10);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobalVar.scaleVal( 36 ) );
            builder.setCustomTitle(titleView);
            builder.setView(dialog)
                    .setTitle(title)
                    .setNegativeButton("Ok", (dialog1, which) -> {
                        dialog1.dismiss();
                        if (listener != null) {
                            listener.onClick(dialog1, which);
                        }
                    });

            // This local shadows the static field, so this dialog cannot be dismissed through
            // hideAlert.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            if (alertDialog.getWindow() != null) {
                // The width is scaled from 1000 and the height wraps the content; the window
                // exists only after show(), which is why this follows it.
                alertDialog.getWindow().setLayout(GlobalVar.scaleVal( 1000 ), ViewGroup.LayoutParams.WRAP_CONTENT );
            }
            Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // Moves focus to Ok so key input starts on the only button.
            btn.requestFocus();
        } catch (RuntimeException e) {
            // Any RuntimeException while building or showing, such as a null handler when no
            // activity is registered, posts the same alert again after 60000 ms on the calling
            // thread's looper.
            new Handler().postDelayed(() -> alert(title, text, listener), 60000);
        }
    }
    public static AlertDialog getAlertDialog() {
        return alertDialog;
    }
    /**
     * Returns true only if a dialog tracked in the field was open and has now been dismissed and
     * forgotten.
     */
    public static boolean hideAlert() {
                if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                        return true;
                    }
            return false;
    }

    public static void alert2(String title, String text, DialogInterface.OnClickListener listener) {
        alert3(title, text, listener);
    }

    /**
     * Plain-title variant that keeps the dialog in the static field so it can be dismissed from
     * outside.
     */
    private static void alert3(String title, String text, final DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity().getActivity() );

            View dialog = LayoutInflater.from( getActivity().getActivity() ).inflate(R.layout.dialog_message, null);
            TextView view = dialog.findViewById(R.id.message);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(Html.fromHtml(text));
            builder.setTitle(title)
                    .setView(dialog)
                    .setNegativeButton("Ok", (dialog1, which) -> {
                        dialog1.dismiss();
                        // Clearing the field here makes a later hideAlert return false instead of
                        // dismissing an already closed dialog.
                        alertDialog = null;
                        if (listener != null) {
                            listener.onClick(dialog1, which);
                        }
                    });

            alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        } catch (RuntimeException e) {
            // The retry goes through alert, so the retried dialog uses the scaled layout and is
            // not tracked in the field.
            new Handler().postDelayed(() -> alert(title, text, listener), 60000);
        }
    }
    /**
     * Counts exit dialogs opened during the process and is sent as the value of the exit, finish
     * and cancel_finish events.
     */
    public static int exit_count = 0;

    public static void exitConfirm(String pageKey) {
        exitConfirm(pageKey, null);
    }
    /**
     * The wrapping callback records metrics and performs the exit itself, then forwards each
     * outcome to the optional caller callback.
     */
    public static void exitConfirm(String pageKey, BaseDialog.ConfirmMoreAction callback) {
        // Captured before the dialog changes the current metrics page, so a cancel can return
        // metrics to the page that opened the dialog.
        String cBack = Metrics.getCurrentPage();
        String page = pageKey + "_exit_dialog";
        exitConfirmCllBack(pageKey, new BaseDialog.ConfirmMoreAction() {
            @Override
            public void onMore() {
                Activity activity = CurrentActivity();
                if( activity instanceof EventsActivity ) {
                    activity.setResult( ActivityResult.exit_app.index());
                    ((EventsActivity)activity).restoreView();
                }
                GlobalVar.GlobalVars().action("finish", 0 );
                // Events are recorded only if metrics still show this dialog's page, which skips
                // them when another page took over meanwhile.
                if( page.equals( Metrics.getCurrentPage())) {
                    Metrics.event("finish", exit_count);
                }
                Login2Activity.bFirstStart = true;
                if( callback != null ) callback.onMore();

                // With allowExit the app finishes 500 ms later through exitApp; otherwise the
                // application restarts instead of closing.
                if( allowExit ) {
                    new Handler().postDelayed(WinTools::exitApp, 500);
                } else {
                    new Handler().postDelayed(() -> a24hApplication.getSelf().restartApplication(), 0);
                }
            }

            @Override
            public void onAccept() {
                GlobalVar.GlobalVars().action("cancel_finish", 0);
                if( page.equals( Metrics.getCurrentPage())) {
                    Metrics.event("cancel_finish", exit_count);
                    Metrics.back( cBack );
                }
                if( callback != null ) callback.onAccept();

            }
            @Override
            public void onCancel() {
                GlobalVar.GlobalVars().action("cancel_finish", 0);
                if( page.equals( Metrics.getCurrentPage())) {
                    Metrics.event("cancel_finish", exit_count);
                    Metrics.back( cBack );
                }
                if( callback != null ) callback.onCancel();
            }
        });
    }

    /**
     * Marks the dialog page in metrics, then shows a confirm dialog without a cancel button and
     * passes the callback straight to it.
     */
    public static void exitConfirmCllBack(String pageKey, BaseDialog.ConfirmMoreAction callback) {
        try {
            // Post-increment: the first dialog sends exit with 0, and a finish or cancel_finish
            // from that dialog then reports 1.
            Metrics.event("exit", exit_count++);
            Metrics.pageIndex( pageKey + "_exit_dialog");
            ConfirmMoreDialog dialog = BaseDialog.confirm(getContext().getResources().getString( R.string.exit_title ),
                    getContext().getResources().getString( R.string.exit_message ),
                    getString(R.string.exit_dialog_no), //NO
                    getString(R.string.exit_dialog_ok), //OK
                    "",
                    callback );
            dialog.setShowButtonCancel( false );
            dialog.show();

        } catch (NullPointerException e) {
            // A missing context makes the resource lookups throw a NullPointerException; it is
            // only printed and no dialog appears.
            e.printStackTrace();
        }
    }
    /**
     * True only for a registered activity that is neither destroyed nor finishing and whose own
     * isFinish flag is false; the cast assumes an EventsActivity.
     */
    public static boolean isActive(){
        Activity activity = CurrentActivity();
        return activity != null && !activity.isDestroyed() && !activity.isFinishing() && !((EventsActivity)activity).isFinish();
    }

    /**
     * Clears the deep link flag first, so every path, restart included, stops using a pending deep
     * link.
     */
    public static void exitApp() {
        DeepLinkManger.setIsUse( false );
        // When exiting is disallowed the application restarts and the current activity is left as
        // it is.
        if( !allowExit ) {
            new Handler().postDelayed(() -> a24hApplication.getSelf().restartApplication(), 0);
            return;
        }
        Activity activity = CurrentActivity();
        if (activity != null) {
            Metrics.pageIndex( "exit_app" );
            Intent mIntent = new Intent();
            activity.setResult( ActivityResult.exit_app.index(), mIntent);

            Metrics.event("finish_app", 0);
            // Key events are blocked so that input arriving while the activity finishes is not
            // handled.
            blockKeyEvents( true );
            Login2Activity.bFirstStart = true;
            activity.finish();
        }
    }
    /**
     * Read by both exitConfirm and exitApp to decide between finishing the activity and restarting
     * the application.
     */
    public static boolean allowExit = true;
}
