// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad service no registry here serves:
// the app's player that would show the ads of an ad break. The stand-in has no ads to show, so it
// calls nothing on it.
package com.yandex.mobile.ads.instream.player.ad;

public interface InstreamAdPlayer {
}
