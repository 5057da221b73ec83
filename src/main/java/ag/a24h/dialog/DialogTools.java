/*
 * Builds and shows the app's modal dialogs on one stored Activity: confirmation prompts, a
 * payment-subscribe toggle card, a playback-info toggle card, a generic list picker, a packet
 * picker and simple message boxes. Callers first hand in the activity through setActivity, and
 * every builder reads it from the static field. Most builders follow the same order: an
 * AlertDialog.Builder makes the dialog, show() runs, and only then are the buttons, window size
 * and button-bar container styled, because AlertDialog.getButton returns null until the dialog has
 * been shown. Results go back through a DialogInterface.OnClickListener with an integer code, or
 * through onConfirmCard with a boolean. Several builders also record the dialog in alertDialog and
 * EventsActivity.alertDialog, and post a 10 ms task that sets translucent status on the dialog
 * window.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.holders.SelectHolder;
import ag.a24h.v4.holders.PacketHolder;
import ag.a24h.widgets.H24tvButton;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.system.CalligraphyManger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class DialogTools {
    private static final String TAG = DialogTools.class.getSimpleName();
    /**
     * Activity every dialog attaches to and reads resources from; it is static, so it stays
     * referenced until setActivity replaces it.
     */
    private static Activity context = null;
    /**
     * Running counter passed as the value of metrics events; both selectCard and showPlaybackInfo
     * increment it, so the two share one sequence.
     */
    private static long selectCard = 0;
    /**
     * Working copy of the "show_playback_info" preference while the playback dialog is open; it is
     * loaded on open and only handed back through the callback, never written to preferences here.
     */
    private static boolean show_playback_info = false;
    /**
     * State of the subscribe toggle in the card dialog; selectCard resets it to true on each open,
     * so a previous choice never carries over.
     */
    private static boolean paymentSubscribe = true;
    /**
     * Last dialog shown by confirm, selectPacket, alert or alertBig, so other code can reach it
     * through getAlertDialog, for example to dismiss it.
     */
    private static Dialog alertDialog = null;

    public static void setActivity(Activity context) {
        DialogTools.context = context;
    }

    public static Activity getActivity() {
        return context;
    }
    
    /**
     * Resolves a string resource through the stored activity, giving an empty string when no
     * activity is set, so text can be fetched before the null check that guards showing.
     */
    private static String getString(int string) {
        if (getActivity() == null)
            return "";
        else
            return getActivity().getString(string);
    }

    public static Dialog getAlertDialog() {
        return alertDialog;
    }

    public static void setAlertDialog(Dialog alertDialog) {
        DialogTools.alertDialog = alertDialog;
    }

        
    /**
     * Three-button confirmation. Result codes passed to click: the agree (negative) button passes
     * the button's own which value, the info (positive) button passes 0, cancel passes -1, and the
     * neutral button calls click directly with its which value. Note that -1 has the same value as
     * DialogInterface.BUTTON_POSITIVE.
     */
    public static void confirm(
            String title,
            String description,
            String textAgree,
            String textInfo,
            String actionDisagree,
            DialogInterface.OnClickListener click ) {
        // Showing a dialog on an activity that is finishing or destroyed fails with a window token
        // error, so the whole dialog is skipped silently and click is never called.
        if ( context != null && !context.isDestroyed() && !context.isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
            LayoutInflater inflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams") View dialog = inflater.inflate(R.layout.dialog_message, null);

            TextView td = dialog.findViewById(R.id.message);
            td.setMovementMethod(LinkMovementMethod.getInstance());
            // The description is parsed as HTML, and LinkMovementMethod makes any anchors in it
            // clickable.
            td.setText(Html.fromHtml(description));

            // The dialog_title layout must have a TextView as its root, or this cast throws.
            TextView ts = (TextView) context.getLayoutInflater().inflate(R.layout.dialog_title, null);
            ts.setText(Html.fromHtml(title));

            builder.setCustomTitle(ts);
            // The plain title is set as well, but AlertDialog displays the custom title view when
            // both are present.
            builder.setTitle(title);
            builder
                    .setView(dialog)
                    .setNegativeButton(textAgree, (dlg, agree) -> {
                            dlg.dismiss();
                            click.onClick(dlg, agree);
                    }
                    ).setOnCancelListener((dlg) -> {
                        dlg.dismiss();
                        click.onClick(dlg, -1);
                    })
                    .setPositiveButton(textInfo, (dlg, agree) -> {
                        dlg.dismiss();
                        click.onClick(dlg, 0);
                    });


            final androidx.appcompat.app.AlertDialog dlg = builder.create();
            // Recorded before show so getAlertDialog already returns this dialog while it is
            // visible.
            DialogTools.setAlertDialog(dlg);

            // The neutral button is added on the created dialog rather than the builder, and it
            // passes the caller's listener through unchanged with no dismiss call of its own.
            dlg.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL, actionDisagree, click);
            dlg.setOnShowListener(dialogInterface -> {
                Button button = dlg.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL);
                button.setFocusable(true);
                button.setFocusableInTouchMode(true);
                button.requestFocus();
            });
            // On show, focus moves to the positive (info) button so that D-pad navigation starts
            // there.
            dlg.setOnShowListener(dialogInterface ->
                dlg.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).requestFocus());

            // show() must come before every getButton call below; before it, the buttons do not
            // exist and getButton returns null.
            dlg.show();

            Window window = dlg.getWindow();
            if ( window != null )
                window.setLayout(GlobalVar.scaleVal(800), WindowManager.LayoutParams.WRAP_CONTENT);



            Drawable dr = context.getResources().getDrawable(R.drawable.settings_menu);
            dr.mutate();

            // button1, button2 and button3 are the platform ids of the positive, negative and
            // neutral buttons; each is null-checked because a button with no text may be absent.
            View v = dlg.findViewById(android.R.id.button1);
            if ( v != null )
                v.setBackgroundResource(R.drawable.settings_menu);
            v = dlg.findViewById(android.R.id.button2);
            if ( v != null )
                v.setBackgroundResource(R.drawable.settings_menu);
            v = dlg.findViewById(android.R.id.button3);
            if ( v != null )
                v.setBackgroundResource(R.drawable.settings_menu);

            // One LayoutParams instance is shared by all three buttons, so a later change to
            // buttonLL affects every one of them.
            LinearLayout.LayoutParams buttonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLL.setMargins(GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
            buttonLL.gravity= Gravity.CENTER;
            buttonLL.width= LinearLayout.LayoutParams.WRAP_CONTENT;

            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(CalligraphyManger.getFaceHead());
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(GlobalVar.scaleVal(15), GlobalVar.scaleVal(5), GlobalVar.scaleVal(15), GlobalVar.scaleVal(5));
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(buttonLL);
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(CalligraphyManger.getFaceHead());
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setPadding(GlobalVar.scaleVal(15), GlobalVar.scaleVal(5), GlobalVar.scaleVal(15), GlobalVar.scaleVal(5));
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLL);
            dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTypeface(CalligraphyManger.getFaceHead());
            dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setPadding(GlobalVar.scaleVal(15), GlobalVar.scaleVal(5), GlobalVar.scaleVal(15), GlobalVar.scaleVal(5));
            dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setLayoutParams(buttonLL);

            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
            dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

            // получим контейнер кнопок
            LinearLayout parLL = (LinearLayout) dlg.getButton(DialogInterface.BUTTON_POSITIVE).getParent();

            // Climbs from the button bar three levels up to a container and makes it wrap its
            // content. This relies on the nesting depth of the AppCompat alert layout; a different
            // depth would cast the wrong view or hit a null parent.
            View dview = (View) parLL.getParent();
            dview = (View) dview.getParent();
            dview = (View) dview.getParent();
            dview.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            // Walks again from the button bar, this time four levels up, to reach the next outer
            // container, which is also set to wrap content.
            dview = (View) parLL.getParent();
            dview = (View) dview.getParent();
            dview = (View) dview.getParent();
            dview = (View) dview.getParent();

            // изменим высоту контейнера
            dview.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;


            // Buttons are centred horizontally and pinned to the bottom of the bar.
            parLL.setGravity(Gravity.CENTER | Gravity.BOTTOM);

            // Pointing each button's focus-up target at itself keeps D-pad up on the button
            // instead of moving focus into the message text.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setNextFocusUpId(dlg.getButton(DialogInterface.BUTTON_POSITIVE).getId());
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setNextFocusUpId(dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getId());

            // The color state list supplies separate colors for the focused and pressed states, so
            // the focused button is visible on a remote-driven screen.
            ColorStateList csl = context.getResources().getColorStateList(R.color.button_24h);
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(csl);
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(csl);
            dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(csl);

            // EventsActivity keeps its own reference to the open dialog, which is only set when
            // the stored activity is of that type.
            if (DialogTools.getActivity() instanceof EventsActivity)
                ((EventsActivity) DialogTools.getActivity()).alertDialog = dlg;
        }
    }


    /**
     * Функция принимает параметры диалога для отображения и выводит его.
     * Управляет размером оркон и событиями агремента и не согласен
     * предоставляет разметку диалоге.
     * @param title - заголовок
     * @param description - оисание.
     * @param textAgree - кнопка согласен
     * @param textInfo - кнопока для информации
     * @param click - обработчик нажатий
     */
    public static void confirm(String title, String description, String textAgree, String textInfo, DialogInterface.OnClickListener click ) {
        // Same as the aligned variant, with the description centred.
        confirm(title,description,textAgree,textInfo,View.TEXT_ALIGNMENT_CENTER,click);
    }

    /**
     * Функция принимает параметры диалога для отображения и выводит его.
     * Управляет размером оркон и событиями агремента и не согласен
     * предоставляет разметку диалоге.
     * @param title - заголовок
     * @param description - оисание.
     * @param textAgree - кнопка согласен
     * @param textInfo - кнопока для информации
     * @param align - выравнивание текста описания
     * @param click - обработчик нажатий
     */
    public static void confirm(String title, String description, String textAgree, String textInfo, int align, DialogInterface.OnClickListener click ) {

        // Inflation, class-linking and memory errors as well as runtime exceptions are printed and
        // swallowed; in those cases no dialog appears and click is not called.
        try {
            if ( context != null && !context.isDestroyed() && !context.isFinishing()) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
                LayoutInflater inflater = LayoutInflater.from(context);
                @SuppressLint("InflateParams") View dialog = inflater.inflate(R.layout.dialog_message, null);

                TextView td = dialog.findViewById(R.id.message);
                td.setMovementMethod(LinkMovementMethod.getInstance());

                td.setText(Html.fromHtml(description));
                // align takes a View.TEXT_ALIGNMENT_* constant, for example TEXT_ALIGNMENT_CENTER
                // as passed by the five-argument overload.
                td.setTextAlignment(align);


                TextView ts = (TextView) context.getLayoutInflater().inflate(R.layout.dialog_title, null);
                ts.setText(Html.fromHtml(title));

                builder.setCustomTitle(ts);
                builder.setTitle(title);
                builder.setView(dialog)
                        .setNegativeButton(textAgree, (dlg, agree) -> {
                            dlg.dismiss();
                            click.onClick(dlg, agree);
                        })
                        .setOnCancelListener(dialog1 -> {
                            dialog1.dismiss();
                            click.onClick(dialog1, -1);
                        })
                        .setPositiveButton(textInfo, (dlg, agree) -> {
                            dlg.dismiss();
                            click.onClick(dlg, 0);
                        });

                final androidx.appcompat.app.AlertDialog alert = builder.create();
                DialogTools.setAlertDialog(alert);

                alert.setOnShowListener(dialogInterface -> alert.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).requestFocus());
                // Because this listener is set on the created dialog, it is the cancel listener in
                // effect: a back-key cancel calls click with DialogInterface.BUTTON_NEGATIVE.
                alert.setOnCancelListener(dialog1 -> click.onClick(dialog1, DialogInterface.BUTTON_NEGATIVE));

                // Must run before getButton and findViewById below, which return null until the
                // dialog view exists.
                alert.show();

                if (alert.getWindow() != null) {
                    // Unlike the three-button variant, both width and height follow the content
                    // here.
                    alert.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }


                Drawable dr = context.getResources().getDrawable(R.drawable.settings_menu);
                dr.mutate();

                // Only positive (button1) and negative (button2) are styled here;
                // setAllCaps(false) keeps the button labels in the case they were given.
                Button v = alert.findViewById(android.R.id.button1);
                if (v != null) {
                    v.setAllCaps(false);
                    v.setBackgroundResource(R.drawable.settings_menu);
                }
                v = alert.findViewById(android.R.id.button2);
                if (v != null) {
                    v.setAllCaps(false);
                    v.setBackgroundResource(R.drawable.settings_menu);
                }

                // A single params object is shared by both buttons; it gives 20 scaled units of
                // margin on every side and centres each button.
                LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                dParams.setMargins(GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
                dParams.gravity = Gravity.CENTER;
                dParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;


                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(CalligraphyManger.getFaceHead());
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(GlobalVar.scaleVal(15), GlobalVar.scaleVal(5), GlobalVar.scaleVal(15), GlobalVar.scaleVal(5));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(dParams);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(CalligraphyManger.getFaceHead());
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setPadding(GlobalVar.scaleVal(15), GlobalVar.scaleVal(5), GlobalVar.scaleVal(15), GlobalVar.scaleVal(5));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(dParams);

                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                // получим контейнер кнопок
                LinearLayout parLL = (LinearLayout) alert.getButton(DialogInterface.BUTTON_POSITIVE).getParent();

                // Same walk as in the three-button confirm: three levels up from the button bar,
                // then four, each ancestor set to wrap its height. It depends on the AppCompat
                // layout's nesting depth.
                View dview = (View) parLL.getParent();
                dview = (View) dview.getParent();
                dview = (View) dview.getParent();
                dview.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

                dview = (View) parLL.getParent();
                dview = (View) dview.getParent();
                dview = (View) dview.getParent();
                dview = (View) dview.getParent();

                // изменим высоту контейнера
                dview.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;


                parLL.setGravity(Gravity.CENTER | Gravity.BOTTOM);

                alert.getButton(DialogInterface.BUTTON_POSITIVE).setNextFocusUpId(alert.getButton(DialogInterface.BUTTON_POSITIVE).getId());
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setNextFocusUpId(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getId());


                ColorStateList csl = context.getResources().getColorStateList(R.color.button_24h);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(csl);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(csl);

                // The use_scale resource flag decides whether the buttons may hold focus in touch
                // mode, so focus highlighting also works after touch input.
                if (context.getResources().getBoolean(R.bool.use_scale)) {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setFocusableInTouchMode(true);

                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusableInTouchMode(true);
                }

                // Hides the button bar's second child so that the remaining buttons can sit
                // together in the centre.
                parLL.getChildAt(1).setVisibility(View.GONE);

                if (DialogTools.getActivity() instanceof EventsActivity) {
                    ((EventsActivity) DialogTools.getActivity()).alertDialog = alert;

                    // The Handler binds to the calling thread's looper, so this must run on a
                    // thread that has one, such as the main thread. About 10 ms after showing, it
                    // sets translucent status on the dialog window.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = alert.getWindow();
                            if (window != null) {
                                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                        }
                    }, 10);
                }
            }
        } catch ( InflateException | NoClassDefFoundError | OutOfMemoryError | NoSuchFieldError | AbstractMethodError e) {
            e.printStackTrace();
        } catch ( RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirmation shown through ConfirmDialog. Its dismiss listener reports -1 when the dialog's
     * isCancel flag is set and 0 otherwise. The guard checks the stored context, but the dialog is
     * built on WinTools.getActivity().
     */
    public static void confirm2(String title, String description, String textAgree, String textInfo, int align, DialogInterface.OnClickListener click ) {
        try {
            if ( context != null && !context.isDestroyed() && !context.isFinishing()) {
                ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
                dialog.show(title, description, textAgree, textInfo);

                // Attached after show; it still fires on the eventual dismissal, whatever caused
                // it.
                dialog.setOnDismissListener(dialogInterface -> click.onClick(dialogInterface, dialog.isCancel ? -1 : 0));

            }
        } catch ( InflateException | NoClassDefFoundError | OutOfMemoryError | NoSuchFieldError | AbstractMethodError e) {
            e.printStackTrace();
        } catch ( RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback carrying a single boolean choice: the subscribe toggle from selectCard, or the
     * show-info toggle from showPlaybackInfo.
     */
    public interface onConfirmCard {
        void confirm(boolean payment);
    }

    /**
     * Card-payment confirmation with a subscribe toggle. Next reports the toggle state to
     * response; Back and the back key cancel, which records a cancel event and Metrics.back(index)
     * without calling response. Expects setActivity to have been called with a live activity.
     */
    public static void selectCard(String index, onConfirmCard response) {
        Activity context = getActivity();
        // The counter is post-incremented, so the first call records 0, then 1, and so on;
        // showPlaybackInfo advances the same counter.
        Metrics.event("selectCard", selectCard++);
        Metrics.pageIndex("select_card");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
        paymentSubscribe = true;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String title = DialogTools.getString(R.string.payment_card_title);
        String message = DialogTools.getString(R.string.payment_card_description);

        // Checked only after the strings are read, which is fine because getString does not depend
        // on the inflater.
        if ( inflater == null ) return;

        View card = inflater.inflate(R.layout.card_confirm, null);

        ((TextView) card.findViewById(R.id.title)).setText(title);
        ((TextView) card.findViewById(R.id.description)).setText(message);

        H24tvButton btCheck = card.findViewById(R.id.btCheck);
        // A one-element array gives the click lambda a mutable counter, since Java lambdas can
        // only capture effectively final locals; the value is logged before it is incremented.
        int[] count = {0};
        btCheck.setOnClickListener(v -> {

            Metrics.event("toggle_payment_subscribe", count[0]++);

            // Each tap flips the flag and swaps the right-hand drawable between the on and off
            // images, so the icon always matches the value that Next will send.
            paymentSubscribe = !paymentSubscribe;
            Drawable drawable = context.getResources().getDrawable(paymentSubscribe ? R.drawable.on : R.drawable.off);
            btCheck.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,  null);
        });



        builder.setView(card)
                .setPositiveButton(getString(R.string.bt_next),  (dlg, i) -> {
                    Metrics.event("next", 0);
                    response.confirm(paymentSubscribe);
                });

        builder.setView(card)
                .setNegativeButton(getString(R.string.bt_back), (dlg, i) -> dlg.cancel());



        // Unlike confirm, this dialog is not stored through setAlertDialog.
        final androidx.appcompat.app.AlertDialog alert = builder.create();

        alert.show();

        // Set after show, and still in effect for any later cancel, including the Back button,
        // whose handler calls dlg.cancel().
        alert.setOnCancelListener(dlg -> {
            Metrics.event("cancel", 0);
            Metrics.back(index);
        });

        // The text appearance is applied first; the setTextColor and setTextSize calls further
        // down override its color and size.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextAppearance(WinTools.getContext(), R.style.AppTheme_euclidcirculara_bold_22);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextAppearance(WinTools.getContext(), R.style.AppTheme_euclidcirculara_bold_22);

        if ( alert.getWindow() != null ) {
            // Fixed 800 by 380 units scaled through GlobalVar.scaleVal.
            alert.getWindow().setLayout(GlobalVar.scaleVal(800), GlobalVar.scaleVal(380));
        }

        Drawable dr = context.getResources().getDrawable(R.drawable.settings_menu);
        dr.mutate();

        View v = alert.findViewById(android.R.id.button1);
        if  ( v != null )
            v.setBackgroundResource(R.drawable.settings_menu);
        v = alert.findViewById(android.R.id.button2);
        if  ( v != null )
            v.setBackgroundResource(R.drawable.settings_menu);

        LinearLayout.LayoutParams buttonLL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLL.setMargins(GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
        // With wrap-content width and weight 1 on both buttons, the leftover row width is split
        // evenly between them.
        buttonLL.weight = 1;
        buttonLL.gravity = Gravity.CENTER;


        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(buttonLL);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLL);

        ColorStateList csl = context.getResources().getColorStateList(R.color.button_24h);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(csl);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(csl);


        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);




        // получим контейнер кнопок
        LinearLayout parLL = (LinearLayout) alert.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
        parLL.setGravity(Gravity.CENTER_HORIZONTAL);
        // Hides the bar's second child so the two buttons centre together.
        parLL.getChildAt(1).setVisibility(View.GONE);


        // Requested after show so the focus lands on an existing view: Next gets the initial
        // focus.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();

        if (getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).alertDialog = alert;
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = alert.getWindow();
                if (window != null) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

            }
        }, 10);
    }

    /**
     * Delegates to PaymentDialog, passing the intent and the selection listener through unchanged.
     */
    public static void selectPayment(Intent intent, DialogInterface.OnClickListener selectItem) {
        PaymentDialog dialog = new PaymentDialog(getActivity());
        dialog.show(intent, selectItem);
    }

    /**
     * Single-choice list picker. Choosing a row dismisses the dialog and passes the row id, cast
     * to int, as the which code; cancel passes -1. An empty list still shows the titled dialog but
     * attaches no adapter.
     */
    public static void select(String title, JObject[] list, DialogInterface.OnClickListener selectItem) {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if ( inflater == null ) return;

            View card = inflater.inflate(R.layout.list_select, null);
            ((TextView) card.findViewById(R.id.title)).setText(title);
            ((TextView) card.findViewById(R.id.description)).setText("");

            ListVertical itemList = card.findViewById(R.id.listView);
            itemList.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The list wraps its height, with 40 scaled units of margin on the left, right and
            // bottom and none on top.
            itemList.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            ((LinearLayout.LayoutParams)itemList.getLayoutParams()).setMargins(GlobalVar.scaleVal(40),0,GlobalVar.scaleVal(40),GlobalVar.scaleVal(40));

            builder.setView(card);


            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.setContentView(card);

            alert.show();

            if (alert.getWindow() != null) {
                alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // Reports -1 on back-key cancel so callers can tell it apart from a chosen id; it is
            // set after show and still applies to later cancels.
            alert.setOnCancelListener(dlg -> selectItem.onClick(alert, -1));

            // Returning here leaves the empty dialog on screen and skips the adapter and the
            // delayed window flags.
            if (list.length == 0)
                return;


            // Only click actions count; other focus types reported by the adapter are ignored, so
            // moving focus across rows selects nothing.
            ApiViewAdapter.onSelectItem onSelectItem = (view, points, actions) -> {
                if (actions == FocusType.click) {
                    alert.dismiss();
                    if (selectItem != null)
                        selectItem.onClick(alert, (int) points.getId());
                }
            };

            // The first item's id is passed as the initial selection, which is why an empty list
            // must return before this point.
            ApiViewAdapter adapter = new ApiViewAdapter(list, onSelectItem, SelectHolder.class, list[0].getId(), true);
            itemList.setAdapter(adapter);

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = alert.getWindow();
                    if (window != null) {
                        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }

                }
            }, 10);
        } catch ( OutOfMemoryError | InflateException  e  ) {
            // On an out-of-memory or inflation failure, the whole call is retried after 100 ms
            // with the same arguments; each new failure schedules another retry.
            e.printStackTrace();
            Handler handler = new Handler();
            handler.postDelayed(() -> select(title, list, selectItem), 100);
        }
    }


    /**
     * Packet picker tied to a channel or video. Clicking a packet logs an event and passes its id
     * (cast to int) to selectItem while leaving the dialog open. The Close button calls cancel
     * with the negative button's which value. The dialog is built on WinTools.CurrentActivity(),
     * while resources come from the stored context.
     */
    public static void selectPacket(DataObject element, String title, String description, JObject[] list, DialogInterface.OnClickListener selectItem, DialogInterface.OnClickListener cancel) {
        try {
            final Activity context = WinTools.CurrentActivity();
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater == null) return;

            View dialog = inflater.inflate(R.layout.list_pakets, null);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            ((TextView) dialog.findViewById(R.id.description)).setText(description);

            ListVertical itemList = dialog.findViewById(R.id.listView);
            itemList.setLayoutManager(new LinearLayoutManager(context));


            builder.setView(dialog)
                    .setOnCancelListener(dialogInterface -> {
                        Metrics.event("cancel", 0);
                        cancel.onClick(dialogInterface, 0);
                    });

            builder.setView(dialog)
                    .setNegativeButton(getString(R.string.bt_close), (dialogInterface, i) -> {
                        Metrics.event("cancel", 0);
                        cancel.onClick(dialogInterface, i);
                    });

            // A separate page metric is recorded for channels and for videos; any other element
            // type records no page.
            if ( element instanceof Channel ){
                Metrics.page("select_packet_channel", element.getId());
            }
            if ( element instanceof Video ){
                Metrics.page("select_packet_video", element.getId());
            }

            final androidx.appcompat.app.AlertDialog alert = builder.create();
            // Because it is set after create(), this is the cancel listener in effect, so a
            // back-key cancel records Metrics.backPage(0).
            alert.setOnCancelListener(dialog1 -> Metrics.backPage(0)
            );
            DialogTools.setAlertDialog(alert);

            alert.show();
            // The Close button gets the initial focus; it is null-checked because getButton
            // returns null if no negative button exists.
            final Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE  );
            if ( button != null )
                button.requestFocus();

            if (alert.getWindow() != null) {
                // Fixed 900 by 550 units scaled through GlobalVar.scaleVal.
                alert.getWindow().setLayout(GlobalVar.scaleVal(900), GlobalVar.scaleVal(550));
            }

            ApiViewAdapter.onSelectItem onSelectItem = (view, points, actions) -> {
                if (actions == FocusType.click) {
                    if (selectItem != null) {
                        // For QuickPackets, the event name is "select_packet" followed by the
                        // packet ids, and the price is logged in hundredths, rounded. For example,
                        // a totalPrice of 4.99 is logged as 499.
                        if ( points instanceof QuickPackets ) {
                            QuickPackets item = (QuickPackets) points;
                            Metrics.event("select_packet" + item.getIds(), Math.round(100*item.totalPrice));

                        }
                        selectItem.onClick(alert, (int) points.getId());
                    }
                }
            };

            // For an empty list, the initial selection id is 0 and the last flag is false;
            // otherwise the first packet's id is preselected and the flag is true.
            ApiViewAdapter adapter = new ApiViewAdapter(list, onSelectItem, PacketHolder.class, list.length == 0 ? 0 : list[0].getId(), 0 != list.length);
            itemList.setAdapter(adapter);

            Drawable dr = DialogTools.context.getResources().getDrawable(R.drawable.settings_menu);
            // mutate() gives this drawable its own state, so giving it to the Close button below
            // does not change other views that use the same resource.
            dr.mutate();

            Button v2 = alert.findViewById(android.R.id.button2);
            if ( v2!= null ) {
                v2.setBackgroundResource(R.drawable.settings_menu);

                // получим контейнер кнопок
                LinearLayout parLL = (LinearLayout) v2.getParent();
                // Centres the bar's contents and hides its second child, leaving the Close button
                // alone in the middle.
                parLL.setGravity(Gravity.CENTER_HORIZONTAL);
                parLL.getChildAt(1).setVisibility(View.GONE);
            }

            // Starts at 30 by 50 scaled units with 240 units of side margin; the next lines then
            // replace the size with 60 by 60.
            LinearLayout.LayoutParams buttonLL = new LinearLayout.LayoutParams(
                    GlobalVar.scaleVal(30),
                    GlobalVar.scaleVal(50));
            buttonLL.setMargins(GlobalVar.scaleVal(240), GlobalVar.scaleVal(20), GlobalVar.scaleVal(240), GlobalVar.scaleVal(20));
            buttonLL.weight = 1;
            buttonLL.gravity = Gravity.CENTER;

            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(buttonLL);


            alert.getButton(DialogInterface.BUTTON_NEGATIVE).getLayoutParams().height = GlobalVar.scaleVal(60);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).getLayoutParams().width = GlobalVar.scaleVal(60);

            // Uses the mutated drawable, replacing the settings_menu background set on button2
            // above with an independent copy.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackground(dr);


            ColorStateList csl = DialogTools.context.getResources().getColorStateList(R.color.button_24h);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(csl);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusableInTouchMode(true);

            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(CalligraphyManger.getFaceHead());

            if (context instanceof EventsActivity)
                ((EventsActivity) context).alertDialog = alert;

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = alert.getWindow();
                    if (window != null) {
                        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }

                }
            }, 10);
        } catch (RuntimeException | OutOfMemoryError  e) {
            e.printStackTrace();
        }
    }


    /**
     * Вывод диалотого окна с информаицей
     * @param title - заголовок
     * @param description - текст сообщения
     * @param click - функция которая вызываеться после нажатия OK
     * @return - вернет указатель на окно для возможного закрытия
     */
    public static Dialog alert(String title, String description, DialogInterface.OnClickListener click) {
        // Uses the dialog_ok string as the button label; with no activity set, getString returns
        // an empty string, and the private overload then shows nothing because of its own activity
        // check.
        String button = getString(R.string.dialog_ok);
        return alert(title,description, button, click);
    }

    /**
     * Вывод диалотого окна с информаицей
     * @param title - заголовок
     * @param description - текст сообщения
     * @param click - функция которая вызываеться после нажатия OK
     * @return - вернет указатель на окно для возможного закрытия
     */
    public static Dialog alertBig(String title, String description, DialogInterface.OnClickListener click) {
        // Same as alert, but built on the dialog_alert_html layout through the overload below.
        String button = getString(R.string.dialog_ok);
        return alertBig(title,description, button, click);
    }
    /**
     * Вывод диалотого окна с информаицей
     * @param title - заголовок
     * @param description - текст сообщения
     * @param button - заголовок кнопки
     * @param click - функция которая вызываеться после нажатия OK
     * @return - вернет указатель на окно для возможного закрытия
     */
    private static Dialog alert(String title, String description, String button, DialogInterface.OnClickListener click) {
        // Returns null when the activity is missing, finishing or destroyed, or when a
        // RuntimeException occurs. click receives 1 on every dismissal, whether from the button,
        // the back key or dismiss() called on the returned dialog.
        Dialog alert = null;
        try {
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                alert = new AlertDialog(getActivity());
                ((AlertDialog) alert).setData(title, description, button);

                // A dismiss listener covers every way the dialog can close, so click runs exactly
                // once for each shown dialog; it is skipped when click is null.
                alert.setOnDismissListener(dialog ->{
                    if (click != null) {
                        click.onClick(dialog, 1);
                    }
                });
                // Recorded before show so getAlertDialog returns this message box while it is
                // visible.
                DialogTools.setAlertDialog(alert);

                alert.show();
            }
        } catch ( RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return alert;
    }
    /**
     * Вывод диалотого окна с информаицей
     * @param title - заголовок
     * @param description - текст сообщения
     * @param button - заголовок кнопки
     * @param click - функция которая вызываеться после нажатия OK
     * @return - вернет указатель на окно для возможного закрытия
     */
    private static Dialog alertBig(String title, String description, String button, DialogInterface.OnClickListener click) {
        // Identical to alert except that AlertDialog is built with the dialog_alert_html layout.
        // It returns null in the same cases and reports 1 to click on any dismissal.
        Dialog alert = null;
        try {
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                alert = new AlertDialog(getActivity(), R.layout.dialog_alert_html);
                ((AlertDialog) alert).setData(title, description, button);

                alert.setOnDismissListener(dialog ->{
                    if (click != null) {
                        click.onClick(dialog, 1);
                    }
                });
                DialogTools.setAlertDialog(alert);

                alert.show();
            }
        } catch ( RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return alert;
    }



    /**
     * Playback-info card with a switch that starts from the saved "show_playback_info" preference.
     * The OK button records a page back and passes the switch value to response; Back and the back
     * key cancel without calling response, so the preference is not written here.
     */
    public static void showPlaybackInfo(DialogTools.onConfirmCard response) {
        Activity context = getActivity();
        // Shares the selectCard counter, so its event values continue the same sequence as the
        // card dialog.
        Metrics.event("show_playback_info", selectCard++);
        Metrics.pageIndex("playback_info");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
        // Read on every open, so the switch always starts from the stored preference rather than
        // from the previous dialog's choice.
        show_playback_info = GlobalVar.GlobalVars().getPrefBoolean("show_playback_info");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String title = DialogTools.getString(R.string.playback_info_title);
        String message = DialogTools.getString(R.string.playback_info_description);

        if ( inflater == null ) return;

        View card = inflater.inflate(R.layout.card_confirm, null);

        ((TextView) card.findViewById(R.id.title)).setText(title);
        ((TextView) card.findViewById(R.id.description)).setText(message);
        ((TextView) card.findViewById(R.id.check_name)).setText(R.string.playback_info);

        final SwitchMaterial switchView = card.findViewById(R.id.checkbox);
        switchView.setChecked(show_playback_info);

        int[] count = {0};
        // The click handler sits on btCheck rather than on the switch; it flips the field and
        // mirrors it into the switch, keeping both in step.
        card.findViewById(R.id.btCheck).setOnClickListener(v -> {
            Metrics.event("toggle_show_playback_info", count[0]++);

            show_playback_info = !show_playback_info;
            switchView.setChecked(show_playback_info);
            Log.i(TAG, "switchView: " + show_playback_info);
        });



        builder.setView(card)
                .setPositiveButton(getString(R.string.playback_info_ok),  (dlg, i) -> {
                    Metrics.backPage(0);
                    response.confirm(show_playback_info);
                });

        builder.setView(card)
                .setNegativeButton(getString(R.string.bt_back), (dlg, i) -> dlg.cancel());



        final androidx.appcompat.app.AlertDialog alert = builder.create();

        // Shown before getButton and findViewById are used below, since those return null until
        // the dialog view exists.
        alert.show();

        // Set after show, and still in effect for the Back button, whose handler calls cancel.
        alert.setOnCancelListener(dlg -> {
            Metrics.event("cancel", 0);
            Metrics.backPage(0);
        });


        if ( alert.getWindow() != null ) {
            // Same fixed 800 by 380 scaled size as the payment card, which uses the same
            // card_confirm layout.
            alert.getWindow().setLayout(GlobalVar.scaleVal(800), GlobalVar.scaleVal(380));
        }

        Drawable dr = context.getResources().getDrawable(R.drawable.settings_menu);
        dr.mutate();

        View v = alert.findViewById(android.R.id.button1);
        if  ( v != null )
            v.setBackgroundResource(R.drawable.settings_menu);
        v = alert.findViewById(android.R.id.button2);
        if  ( v != null )
            v.setBackgroundResource(R.drawable.settings_menu);

        LinearLayout.LayoutParams buttonLL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLL.setMargins(GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
        // With wrap-content width and weight 1, the two buttons split the leftover row width
        // evenly.
        buttonLL.weight = 1;
        buttonLL.gravity = Gravity.CENTER;


        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(buttonLL);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLL);

        ColorStateList csl = context.getResources().getColorStateList(R.color.button_24h);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(csl);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(csl);


        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);




        // получим контейнер кнопок
        LinearLayout parLL = (LinearLayout) alert.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
        parLL.setGravity(Gravity.CENTER_HORIZONTAL);
        // Hides the bar's second child so the two buttons centre together.
        parLL.getChildAt(1).setVisibility(View.GONE);


        // OK gets the initial focus; this must run after show, when the button exists.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();

        // Unlike selectCard, this dialog posts no delayed translucent-status change; it is only
        // registered on EventsActivity.
        if (getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).alertDialog = alert;
    }

}
