/*
 * Navigation interface holding only the activity from its base.
 */
package com.lorvebex.fantasy.webview;

import android.app.Activity;

/**
 * 页面跳转本地接口
 */
public class IntentInterface extends AbstractJsInterface {
    public IntentInterface(Activity activity) {
        super(activity);
    }
}
