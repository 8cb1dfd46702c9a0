/*
 * Builds the path of a webview folder inside the app's cache directory without creating it.
 */
package com.lorvebex.fantasy.webview;

import android.content.Context;

import java.io.File;

public class FileUtil {
    /**
     * WebView缓存目录
     */
    public static String getWebCachePath(Context context) {
        return new File(context.getCacheDir(), "webview").getAbsolutePath();
    }
}
