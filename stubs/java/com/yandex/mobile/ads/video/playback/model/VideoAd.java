// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad service no registry here serves:
// one video ad of an ad break.
package com.yandex.mobile.ads.video.playback.model;

public interface VideoAd {
    MediaFile getMediaFile();

    /** Extra information the ad carries, or null. */
    String getInfo();
}
