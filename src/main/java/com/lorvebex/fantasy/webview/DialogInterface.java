/*
 * Dialog interface with no members beyond the base constructor.
 */
package com.lorvebex.fantasy.webview;

import android.app.Activity;

/**
 * 对话框本地接口
 */
public class DialogInterface extends AbstractJsInterface {
    public DialogInterface(Activity activity) {
        super(activity);
    }
}
