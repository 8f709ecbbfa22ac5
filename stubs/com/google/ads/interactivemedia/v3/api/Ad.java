// Stand-in for the IMA SDK's Ad (an ad service that needs its maker's servers; see README): the first linear ad of a VAST document.
package com.google.ads.interactivemedia.v3.api;

public class Ad {
    private final double duration;
    private final String title;
    private final String advertiserName;
    private final String creativeAdId;
    private final boolean skippable;

    public Ad(double duration, String title, String advertiserName, String creativeAdId, boolean skippable) {
        this.duration = duration;
        this.title = title;
        this.advertiserName = advertiserName;
        this.creativeAdId = creativeAdId;
        this.skippable = skippable;
    }

    /** In seconds. */
    public double getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    /** VAST has no deal id. */
    public String getDealId() {
        return null;
    }

    public String getCreativeAdId() {
        return creativeAdId;
    }

    public boolean isSkippable() {
        return skippable;
    }

    /** Only linear ads are read. */
    public boolean isLinear() {
        return true;
    }
}
