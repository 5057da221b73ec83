// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad service no registry here serves:
// the media file of a video ad.
package com.yandex.mobile.ads.video.playback.model;

public interface MediaFile {
    String getUrl();
}
