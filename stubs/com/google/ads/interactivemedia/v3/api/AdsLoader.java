// Stand-in for the IMA SDK's AdsLoader (an ad service that needs its maker's servers; see README).
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<>();

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    /** Tells each listener that the ads manager for the requested ads is loaded. */
    public void onAdsManagerLoaded(AdsManager adsManager) {
        for (AdsLoadedListener listener : adsLoadedListeners) {
            listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(adsManager));
        }
    }
}
