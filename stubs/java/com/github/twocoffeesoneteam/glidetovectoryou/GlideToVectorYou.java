// Stand-in for the GlideToVectorYou library (com.github.twocoffeesoneteam:glidetovectoryou is not served
// by any registry): hands the image load on to Glide, which is on the class path. No SVG decoder is
// registered here, so images Glide cannot decode end in onLoadFailed.
package com.github.twocoffeesoneteam.glidetovectoryou;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class GlideToVectorYou {

    private Context context;
    private GlideToVectorYouListener listener;

    private GlideToVectorYou() {
    }

    public static GlideToVectorYou init() {
        return new GlideToVectorYou();
    }

    public GlideToVectorYou with(Context context) {
        this.context = context;
        return this;
    }

    public GlideToVectorYou withListener(GlideToVectorYouListener listener) {
        this.listener = listener;
        return this;
    }

    /** A Glide request for the context given in with(), reporting to the listener if one is set. */
    public RequestBuilder<Drawable> getRequestBuilder() {
        RequestBuilder<Drawable> builder = Glide.with(context).asDrawable();
        if (listener == null)
            return builder;
        final GlideToVectorYouListener l = listener;
        return builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                l.onLoadFailed();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                l.onResourceReady();
                // false lets Glide put the image into the view
                return false;
            }
        });
    }

    public void load(Uri uri, ImageView imageView) {
        getRequestBuilder().load(uri).into(imageView);
    }
}
