// Stand-in for the IMA SDK's AdEvent (an ad service that needs its maker's servers; see README).
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    /** SKIPPED and CLICKED come from a skip button and a click-through, which the stand-in does not show. */
    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, COMPLETED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED, SKIPPED, CLICKED
    }

    private final AdEventType type;
    private final Ad ad;

    public AdEvent(AdEventType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }
}
