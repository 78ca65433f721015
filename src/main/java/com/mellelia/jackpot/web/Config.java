/*
 * Keeps process-wide static settings that the WebView side reads: a debug flag, a user agent with
 * its prefix, an injected plugin script with its scheme, and a list of allowed URL prefixes.
 * Setters ignore input they reject rather than throwing. Until a setter has stored a value, the
 * string getters return null. Cookies and remote debugging are applied directly to the shared
 * CookieManager and WebView.
 */
package com.mellelia.jackpot.web;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Config {
    public static boolean isDebug() {
        return sIsDebug;
    }
    public static String userAgent() {
        return sUserAgent;
    }
    public static String userAgentPrefix() {
        return sUserAgentPrefix;
    }
    public static String pluginScript() {
        return sPluginScript;
    }
    public static String pluginScheme() {
        return sPluginScheme;
    }

    /**
     * Allows a URL when it starts with any registered entry; matching is by plain string prefix,
     * so one entry covers every URL that begins with it. A null URL or an empty list gives false.
     */
    public static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }

        for (String allowingUrl : sAllowingUrls) {
            if(url.startsWith(allowingUrl)) {
                return true;
            }
        }

        return false;
    }

    private static boolean sIsDebug = false;
    private static String sUserAgent;
    private static String sUserAgentPrefix;
    private static String sPluginScript;
    private static String sPluginScheme;
    private static ArrayList<String> sAllowingUrls = new ArrayList<String>();
    /**
     * Stores the pair only when neither string is null or empty and value begins with prefix;
     * otherwise the earlier pair is kept.
     */
    public static void setUserAgent(String value, String prefix) {
        if(value == null || prefix == null) {
            return;
        }

        if(value.length() > 0 && prefix.length() > 0 && value.startsWith(prefix)) {
            sUserAgent = value;
            sUserAgentPrefix = prefix;
        }
    }

    public static void setPluginScript(String value, String scheme) {
        sPluginScript = value;
        sPluginScheme = scheme;
    }

    /**
     * Accepts only strings that java.net.URL can parse, and adds each one only once.
     */
    public static void addAllowingUrl(String urlStr) {
        try
        {
            new URL(urlStr);
        } catch (Exception e) {
            return;
        }

        if(sAllowingUrls.contains(urlStr)) {
            return;
        }

        sAllowingUrls.add(urlStr);
    }

    /**
     * Builds "name=value", appending ";Expires=..." when expires is non-empty, and sets it for
     * url. It then enables cookie acceptance and flushes so the cookie is persisted.
     */
    public static void setCookie(String url, HashMap<String, String> cookie) {
        String name = cookie.get("name");
        String value = cookie.get("value");
        String expires = cookie.get("expires");

        String cookieString = name + "=" + value;
        if(expires != null && !expires.isEmpty()) {
            cookieString += ";Expires=" + expires;
        }
        CookieManager.getInstance().setCookie(url, cookieString);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().flush();
    }

    /**
     * Sets the flag at once, but turns on WebView remote debugging on the UI thread of the current
     * Unity activity.
     */
    public static void enableDebugging() {
        sIsDebug = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
    }

    private static void runOnUiThread(Runnable action){
        UnityPlayer.currentActivity.runOnUiThread(action);
    }
}
