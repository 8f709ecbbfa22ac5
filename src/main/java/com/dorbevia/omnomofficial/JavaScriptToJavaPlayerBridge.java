/*
 * Carries calls both ways between the web page in MainActivity's WebView and the activity. Methods
 * marked @JavascriptInterface are called by page scripts and forwarded to MainActivity. The other
 * methods run script strings in the page. Every hop is posted through runOnUiThread.
 */
package com.dorbevia.omnomofficial;

import android.webkit.JavascriptInterface;

public class JavaScriptToJavaPlayerBridge {
    private final MainActivity mainActivity;
    private boolean switchingToJs;

    public JavaScriptToJavaPlayerBridge(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void requestAdInTheBackground(final String vastUrl, final boolean playMuted, final int timeoutMillis) {
        // Page calls arrive on a WebView thread, not the UI thread, so the work is posted there
        // before the activity acts on it.
        mainActivity.runOnUiThread(() -> mainActivity.requestAdInTheBackground(vastUrl, playMuted, timeoutMillis));
    }

    @JavascriptInterface
    public void stopPlayingAd(final String reason) {
        mainActivity.runOnUiThread(() -> mainActivity.stopPlayingAd(reason));
    }

    public void evalJsPlayer(final String jsCode) {
        mainActivity.runOnUiThread(() -> mainActivity.getWebView().evaluateJavascript(jsCode, null));
    }

    public void sendKeyToJs(final int keyCode) {
        // For example, key code 23 becomes the script onKeyDown(23).
        evalJsPlayer("onKeyDown(" + keyCode + ")");
    }

    public void returnFromVideoPage() {
        evalJsPlayer("returnFromVideoPage()");
    }

    public void setSwitchingToJs(final boolean switchingToJs) {
        this.switchingToJs = switchingToJs;
    }
}
