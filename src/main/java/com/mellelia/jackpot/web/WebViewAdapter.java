/*
 * Wraps a single Android WebView shown over the Unity activity and reports back to a named Unity
 * receiver through sendMessage. initialize must run first: it posts the creation of a full-screen
 * FrameLayout and the WebView to the UI thread. Every later command posts its own runnable there,
 * so mWebView and mLayout are only touched on that thread, and each runnable does nothing once
 * destroy has set mWebView to null. Queries such as canGoBack instead block the caller in
 * callOnUiThread until the main looper answers. The chrome and view clients receive this adapter
 * and share its state through the package-private setters and sendMessage.
 */
package com.mellelia.jackpot.web;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@SuppressWarnings("SameParameterValue")
public class WebViewAdapter {
    /**
     * Set on the calling thread right after the setup runnable is posted, so a second initialize
     * returns at once even before the WebView exists.
     */
    private boolean mIsInitialized = false;
    private String mReceiverName = null;
    /**
     * URL recorded through setFailingUrl; reload loads it once and clears it instead of reloading
     * the current page.
     */
    private String mFailingUrl = null;
    private WebView mWebView = null;
    /**
     * Read only together with mDefaultHeaders in isDefaultHeadersRequired; loadUrl clears it
     * whenever it sends the headers itself.
     */
    private boolean mDefaultHeadersRequired;
    private HashMap<String, String> mDefaultHeaders = null;
    private FrameLayout mLayout = null;
    /**
     * Main-looper handler created lazily by callOnUiThread and shared by every instance.
     */
    private static Handler sUiHandler;

    /**
     * receiverName names the Unity object that sendMessage targets, and isCache picks the WebView
     * cache mode. The initialized check comes before the null check, so after the first success a
     * null name is ignored rather than rejected.
     */
    public void initialize(final String receiverName, final boolean isCache) {
        if (mIsInitialized) return;

        if (receiverName == null) {
            throw new IllegalArgumentException("receiverName");
        }

        mReceiverName = receiverName;
        final Activity currentActivity = UnityPlayer.currentActivity;
        final WebViewAdapter app = this;

        // Activity.runOnUiThread queues this behind earlier posts, and commands issued later from
        // the same thread are queued behind it, so they see the created WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout is created once and laid over the activity's content; the WebView
                // sits inside it so setMargins can move the WebView alone.
                if (mLayout == null) {
                    // Use FrameLayout for positioning WebView
                    mLayout = new FrameLayout(currentActivity);
                    mLayout.setFocusable(true);
                    mLayout.setFocusableInTouchMode(true);
                    currentActivity.addContentView(mLayout, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT)
                    );
                }

                mWebView = new WebView(currentActivity);

                // transparent background
                mWebView.setBackgroundColor(0);

                // can get focus
                mWebView.setFocusable(true);
                mWebView.setFocusableInTouchMode(true);
                mWebView.setVerticalScrollbarOverlay(true);
                mWebView.setHorizontalScrollbarOverlay(true);

