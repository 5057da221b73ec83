// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad service no registry here serves:
// the view an ad break is shown in.
package com.yandex.mobile.ads.instream.player.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class InstreamAdView extends FrameLayout {

    public InstreamAdView(Context context) {
        super(context);
    }

    public InstreamAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstreamAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
