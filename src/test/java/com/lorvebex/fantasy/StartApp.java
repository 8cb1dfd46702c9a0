package com.lorvebex.fantasy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, as Android does it: launches MainActivity, waits for the H5 version check to answer,
 * and prints what the ReactView loaded. Run with `mvn -q test -Dtest=StartApp` while the H5 host's
 * stand-in serves stubs/h5 on localhost:8080 (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = activity.findViewById(R.id.react_view);
        ShadowWebView webView = shadowOf(view);
        // Read before the version check is answered, so this is the URL that setup loaded, not one
        // from a later reload.
        String loaded = webView.getLastLoadedUrl();
        awaitMainLooper();
        System.out.println("loaded URL: " + loaded);
        System.out.println("user agent: " + view.getSettings().getUserAgentString());
        System.out.println("reloaded by the H5 version check: " + (webView.getReloadInvocations() > 0));
    }

    /**
     * Waits for the H5 version check's request to end, then runs its answer on the main thread.
     */
    static void awaitMainLooper() throws InterruptedException {
        // Only a request still running is found here; if it already ended, nothing is joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MyHttpURLConnection")) {
                // Waits at most 10 s per thread, then idles the looper anyway.
                thread.join(10000);
            }
        }
        // The request's answer is posted to the main looper and runs only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
