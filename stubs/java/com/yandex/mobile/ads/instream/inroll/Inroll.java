// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad service no registry here serves:
// an ad break inside the content. The stand-in delivers no ads: preparing or playing the break
// reports an error to its listener, as the service does when it has no ad to give.
package com.yandex.mobile.ads.instream.inroll;

import com.yandex.mobile.ads.instream.InstreamAdBreakEventListener;
import com.yandex.mobile.ads.instream.player.ad.InstreamAdPlayer;
import com.yandex.mobile.ads.instream.player.ad.InstreamAdView;
import com.yandex.mobile.ads.video.playback.VideoAdPlaybackListener;

public class Inroll {
    private static final String NO_AD = "no ad available";

    private InstreamAdBreakEventListener listener;
    // No ad ever plays, so nothing is told to it.
    private VideoAdPlaybackListener videoAdPlaybackListener;

    public void setListener(InstreamAdBreakEventListener listener) {
        this.listener = listener;
    }

    public void setVideoAdPlaybackListener(VideoAdPlaybackListener listener) {
        this.videoAdPlaybackListener = listener;
    }

    public void prepare(InstreamAdPlayer player) {
        if (listener != null)
            listener.onInstreamAdBreakError(NO_AD);
    }

    public void play(InstreamAdView view) {
        if (listener != null)
            listener.onInstreamAdBreakError(NO_AD);
    }
}
