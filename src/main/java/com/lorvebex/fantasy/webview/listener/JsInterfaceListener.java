/*
 * Callbacks a native interface uses to answer the page, to store and look up a pending request
 * config by request code, and to keep file mappings by id.
 */
package com.lorvebex.fantasy.webview.listener;

import com.lorvebex.fantasy.webview.Photo;
import com.lorvebex.fantasy.webview.conf.JsInterfaceConfig;

import java.util.Map;

/**
 * 本地接口回调到JS
 */
public interface JsInterfaceListener {
    void onJsCallback(JsInterfaceConfig config, Map data);

    void setJsConfig(JsInterfaceConfig config);

    JsInterfaceConfig getJsConfig(int requestCode);

    void setFileMapping(String id, Photo photo);

    Photo getFileMapping(String id);
}
