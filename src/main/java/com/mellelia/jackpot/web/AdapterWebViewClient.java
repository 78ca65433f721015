package com.mellelia.jackpot.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Filters the page's navigations and tells the receiver of the page's events. The receiver's
 * methods: CallFromJS (a URL of the plugin scheme), CallOnStarted and CallOnLoaded (the URL), and
 * CallOnError ("code\tdescription\tfailing URL").
 */
class AdapterWebViewClient extends WebViewClient {
    static final String CALL_FROM_JS = "CallFromJS";
    static final String CALL_ON_STARTED = "CallOnStarted";
    static final String CALL_ON_LOADED = "CallOnLoaded";
    static final String CALL_ON_ERROR = "CallOnError";

    private final WebViewAdapter mAdapter;

    AdapterWebViewClient(WebViewAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // a call from the page to the game
        final String scheme = Config.pluginScheme();
        if (scheme != null && url.startsWith(scheme)) {
            mAdapter.sendMessage(CALL_FROM_JS, url);
            return true;
        }

        if (!Config.isAllowedUrl(url)) {
            mAdapter.log("not allowed: " + url);
            return true;
        }

        // loads with the default headers, if any, through the adapter
        mAdapter.setDefaultHeadersRequired(true);
        if (mAdapter.isDefaultHeadersRequired()) {
            mAdapter.loadUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mAdapter.sendMessage(CALL_ON_STARTED, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mAdapter.evaluateJs(Config.pluginScript());
        mAdapter.sendMessage(CALL_ON_LOADED, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mAdapter.setFailingUrl(failingUrl);
        mAdapter.sendMessage(CALL_ON_ERROR, errorCode + "\t" + description + "\t" + failingUrl);
    }
}
