/*
 * Shows a full-screen notice about the user's debt with actions to pay, be reminded later or
 * close. setDebt must be called before the first show, because onCreate reads debt to pick one of
 * four pages: guest, zero time, zero sum or next payment. Each page fills the title and
 * description and passes an action list to action(), whose click handler starts payment, schedules
 * a reminder alarm or cancels. Payment goes through run(), which may first ask for a parental
 * code, and ends in runSettings() opening the settings screen with a page number and price.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.service.AutoStartReceiver;
import ag.system.ActivityManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import es.dmoral.toasty.Toasty;

public class DebtDialog extends EventDialog {
    final private static String TAG = DebtDialog.class.getSimpleName();
    /**
     * Taken from the handler at construction and used only as the context for the wrong-code toast
     * in run().
     */
    private final Activity eventsActivity;
    /**
     * Null until setDebt; if still null when onCreate runs, no page text or action list is built.
     */
    private Users.Debt debt;

    private ListVertical listVertical;
    /**
     * Created by the first call to action(); actions() reuses it by swapping data, which keeps the
     * original click handler.
     */
    private ApiViewAdapter<?> mApiViewAdapter;



    public void setDebt(Users.Debt dept) {
        this.debt = dept;
    }

    public DebtDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
        eventsActivity = activity.getActivity();
    }

    /**
     * Metrics page key: it stays "debt" when no debt is set and is replaced in onCreate by the
     * chosen page. Click events are reported only while Metrics still has this page as current.
     */
    String page_name = "debt";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_dept);
        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        listVertical = (ListVertical) findViewById(R.id.listView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        listVertical.setLayoutManager(mLayoutManager);

        // Order matters: a guest always gets the guest page, zero time is checked before zero sum
        // (so time 0 with sum 0 shows the empty page), and only non-zero time and sum reach
        // debtNext.
        if (debt!=null) {
            if (Users.isGuest()) {
                page_name = "debt_guest";
                debtGuest();
            }
            else if (debt.time == 0) {
                page_name = "debt_empty";
                debtEmpty();
            }else if (debt.sum == 0) {
                page_name = "debt_promo";
                debtPromo();
            }else {
                page_name = "debt_next_pay";
                debtNext();
            }
        }
        Metrics.pageIndex(page_name);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void debtGuest() {
        Partner partner = Partner.getActive();
        TextView text = findViewById(R.id.title);
        text.setText(getContext().getResources().getString(R.string.dept_guest_title, partner.period.timeString()));
        Spanned sp = Html.fromHtml(getContext().getResources().getString(R.string.dept_guest_description));
        TextView description = ((TextView) findViewById(R.id.description));
        description.setText(sp);

        // Guest actions come from their own array, yet the click handler still reads id 0 as pay,
        // 1 as remind and the last as close.
        action(ag.a24h.api.models.system.Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_guest)));
    }

    private void debtPromo() {
        TextView text = findViewById(R.id.title);
        text.setText(getContext().getResources().getString(R.string.dept_promo_title));
        Log.i(TAG, "time:" + debt.time/3600 * 1000);
        String h;
        // debt.time is treated as milliseconds. Under 36 whole hours it is shown in rounded hours,
        // otherwise in rounded days: 7,200,000 gives 2 hours, and 172,800,000 (48 h) gives
        // 172,800,000 / 86,400,000 = 2 days.
        if (debt.time/3600000 < 36)
            h =  GlobalVar.decline(Math.round((float) debt.time / (float)(3600000L)), "hour");
        else
            h =  GlobalVar.decline(Math.round((float) debt.time / (float)(3600000 * 24)), "days");

        // Below one hour the text switches to minutes: 1,800,000 first yields round(0.5) = 1 hour
        // above, then becomes 1,800,000 × 60 / 3,600,000 = 30 minutes.
        if (((float) debt.time / (float)3600000) < 1)
            h = GlobalVar.decline(Math.round( (float)(debt.time * 60) / (float)(3600000 )), "min4");

        Spanned sp = Html.fromHtml(getContext().getResources().getString(R.string.dept_promo_description, h));
        TextView description = ((TextView) findViewById(R.id.description));
        description.setText(sp);

        // The promo page reuses the empty page's action array.
        action(ag.a24h.api.models.system.Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }

    private void debtEmpty() {
        TextView text = findViewById(R.id.title);
        text.setText(getContext().getResources().getString(R.string.dept_empty_title));
        Spanned sp = Html.fromHtml(getContext().getResources().getString(R.string.dept_empty_description));
        TextView description = ((TextView) findViewById(R.id.description));
        description.setText(sp);

        action(ag.a24h.api.models.system.Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }

    private void debtNext() {
        Log.i(TAG, "time:" + debt.time + " h:" + (debt.time / 3600) * 1000);
        String h;
        // Same hour, day and minute formatting as debtPromo.
        if (debt.time/3600000 < 36)
            h =  GlobalVar.decline(Math.round((float) debt.time / (float)(3600000L)), "hour");
        else
            h =  GlobalVar.decline(Math.round((float) debt.time / (float)(3600000 * 24)), "days");

        if (((float) debt.time / (float)3600000) < 1)
            h = GlobalVar.decline(Math.round( (float)(debt.time * 60) / (float)(3600000 )), "min4");


        final TextView text = findViewById(R.id.title);
        text.setText(getContext().getResources().getString(R.string.dept_title));
        // A fractional sum is rounded up, so 99.4 becomes 100. The rounded value is
        // written back into debt, so runSettings later passes it as the price.
        if (Math.round(debt.sum) != debt.sum)
            debt.sum = Math.round(Math.ceil(debt.sum));
        String r = GlobalVar.decline(Math.round(debt.sum), "rub");
        Spanned sp = Html.fromHtml(getContext().getResources().getString(R.string.dept_description, h, r));

        TextView description = ((TextView) findViewById(R.id.description));
        description.setText(sp);

        actions(r);
    }


    /**
     * Takes the notification_action labels and replaces item 0 with the submit text formatted with
     * the sum, so the pay button shows the rounded amount.
     */
    private void actions(String sum) {
        String[] items = getContext().getResources().getStringArray(R.array.notification_action);
        items[0] = getContext().getResources().getString(R.string.dept_submit, sum);

        Name[] list = Name.fromStrings(items);
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(list);
        } else {
            action(list);
        }
    }

    /**
     * The click handler treats item ids as positions: the last id closes, id 1 schedules a
     * reminder and closes, and id 0 starts payment. Focus changes other than clicks are ignored.
     * The first item becomes the initial selection, so list must not be empty.
     */
    private void action(JObject[] list) {
        mApiViewAdapter = new ApiViewAdapter<>(list,
                (View v, JObject mObject, FocusType focusType) -> {
                    if (focusType != FocusType.click) return;

                    if (mObject.getId() == list.length - 1) {
                        if (page_name.equals(Metrics.getCurrentPage()))
                            Metrics.event("cancel");
                        cancel();
                    }

                    if (mObject.getId() == 1) {
                        if (page_name.equals(Metrics.getCurrentPage()))
                            Metrics.event("remind");
                        remind();
                        // cancel rather than dismiss, so isCancel reports true afterwards.
                        cancel();
                    }

                    if (mObject.getId() == 0) {
                        if (page_name.equals(Metrics.getCurrentPage()))
                            Metrics.event("run");
                        run();
                    }

                },
                SelectHolder.class,
                list[0].getId(), true);

        listVertical.setAdapter(mApiViewAdapter);

    }

    /**
     * Schedules a one-shot wake-up alarm that broadcasts DEBT to AutoStartReceiver after
     * remind_min minutes; for example, 30 gives 30 × 60 × 1000 = 1,800,000 ms from now. The fixed
     * data URI and request code 0 make repeated calls match the same PendingIntent, so
     * AlarmManager replaces the earlier alarm instead of adding a second one. Nothing is scheduled
     * when no activity is current.
     */
    protected void remind() {
        int period = getContext().getResources().getInteger(R.integer.remind_min);
        Intent intent = new Intent(WinTools.getContext(), AutoStartReceiver.class);
        intent.setAction("DEBT");
        intent.setData(Uri.parse("content://" + WinTools.getContext().getPackageName() + "/debt/0"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period * 60 * 1000, pendingIntent);
        }

    }

    /**
     * Guests only close the dialog. When both parental-control preferences are on, a code prompt
     * comes before runSettings and this dialog stays open; otherwise settings open at once and the
     * dialog closes.
     */
    private void run() {
        if (Users.isGuest()){
            runGuest();
            dismiss();
            return;
        }

        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            NumbersDialog.run(this.getActivity(), getContext().getResources().getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String value) {
                    // A mismatch with the stored parental code reports an error, adds a toast when
                    // an activity is held, and returns false.
                    final boolean result = value.equals(Users.user.parental_code);
                    if (!result) {
                        GlobalVar.GlobalVars().error(new Message(getContext().getResources().getString(R.string.settings_password_error)), 4);
                        if (eventsActivity != null)
                            Toasty.error(eventsActivity, getContext().getResources().getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }

                @Override
                public void onHide() {
                    runSettings();
                }
            });

            // Cancelling the alert dialog held by DialogTools shows this debt dialog again.
            DialogTools.getAlertDialog().setOnCancelListener(dialog -> show());
        }
        else {
            runSettings();
            dismiss();
        }
    }

    /**
     * debt is non-null here, because the action list that leads to run exists only when debt was
     * set. Non-zero time and sum open page 3 with the price (sum 100 gives page 3 and price 100);
     * otherwise page 2 opens with no price. Request code 102 routes the result to the current
     * activity.
     */
    private void runSettings() {
        Intent intent = new Intent(getContext(), ActivityManager.settingsActivity);
        intent.putExtra("page", debt.time != 0 && debt.sum != 0 ? 3 : 2);
        if (debt.time != 0 && debt.sum != 0)
            intent.putExtra("price", debt.sum);

        Activity activity = WinTools.CurrentActivity();
        if (activity != null)
            activity.startActivityForResult(intent, 102);

    }

    private void runGuest() {

    }
}
