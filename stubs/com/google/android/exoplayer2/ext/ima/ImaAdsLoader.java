// Stand-in for ExoPlayer's IMA extension, which is served at no version (see README): it reads the VAST
// document at the ad tag, hands its first linear ad to ExoPlayer as a preroll and reports how the ad plays.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class ImaAdsLoader implements AdsLoader, Player.EventListener {
    private static final String TAG = "ImaAdsLoader";
    private final Handler mainHandler;
    private final Uri adTagUri;
    private com.google.ads.interactivemedia.v3.api.AdsLoader adsLoader;
    private AdsManager adsManager;
    private Player player;
    private EventListener eventListener;
    private AdPlaybackState adPlaybackState;
    private boolean adStarted;

    public ImaAdsLoader(Context context, Uri adTagUri) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.adTagUri = adTagUri;
    }

    /** Null until the ads are requested. */
    public com.google.ads.interactivemedia.v3.api.AdsLoader getAdsLoader() {
        return adsLoader;
    }

    /** Reads the VAST document off the main thread; its first linear ad is then loaded into an AdsManager. */
    public void requestAds(ViewGroup adViewGroup) {
        // Only the first Linear element is read, from a plain URL stream, as one preroll; the IMA
        // SDK also follows VAST wrappers and ad pods, which this stub does not.
        final com.google.ads.interactivemedia.v3.api.AdsLoader loader = adsLoader = new com.google.ads.interactivemedia.v3.api.AdsLoader();
        new Thread(() -> {
            try (InputStream in = new URL(adTagUri.toString()).openStream()) {
                final NodeList linears = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Linear");
                if (linears.getLength() == 0) {
                    throw new IOException("No linear ad");
                }
                final Element linear = (Element) linears.item(0);
                final Element creative = (Element) linear.getParentNode();
                Node inLine = creative;
                while (!"InLine".equals(inLine.getNodeName())) {
                    inLine = inLine.getParentNode();
                }
                final Ad ad = new Ad(seconds(text(linear, "Duration")), text((Element) inLine, "AdTitle"),
                        text((Element) inLine, "Advertiser"), creative.hasAttribute("adId") ? creative.getAttribute("adId") : null,
                        linear.hasAttribute("skipoffset"));
                final Uri mediaUri = Uri.parse(text(linear, "MediaFile"));
                mainHandler.post(() -> {
                    adsManager = new AdsManager(ad, () -> updateAdPlaybackState(
                            new AdPlaybackState(adTagUri, 0).withAdCount(0, 1).withAdUri(0, 0, mediaUri)));
                    loader.onAdsManagerLoaded(adsManager);
                });
            } catch (Exception e) {
                // A failed read is only logged here: no AdsManager is made and nothing reaches the
                // event listener, whereas the IMA extension reports an ad load error so content
                // can play.
                Log.w(TAG, "No ad read from " + adTagUri, e);
            }
        }).start();
    }

    private static String text(Element parent, String tag) {
        final NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** VAST durations are HH:MM:SS or HH:MM:SS.mmm. */
    private static double seconds(String duration) {
        final String[] parts = duration.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }

    private void updateAdPlaybackState(AdPlaybackState state) {
        adPlaybackState = state;
        if (eventListener != null) {
            eventListener.onAdPlaybackState(state);
        }
    }

    @Override
    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        if (player != null) {
            player.addListener(this);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying && player.isPlayingAd() && !adStarted) {
            adStarted = true;
            adsManager.onAdEvent(AdEventType.STARTED);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (adStarted && !player.isPlayingAd()) {
            adStarted = false;
            updateAdPlaybackState(adPlaybackState.withPlayedAd(0, 0));
            adsManager.onAdEvent(AdEventType.COMPLETED);
            adsManager.onAdEvent(AdEventType.CONTENT_RESUME_REQUESTED);
            adsManager.onAdEvent(AdEventType.ALL_ADS_COMPLETED);
        }
    }

    @Override
    public void release() {
        setPlayer(null);
        if (adsManager != null) {
            adsManager.destroy();
        }
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        if (adPlaybackState != null) {
            updateAdPlaybackState(adPlaybackState);
        }
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        updateAdPlaybackState(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
        adsManager.onAdError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MEDIA_LOAD_TIMEOUT,
                "The ad's media failed to load: " + exception.getMessage()));
    }
}
