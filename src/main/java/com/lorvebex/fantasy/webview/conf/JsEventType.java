/*
 * Declares thirteen event-type constants, each identified by its name and ordinal.
 */
package com.lorvebex.fantasy.webview.conf;

public enum JsEventType {
    INIT,
    REFRESH,
    LOGIN,
    STOP,
    PAY,
    NATIVE_BACK,
    SLIPPING,
    UPLOAD_IMG,
    IMG_ZOOM_CB_LIKE,
    IMG_ZOOM_CB_LIKE_COMMENT,
    SHOW_HELP_AREA,
    FB_TOKEN,
    GG_TOKEN,
}
