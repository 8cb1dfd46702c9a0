/*
 * Shows web pages inside an Activity and hands most work to a WebViewHelper built in the
 * constructor, with this view as both the view and the listener. Page requests reach toReactJS,
 * which opens a new MainActivity or finishes the current one. The remaining public methods forward
 * player state, events, back presses, and activity and permission results to the helper. The
 * context must be an Activity, since it is cast to one in several places.
 */
package com.lorvebex.fantasy.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lorvebex.fantasy.MainActivity;
import com.lorvebex.fantasy.webview.conf.JsInterfaceConfig;
import com.lorvebex.fantasy.webview.listener.WebLoaderListener;

/**
 * @description :     自定义WebView
 */
public class ReactView extends android.webkit.WebView implements WebLoaderListener {
    private WebViewHelper webViewHelper = null;
    public ReactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Remote debugging of web contents was added in API 19, so older devices skip the call;
        // only debuggable builds turn it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            android.webkit.WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // The title listener is set before initWebSetting and getH5Version run, and the field is
        // assigned only after that setup has finished.
        WebViewHelper helper = new WebViewHelper(context, (Activity) context, this, this);
        // 窗口标题跟随页面标题
        helper.setWebReceivedTitleListener(new WebViewHelper.WebReceivedTitleListener() {
            @Override
            public void onReceivedTitle(String title) {
                ((Activity) getContext()).setTitle(title);
            }
        });
        helper.initWebSetting();
        helper.getH5Version();
        webViewHelper = helper;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        //重置焦点状态
        this.setFocusable(false);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        return super.dispatchKeyEventPreIme(event);
    }

    public void loadReactUrl(@Nullable String url) {
        webViewHelper.loadUrl(url);
    }

    public void initApp() {
        webViewHelper.initApp();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.removeAllViews();
        // destroy releases the WebView, so a detached instance cannot be attached and used again.
        this.destroy();
    }

    @Override
    public void onProgressChanged(int newProgress) {

    }

    /**
     * H5事件回调
     */
    public void toReactJS(String backData) {
        JsInterfaceConfig config = new JsInterfaceConfig(backData);
        Activity activity = (Activity) getContext();
        if ("openWindow".equals(config.getMethodName())) {
            // 新窗口打开, 相对url指向本地H5资源
            String url = config.getReqParam().get("url");
            if (!url.startsWith("http") && !url.startsWith("file:")) {
                url = "file:///android_asset/H5" + url;
            }
            // Each openWindow starts another MainActivity and passes it the url and orientation
            // extras.
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("orientation", config.getReqParam().get("orientation"));
            activity.startActivity(intent);
        } else if ("closeWindow".equals(config.getMethodName())) {
            // Method names other than openWindow and closeWindow are ignored.
            activity.finish();
        }
    }

    public void sendPlayEvent(int playerState) {
        //状态 -1024 不转发
        if (playerState == -1024)
            return;
        webViewHelper.sendPlayEvent(playerState);
    }

    public void onSendEvent(String jsEvent) {
        webViewHelper.onSendEvent(jsEvent);
    }

    public void onBack() {
        webViewHelper.onBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        webViewHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        webViewHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
