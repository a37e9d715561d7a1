package com.mivaria.playrabbits.Comman;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page a game opens inside its WebView instead of handing it to a browser.
 */
public class WebViewResponseClient extends WebViewClient {

    public WebViewResponseClient(Context context) {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
