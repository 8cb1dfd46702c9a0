package com.lorvebex.fantasy;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.lorvebex.fantasy.webview.ReactView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android does and plays the page's part through what its ReactView registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;
    ReactView view;
    ShadowWebView webView;
    boolean confirmed;

    void start() {
        // setup() runs create, start and resume, so _instance is this activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(R.id.react_view);
        webView = shadowOf(view);
    }

    static String hybrid(String method, String param) {
        // reqId is fixed at 7, so answers read onSuccess('7',...). The param is encoded so the
        // JSON survives the query.
        return "hybrid://webService/" + method + "?reqId=7&param=" + Uri.encode(param);
    }

    /** The page's prompt(msg); answers the javascript: URLs the view loaded for it. */
    List<String> prompt(String msg) {
        confirmed = false;
        // The receiver marks the prompt confirmed once the view completes the result.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed = true;
            }
        });
        // Empty default value, and the view's client answers through result.
        webView.getWebChromeClient().onJsPrompt(view, view.getUrl(), msg, "", result);
        return loaded();
    }

    /** Runs the main thread's tasks one by one, collecting each URL the view loads. */
    List<String> loaded() {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = webView.getLastLoadedUrl();
        // Runs one task at a time so every load is seen; idling the looper at once would leave
        // only the last URL visible.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (!webView.getLastLoadedUrl().equals(last)) {
                last = webView.getLastLoadedUrl();
                urls.add(last);
            }
        }
        return urls;
    }

    /** Lets background work answer on the main thread until done, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 200 rounds of 50 ms make ten seconds. A timeout returns quietly and the next assert
        // reports it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            looper.idle();
        }
    }
}
