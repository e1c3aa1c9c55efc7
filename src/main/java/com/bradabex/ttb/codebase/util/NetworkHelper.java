package com.bradabex.ttb.codebase.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradabex.ttb.codebase.AppConfig;

public class NetworkHelper {

    /**
     * An http or https address; null and plain file paths are not.
     */
    public static boolean isWebAddress(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the url is on the web-player server named by app.webPlayerUrl; its pages are
     * shown in a WebView instead of the native player.
     */
    public static boolean isTTBServer(String url) {
        String webPlayerUrl = AppConfig.getInstance().getString("app.webPlayerUrl");
        return url != null && webPlayerUrl != null && url.toLowerCase().startsWith(webPlayerUrl.toLowerCase());
    }
}
