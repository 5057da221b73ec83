/*
 * Binds row-set icons as non-focusable views: the item whose id equals the static selected id
 * shows a highlight background and its "select" image, and every other item shows its plain icon.
 * The selected id starts empty, is filled from the current row set when a view holder is created,
 * and is replaced through setSelectID, which also sends an "update_icon_menu" action. Images come
 * over HTTP through a shared client and are kept in a static bitmap cache keyed by id, with
 * "select" appended for the selected variant; RowSetsPresenter reads and writes the same cache.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.common.tools.GlobalVar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class RowSetsIconPresenter extends Presenter {
    private final static String TAG = RowSetsIconPresenter.class.getSimpleName();

    /**
     * Empty means not yet known; onCreateViewHolder fills it from the current row set if there is
     * one.
     */
    protected static String selectID = "";

    public static final AsyncHttpClient client = new AsyncHttpClient();
    public static final HashMap<String, Bitmap> cacheImage = new HashMap<String, Bitmap>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_row_sets_icon, parent, false);
        // Looked up only while still empty, so an id set through setSelectID is not overwritten
        // here.
        if(selectID.isEmpty()) {
            RowSets rs = RowSets.getCurrentRowSet();
            if(rs!=null) {
                selectID = rs.getStringId();
                Log.i(TAG,"selectID: "+selectID);
            }
        }
        return new ViewHolder(view);
    }

    /**
     * Changing the id does not rebind views by itself; the "update_icon_menu" action with value 1
     * goes out through GlobalVar so listeners can refresh.
     */
    public static void setSelectID(String selectID) {
        RowSetsIconPresenter.selectID = selectID;
        GlobalVar.GlobalVars().action("update_icon_menu",1);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        RowSets.RowSetsIcon ri = (RowSets.RowSetsIcon) o;
        View view = viewHolder.view;
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);

        ImageView mImageView = (ImageView) view.findViewById(R.id.icon);
        ImageView mImageViewSelect = (ImageView) view.findViewById(R.id.icon_select);

        // Exactly one image is visible: with selectID "5", the item with id "5" shows bg and
        // icon_select and hides icon, while every other item does the reverse. Both images are
        // still loaded.
        boolean isSelect = ri.getStringId().equals(selectID);
        ((FrameLayout)view.findViewById(R.id.bg)).setVisibility(isSelect ? View.VISIBLE : View.GONE );
        mImageView.setVisibility(isSelect  ? View.GONE : View.VISIBLE );
        mImageViewSelect.setVisibility(!isSelect  ? View.GONE : View.VISIBLE );
        imageLoad(mImageView, ri.getStringId(),ri.getImage());

        imageLoad(mImageViewSelect, ri.getStringId()+"select",ri.getImageSelect());

        FrameLayout selectView = (FrameLayout) view.findViewById(R.id.select);

        Log.i(TAG,">>RowSetsIconPresenter: "+selectID+" state:"+isSelect);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * Cache first: a hit sets the bitmap at once; a miss with a URL clears the view and requests
     * the image as image/png; a null or empty URL just clears it. The tag is set first so the
     * callback can tell whether the view was rebound.
     */
    protected void imageLoad(ImageView mImageView, final String key, final String sImg) {

        mImageView.setTag(key);
        Bitmap bitmap = cacheImage.get(key);
        if(bitmap==null) {
            if (sImg != null && !sImg.isEmpty()) {
                mImageView.setImageBitmap(null);

                client.get(mImageView.getContext(), sImg, null, "image/png", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] imageData) {
                        Log.i(TAG,"key: "+key+" url: "+sImg);
                        Bitmap mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        // Cached even if the view has moved on, so the next bind for this key is a
                        // hit.
                        cacheImage.put(key, mBitmap);
                        // A recycled view now tagged with another key keeps its new image.
                        if (key.equals(mImageView.getTag()))
                            mImageView.setImageBitmap(mBitmap);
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
