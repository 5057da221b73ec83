package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * A promo of the "text" or "image" kind (extra "promo", a Destination): its picture (src) over
 * the whole screen for an image, its title and description for a text. OK or Back closes it.
 */
public class PromoActivity extends EventsActivity {
    private static final String TAG = PromoActivity.class.getSimpleName();

    protected Destination promo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(ActivityResult.none.index());
        promo = (Destination) getIntent().getSerializableExtra("promo");
        if (promo == null) {
            finish();
            return;
        }
        Log.i(TAG, "promo: " + promo.type + " " + promo.getStringId());
        Metrics.page("promo", promo.getId());
        setContentView(createView());
    }

    protected View createView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.background_base));

        if ("image".equals(promo.type) && promo.src != null && !promo.src.isEmpty()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Picasso.get().load(promo.src).into(image);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int bottom = "image".equals(promo.type) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(GlobalVar.scaleVal(720),
                ViewGroup.LayoutParams.WRAP_CONTENT, bottom);
        contentParams.bottomMargin = GlobalVar.scaleVal(48);
        root.addView(content, contentParams);

        if (promo.title != null && !promo.title.isEmpty()) {
            TextView title = new TextView(this);
            title.setText(promo.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(32));
            title.setTextColor(getResources().getColor(R.color.dialog_title_color));
            title.setGravity(Gravity.CENTER);
            content.addView(title);
        }
        if (promo.description != null && !promo.description.isEmpty()) {
            TextView description = new TextView(this);
            description.setText(promo.description);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
            description.setTextColor(getResources().getColor(R.color.focusing_label_focus));
            description.setGravity(Gravity.CENTER);
            description.setPadding(0, GlobalVar.scaleVal(16), 0, 0);
            content.addView(description);
        }

        Button ok = new Button(this);
        ok.setAllCaps(false);
        ok.setText(R.string.dialog_ok);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(20));
        ok.setBackgroundResource(R.drawable.settings_menu_action);
        ok.setTextColor(getResources().getColor(R.color.focusing_label_focus));
        // The focused button is white, so its text turns dark.
        ok.setOnFocusChangeListener((view, hasFocus) -> ok.setTextColor(getResources().getColor(
                hasFocus ? R.color.background_base : R.color.focusing_label_focus)));
        ok.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(GlobalVar.scaleVal(240), GlobalVar.scaleVal(56));
        okParams.topMargin = GlobalVar.scaleVal(32);
        content.addView(ok, okParams);
        ok.requestFocus();
        return root;
    }
}
