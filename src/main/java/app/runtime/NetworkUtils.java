/*
 * Static network helpers: a base URL that is set once, a check for an active network, and a
 * function that adds an http prefix to bare addresses.
 */
package app.runtime;

import android.content.Context;
import android.net.ConnectivityManager;

import app.runtime.support.BasicOps;
import app.util.StringUtils;

public class NetworkUtils {
    public static String baseUrl;

    public static void setBaseUrl(String value) {
        // Only the first non-null value sticks. Passing null resets the field so that a new value
        // can be set.
        if (baseUrl == null || value == null) {
            baseUrl = value;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    public static String ensureHttpPrefix(String url) {
        if (url.length() < 1) {
            return url;
        }
        if (!url.regionMatches(true, 0, "http://", 0, 7) && !StringUtils.sliceUntil(url, 0, '?').contains(":")) {
            return BasicOps.concat("http://", url);
        }
        return url;
    }
}
