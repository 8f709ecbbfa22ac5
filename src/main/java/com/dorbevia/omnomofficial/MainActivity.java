/*
 * Hosts the web app full screen in a WebView and plays video ads for it in PlayerActivity.
 * onCreate builds the page URL from string resources. prepareWebView configures the WebView,
 * registers the JavaScript bridge under the name JSInterface and loads the page, and then the
 * storage permission is checked. requestAdInTheBackground starts PlayerActivity for a result with
 * a fresh request code, stopPlayingAd finishes that activity through the same code, and
 * onActivityResult logs why it ended. The bridge lives in a static field so that PlayerActivity
 * can call back into the page through it.
 */
package com.dorbevia.omnomofficial;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import static java.util.logging.Logger.getAnonymousLogger;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so PlayerActivity can reach it as MainActivity.jsToJavaBridge; it is replaced each
     * time prepareWebView runs and stays null until this activity has been created.
     */
    protected static JavaScriptToJavaPlayerBridge jsToJavaBridge;
    private Intent intent;
    /**
     * Incremented before each request, so the first ad request uses code 2 and the next uses 3;
     * stopPlayingAd relies on it still holding the code of the latest PlayerActivity.
     */
    protected int activityReqCodeCounter = 1;
    protected WebView webView;
    protected Boolean FIRE_TV_DEVICE = null;
    protected String GAID = null;
    protected Boolean LMT_ENABLED = null;
    protected boolean webViewFullyLoaded = false;
    /**
     * The chosen constant's name is what PlayerActivity receives in the adAction extra.
     */
    public enum PlayerIntentActions {START_AD, REQUEST_AD}

    protected void requestAdInTheBackground(final String vastUrl, final boolean playMuted, final int timeoutMillis) {
        intent = buildPlayerIntent(PlayerIntentActions.REQUEST_AD, vastUrl, playMuted, timeoutMillis);
        // Started for a result so that finishActivity can later close this PlayerActivity by its
        // code and onActivityResult receives its result code.
        startActivityForResult(intent, ++activityReqCodeCounter);
    }

    protected Intent buildBasicPlayerIntent(final PlayerIntentActions action) {
        final Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("adAction", action.name());
        return intent;
    }

    protected Intent buildPlayerIntent(
            final PlayerIntentActions action,
            final String vastUrl,
            final boolean playMuted, final int timeoutMillis
    ) {
        final Intent intent = this.buildBasicPlayerIntent(action);
        getAnonymousLogger().info("VAST : " + vastUrl);
        // PlayerActivity always gets this fixed clip as content and plays the ads from vastUrl
        // over it.
        intent.putExtra("contentUrl", "https://cdn.media-host.example/v4/prod/android/blank.mp4");
        intent.putExtra("vastUrl", vastUrl);
        intent.putExtra("playMuted", playMuted);
        // PlayerActivity reads this as an int and gives up with result code 2 if no ad is playing
        // once the time has elapsed.
        intent.putExtra("timeoutMillis", timeoutMillis);
        return intent;
    }

    protected void stopPlayingAd(final String reason) {
        getAnonymousLogger().warning("Requesting to stop ad (source : " + reason + ")");
        // isPlayingAd reads PlayerActivity's static state, which is STARTED only after the ad SDK
        // has asked to pause content, so an ad that is still loading is not stopped here.
        if  (!PlayerActivity.isPlayingAd()) {
            getAnonymousLogger().warning("Cancelled request to stop ad (since not playing an ad)");
        } else {
            // Closes only the activity started with the latest request code.
            finishActivity(activityReqCodeCounter);
        }
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, final Intent intentData) {
        super.onActivityResult(reqCode, resultCode, intentData);
        try {
            getAnonymousLogger().info("onActivityResult ReqCode : " + reqCode + "  ;  ResultCode : " + resultCode);
            // PlayerActivity returns code 2 with the reason "timeout" when no ad started in time;
            // other codes are only logged.
            if (resultCode == 2 && intentData != null) {
                String reason = intentData.getStringExtra("reason");
                getAnonymousLogger().info("onActivityResult Reason : " + reason);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Rotation is an index from 0 to 3 counted in quarter turns, so an index of 3 is logged as
        // 270 deg.
        final int screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        super.onConfigurationChanged(newConfig);
        getAnonymousLogger().info("Rotation : " + (screenRotation * 90) + " deg" + "  ;  new : " + (newConfig.orientation));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat);
        super.onCreate(savedInstanceState);
        // A different set of flags is applied again each time the window regains focus, in
        // onWindowFocusChanged.
        getWindow().getDecorView().setSystemUiVisibility(getFullScreenUiOptions());
        setContentView(R.layout.activity_main);
        try {
            getSupportActionBar().hide();
        } catch (Exception ignored) {
        }
        String webAppUrl = getApplicationContext().getResources().getString(R.string.app_url);
        try {
            final String appRev = getApplicationContext().getResources().getString(R.string.app_revision_param);
            // Appended with '&', so app_url must already carry a query string; an empty revision
            // adds nothing, and a missing resource throws and is only logged.
            if (appRev.length() > 0) webAppUrl += "&rev=" + appRev;
        } catch (Exception e) {
            getAnonymousLogger().warning("Missing rev query param : specific app resources will be computed from server rather than from the CDN");
        }
        prepareWebView(webAppUrl);
        // Called after the page has started loading; the user's answer arrives in
        // onRequestPermissionsResult.
        PermissionsHandler.checkAndHandlePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getString(R.string.write_external_storage_rationale), PermissionsHandler.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @SuppressWarnings("unused")
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void prepareWebView(String webAppUrl) {
        final WebView wv = findViewById(R.id.wv);
        webView = wv;
        wv.setBackgroundColor(Color.TRANSPARENT);
        prepareWebSettings(wv);
        String userAgent = wv.getSettings().getUserAgentString();
        // Must run after webView is assigned above, because isAmazonFireTvDevice reads the user
        // agent through getWebView().
        FIRE_TV_DEVICE = isAmazonFireTvDevice();
        if (FIRE_TV_DEVICE) {
            getAnonymousLogger().info("Amazon FireTV detected : " + userAgent);
        } else {
            getAnonymousLogger().info("User agent : " + userAgent);
        }
        // Page scripts see this object as window.JSInterface; storing it in the static field here
        // is what makes the bridge visible to PlayerActivity.
        wv.addJavascriptInterface(jsToJavaBridge = new JavaScriptToJavaPlayerBridge(this), "JSInterface");
        WebView.setWebContentsDebuggingEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                getAnonymousLogger().info("WebViewClient.onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Same-origin links are loaded into this WebView explicitly, and true is returned
                // in both cases, so the WebView never loads a request on its own through this
                // callback.
                if (!openedOutsideTheWebApp(request.getUrl())) view.loadUrl(request.getUrl().toString());
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Older callback: returning false lets the WebView load a same-origin URL itself,
                // while true means the link was handed to another app.
                return openedOutsideTheWebApp(Uri.parse(url));
            }
        });
        wv.setWebChromeClient(new WebChromeClientCustomPoster());
        wv.loadUrl(webAppUrl);
    }

    // The WebView holds the JSInterface bridge: only the web app's own origin loads in it, other links open in the browser
    private boolean openedOutsideTheWebApp(final Uri url) {
        // Scheme and authority must match exactly, and the authority includes any port, so a link
        // to the same host on a different port counts as outside.
        final Uri webApp = Uri.parse(getString(R.string.app_url));
        if (webApp.getScheme().equals(url.getScheme()) && webApp.getEncodedAuthority().equals(url.getEncodedAuthority())) {
            return false;
        }
        try {
            // Outside links go to whatever app handles ACTION_VIEW; if none exists, only a warning
            // is logged and true is still returned, so nothing loads.
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            getAnonymousLogger().warning("No app to open " + url);
        }
        return true;
    }

    protected boolean isAmazonFireTvDevice() {
        final String userAgent = getWebView().getSettings().getUserAgentString();
        // A null user agent counts as no match.
        return userAgent != null && userAgent.contains("AFT");
    }

    protected void prepareWebSettings(final WebView wv) {
        final WebSettings webSettings = wv.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
            webSettings.setSafeBrowsingEnabled(false);
        }
        // JavaScript is needed for the page, for the JSInterface bridge and for evaluateJavascript
        // calls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Lets the page start media without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the whole process, PlayerActivity included, whenever this activity stops, so the
        // next launch starts again from onCreate.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed() {
        // The page decides what back does; super is never called, so the back key alone does not
        // close this activity.
        getWebView().evaluateJavascript("backPressed()", null);
    }

    @Override
    protected void onUserLeaveHint() {
        getAnonymousLogger().info("onUserLeaveHint : MainActivity");
        // Tells the page through the bridge when the user leaves the app, for example by pressing
        // Home.
        getJsToJavaBridge().returnFromVideoPage();
        super.onUserLeaveHint();
    }

    protected WebView getWebView() {
        return webView;
    }

    protected JavaScriptToJavaPlayerBridge getJsToJavaBridge() {
        return jsToJavaBridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go straight to PermissionsHandler, which only logs them.
        PermissionsHandler.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Shared with PlayerActivity so that both windows start in sticky immersive mode.
     */
    protected static int getFullScreenUiOptions() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    protected void makeFullScreen() {
    }

    /**
     * Supplies the WebView's default video poster: a 10x10 ARGB_8888 bitmap that is created here
     * and never drawn on.
     */
    private static class WebChromeClientCustomPoster extends WebChromeClient {
        @SuppressWarnings("deprecation")
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }
}
