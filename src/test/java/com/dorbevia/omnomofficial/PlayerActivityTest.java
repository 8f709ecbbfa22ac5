package com.dorbevia.omnomofficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerActivityTest.RecordingWebView.class)
public class PlayerActivityTest {
    /** Keeps every script that the app runs in the page, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, since Robolectric makes one shadow per WebView; a single list collects scripts
         * from every view.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            // Calling super keeps ShadowWebView's own record of the last script.
            super.evaluateJavascript(script, callback);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity mainActivity;
    private ShadowActivity.IntentForResult playerRequest;

    @After
    public void tearDown() {
        RecordingWebView.SCRIPTS.clear();
        MainActivityTest.LOGGED.clear();
    }

    /** One second of silent MPEG audio: 38 frames of 417 bytes. */
    private Uri mediaFile() throws Exception {
        final byte[] frames = new byte[38 * 417];
        // Only the first four bytes of each 417-byte frame are set and the rest stay zero; i runs
        // 0, 417, …, 15429, so 38 headers fill 15846 bytes.
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = 0x64;
        }
        final File file = folder.newFile("ad.mp3");
        Files.write(file.toPath(), frames);
        return Uri.fromFile(file);
    }

    private Uri vastFile(Uri media) throws Exception {
        final File file = folder.newFile("vast.xml");
        Files.writeString(file.toPath(), "<VAST version=\"4.0\"><Ad id=\"1\"><InLine><AdTitle>Big \"Sale\"</AdTitle>"
                + "<Advertiser>Acme</Advertiser><Creatives><Creative adId=\"cr-7\"><Linear skipoffset=\"00:00:05\">"
                + "<Duration>00:00:01.000</Duration><MediaFiles><MediaFile type=\"audio/mpeg\">" + media
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        return Uri.fromFile(file);
    }

    /** Starts the player as the page asks for it, on the content that the intent or the test gives. */
    private PlayerActivity startPlayer(Uri vast, Uri content, int timeoutMillis) {
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called from the test thread as a page call would be; the shadow captures the resulting
        // startActivityForResult.
        mainActivity.getJsToJavaBridge().requestAdInTheBackground(vast.toString(), true, timeoutMillis);
        playerRequest = shadowOf(mainActivity).getNextStartedActivityForResult();
        // With null content, the intent keeps the contentUrl that MainActivity chose.
        if (content != null) {
            playerRequest.intent.putExtra("contentUrl", content.toString());
        }
        // The player gets the very intent MainActivity sent, so playMuted and timeoutMillis come
        // from the page's request.
        return Robolectric.buildActivity(PlayerActivity.class, playerRequest.intent).setup().get();
    }

    /** Runs the main looper on the shadow clock, while the ad's reader and the timeout run in real time. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each 100 ms of looper time plus a 40 ms real sleep (about 12 s of
        // real time); the assert below fails if done is still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void adPlaysToThePageThenContentPlaysToItsEnd() throws Exception {
        final Uri media = mediaFile();
        final PlayerActivity player = startPlayer(vastFile(media), media, 8500);

        runUntil(() -> RecordingWebView.SCRIPTS.contains("onAdStart()"));
        assertTrue(RecordingWebView.SCRIPTS.contains(
                "onAdLoaded(1,true,true,\"{'advName':'Acme','title':'Big \\\"Sale\\\"','dealId':null,'creativeAdId':'cr-7'}\")"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_view).getVisibility());
        // Volume is 0 because startPlayer asked for playMuted = true.
        assertEquals(0f, player.exoPlayer.getVolume(), 0f);
        assertFalse(RecordingWebView.SCRIPTS.contains("onAdEnded()"));

        runUntil(() -> RecordingWebView.SCRIPTS.contains("onAdEnded()"));
        runUntil(player::isFinishing);
        // Once finishing, the activity has dropped its ExoPlayer reference.
        assertNull(player.exoPlayer);
    }

    @Test
    public void adWhoseMediaFailsToLoadEndsAndReleasesThePlayer() throws Exception {
        // The media file is never written, so preparing the ad fails. The page still gets
        // onAdEnded, and no script starting with onAdError.
        final PlayerActivity player = startPlayer(vastFile(Uri.fromFile(new File(folder.getRoot(), "missing.mp3"))), null, 8500);

        runUntil(() -> RecordingWebView.SCRIPTS.contains("onAdEnded()"));
        assertNull(player.exoPlayer);
        assertFalse(RecordingWebView.SCRIPTS.stream().anyMatch(script -> script.startsWith("onAdError")));
    }

    @Test
    public void noAdEndsThePlayerAfterTheTimeoutAndMainActivityGetsTheReason() throws Exception {
        final long started = System.currentTimeMillis();
        // With no VAST file and timeoutMillis 0, the player has to give up on its own; finishing
        // within 8500 ms of real time shows the short timeout was used.
        final PlayerActivity player = startPlayer(Uri.fromFile(new File(folder.getRoot(), "no-vast.xml")), null, 0);

        runUntil(player::isFinishing);
        assertTrue("the page's timeout is kept", System.currentTimeMillis() - started < 8500);
        final Intent result = shadowOf(player).getResultIntent();
        assertEquals("timeout", result.getStringExtra("reason"));

        // Robolectric does not carry a result between separately built activities, so the player's
        // result is handed to MainActivity here, which logs the reason.
        shadowOf(mainActivity).receiveResult(playerRequest.intent, shadowOf(player).getResultCode(), result);
        assertTrue(MainActivityTest.LOGGED.contains("onActivityResult Reason : timeout"));
    }

    @Test
    public void keysAndTouchReachThePageAndBackLeavesTheAd() throws Exception {
        final PlayerActivity player = startPlayer(Uri.fromFile(new File(folder.getRoot(), "no-vast.xml")), null, 8500);

        // One script is expected per input: the centre key gives onKeyDown(23), and the touch is
        // sent as onKeyDown(165). The back down and up pair gives a single returnFromVideoPage()
        // and finishes the player.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        final long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of("onKeyDown(23)", "onKeyDown(165)", "returnFromVideoPage()"), RecordingWebView.SCRIPTS);
        assertTrue(player.isFinishing());
    }
}
