package ag.a24h._leanback.dialog;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Tells the user about the gift (a promo key) just activated by GiftManager. The task's resource
 * is the gift's message, which may take the end date of the subscription the gift gave; a
 * drawable resource is shown as the gift's picture instead. One button closes it.
 */
public class GiftDialog extends ConfirmDialog {
    private static final String TAG = GiftDialog.class.getSimpleName();

    protected GiftManager.GiftTask giftTask;
    protected DataObject subscription;

    public GiftDialog(EventsHandler handler) {
        super(handler);
        setShowButtonCancel(false);
    }

    public void setGiftTask(GiftManager.GiftTask giftTask) {
        this.giftTask = giftTask;
    }

    /**
     * The subscription the gift gave: a Purchase when the provider sells purchases, a
     * Subscription otherwise, or null.
     */
    public void setSubscription(DataObject subscription) {
        this.subscription = subscription;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        maps.put(R.id.title, "");
        maps.put(R.id.description, "");
        maps.put(R.id.button_ok, getContext().getString(R.string.button_continue));
        super.onCreate(savedInstanceState);

        if (giftTask == null)
            return;
        Log.i(TAG, "gift: " + giftTask.getName());
        Metrics.pageIndex("gift_" + giftTask.getName());

        int res = giftTask.getRes();
        if (res == 0)
            return;
        Resources resources = getContext().getResources();
        try {
            String type = resources.getResourceTypeName(res);
            if ("drawable".equals(type) || "mipmap".equals(type)) {
                ImageView image = findViewById(R.id.ok);
                image.setImageResource(res);
                image.setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.description)).setText(resources.getString(res, endDate()));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The end date of the subscription as "dd MMMM yyyy", or "" without one.
     */
    protected String endDate() {
        Date date = null;
        if (subscription instanceof Purchase && ((Purchase) subscription).getSubscription() != null)
            date = ((Purchase) subscription).getSubscription().endAt;
        // TimeFunc.parse needs the full "yyyy-MM-ddTHH:mm:ss" form.
        if (subscription instanceof Subscription && ((Subscription) subscription).endAt != null
                && ((Subscription) subscription).endAt.length() >= 19)
            date = TimeFunc.parse(((Subscription) subscription).endAt);
        return date == null ? "" : TimeFunc.dayFormatHuman2().format(date);
    }
}
