/*
 * Builds the screen, then loads the account's devices and turns each one into a focusable button;
 * a click asks for confirmation and then deletes that device. Control runs onCreate, createView,
 * load, show, then per device confirmDelete and delete, whose success sets the result and
 * finishes. The deleting flag, shared by confirmDelete and delete, keeps a second delete from
 * starting while one is in flight. The main loader is shown by load and hidden in both of its
 * callbacks, so it never stays up after the request returns.
 */
package ag.a24h;

import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Opened when the account has reached its device limit (adding this device answered 400). It lists
 * the account's devices; after one is removed it closes with start_app_device, so the caller
 * registers this device again. Back closes it without a result.
 */
public class DeviceActivity extends EventsActivity {

    protected LinearLayout list;
    /**
     * Set by delete before its request and cleared only when the request fails, because success
     * finishes the activity; while it is true confirmDelete ignores clicks.
     */
    protected boolean deleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("device_limit");
        // The view has to exist before load, because show writes into list, which only createView
        // assigns.
        setContentView(createView());
        load();
    }

    /**
     * Title, explanation and the device buttons, centred on the app background.
     */
    protected View createView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.background_base));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(content, new FrameLayout.LayoutParams(GlobalVar.scaleVal(720),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView title = new TextView(this);
        title.setText(R.string.device_limit_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(32));
        title.setTextColor(getResources().getColor(R.color.dialog_title_color));
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView description = new TextView(this);
        description.setText(R.string.device_limit_description);
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
        description.setTextColor(getResources().getColor(R.color.focusing_label_focus));
        description.setGravity(Gravity.CENTER);
        description.setPadding(0, GlobalVar.scaleVal(16), 0, GlobalVar.scaleVal(32));
        content.addView(description);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The device list gets a fixed scaled height of 400, so a long list scrolls inside it
        // instead of pushing the title and text off the screen.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(400)));
        return root;
    }

    protected void load() {
        action("show_main_loader", 0);
        DeviceList.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] data) {
                action("hide_main_loader", 0);
                // A null answer is treated as an empty array, so show clears the list, adds no
                // buttons and requests no focus.
                show(data == null ? new DeviceList[0] : data);
            }

            @Override
            public void onError(int code, Message message) {
                action("hide_main_loader", 0);
                // On error the list stays empty and the screen stays open; Back closes it without
                // a result.
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    protected void show(DeviceList[] devices) {
        // Clearing first lets a repeated call replace the buttons instead of appending a second
        // set.
        list.removeAllViews();
        for (DeviceList device : devices) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText(deviceName(device));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
            button.setBackgroundResource(R.drawable.settings_menu_action);
            button.setTextColor(getResources().getColor(R.color.focusing_label_focus));
            // The focused button is white, so its text turns dark.
            button.setOnFocusChangeListener((view, hasFocus) -> button.setTextColor(getResources().getColor(
                    hasFocus ? R.color.background_base : R.color.focusing_label_focus)));
            button.setOnClickListener(view -> confirmDelete(device));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(56));
            params.bottomMargin = GlobalVar.scaleVal(8);
            list.addView(button, params);
        }
        // The first device gets focus so remote navigation starts in the list; with no devices
        // nothing is focused.
        if (list.getChildCount() > 0)
            list.getChildAt(0).requestFocus();
    }

    /**
     * The name the user gave the device, else its vendor and model; with the last sign-in date
     * when the server sends one.
     */
    protected String deviceName(DeviceList device) {
        String name = device.name;
        // Vendor and model are joined with a space and trimmed, so vendor X with no model gives
        // "X" and both set give "X Y".
        if (name == null || name.isEmpty())
            name = ((device.vendor == null ? "" : device.vendor + " ") + (device.model == null ? "" : device.model)).trim();
        // With no name, vendor or model the device type is used, and a null type leaves the name
        // empty.
        if (name.isEmpty())
            name = device.deviceType == null ? "" : device.deviceType;
        // Only the first ten characters of loginAt are appended in parentheses; a shorter value is
        // left out entirely.
        if (device.loginAt != null && device.loginAt.length() >= 10)
            name += " (" + device.loginAt.substring(0, 10) + ")";
        return name;
    }

    protected void confirmDelete(DeviceList device) {
        // Clicks are ignored while a delete request is pending.
        if (deleting)
            return;
        Metrics.event("device_delete", device.getId());
        // The device's display name is passed as the format argument of the message text.
        BaseDialog.confirm(getString(R.string.device_delete_title),
                getString(R.string.device_delete_message, deviceName(device)),
                getString(R.string.v3_button_delete),
                getString(R.string.v3_button_cancel),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        delete(device);
                    }

                    // Cancelling leaves the list and the deleting flag unchanged.
                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    protected void delete(DeviceList device) {
        // Set before the request so that another confirmation cannot start a second delete.
        deleting = true;
        device.delete(new DeviceList.loadDevice() {
            @Override
            public void onLoad(DeviceList data) {
                Log.i(TAG, "deleted: " + device.id);
                Metrics.event("device_delete_ok", device.getId());
                // The result is set before finish so that the caller receives start_app_device and
                // registers this device again.
                setResult(ActivityResult.start_app_device.index());
                finish();
            }

            @Override
            public void onError(int code, Message message) {
                // Cleared again so the user can pick another device after the error is shown.
                deleting = false;
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }
}
