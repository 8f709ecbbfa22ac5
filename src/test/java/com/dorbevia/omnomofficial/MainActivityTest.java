/*
 * Robolectric tests of MainActivity as host of the web app. They check that it loads the app URL
 * full screen with a JSInterface bridge, keeps app links in its WebView and sends other links to a
 * browser, and forwards back and leaving to page scripts. They also check that it starts
 * PlayerActivity for a page's ad request, ends it only while an ad plays, and asks for storage
 * permission. java.util.logging messages are gathered in the static LOGGED list, which
 * PlayerActivityTest also reads and clears.
 */
package com.dorbevia.omnomofficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final List<String> LOGGED = new ArrayList<>();
    static final Handler LOG_RECORDER = new Handler() {
        @Override
        public void publish(LogRecord record) {
            LOGGED.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    static {
        // Records pass up to the root logger's handlers by default, so this one handler sees
        // messages from every named logger; the static block runs once, when the class loads.
        Logger.getLogger("").addHandler(LOG_RECORDER);
    }

    /** Records the request codes of the activities it ends, which Robolectric does not. */
    public static class RecordingMainActivity extends MainActivity {
        final List<Integer> finishedRequestCodes = new ArrayList<>();

        @Override
        public void finishActivity(int requestCode) {
            finishedRequestCodes.add(requestCode);
            // Calling through keeps the real finish; the override only adds the record.
            super.finishActivity(requestCode);
        }
    }

    @After
    public void tearDown() {
        LOGGED.clear();
        // playerState is static on PlayerActivity, so the STARTED set by a test would otherwise
        // leak into later tests.
        PlayerActivity.playerState = null;
    }

    private static String lastJs(MainActivity activity) {
        // The shadow keeps only the most recent script, so each check must follow directly after
        // the call it tests.
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startsFullScreenOnTheWebAppWithItsBridge() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.app_url) + "&rev=" + activity.getString(R.string.app_revision_param),
                shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(activity.getWebView()).getJavascriptInterface("JSInterface") instanceof JavaScriptToJavaPlayerBridge);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The default Robolectric device must not be treated as a Fire TV.
        assertFalse(activity.FIRE_TV_DEVICE);
    }

    /**
     * Builds a main-frame GET request with a user gesture for the WebResourceRequest overload of
     * shouldOverrideUrlLoading; the String overload is tested beside it.
     */
    private static WebResourceRequest linkTo(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyTheWebAppLoadsInTheWebViewAndOtherLinksOpenInTheBrowser() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final WebView view = activity.getWebView();
        final WebViewClient client = shadowOf(view).getWebViewClient();
        final String appPage = activity.getString(R.string.app_url) + "&level=2";
        // Drops intents started during setup, so the null check and the two browser intents below
        // belong to this test only.
        shadowOf(activity).clearNextStartedActivities();

        // The request overload takes the app page itself: it returns true, and the view's last
        // loaded URL becomes that page. The String overload returns false, leaving the load to the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, linkTo(appPage)));
        assertFalse(client.shouldOverrideUrlLoading(view, appPage));
        assertEquals(appPage, shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Both overloads return true for an outside link and each starts one ACTION_VIEW intent
        // for it, while the view stays on the app page; the loop reads those two intents in order.
        assertTrue(client.shouldOverrideUrlLoading(view, linkTo("https://outside.example/")));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://outside.example/"));
        assertEquals(appPage, shadowOf(view).getLastLoadedUrl());
        for (int i = 0; i < 2; i++) {
            final Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://outside.example/", browser.getDataString());
        }
    }

    @Test
    public void backAndLeavingReachThePage() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onBackPressed();
        // Back is not handled natively; it is forwarded to the page as backPressed().
        assertEquals("backPressed()", lastJs(controller.get()));

        // userLeaving drives onUserLeaveHint, which tells the page through returnFromVideoPage().
        controller.userLeaving();
        assertEquals("returnFromVideoPage()", lastJs(controller.get()));
    }

    @Test
    public void pageRequestForAnAdStartsThePlayer() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final JavaScriptToJavaPlayerBridge page = (JavaScriptToJavaPlayerBridge) shadowOf(activity.getWebView()).getJavascriptInterface("JSInterface");

        // The test runs on the main thread, so the bridge's runOnUiThread post runs at once and
        // the intent is already started on the next line.
        page.requestAdInTheBackground("file:/ads/vast.xml", true, 3000);

        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The next test expects this request code 2 again, passed to finishActivity.
        assertEquals(2, started.requestCode);
        assertEquals("REQUEST_AD", started.intent.getStringExtra("adAction"));
        assertEquals("file:/ads/vast.xml", started.intent.getStringExtra("vastUrl"));
        assertTrue(started.intent.getBooleanExtra("playMuted", false));
        assertEquals(3000, started.intent.getIntExtra("timeoutMillis", 0));
        // contentUrl is filled in by MainActivity, not by the page; only its .mp4 ending is
        // checked.
        assertTrue(started.intent.getStringExtra("contentUrl").endsWith(".mp4"));
    }

    @Test
    public void pageRequestToStopTheAdEndsThePlayerOnlyWhenAnAdPlays() {
        final RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        final JavaScriptToJavaPlayerBridge page = (JavaScriptToJavaPlayerBridge) shadowOf(activity.getWebView()).getJavascriptInterface("JSInterface");
        page.requestAdInTheBackground("file:/ads/vast.xml", false, 3000);

        // playerState is still null here after tearDown, so the stop is refused and logged, and
        // finishActivity is never called.
        page.stopPlayingAd("page");
        assertTrue(LOGGED.contains("Cancelled request to stop ad (since not playing an ad)"));
        assertTrue(activity.finishedRequestCodes.isEmpty());

        // Once an ad has STARTED, the same request ends the child started with request code 2.
        PlayerActivity.playerState = AdEventType.STARTED;
        page.stopPlayingAd("page");
        assertEquals(List.of(2), activity.finishedRequestCodes);
    }

    @Test
    public void asksForStoragePermissionAndLogsTheResult() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup alone triggers the request, so the permission is asked while the activity is
        // created.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionsHandler.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Both results are sent for one request; the handler logs them under tag "value", the
        // grant first and the denial second.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Granted", ShadowLog.getLogsForTag("value").get(0).msg);
        assertEquals("Permission Denied", ShadowLog.getLogsForTag("value").get(1).msg);
    }

    @Test
    public void grantedPermissionIsNotAskedAndRationaleIsShownBeforeAskingAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already granted, no request is made at all.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());

        // When the permission is denied and a rationale is due, the rationale toast is shown and
        // the permission is still requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.write_external_storage_rationale), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
