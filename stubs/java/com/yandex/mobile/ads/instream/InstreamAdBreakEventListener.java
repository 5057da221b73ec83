// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad service no registry here serves:
// told what becomes of an ad break.
package com.yandex.mobile.ads.instream;

public abstract class InstreamAdBreakEventListener {

    public abstract void onInstreamAdBreakPrepared();

    public abstract void onInstreamAdBreakStarted();

    public abstract void onInstreamAdBreakCompleted();

    public abstract void onInstreamAdBreakError(String errorMessage);
}
