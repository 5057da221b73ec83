/*
 * Binds row-set entries as focusable items with a title and an icon pair; focus shows the selected
 * icon, a full background and a different text color and typeface. Gaining focus also passes the
 * item's id, kept in the view tag, to RowSetsIconPresenter.setSelectID, so the icon column follows
 * the focused row. A separate bg_select frame marks the row set whose id equals the current row
 * set id. Images load the same way as in RowSetsIconPresenter and share its static cache, though
 * through this class's own HTTP client.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.system.CalligraphyManger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class RowSetsPresenter extends Presenter {
    private final static String TAG = "ag.a24h._leanback.dialog.presenter."+RowSetsPresenter.class.getSimpleName();

    public static final AsyncHttpClient client = new AsyncHttpClient();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_row_sets, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Applies one focus state to every part of the item; it runs from the focus listener and again
     * at bind, so a recycled view starts out matching its actual focus.
     */
    private void focus(boolean hasFocus, View view) {
        FrameLayout bgl = (FrameLayout) view.findViewById(R.id.bg_full);
        ImageView mImageViewSelect = (ImageView) view.findViewById(R.id.icon_select);
        ImageView mImageView = (ImageView) view.findViewById(R.id.icon);
        TextView  name = (TextView) view.findViewById(R.id.name);

        bgl.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        mImageViewSelect.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        mImageView.setVisibility(hasFocus  ? View.GONE : View.VISIBLE);
        int textColor = view.getContext().getResources().getColor(hasFocus ? R.color.background_base : R.color.dialog_title_color);
        name.setTextColor(textColor);
        name.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());

        // Only gaining focus updates the selection; losing it keeps the last id, so the icon
        // column stays on the last focused row.
        if(hasFocus) RowSetsIconPresenter.setSelectID((String)view.getTag());
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        RowSets ri = (RowSets) o;
        View view = viewHolder.view;
        // focus() reads this tag when the event fires, so a rebound view reports its new id; the
        // image views carry their own tags from imageLoad.
        view.setTag(ri.getStringId());

        view.setOnFocusChangeListener((v, hasFocus) -> {
            focus(hasFocus, view);
        });

        ImageView mImageView = (ImageView) view.findViewById(R.id.icon);
        ImageView mImageViewSelect = (ImageView) view.findViewById(R.id.icon_select);
        TextView  name = (TextView) view.findViewById(R.id.name);
        imageLoad(mImageView, ri.getStringId(),ri.getImage());
        imageLoad(mImageViewSelect, ri.getStringId()+"select",ri.getImageSelect());

        name.setText(ri.title);

        focus(viewHolder.view.isFocused(), viewHolder.view);

        FrameLayout fr = (FrameLayout) view.findViewById(R.id.bg_select);

        // Independent of focus: with a current id of 7, only the row whose getId() is 7 shows
        // bg_select.
        long iid = RowSets.getCurrentRowSetID();
        fr.setVisibility( (ri.getId() == iid)?View.VISIBLE:View.GONE );
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * Keys follow RowSetsIconPresenter's scheme, id and id plus "select", so a bitmap cached under
     * a key by either presenter is reused by both, whichever URL fetched it.
     */
    protected void imageLoad(ImageView mImageView, final String key, final String sImg) {

        mImageView.setTag(key);
        Bitmap bitmap = RowSetsIconPresenter.cacheImage.get(key);
        if(bitmap==null) {
            if (sImg != null && !sImg.isEmpty()) {
                mImageView.setImageBitmap(null);
                client.get(mImageView.getContext(), sImg, null, "image/png", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] imageData) {
                        Log.i(TAG,"key: "+key+" url: "+sImg);
                        Bitmap mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        RowSetsIconPresenter.cacheImage.put(key, mBitmap);
                        // Skipped when the view was rebound to another key before the response
                        // arrived.
                        if (key.equals(mImageView.getTag())) mImageView.setImageBitmap(mBitmap);
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] imageData, Throwable error) {
                    }

                });
            } else
                mImageView.setImageBitmap(null);
        } else
            mImageView.setImageBitmap(bitmap);
    }
}
