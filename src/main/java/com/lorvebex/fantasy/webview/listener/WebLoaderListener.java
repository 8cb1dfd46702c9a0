/*
 * Receives the page's load progress and activity results passed to the web loader.
 */
package com.lorvebex.fantasy.webview.listener;

import android.content.Intent;

/**
 * WebView加载监听
 */
public interface WebLoaderListener {
    void onProgressChanged(int newProgress);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
