/*
 * Plays a VAST ad with ExoPlayer's IMA extension over a placeholder clip and reports the ad's
 * progress to the web page. MainActivity starts it with the extras contentUrl, vastUrl, playMuted
 * and timeoutMillis. onCreate builds the player, arms a no-ad timeout, creates the ads loader and
 * then the media source that needs it, leaving playback paused and the view invisible. The IMA
 * event listener starts playback and shows the view when content pause is requested, and each ad
 * milestone is passed to page functions through MainActivity's static bridge. The activity ends on
 * timeout with result code 2, when the media ends, or on back.
 */
package com.dorbevia.omnomofficial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static java.util.logging.Logger.getAnonymousLogger;

public class PlayerActivity extends Activity {
    protected static SimpleExoPlayer player;
    /**
     * Static so MainActivity can call isPlayingAd without an instance; it is set to STARTED on
     * CONTENT_PAUSE_REQUESTED, overwritten by LOADED, ALL_ADS_COMPLETED or SKIPPED, and cleared by
     * releasePlayer.
     */
    protected static AdEventType playerState;
    /**
     * A single thread only waits out the timeout; the check itself is posted through handler.
     */
    private ScheduledExecutorService noAdTimeoutProtectionExecutor = ThreadUtils.generateScheduledExecutorService(1);
    protected SimpleExoPlayer exoPlayer;
    ScheduledFuture<?> noAdTimeoutProtectionFuture;
    Handler handler;
    private PlayerView playerView;
    private ImaAdsLoader adsLoader;
    private AdsManager adsManager;
    private AdEventListener adEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().getDecorView().setSystemUiVisibility(MainActivity.getFullScreenUiOptions());
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.player_view);

        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        player = exoPlayer;
        // Bound to the player's application looper, so the timeout check touches the player and
        // the activity on that thread rather than on the executor's thread.
        handler = new Handler(player.getApplicationLooper());
        final Intent intent = getIntent();
        // 5500 ms applies only when the extra is missing; MainActivity always sets it.
        long timeoutMillis = intent.getIntExtra("timeoutMillis", 5500);
        // Armed before any ad is requested, so the countdown includes the ad's loading time.
        setNoAdTimeoutProtection(timeoutMillis);
        playerView.setPlayer(exoPlayer);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setControllerAutoShow(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerView.setControllerHideDuringAds(true);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setVisibility(View.INVISIBLE);
        exoPlayer.addListener(new PlayerEventListener(this));

        initAdsLoader();
        prepareAndPlayContent(false);
    }

    private void setNoAdTimeoutProtection(final long timeoutMillis) {
        noAdTimeoutProtectionFuture = noAdTimeoutProtectionExecutor.schedule(() -> handler.post(() -> {
            boolean noAdFound = false;
            // If the activity is already finishing or destroyed, noAdFound stays false and only
            // "Ad timeout : NO" is logged.
            if (!isFinishing() && !isDestroyed()) {
                noAdFound = !(exoPlayer != null && exoPlayer.isPlayingAd());
            }
            if (noAdFound) {
                getAnonymousLogger().warning("No ads found after " + timeoutMillis + " ms");
                destroyAdsManagerIfNeeded();
                // The launching intent is reused as the result, so MainActivity gets the original
                // extras plus the reason; for example, with timeoutMillis 3000 and no ad playing
                // at 3 s, it receives code 2 and the reason timeout.
                final Intent result = getIntent();
                result.putExtra("reason", "timeout");
                setResult(2, result);
                finish();
            } else {
                getAnonymousLogger().warning("Ad timeout : NO");
            }
        }), timeoutMillis, TimeUnit.MILLISECONDS);
        ThreadUtils.addSafeShutdownHandling(noAdTimeoutProtectionExecutor, noAdTimeoutProtectionFuture);
    }

    private void prepareAndPlayContent(final boolean playWhenReady) {
        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        final Intent intent = getIntent();
        Uri videoUrl = Uri.parse(intent.getStringExtra("contentUrl"));
        ProgressiveMediaSource videoSource = mediaSourceFactory.createMediaSource(new MediaItem.Builder().setUri(videoUrl).build());
        final String vastUrl = intent.getStringExtra("vastUrl");
        // vastUrl serves both as the ad tag location and as the ads id; adsLoader must already
        // exist here, which is why initAdsLoader runs first in onCreate.
        AdsMediaSource adsMediaSource = new AdsMediaSource(videoSource, new DataSpec(Uri.parse(vastUrl)), vastUrl, mediaSourceFactory, adsLoader, playerView);
        exoPlayer.setMediaSource(adsMediaSource);
        exoPlayer.prepare();
        // Volume 0 mutes the player without pausing it; by default sound is on.
        if (intent.getBooleanExtra("playMuted", false)) {
            exoPlayer.setVolume(0);
        }
        // Called with false, so nothing plays until CONTENT_PAUSE_REQUESTED calls play().
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    private void initAdsLoader() {
        final Intent intent = getIntent();
        final String vastUrl = intent.getStringExtra("vastUrl");
        adsLoader = new ImaAdsLoader(this, Uri.parse(vastUrl));
        adsLoader.setPlayer(exoPlayer);

        adsLoader.requestAds(playerView.getAdViewGroup());
        if (adsLoader.getAdsLoader() != null) {
            // The manager from each load goes to onAdsManagerLoaded; when the SDK loader is null,
            // no listener is added and only the warning is logged.
            adsLoader.getAdsLoader().addAdsLoadedListener((adsManagerLoadedEvent) -> onAdsManagerLoaded(adsManagerLoadedEvent));
        } else {
            getAnonymousLogger().warning("adsLoader.getAdsLoader() is NULL (ads have not been requested)");
        }
    }

    private void onAdsManagerLoaded(final AdsManagerLoadedEvent event) {
        getAnonymousLogger().info("onAdsManagerLoaded : " + event.toString());
        adsManager = event.getAdsManager();
        addAdEventListener(adsManager);
        // Listeners are attached before init and start, so no early event is missed.
        loadAds(adsManager);
    }

    protected void loadAds(AdsManager adsManager) {
        try {
            adsManager.init();
            adsManager.start();
        } catch (Exception e) {
            // A failure is only logged; if no ad then plays, the timeout finishes the activity.
            getAnonymousLogger().warning("AdsManager could not be started");
        }
    }

    @SuppressWarnings({"IfCanBeSwitch", "DuplicatedCode"})
    protected void addAdEventListener(final AdsManager adsManager) {
        adEventListener = (event) -> {
            final AdEventType type = event.getType();
            if (AdEventType.LOADED.equals(type)) {
                getAnonymousLogger().info("AdsManager : LOADED");
                onAdLoaded(event);
            } else if (AdEventType.CONTENT_PAUSE_REQUESTED.equals(type)) {
                getAnonymousLogger().info("AdsManager : CONTENT_PAUSE_REQUESTED");
                getJsToJavaBridge().setSwitchingToJs(false);
                // Once releasePlayer has run, exoPlayer is null, so the ad is neither announced
                // nor started.
                if (exoPlayer != null) {
                    evalJsPlayer("onAdStart()");
                    // Setting STARTED here is what makes isPlayingAd true; that stops the timeout
                    // from finishing the activity and lets MainActivity.stopPlayingAd act.
                    playerState = AdEventType.STARTED;
                    // The view has stayed invisible since onCreate, so nothing of the player shows
                    // before an ad.
                    playerView.setVisibility(View.VISIBLE);
                    exoPlayer.play();
                }
            } else if (AdEventType.STARTED.equals(type)) {
                getAnonymousLogger().info("AdsManager : STARTED");
            } else if (AdEventType.COMPLETED.equals(type)) {
                getAnonymousLogger().info("AdsManager : COMPLETED");
            } else if (AdEventType.CONTENT_RESUME_REQUESTED.equals(type)) {
                getAnonymousLogger().info("AdsManager : CONTENT_RESUME_REQUESTED");
            } else if (AdEventType.ALL_ADS_COMPLETED.equals(type)) {
                getAnonymousLogger().info("AdsManager : ALL_ADS_COMPLETED");
                playerState = type;
                evalJsPlayer("onAdEnded()");
                destroyAdsManagerIfNeeded();
            } else if (AdEventType.SKIPPED.equals(type)) {
                getAnonymousLogger().info("AdsManager : SKIPPED");
                playerState = type;
                evalJsPlayer("onAdSkipped()");
            } else if (AdEventType.CLICKED.equals(type)) {
                getAnonymousLogger().info("AdsManager : CLICKED");
                evalJsPlayer("onAdClicked()");
            }
        };
        adsManager.addAdEventListener(adEventListener);
        adsManager.addAdErrorListener(adErrorEvent -> {
            getJsToJavaBridge().setSwitchingToJs(false);
            final AdError adError = adErrorEvent.getError();
            final String adErrorType = adError.getErrorType().name();
            final String adErrorMsg = adError.getMessage();
            final int adErrorCode = adError.getErrorCode().getErrorNumber();
            getAnonymousLogger().severe(adErrorType + " error : " + adErrorMsg + " (code : " + adErrorCode + ")");
            // Code 402 is handled as the end of the ad: the page gets onAdEnded and both the
            // player and the manager are released; any other code reports its message through
            // onAdError and leaves them running.
            if (adErrorCode == 402) {
                evalJsPlayer("onAdEnded()");
                releasePlayer();
                destroyAdsManagerIfNeeded();
            } else {
                // escapeJs keeps the message inside the double quotes; for example, bad "x"
                // becomes onAdError("bad \"x\"").
                evalJsPlayer("onAdError(\"" + escapeJs(adErrorMsg) + "\")");
            }
        });
    }

    private void onAdLoaded(final AdEvent event) {
        playerState = event.getType();
        final Ad ad = event.getAd();
        if (!ad.isLinear()) {
            getAnonymousLogger().warning("Non linear ad");
        }
        // The cast drops any fraction, so 15.9 becomes 15.
        final int duration = (int) ad.getDuration();
        final String advName = ad.getAdvertiserName() == null ? "null" : ("'" + escapeJs(ad.getAdvertiserName()) + "'");
        final String title = ad.getTitle() == null ? "null" : ("'" + escapeJs(ad.getTitle()) + "'");
        final String dealId = ad.getDealId() == null ? "null" : ("'" + escapeJs(ad.getDealId()) + "'");
        final String creativeAdId = ad.getCreativeAdId() == null ? "null" : ("'" + escapeJs(ad.getCreativeAdId()) + "'");
        // Passed as one double-quoted string whose pairs use single quotes, with missing fields as
        // bare null; for example, with only the title Sale it is
        // "{'advName':null,'title':'Sale','dealId':null,'creativeAdId':null}".
        final String adInfo = "\"{'advName':" + advName + ",'title':" + title + ",'dealId':" + dealId + ",'creativeAdId':" + creativeAdId + "}\"";
        evalJsPlayer(
                "onAdLoaded(" + duration + "," + ad.isLinear() + "," + ad.isSkippable() + "," + adInfo + ")"
        );
    }

    // Escapes a value placed inside a double-quoted JavaScript string literal
    private static String escapeJs(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    protected static boolean isPlayingAd() {
        // True only from CONTENT_PAUSE_REQUESTED until the next state change or release; an ad
        // that is loaded but not yet started gives false.
        return AdEventType.STARTED.equals(playerState);
    }

    private void destroyAdsManagerIfNeeded() {
        // adsManager is nulled after destroy, so the several callers (timeout, ALL_ADS_COMPLETED,
        // error 402, back) can run in any order and only the first one destroys it.
        if (adsLoader != null && adsManager != null) {
            getAnonymousLogger().info("Destroying AdsManager...");
            adsManager.removeAdEventListener(adEventListener);
            adsManager.destroy();
            adsManager = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Up to API 23 the player is released on pause, and from API 24 only on stop, since from
        // then on a paused activity can still be visible in multi-window.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        adsLoader.release();
        super.onDestroy();
    }

    protected void releasePlayer() {
        // The loader and the view are detached before the release; exoPlayer is then nulled, so a
        // second call only detaches them again.
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        if (exoPlayer != null) {
            exoPlayer.release();
            playerState = null;
            exoPlayer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getAnonymousLogger().info("ORIENTATION_LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getAnonymousLogger().info("ORIENTATION_PORTRAIT");
        }
    }

    @Override
    public void onBackPressed() {
        getJsToJavaBridge().returnFromVideoPage();
        destroyAdsManagerIfNeeded();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        getAnonymousLogger().info("Key down event : " + event.toString());
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // Back is left to onBackPressed through super; every other key is also sent to the
            // page.
            getJsToJavaBridge().sendKeyToJs(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getAnonymousLogger().info("Touch event : " + event.toString());
        // Touches outside an ad are sent to the page as the INFO key; during an ad they are not
        // forwarded.
        if (!isPlayingAd()) {
            getJsToJavaBridge().sendKeyToJs(KeyEvent.KEYCODE_INFO);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        getAnonymousLogger().info("onUserLeaveHint : PlayerActivity");
        getJsToJavaBridge().returnFromVideoPage();
        super.onUserLeaveHint();
    }

    protected JavaScriptToJavaPlayerBridge getJsToJavaBridge() {
        // Set by MainActivity.prepareWebView, so this activity needs MainActivity to have been
        // created in the same process.
        return MainActivity.jsToJavaBridge;
    }

    protected void evalJsPlayer(final String jsCode) {
        getJsToJavaBridge().evalJsPlayer(jsCode);
    }
}
