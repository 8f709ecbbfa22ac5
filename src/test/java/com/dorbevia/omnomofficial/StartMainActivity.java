package com.dorbevia.omnomofficial;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host here, Robolectric: the launcher MainActivity runs and says what it loaded (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    @Test
    public void start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started, its WebView loads " + shadowOf(activity.getWebView()).getLastLoadedUrl()
                + " with the page bridge JSInterface: " + shadowOf(activity.getWebView()).getJavascriptInterface("JSInterface"));
    }
}
