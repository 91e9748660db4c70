package app.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Test
    public void baseUrlKeepsFirstValueUntilReset() {
        // baseUrl is static, so it is reset before use and again at the end to keep other tests
        // independent of this one.
        NetworkUtils.setBaseUrl(null);
        NetworkUtils.setBaseUrl("http://a/");
        NetworkUtils.setBaseUrl("http://b/");
        assertEquals("http://a/", NetworkUtils.baseUrl);
        NetworkUtils.setBaseUrl(null);
        NetworkUtils.setBaseUrl("http://b/");
        assertEquals("http://b/", NetworkUtils.baseUrl);
        NetworkUtils.setBaseUrl(null);
    }

    @Test
    public void ensureHttpPrefix() {
        // Only text without a scheme gains the prefix. Scheme matching ignores case, other schemes
        // are kept, a colon inside the query is not taken as a scheme, and empty text stays empty.
        assertEquals("http://example.com/x", NetworkUtils.ensureHttpPrefix("example.com/x"));
        assertEquals("HTTP://a", NetworkUtils.ensureHttpPrefix("HTTP://a"));
        assertEquals("ftp://a", NetworkUtils.ensureHttpPrefix("ftp://a"));
        assertEquals("http://a?u=b:c", NetworkUtils.ensureHttpPrefix("a?u=b:c"));
        assertEquals("", NetworkUtils.ensureHttpPrefix(""));
    }

    @Test
    public void networkAvailability() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        // Robolectric reports an active network by default; clearing the active network info makes
        // the check return false.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
    }
}