                // add the WebView to main layout
                mLayout.addView(mWebView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT,
                        Gravity.NO_GRAVITY)
                );
                mWebView.setLongClickable(false);
                // Long-press is turned off both by the flag and by a listener.
                mWebView.setOnLongClickListener(new LongClickSuppressor());

                mWebView.setWebChromeClient(new AdapterWebChromeClient(app));
                mWebView.setWebViewClient(new AdapterWebViewClient(app));

                WebSettings settings = mWebView.getSettings();
                final String userAgent = Config.userAgent();
                final String userAgentPrefix = Config.userAgentPrefix();
                // The platform agent is kept up to the prefix, and the configured agent, which
                // starts with the prefix, takes the rest. If the prefix is absent, the full
                // platform string is kept and the configured agent appended.
                if (userAgent != null && userAgentPrefix != null) {
                    final String ua = settings.getUserAgentString();
                    final int prefixIdx = ua.indexOf(userAgentPrefix);
                    // For a platform agent "A B P/1" with prefix "P" and configured agent "P/2",
                    // indexOf gives 4 and the result is "A B P/2"; without "P" in the platform
                    // string, "A B" and "P/2" are joined with no separator into "A BP/2".
                    settings.setUserAgentString(((prefixIdx >= 0) ? ua.substring(0, prefixIdx) : ua) + userAgent);
                }
                // File URLs are kept from reading other files or other origins, while JavaScript,
                // DOM storage and the database API are enabled for page scripts.
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setSupportZoom(false);
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);

                // With caching off, the existing cache, disk files included, is also cleared so
                // the first load comes from the network.
                if (isCache) {
                    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                } else {
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    mWebView.clearCache(true);
                }
            }
        });

        mIsInitialized = true;
    }

    /**
     * A null URL is dropped without error. When default headers are set they go with this request,
     * and the required flag is cleared so isDefaultHeadersRequired reports false until something
     * sets it again.
     */
    public void loadUrl(final String url) {
        if (url == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                if (mDefaultHeaders == null || mDefaultHeaders.isEmpty()) {
                    mWebView.loadUrl(url);
                } else {
                    setDefaultHeadersRequired(false);
                    mWebView.loadUrl(url, mDefaultHeaders);
                }
            }
        });
    }

    /**
     * Blocks the caller until the UI thread answers, so it must not be called from the main thread
     * itself: get would then wait for a task queued behind it. Any failure is logged in debug
     * builds and reported as false.
     */
    public boolean canGoBack() {
        Callable<Boolean> callee = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mWebView != null && mWebView.canGoBack();
            }
        };
        Boolean result = false;
        try {
            result = callOnUiThread(callee);
        } catch(CancellationException e) {
            log("error on canGoBack", e);
        } catch (ExecutionException e) {
            log("error on canGoBack", e);
        } catch (InterruptedException e) {
            log("error on canGoBack", e);
        }
        return result;
    }

    /**
     * Same blocking rule and false-on-failure result as canGoBack.
     */
    public boolean canGoForward() {
        Callable<Boolean> callee = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mWebView != null && mWebView.canGoForward();
            }
        };
        Boolean result = false;
        try {
            result = callOnUiThread(callee);
        } catch (CancellationException e) {
            log("error on canGoForward", e);
        } catch (ExecutionException e) {
            log("error on canGoForward", e);
        } catch (InterruptedException e) {
            log("error on canGoForward", e);
        }
        return result;
    }

    /**
     * Fire and forget: nothing reports whether there was a page to go back to, so callers check
     * canGoBack first if they need to know.
     */
    public void goBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                mWebView.goBack();
            }
        });
    }

    public void goForward() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                mWebView.goForward();
            }
        });
    }

    /**
     * The choice between the failing URL and a plain reload is made on the UI thread. loadUrl
     * posts a further runnable, so the failed page loads one queue turn later, with the default
     * headers if any are set.
     */
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                if (mFailingUrl != null) {
                    final String url = mFailingUrl;
                    mFailingUrl = null;
                    loadUrl(url);
                } else {
                    mWebView.reload();
                }
            }
        });
    }

    /**
     * Margins are pixels from the layout's edges; the params are built on the caller's thread and
     * only applied once the WebView exists. Example: 0, 100, 0, 0 leaves the top 100 px of the
     * layout uncovered.
     */
    public void setMargins(final int left, final int top, final int right, final int bottom) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT,
                Gravity.NO_GRAVITY
        );
        params.setMargins(left, top, right, bottom);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                mWebView.setLayoutParams(params);
            }
        });
    }

    /**
     * Hiding uses GONE, so the WebView gives up its space; showing also requests focus for the
     * layout and then the WebView so key events reach the page.
     */
    public void setVisibility(final boolean visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                if (visibility) {
                    mWebView.setVisibility(View.VISIBLE);
                    mLayout.requestFocus();
                    mWebView.requestFocus();
                } else {
                    mWebView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Both settings switch together: true lays the page out on a wide viewport and zooms out to
     * fit its width.
     */
    public void setScaleToFit(final boolean scaleToFit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                WebSettings settings = mWebView.getSettings();
                settings.setLoadWithOverviewMode(scaleToFit);
                settings.setUseWideViewPort(scaleToFit);
            }
        });
    }

    /**
     * Runs the script by loading a javascript: URL, so no result comes back; null input is
     * dropped.
     */
    public void evaluateJs(final String js) {
        if (js == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                mWebView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * The map is kept by reference and read later on the UI thread by loadUrl; null or empty turns
     * header sending off.
     */
    public void setDefaultHeaders(final HashMap<String, String> headerMap) {
        mDefaultHeaders = headerMap;
    }

    /**
     * Sends only a key-down event with the given key code, widened from short; no matching key-up
     * follows.
     */
    public void fireKeyDownEvent(final short keycode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
            }
        });
    }

    public void clearCache() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                mWebView.clearCache(true);
            }
        });
    }

    /**
     * Detaches the view before stopping it and clears both clients, so no callback reaches this
     * adapter during teardown; the layout is then taken out of the activity.
     */
    public void destroy() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) return;
                if (mLayout != null) mLayout.removeView(mWebView);
                mWebView.stopLoading();
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
                if (mLayout != null) {
                    ViewGroup parent = (ViewGroup) mLayout.getParent();
                    if (parent != null) parent.removeView(mLayout);
                    mLayout = null;
                }
            }
        });
    }

    /**
     * True only when the flag is set and a non-empty header map exists.
     */
    boolean isDefaultHeadersRequired() {
        return mDefaultHeadersRequired && mDefaultHeaders != null && !mDefaultHeaders.isEmpty();
    }

    void setDefaultHeadersRequired(boolean required) {
        mDefaultHeadersRequired = required;
    }

    /**
     * Forwards to UnitySendMessage on the receiver named in initialize; before initialize that
     * name is null.
     */
    void sendMessage(final String functionName, final String args) {
        UnityPlayer.UnitySendMessage(mReceiverName, functionName, args);
    }

    void setFailingUrl(String url) {
        mFailingUrl = url;
    }

    /**
     * Uses the Unity activity current at call time, not the one captured in initialize.
     */
    void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * Writes only when Config.isDebug() is true.
     */
    void log(final String msg) {
        if (!Config.isDebug()) return;
        Log.d("WebViewAdapter", msg);
    }

    private void log(final String msg, Exception e) {
        if (!Config.isDebug()) return;
        Log.d("WebViewAdapter", msg, e);
    }

    /**
     * Posts the task to the main looper and waits on FutureTask.get: an exception thrown by the
     * task arrives wrapped in ExecutionException, and a missing main looper is reported as
     * CancellationException before anything is posted.
     */
    private static <T> T callOnUiThread(Callable<T> task) throws ExecutionException, CancellationException, InterruptedException {
        Handler uiHandler = sUiHandler;
        if (uiHandler == null) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper == null) {
                throw new CancellationException("MainLooper still not created");
            }
            sUiHandler = uiHandler = new Handler(mainLooper);
        }

        FutureTask<T> futureTask = new FutureTask<>(task);
        uiHandler.post(futureTask);
        return futureTask.get();
    }
}
