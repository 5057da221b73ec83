/*
 * Full-screen dialog used for two prompts: a connection error with retry, Wi-Fi settings and exit
 * actions, and an app update or reinstall notice. showConnectError and needUpdate each call show
 * first, which runs onCreate on the first show so the views exist, and then fill in text and build
 * the action list. Both list builders share one adapter: whichever runs first creates it with its
 * click handler, and later calls only replace the data. Page changes and clicks are reported to
 * Metrics, and dismiss also steps Metrics back a page.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.models.JObject;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

public class NetworkConnectionErrorDialog extends EventDialog {

    private VerticalList listVertical;
    /**
     * Shared by list and updateList and built at most once per dialog.
     */
    private ApiViewAdapter<?> mApiViewAdapter;


    public NetworkConnectionErrorDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            setContentView(R.layout.dialog_network_connection_error);

            if (getWindow() != null) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }

            listVertical = (VerticalList) findViewById(R.id.listView);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

            listVertical.setLayoutManager(mLayoutManager);
            
            // Assumes the handler is an Activity; any failure while building the view is logged
            // and the dialog is dismissed.
            Spanned sp = Html.fromHtml(((Activity) activity).getString( R.string.network_error_connection));
            TextView description = ((TextView) findViewById(R.id.description));
            description.setText(sp);
        }
        catch (RuntimeException | OutOfMemoryError | ClassCircularityError e){
            dismiss();
            e.printStackTrace();
        }

    }

    /**
     * The click handler treats item ids as positions: the last exits the app, id 1 opens Wi-Fi
     * settings and leaves the dialog open, and id 0 asks the activity to recheck the network and
     * closes. Focus changes are reported as focus events.
     */
    private void list(){
        Name[] list = Name.fromStrings(getContext().getResources().getStringArray(R.array.network_error_action));
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(list);
            // With an existing adapter, only the data changes: the first click handler stays, and
            // the alert dismissal and focus request below are skipped.
            return;
        } else {
            mApiViewAdapter = new ApiViewAdapter<>(list,
                    (View v, JObject mObject, FocusType focusType) -> {

                        if (focusType != FocusType.click) {
                            Metrics.event("focus", mObject.getId());
                            return;
                        }

                        if (mObject.getId() == list.length - 1) {
                            Metrics.event("click", mObject.getId());
                            dismiss();
                            // finish activity
                            ((Activity) activity).setResult(ActivityResult.exit_app.index());
                            ((Activity)activity).finish();
                        }

                        if (mObject.getId() == 1)
                            showNetwork();

                        if (mObject.getId() == 0) {
                            action("recheck_network", 0);
                            dismiss();
                        }

                    },
                    SelectHolder.class,
                    list[0].getId(), true);

            if (listVertical != null)
                listVertical.setAdapter(mApiViewAdapter);
        }

        try {
            // Closes any alert dialog WinTools is still showing; IllegalArgumentException from
            // that dismiss is only logged.
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing())
                WinTools.getAlertDialog().dismiss();
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }


        if (listVertical != null)
            listVertical.requestFocus();
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Every dismiss, including those triggered by actions, steps Metrics back one page.
        Metrics.backPage(0L);
    }

    /**
     * Records network_error as the page, then opens the system Wi-Fi settings; any failure, such
     * as no activity handling that screen, is logged and ignored.
     */
    private void showNetwork(){
        try {
            keyError = "network_error";
            Metrics.pageIndex("network_error");
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            ((Activity)activity).startActivityForResult(intent, 0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Metrics page key last set by showConnectError or showNetwork.
     */
    private String keyError = "";
    
    public void showConnectError() {

        // Skips the page report when connect_error is already current, so a repeated error does
        // not log a second visit.
        if (!"connect_error".equals(Metrics.getCurrentPage())) {
            keyError = "connect_error";
            Metrics.pageIndex("connect_error");
        }

        // show must come before list and the view lookups, since the content view is set in
        // onCreate on the first show.
        show();

        list();

        Spanned sp = Html.fromHtml(((Activity) activity).getString( R.string.auth_error_connection));
        if (findViewById(R.id.description) != null ) {
            TextView description = ((TextView)findViewById(R.id.description));
            description.setText(sp);
        }
        if (findViewById(R.id.name) != null ) {
            ((TextView)findViewById(R.id.name)).setText(((Activity) activity).getString(R.string.auth_error_connection_title));
            // Only when the title view exists does cancelling the dialog, for example with back,
            // also trigger a network recheck.
            setOnCancelListener(dialog -> action("recheck_network", 0));
        }
    }
    
    
    public void needUpdate(int count, SelectCallback callback) {
        needUpdate("need_update", count, callback);
    }

    /**
     * count is compared with the ver resource: above it, the update texts and actions appear; at
     * or below it, the reinstall ones do. With ver 120, count 125 offers an update and count 120 a
     * reinstall.
     */
    public void needUpdate(String pageName, int count, SelectCallback callback) {
        Metrics.pageIndex(pageName);
        show();
        ((TextView)findViewById(R.id.name)).
                setText(((Activity) activity).getString(R.string.app_update_title));
        boolean market;
        if ( Vendor.isWildRed() || !((Activity) activity).getResources().getBoolean(R.bool.market_exist) )
            market = false;
        else {
            market = true;
            try {
                String appPackageName = WinTools.getContext().getPackageName();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                List<ResolveInfo> list = WinTools.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() == 0) {
                    market = false;
                }
            } catch (ActivityNotFoundException | NullPointerException e) {
                e.printStackTrace();
                market = false;
            }
        }

        // Each message string receives count and ver as format arguments.
        Spanned description = Html.fromHtml(((Activity) activity).getString( market ? R.string.app_update_message2 : R.string.app_update_no_market, count, ((Activity) activity).getResources().getInteger(R.integer.ver)));
        Spanned description2 = description;
        if (count <= ((Activity) activity).getResources().getInteger(R.integer.ver))
            description2 = Html.fromHtml(((Activity) activity).getString( market ? R.string.app_reinstall_message2 : R.string.app_reinstall_no_market, count, ((Activity) activity).getResources().getInteger(R.integer.ver)));
        
        ((TextView)findViewById(R.id.description)).setText(description2);

        updateList(count, callback, market);
    }

    private void updateList(int count, SelectCallback callback, boolean market){

        Name[] list = Name.fromStrings(((Activity) activity).getResources().getInteger(R.integer.ver) >= count ?
                getContext().getResources().getStringArray(
                        market ? R.array.reinstall_action  : R.array.reinstal_action_no_market) :
                getContext().getResources().getStringArray(
                        market ? R.array.update_action : R.array.update_action_no_market));
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(list);
            return;
        } else {
            mApiViewAdapter = new ApiViewAdapter<>(list,
                    (View v, JObject mObject, FocusType focusType) -> {
                        if (focusType != FocusType.click) {
                            Metrics.event("focus", mObject.getId());
                            return;
                        }

                        // The last item cancels without a click metric. Every other id goes to
                        // callback, so callback must be non-null whenever those items can be
                        // clicked.
                        if (mObject.getId() == list.length - 1)
                            cancel();
                        else {
                            Metrics.event("click", mObject.getId());
                            callback.action(mObject.getId());
                        }

                    },
                    SelectHolder.class,
                    list[0].getId(), true);
            listVertical.setAdapter(mApiViewAdapter);
        }

        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing())
                WinTools.getAlertDialog().dismiss();
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }

        listVertical.requestFocus();
    }

    /**
     * Receives the id of the chosen update action; it is not called for the last, cancelling item.
     */
    public interface SelectCallback{
        public void action(long id);
    }

}
