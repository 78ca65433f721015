package com.mellelia.jackpot.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.testsupport.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdapterTest {
    private JackpotActivity mActivity;
    private WebViewAdapter mAdapter;
    private WebView mWebView;
    private WebViewClient mClient;

    @Before
    public void setUp() {
        mActivity = Game.start();
        Config.setUserAgent("Mozilla/5.0 Captain/2.8", "Mozilla");
        Config.setPluginScript("window.captain = true;", "captain:");
        Config.addAllowingUrl("https://harbor.example/");
        mAdapter = new WebViewAdapter();
        mAdapter.initialize("WebViewReceiver", false);
        mWebView = findWebView(mActivity.getWindow().getDecorView());
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void initializePutsOneWebViewWithTheGamesUserAgent() {
        // the platform agent starts with the prefix, so the game's agent takes all of it
        assertEquals("Mozilla/5.0 Captain/2.8", mWebView.getSettings().getUserAgentString());
        assertTrue(mWebView.getSettings().getJavaScriptEnabled());
        mAdapter.initialize("OtherReceiver", true);
        Game.await(() -> true);
        assertEquals(mWebView, findWebView(mActivity.getWindow().getDecorView()));
    }

    @Test
    public void navigationsAreFilteredAndLoadWithTheDefaultHeaders() {
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "captain:buy?item=sail"));
        assertEquals(List.of("captain:buy?item=sail"), Game.messages("CallFromJS"));
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "https://elsewhere.example/"));
        assertFalse(mClient.shouldOverrideUrlLoading(mWebView, "https://harbor.example/news"));
        Game.await(() -> true);
        assertNull(shadowOf(mWebView).getLastLoadedUrl());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Captain", "42");
        mAdapter.setDefaultHeaders(headers);
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "https://harbor.example/shop"));
        Game.await(() -> true);
        assertEquals("https://harbor.example/shop", shadowOf(mWebView).getLastLoadedUrl());
        assertEquals(headers, shadowOf(mWebView).getLastAdditionalHttpHeaders());
        assertFalse(mAdapter.isDefaultHeadersRequired());
    }

    @Test
    public void pageEventsReachTheReceiverAndReloadRetriesTheFailedPage() {
        mClient.onPageStarted(mWebView, "https://harbor.example/", null);
        mClient.onPageFinished(mWebView, "https://harbor.example/");
        Game.await(() -> true);
        assertEquals(List.of("https://harbor.example/"), Game.messages("CallOnStarted"));
        assertEquals(List.of("https://harbor.example/"), Game.messages("CallOnLoaded"));
        assertEquals("javascript:window.captain = true;", shadowOf(mWebView).getLastLoadedUrl());

        mClient.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://harbor.example/map");
        assertEquals(List.of("-2\tno host\thttps://harbor.example/map"), Game.messages("CallOnError"));
        mAdapter.reload();
        Game.await(() -> true);
        assertEquals("https://harbor.example/map", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void canGoBackAnswersAnotherThreadAndDestroyRemovesTheView() throws Exception {
        ShadowWebView shadow = shadowOf(mWebView);
        shadow.setCanGoBack(true);
        AtomicReference<Boolean> answer = new AtomicReference<>();
        Thread game = new Thread(() -> answer.set(mAdapter.canGoBack()));
        game.start();
        Game.await(() -> answer.get() != null);
        assertTrue(answer.get());

        mAdapter.destroy();
        Game.await(() -> true);
        assertNull(findWebView(mActivity.getWindow().getDecorView()));
        assertTrue(shadow.wasDestroyCalled());
    }
}
