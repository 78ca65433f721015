package com.mellelia.jackpot.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Hands the page's console messages to the adapter's log.
 */
class AdapterWebChromeClient extends WebChromeClient {
    private final WebViewAdapter mAdapter;

    AdapterWebChromeClient(WebViewAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        mAdapter.log(consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " " + consoleMessage.message());
        return true;
    }
}
