package com.galbeto.core.ui.webview;

/**
 * The web screen, as seen by the code that answers its page.
 */
public interface WebViewListener {

    /**
     * Runs the script in the page, on the screen's UI thread.
     */
    void evaluateJavascript(String script);
}
