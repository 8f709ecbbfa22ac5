// Stand-in for the IMA SDK's AdsManager (an ad service that needs its maker's servers; see README):
// it tells its listeners the events of one ad, which the player that plays it reports.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    private final Ad ad;
    private final Runnable playAd;
    private final List<AdEvent.AdEventListener> adEventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new CopyOnWriteArrayList<>();

    /** playAd hands the ad to the player. */
    public AdsManager(Ad ad, Runnable playAd) {
        this.ad = ad;
        this.playAd = playAd;
    }

    public void init() {
    }

    public void start() {
        onAdEvent(AdEventType.LOADED);
        playAd.run();
        onAdEvent(AdEventType.CONTENT_PAUSE_REQUESTED);
    }

    public void destroy() {
        adEventListeners.clear();
        adErrorListeners.clear();
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void onAdEvent(AdEventType type) {
        for (AdEvent.AdEventListener listener : adEventListeners) {
            listener.onAdEvent(new AdEvent(type, ad));
        }
    }

    public void onAdError(AdError error) {
        for (AdErrorEvent.AdErrorListener listener : adErrorListeners) {
            listener.onAdError(new AdErrorEvent(error));
        }
    }
}
