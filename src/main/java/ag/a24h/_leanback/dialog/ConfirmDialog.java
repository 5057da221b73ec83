/*
 * A configurable confirmation dialog. Callers set texts, colors, backgrounds, an icon and
 * visibility flags through setters, and onCreate applies them to the layout in `res`; the maps,
 * flags, width and icon only take effect if set before onCreate runs, since only onCreate reads
 * them. The Ok button runs onClickListener, which by default just dismisses. Cancel and Close go
 * through cancel(), which sets isCancel so that dismiss() reports onCancel rather than onAccept to
 * the ConfirmAction. Button focus sends Metrics events only while the current page still equals
 * the page captured in onCreate. onEvent shows purchase progress text and closes the dialog on
 * payment results.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ConfirmDialog extends EventDialog {
    private static final String TAG = ConfirmDialog.class.getSimpleName();
    protected Button buttonOk;
    protected Button buttonCancel;
    protected Button buttonClose;
    protected LinearLayout loadingSpinner;
    private ImageScale icon;
    public void setIcon(ImageScale icon) {
        this.icon = icon;
    }
    protected FrameLayout dialog;
    protected TextView process;
    protected int width = 0;

    /**
     * Keys are view ids in the inflated layout and values are the texts set into them in onCreate;
     * each id must exist there and be a TextView, because the result of findViewById is cast and
     * used without a check.
     */
    protected HashMap<Integer, String> maps = new HashMap<>();
    /**
     * The default Ok action only dismisses; isCancel stays false, so confirmAction receives
     * onAccept.
     */
    protected View.OnClickListener onClickListener = view -> {
        dismiss();
    };
    protected HashMap<Integer, Integer> colorMaps = new HashMap<>();
    protected HashMap<Integer, Drawable> drawableMaps = new HashMap<>();
    protected boolean actionSelect = false;
    protected boolean showButtons = true;
    protected boolean showOk = false;
    protected boolean showError = false;
    protected boolean showErrorTitle = false;
    protected boolean showButtonCancel = true;
    /**
     * Layout inflated by onCreate; a subclass replaces it in its constructor, before the dialog is
     * created.
     */
    protected int res = R.layout.dialog_v3_confirm;
    /**
     * Set only by the close button, so getCancelClick tells a close-button press apart from other
     * cancels, such as the auto-close when buttons are hidden.
     */
    protected boolean cancelClick = false;
    protected boolean fullScreen = false;

    public ConfirmDialog(EventsHandler handler) {
        super(handler, R.style.main_menu_dialog);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    protected BaseDialog.ConfirmAction confirmAction;
    public void setConfirmAction(BaseDialog.ConfirmAction confirmAction) {
        this.confirmAction = confirmAction;
    }

    public void setMaps(HashMap<Integer, String> maps) {
        this.maps = maps;
    }

    public ConfirmDialog setColorMaps(HashMap<Integer, Integer> colorMaps) {
        this.colorMaps = colorMaps;
        return this;
    }

    public ConfirmDialog setDrawableMaps(HashMap<Integer, Drawable> drawableMaps) {
        this.drawableMaps = drawableMaps;
        return this;
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public ConfirmDialog setActionSelect(boolean actionSelect) {
        this.actionSelect = actionSelect;
        return this;
    }

    public ConfirmDialog setShowOk(boolean showOk) {
        this.showOk = showOk;
        return this;
    }

    public ConfirmDialog setShowError(boolean showError) {
        this.showError = showError;
        return this;
    }
    public ConfirmDialog setShowErrorTitle(boolean showErrorTitle) {
        this.showErrorTitle = showErrorTitle;
        return this;
    }

    public ConfirmDialog setShowButtonCancel(boolean showButtonCancel) {
        this.showButtonCancel = showButtonCancel;
        return this;
    }

    public FrameLayout getDialog() {
        return dialog;
    }

    public boolean getCancelClick() {
        return cancelClick;
    }
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(res);

        loadingSpinner = findViewById(R.id.loader);
        dialog = findViewById(R.id.dialog);
        process = findViewById(R.id.process);
        initWindow();

        // Width is given in unscaled units and converted with GlobalVar.scaleVal; the default 0
        // keeps the layout's own width.
        if (dialog != null && this.width != 0)
            dialog.getLayoutParams().width = GlobalVar.scaleVal(this.width);

        FrameLayout scrim = findViewById(R.id.scrim);
        // In full-screen mode the content is fixed to a scaled width of 720, and the scrim becomes
        // fully opaque with the base background color instead of its drawable.
        if (fullScreen) {
            findViewById(R.id.content).getLayoutParams().width = GlobalVar.scaleVal(720);

            scrim.setAlpha(1);
            scrim.setBackground(null);
            scrim.setBackgroundColor(WinTools.getContext().getResources().getColor(R.color.background_base));
        }

        for (Map.Entry<Integer, String> entry : this.maps.entrySet()) {
            ((TextView) findViewById(entry.getKey())).setText(entry.getValue());
        }
        for (Map.Entry<Integer, Drawable> entry : this.drawableMaps.entrySet()) {
            findViewById(entry.getKey()).setBackground(entry.getValue());
        }
        for (Map.Entry<Integer, Integer> entry : this.colorMaps.entrySet()) {
            ((TextView) findViewById(entry.getKey())).setTextColor(entry.getValue());
        }
        // Captured once and shared by the focus listeners below, so focus changes stop producing
        // events once another page becomes current.
        String page = Metrics.getCurrentPage();
        if (findViewById(R.id.buttons) != null)
            findViewById(R.id.buttons).setVisibility(this.showButtons ? View.VISIBLE : View.GONE);
        // Without buttons the dialog closes by itself: the fade-out starts after 1 s and lasts 1
        // s, then cancel runs at 2 s, so confirmAction gets onCancel.
        if (!showButtons) {
            new Handler().postDelayed(() -> findViewById(R.id.main_view_window).animate().alpha(0).setDuration(1000).start(),1000);
            new Handler().postDelayed(ConfirmDialog.this::cancel,2000);
        }

        buttonClose = findViewById(R.id.button_close);
        if (buttonClose != null) {
            if (!showButtonCancel)
                buttonClose.setVisibility(View.GONE);
            buttonClose.setOnClickListener(view -> {
                cancelClick = true;
                cancel();
            });
            buttonClose.setOnFocusChangeListener((view, b) -> {
                if (b && page.equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_cancel");
                }
            });
        }

        buttonOk = findViewById(R.id.button_ok);

        buttonCancel = findViewById(R.id.button_cancel);
        // actionSelect marks Ok as selected already at creation; show() does the same again when
        // it gives Ok focus.
        if (this.actionSelect)
            buttonOk.setSelected(true);

        if (buttonCancel != null) {
            buttonCancel.setVisibility(showButtonCancel?View.VISIBLE:View.GONE);
            buttonCancel.setOnClickListener(view -> {
                cancel();
            });
            buttonCancel.setOnFocusChangeListener((view, b) -> {
                if (b && page.equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_cancel");
                }
            });
        }
        if (buttonOk != null) {
            // Ok only forwards to onClickListener; a replacement listener has to call dismiss
            // itself, since dismiss is where confirmAction is notified.
            buttonOk.setOnClickListener(view -> {
                this.onClickListener.onClick(view);
            });
            buttonOk.setOnFocusChangeListener((view, b) -> {
                if (b && page.equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_ok");
            });
        }
        // The icon URL is requested for size 32; an empty URL leaves the error image as the layout
        // defines it. Otherwise the image is sized from the icon's scaled TV dimensions and
        // stretched with FIT_XY.
        if (this.icon != null) {
            String url = this.icon.getUrl(32);
            Log.i(TAG, "url: " + url);
            if (!url.isEmpty()) {
                ImageView imageView = findViewById(R.id.error);

                imageView.getLayoutParams().width = GlobalVar.scaleVal(this.icon.tvWidthPT);
                imageView.getLayoutParams().height = GlobalVar.scaleVal(this.icon.tvHeightPT);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setVisibility(View.VISIBLE);

                Picasso.get()
                        .load(url)
                        .into(imageView);
            }

        }

        // showError reveals the error image and colors the title; showErrorTitle below only colors
        // the title.
        if (showError) {
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title)).setTextColor(getContext().getResources().getColor(R.color.error));
        }

        if (showErrorTitle) {
            ((TextView)findViewById(R.id.title)).setTextColor(getContext().getResources().getColor(R.color.error));
        }

        // This runs after the text maps are applied, so a title set through maps keeps the title
        // visible. With an empty title, the title is hidden and the description gets a scaled
        // bottom margin of 40 instead.
        if (((TextView)findViewById(R.id.title)).getText().equals("")) {
            Log.i(TAG,"nw hide");
            findViewById(R.id.title).setVisibility(View.GONE);
            ((LinearLayout.LayoutParams)findViewById(R.id.description).getLayoutParams()).setMargins(0,0,0, GlobalVar.scaleVal(40));
        }

        if (showOk)
            findViewById(R.id.ok).setVisibility(View.VISIBLE);

     }


    @Override
    public void hide() {
        // Only fades the dialog frame to transparent over 500 ms; the window itself is not hidden.
        this.dialog.animate().setDuration(500).alpha(0).start();
    }
    /**
     * Swaps the dialog frame for the spinner: the frame fades out while the spinner fades in from
     * alpha 0 to 1. The close button is shown with the close label, and after 100 ms it takes
     * focus so the user can still leave.
     */
    public void loader() {
        this.dialog.animate().setDuration(500).alpha(0).start();
        this.loadingSpinner.setAlpha(0);
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.loadingSpinner.animate().setDuration(500).alpha(1).start();
        if (buttonClose != null) {
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setText(R.string.bt_close);
        }
        new Handler().postDelayed(() -> {
            buttonClose.requestFocus();
        },100);
    }

    public void loaderHide() {
        this.loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Set by cancel() before super.cancel(); Android's Dialog.cancel also dismisses, so dismiss()
     * then sees it and reports onCancel.
     */
    boolean isCancel = false;
    @Override
    public void cancel() {
        isCancel = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // confirmAction is told only after the window is dismissed, so a dismiss that does not
        // come from cancel() counts as acceptance.
        super.dismiss();
        Log.i(TAG,"dismiss:"+isCancel);
        if (confirmAction != null) {
            if (isCancel)
                confirmAction.onCancel();
            else
                confirmAction.onAccept();
        }
    }
    @Override
    protected void onEvent(String key, long index, Intent intent) {
        super.onEvent(key, index, intent);
        // transaction_info carries a serialized TransactionInfo whose status text is shown in the
        // process view. Both payment results close the dialog through dismiss, which reports
        // onAccept unless cancel ran earlier.
        switch (key) {
            case "transaction_info":
                PurchaseOffer.TransactionInfo info = (PurchaseOffer.TransactionInfo) intent.getSerializableExtra("obj");
                if (info != null) {
                    process.setText(info.statusDescription);
                }
                break;
            case "payment_success":
            case "payment_error":
                dismiss();
                break;

        }
    }

    @Override
    public void show() {
        // On first show, super.show() runs onCreate, so buttonOk is found by the time it is
        // focused and marked selected here.
        super.show();
        if (buttonOk != null) {
            buttonOk.requestFocus();
            buttonOk.setSelected(true);
        }
    }



    public void showDialog() {
        show();
    }

}
