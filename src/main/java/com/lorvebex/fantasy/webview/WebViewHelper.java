/*
 * Connects a WebView to a hybrid page: it sets the view's settings, cache and clients, and
 * provides a prompt-based bridge through which page script asks for native actions. Page script
 * calls prompt() with a message that JsInterfaceConfig parses. onJsPrompt sends 'hybrid' messages
 * for the 'webService' service to handleNative, which acts on the method name, and replies return
 * through jsInterfaceListener.onJsCallback as a javascript: URL that calls lib.nativeApi.onSuccess
 * or onFailure. Events that start on the native side take the same path through sendEvent into
 * lib.nativeApi.fireEvent. Call initWebSetting before setUserAgent, onSendEvent("init") or any
 * page load, because it fills mWebSettings and installs the clients. The host activity must
 * forward activity and permission results here so the download dialog and the picture picker can
 * finish.
 */
package com.lorvebex.fantasy.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.login.LoginManager;
import com.umeng.analytics.MobclickAgent;
import com.lorvebex.fantasy.Config;
import com.lorvebex.fantasy.DownloadProgressDialog;
import com.lorvebex.fantasy.MainActivity;
import com.lorvebex.fantasy.MyHttpURLConnection;
import com.lorvebex.fantasy.PictureUtils;
import com.lorvebex.fantasy.R;
import com.lorvebex.fantasy.RootUtils;
import com.lorvebex.fantasy.webview.conf.JsEventType;
import com.lorvebex.fantasy.webview.conf.JsInterfaceConfig;
import com.lorvebex.fantasy.webview.listener.JsInterfaceListener;
import com.lorvebex.fantasy.webview.listener.WebLoaderListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Each instance drives one WebView together with the activity and context it acts on, and every
 * bridge reply is written back into that same view.
 */
public final class WebViewHelper {

    /**
     * Fills the parent in both directions, so the fullscreen holder covers the decor view and the
     * custom video view covers the holder.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private static String TAG = WebViewHelper.class.getSimpleName();

    // JS回调错误CODE
    public static String
        JS_ERROR_CANCEL = "CANCEL",
        JS_ERROR_NO_HANDLER = "NO_HANDLER",
        JS_ERROR_FAILED = "FAILED",
        JS_ERROR_NO_PERMISSION = "NO_PERMISSION",
        JS_ERROR_PARAM_ERR = "PARAM_ERR";
    // 本地资源路径KEY
    public static String
        KEY_LOCAL_ASSET = "assets:",
        KEY_LOCAL_IMAGE = "img:";

    /**
     * Used for resources, Config lookups, permission checks and dialogs, while activity is used
     * for window flags, orientation and starting activities.
     */
    public Context reactContext;

    private Activity activity;

    private WebView m_wvMain = null;

    private WebSettings mWebSettings;
    /**
     * Service objects keyed by the name page script sends as serviceName, filled by
     * initJsInterface in the constructor. handleNative and onJsPrompt also use the
     * 'DialogInterface' entry just to build result maps with wrapResult.
     */
    private Map<String, AbstractJsInterface> jsInterfaceMap = new HashMap<String, AbstractJsInterface>();
    private Class jsInterfaceClass = null;
    private Method jsInterfaceMethod = null;
    /**
     * Photo entries stored and read by id through the listener's setFileMapping and
     * getFileMapping, kept on the helper so they outlive any single request.
     */
    private Map<String, Photo> fileCacheMap = new HashMap<String, Photo>();

    /**
     * Holds the last URL passed to loadUrl, and stays empty until loadUrl is first called.
     * reloadUrl and the page's onReload hook load it again.
     */
    private String curUrl = "";

    private String detailUrl = "";

    /**
     * Bound to the looper of the thread that builds the helper, so script replies posted here
     * reach the WebView on that thread instead of on the caller's thread.
     */
    private Handler handler = new Handler();
    private DownloadProgressDialog downloadProgressDialog = null;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it to
     * resume the pending download.
     */
    private int REQUEST_CODE = 2018;
    /**
     * Holds the download URL while storage permission is being asked for, so the download can
     * resume once it is granted. It is not cleared after use.
     */
    private String permissionBackUrl = null;


    /**
     * Set once the page sends eventListener or getStatusBarHeight, and reported by isEventReady so
     * callers can tell whether the page has asked for events.
     */
    private boolean isEventReady = false;

    private final Date startTime = new Date();

    private boolean isCloseWindow = false;

    public void setCloseWindow(boolean closeWindow) {
        isCloseWindow = closeWindow;
    }



    /**
     * The listener may be null; onReceivedTitle checks for null before each call.
     */
    public void setWebReceivedTitleListener(WebReceivedTitleListener webReceivedTitleListener) {
        receivedTitleListener = webReceivedTitleListener;
    }

    private WebReceivedTitleListener receivedTitleListener;

    /**
     * Receives each page title, except that a title of exactly '404 Not Found' arrives as a fixed
     * error caption instead.
     */
    public interface WebReceivedTitleListener {
        public void onReceivedTitle(String title);
    }

    /**
     * Created on the first file chooser request and reused after that. Activity and permission
     * results are forwarded to it only once it exists.
     */
    private PictureUtils mPictureUtils = null;
    /**
     * Registers the native services under the names page script gives as serviceName. It runs from
     * the constructor, before any page can send a request.
     */
    private synchronized void initJsInterface() {
        // 初始化本地接口
        jsInterfaceMap.put("DialogInterface", new DialogInterface(this.activity));
        jsInterfaceMap.put("IntentInterface", new IntentInterface(this.activity));

    }

    /**
     * Shared sink for every bridge request: it builds reply scripts, tracks pending request
     * configs by id and holds the file mappings.
     */
    private JsInterfaceListener jsInterfaceListener = new JsInterfaceListener() {

        // Pending request configs keyed by request id. setJsConfig adds an entry, and the entry is
        // removed once the reply for that id has been sent.
        private Map<Integer, JsInterfaceConfig> configMap = new HashMap<Integer, JsInterfaceConfig>();

        // data must hold an Integer 'resultCd' and a String 'result'; a missing resultCd fails
        // when it is unboxed for the comparison. A resultCd of 0 means success, so reqId 7 with
        // result ok becomes javascript:lib.nativeApi.onSuccess('7','ok');, and any other code
        // calls onFailure instead.
        public void onJsCallback(JsInterfaceConfig config, Map data) {
            boolean isSuccess = ((Integer) data.get("resultCd") )== 0;
            final StringBuilder callbackJs = new StringBuilder();
            callbackJs.append("javascript:").append("lib.nativeApi.").append(isSuccess ? "onSuccess" : "onFailure");
            // The result is escaped so that quotes or line breaks inside it cannot end the
            // single-quoted literal and break the script.
            callbackJs.append("('").append(config.getReqId()).append("','").append(escapeJsString((String) data.get("result"))).append("');");
            Log.d(TAG, "callbackJs:" + callbackJs.toString());

            // 通过handler回调到js
            handler.post(new Runnable() {
                @Override
                public void run() {
                    m_wvMain.loadUrl(callbackJs.toString());
                }
            });

            // 回调完成后删除对应配置
            if (configMap.containsKey(config.getReqId())) {
                configMap.remove(config.getReqId());
            }
        }

        // Stores the config under its request id, and a later config with the same id replaces the
        // earlier one.
        public void setJsConfig(JsInterfaceConfig config) {
            configMap.put(config.getReqId(), config);
        }

        // Returns null when no config is pending for that id, including after its reply has
        // already been sent.
        public JsInterfaceConfig getJsConfig(int requestCode) {
            return configMap.get(requestCode);
        }


        // Writes into the helper's fileCacheMap, overwriting any existing entry with the same id.
        public void setFileMapping(String id, Photo photo) {
            fileCacheMap.put(id, photo);
        }


        public Photo getFileMapping(String id) {
            return fileCacheMap.get(id);
        }

    };


    private WebLoaderListener loaderListener;

    /**
     * Does not configure the view. The listener is stored after the services are registered and
     * may be null, and initWebSetting must still be called before pages load.
     */
    public WebViewHelper(Context context, Activity activity, WebView wvMain, WebLoaderListener listener) {
        this.activity = activity;
        this.m_wvMain = wvMain;
        reactContext = context;
        this.initJsInterface();
        this.loaderListener = listener;
    }


    public boolean isEventReady() {
        return this.isEventReady;
    }

    /**
     * Reads mWebSettings, so it fails before initWebSetting has run; onSendEvent calls it again
     * for 'init'. The agent is a fixed app token followed by Config's device code for this
     * context.
     */
    public void setUserAgent() {
        mWebSettings.setUserAgentString("Android QAPP/1.0.1 Device/" + Config.getDeviceCode(reactContext));
        Log.d(TAG, "WEB USERAGENT:" + mWebSettings.getUserAgentString());
    }




    public boolean isApkInDebug() {
        boolean env = false;
        String environment = "production";
        if (environment.equals("landebug")) {
            env = true;
        } else {
            env = false;
        }
        return env;
    }

    /**
     * Call once after construction and before loading pages. It applies the settings, then
     * installs the WebViewClient, the 'webviewHelper' script object and the WebChromeClient that
     * carries the bridge.
     */
    @SuppressLint({"NewApi", "JavascriptInterface"})
    public void initWebSetting() {
        // 部分机型关闭硬件加速
        String phoneType = Build.MODEL;
        Log.d("phoneType", phoneType);
        if (phoneType.contains("MI 2")) {
            m_wvMain.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Kept in a field because setUserAgent and the cache settings below read it later.
        this.mWebSettings = m_wvMain.getSettings();

        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setUseWideViewPort(true);
        m_wvMain.setVerticalScrollBarEnabled(false);
        setUserAgent();

        // 允许媒体无需用户手势即可播放
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // 用于配置WebView的缓存机制
        mWebSettings.setDatabaseEnabled(true);
        // The cache folder is created first so that the database and app cache paths set below
        // point at an existing directory.
        File appCache = new File(FileUtil.getWebCachePath(this.activity));
        if (!appCache.exists())
            appCache.mkdirs();
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        // Caps the app cache at 10 * 1024 * 1024 = 10,485,760 bytes.
        mWebSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setDatabasePath(FileUtil.getWebCachePath(this.activity));
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setAppCachePath(FileUtil.getWebCachePath(this.activity));

        // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it is stale and uses the network
        // only when no copy exists. That is why getH5Version clears the cache when it finds a
        // newer page version.
        if (isApkInDebug()) {
            mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebSettings.setDefaultTextEncodingName("UTF-8");
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        m_wvMain.requestFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Every navigation stays inside this view, and an SSL error waits for the user to decide.
        m_wvMain.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
                AlertDialog.Builder sslDialog = new AlertDialog.Builder(WebViewHelper.this.activity);
                sslDialog.setMessage(R.string.notification_error_ssl_cert_invalid);
                sslDialog.setPositiveButton("continue", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        sslErrorHandler.proceed();
                    }
                });
                sslDialog.setNegativeButton("cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        sslErrorHandler.cancel();
                    }
                });
                final AlertDialog dialog = sslDialog.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading" +url);
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // Exposed to page script as window.webviewHelper, where only methods marked
        // @JavascriptInterface can be called.
        class LocalJsInterface {
            @JavascriptInterface
            public void onReload() {
                Log.i(TAG, "无网络，重新加载了--");
                m_wvMain.post(new Runnable() {
                    @Override
                    public void run() {
                        m_wvMain.loadUrl(curUrl);
                    }
                });
                Log.i(TAG, "重新加载" + m_wvMain + "-----" + curUrl);

            }
        }
        m_wvMain.addJavascriptInterface(new LocalJsInterface(), "webviewHelper");

        // Handles file uploads, fullscreen video, progress, titles and, through onJsPrompt, the
        // page-to-native bridge.
        m_wvMain.setWebChromeClient(new WebChromeClient() {

            // State for the single fullscreen view allowed at a time. onShowCustomView sets all
            // three fields, and onHideCustomView clears the view and its container.
            private View customView = null;
            private CustomViewCallback customViewCallback = null;
            private FullscreenHolder fullscreenContainer = null;

            // Returning true means this code now owns filePathCallback. PictureUtils has to
            // deliver to it, through the forwarded activity result, or the page's file input keeps
            // waiting.
            @SuppressLint("NewApi")
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                if (mPictureUtils == null) {
                    mPictureUtils = new PictureUtils(reactContext, WebViewHelper.this.activity);
                }
                mPictureUtils.uploadPictureNewApi(filePathCallback);
                return true;
            }


            // Not an override of the public API: some older WebViews look up a method with exactly
            // this signature for file inputs, so renaming it or changing its parameters stops
            // uploads there. It shares the same lazily built PictureUtils.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (mPictureUtils == null) {
                    mPictureUtils = new PictureUtils(reactContext, WebViewHelper.this.activity);
                }
                mPictureUtils.uploadPicture(uploadMsg);
            }

            // Passing FLAG_FULLSCREEN as the mask changes only that flag: false sets it and hides
            // the status bar, while true clears it and shows the bar again.
            private void setStatusBarVisibility(boolean enable) {
                int value = enable ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setFlags(value, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // A second request while one view is showing is refused by telling its callback the
            // view is already hidden. Otherwise it forces landscape, puts the view in a black
            // holder on the decor view and hides the status bar. The callback is kept so
            // onHideCustomView can report the exit.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

                fullscreenContainer = new FullscreenHolder(reactContext);
                fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
                customView = view;
                setStatusBarVisibility(false);
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setStatusBarVisibility(true);
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(fullscreenContainer);
                fullscreenContainer = null;
                customView = null;
                customViewCallback.onCustomViewHidden();
                m_wvMain.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                Log.d(TAG, newProgress + "-----" + webView.getContentHeight() + "---" + webView.getUrl());
                if (loaderListener == null) {
                    return;
                }
                loaderListener.onProgressChanged(newProgress);

            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if ("404 Not Found".equals(title)) {
                    if (receivedTitleListener!=null)
                        receivedTitleListener.onReceivedTitle("错误页面");

                } else {
                    if (receivedTitleListener!=null)
                        receivedTitleListener.onReceivedTitle(title);

                    super.onReceivedTitle(view, title);
                }

            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.e(TAG,"onJsAlert");
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.e(TAG,"onJsConfirm");

                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String msg, String defaultValue, final JsPromptResult result) {
                Log.d(TAG, "url:" + url + " msg:" + msg + " defaultValue:" + defaultValue);
                JsInterfaceConfig config = new JsInterfaceConfig(msg);
                // 判断是否是Hybrid调用方式为prompt
                if ("hybrid".equals(config.getProtocol())) {
                    // 'webService' requests are handled here by handleNative, and any reply it
                    // gives goes through onJsCallback.
                    if ("webService".equals(config.getServiceName())) {
                        handleNative(config,view);

                        result.confirm();
                        return true;
                    }
                    if (true) {
                        ((ReactView) view).toReactJS(msg);
                        result.confirm();
                        jsInterfaceListener.onJsCallback(config, jsInterfaceMap.get("DialogInterface").wrapResult(true));
                        return true;
                    }
                    AbstractJsInterface aji = jsInterfaceMap.get(config.getServiceName());
                    if (aji == null) {
                        jsInterfaceListener.onJsCallback(config, AbstractJsInterface.wrapResult(false, JS_ERROR_NO_HANDLER, "暂未开放" + config.getMethodName() + "服务"));

                        result.confirm();
                        return true;
                    }
                    // 利用Java反射调用对应Service实现
                    jsInterfaceClass = aji.getClass();
                    try {
                        jsInterfaceMethod = jsInterfaceClass.getDeclaredMethod(config.getMethodName(), JsInterfaceConfig.class, JsInterfaceListener.class);
                        jsInterfaceMethod.invoke(aji, config, jsInterfaceListener);
                    } catch (NoSuchMethodException e) {
                        Log.e(TAG, "暂未开放" + config.getMethodName() + "服务", e);
                        jsInterfaceListener.onJsCallback(config, AbstractJsInterface.wrapResult(false, JS_ERROR_NO_HANDLER, "暂未开放" + config.getMethodName() + "服务"));

                        result.confirm();
                        return true;
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "调用" + config.getMethodName() + "服务异常", e);
                        jsInterfaceListener.onJsCallback(config, AbstractJsInterface.wrapResult(false, JS_ERROR_FAILED, "调用" + config.getMethodName() + "服务异常"));

                        result.confirm();
                        return true;
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "暂未开放" + config.getMethodName() + "服务", e);
                        jsInterfaceListener.onJsCallback(config, AbstractJsInterface.wrapResult(false, JS_ERROR_NO_HANDLER, "暂未开放" + config.getMethodName() + "服务"));

                        result.confirm();
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "调用" + config.getMethodName() + "服务异常", e);
                        jsInterfaceListener.onJsCallback(config, AbstractJsInterface.wrapResult(false, JS_ERROR_FAILED, "调用" + config.getMethodName() + "服务异常"));

                        result.confirm();
                        return true;
                    }
                }

                // Prompts that are not hybrid messages are also confirmed without a dialog, so a
                // page's own prompt() calls never show one.
                result.confirm();
                return true;
            }
        });
    }


    /**
     * Black backdrop for fullscreen video. onTouchEvent returns true, so touches that reach the
     * holder are consumed and never fall through to the views beneath it.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }



    /**
     * Sends an event from native code to the page. The map is turned into a string by JSON.toJson,
     * escaped, and passed to lib.nativeApi.fireEvent with the event name prefixed 'EVENT_' and a
     * random int id, for example fireEvent('EVENT_INIT','{...}',-123). The id is not stored in
     * configMap, and the call is posted through handler before it touches the view.
     */
    public void sendEvent(JsEventType eventType, Map data) {
        // 随机生成事件ID
        final int reqId = new Random().nextInt();

        // 预处理回调JS，拼接JS代码
        final StringBuilder callbackJs = new StringBuilder();
        callbackJs.append("javascript:").append("lib.nativeApi.").append("fireEvent");

        callbackJs.append("('").append("EVENT_" + eventType.toString()).append("','").append(escapeJsString(JSON.toJson(data).toString()));

        // The id goes in as a bare number, while the first two arguments are quoted.
        callbackJs.append("',").append(reqId);
        callbackJs.append(");");
        Log.d(TAG, "fireEvent:" + callbackJs.toString());

        // 通过handler回调到js
        handler.post(new Runnable() {
            @Override
            public void run() {
                m_wvMain.loadUrl(callbackJs.toString());
            }
        });

    }


    private static String escapeJsString(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        // The 16 spare characters leave room for a few escapes, and the builder grows if more are
        // needed.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Picks the action by method name, and unknown names do nothing and send no reply. openWindow,
     * closeWindow, eventListener, getStatusBarHeight, fbLogin and ggLogin reply to the page.
     * onUpdateApp, openEmail, umengEvent, openSystemWebView, fbLogOut and ggLogOut act without
     * replying.
     */
    private void handleNative(JsInterfaceConfig config, final WebView view){
        if ("openWindow".equals(config.getMethodName())) {
            // openWindow needs a 'url' parameter; without one the page gets a NO_HANDLER failure
            // and nothing opens.
            if (config.getReqParam().get("url")==null) {
                jsInterfaceListener.onJsCallback(config, jsInterfaceMap.get("DialogInterface").wrapResult(false, JS_ERROR_NO_HANDLER, "暂未开放" + config.getMethodName() + "服务"));
                return;
            }
            ((ReactView)view).toReactJS(config.getUrl());
            jsInterfaceListener.onJsCallback(config, jsInterfaceMap.get("DialogInterface").wrapResult(true));
        }
        else if ("closeWindow".equals(config.getMethodName())) {
            // closeWindow steps back in this view's history when it can, and only at the first
            // page is the request handed to ReactView.toReactJS.
            if (view.canGoBack()) {
                view.goBack();
            } else {
                ((ReactView) view).toReactJS(config.getUrl());
            }

            jsInterfaceListener.onJsCallback(config, jsInterfaceMap.get("DialogInterface").wrapResult(true));
        }


        else if ("eventListener".equals(config.getMethodName())) {
            // 隐藏本地过渡闪屏
            RootUtils.hideSplashScreen();

            // Marks the page ready, replies, and then pushes the INIT event. Both go through the
            // same handler queue, so the page sees the success reply before the event.
            isEventReady = true;
            jsInterfaceListener.onJsCallback(config, jsInterfaceMap.get("DialogInterface").wrapResult(true));
            onSendEvent("init");
        }else if ("getStatusBarHeight".equals(config.getMethodName())) {
            // Also marks the page ready and returns the status bar height from Config under
            // 'statusBarHeight'.
            isEventReady = true;
            Map map = new HashMap();
            map.put("statusBarHeight", Config.getStatusBarHeight(reactContext) );
            jsInterfaceListener.onJsCallback(config, jsInterfaceMap.get("DialogInterface").wrapResult(true, map));

        }else if ("onUpdateApp".equals(config.getMethodName())) {
            // The 'apkName' parameter is appended to the host and update_path string resources to
            // form the download URL.
            String url = config.getReqParam().get("apkName");
            onShowDownloadProgressDialog(this.reactContext.getString(R.string.host)+this.reactContext.getString(R.string.update_path)+url);
        }
        else if ("openEmail".equals(config.getMethodName())) {
            JSON reqParam = config.getReqParam();
            String receiver = reqParam.get("email");
            String body = reqParam.get("topic");
            // ACTION_SENDTO takes the 'email' parameter as its data URI, so it has to be a full
            // mailto: URI for a mail app to match. The 'topic' parameter becomes the subject.
            Intent data=new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse(receiver));
            data.putExtra(Intent.EXTRA_SUBJECT, body);
            activity.startActivity(data);
        }
        else if ("umengEvent".equals(config.getMethodName())) {
            JSON reqParam = config.getReqParam();
            String eventId = reqParam.get("eventId");
            String eventLabel = reqParam.get("eventLabel");
            Log.e("22",String.valueOf(eventId));
            Log.e("22",String.valueOf(eventLabel));
            // Records the page's eventId and eventLabel through the Umeng analytics agent.
            MobclickAgent.onEvent(this.reactContext, eventId,eventLabel);

        }else if ("fbLogin".equals(config.getMethodName())) {
            // The 'type' parameter is echoed back in the reply, which is sent before the login
            // flow starts. The page can receive the login outcome later as an FB_TOKEN event from
            // onSendEvent.
            Map map = new HashMap();
            map.put("type",config.getReqParam().get("type"));
            jsInterfaceListener.onJsCallback(config,jsInterfaceMap.get("DialogInterface").wrapResult(true,map));
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
        }else if ("ggLogin".equals(config.getMethodName())) {
            Map map = new HashMap();
            map.put("type",config.getReqParam().get("type"));
            jsInterfaceListener.onJsCallback(config,jsInterfaceMap.get("DialogInterface").wrapResult(true,map));
            // Needs MainActivity._instance to be set, because the sign-in runs in that activity.
            MainActivity._instance.googleSignIn();
        }
        else if ("openSystemWebView".equals(config.getMethodName())) {
            String url = config.getReqParam().get("url");
            RootUtils.openWebView(reactContext, url);
        }
        else if ("fbLogOut".equals(config.getMethodName())) {
            LoginManager.getInstance().logOut();
        }
        else if ("ggLogOut".equals(config.getMethodName())) {
            MainActivity._instance.googleSignOut();
        }
    }

    /**
     * Reports a payment result to the page as a PAY event, with the code under 'result_code'.
     */
    public void sendPlayEvent(int rescode) {
        Map map = new HashMap();
        map.put("result_code",rescode);
        sendEvent(JsEventType.PAY,map);
    }
    /**
     * Turns a string command from the host into a page event, and strings that match no branch are
     * ignored. 'init' refreshes the user agent first, so initWebSetting must already have run.
     */
    public void onSendEvent(String str) {
        if (str.equals("init")) {
            setUserAgent();
            Map map = new HashMap();
            // The INIT payload the page receives: device code, app version, status bar height, app
            // id, platform 'android', device version and the push token.
            map.put("deviceCode",Config.getDeviceCode(this.reactContext));
            map.put("appVersion",Config.getVersionName(this.reactContext));
            map.put("statusBarHeight",Config.getStatusBarHeight(this.reactContext));
            map.put("APPID",Config.getAppId(this.reactContext));
            map.put("type","android");
            map.put("device_version",Config.getDeviceVersion());
            map.put("token",Config.getPushParams());
            sendEvent(JsEventType.INIT,map);
        } else if(str.equals("SLIPPING")) {
            HashMap map = new HashMap();

            sendEvent(JsEventType.SLIPPING,map);
        } else if(str.equals("NATIVE_BACK")){
            // Goes back in the view when it has history. Only at the first page is the page told,
            // with the command string itself as 'result_code'.
            if (m_wvMain.canGoBack()) {
                m_wvMain.goBack();
            } else {
                Map map = new HashMap();
                map.put("result_code",str);
                sendEvent(JsEventType.NATIVE_BACK,map);
            }

        } else if(str.equals("REFRESH_WEB")){
            reload();
        }
        else if(str.indexOf("UploadPostsImg_") >= 0) {
            String[] arr = str.split("_", 2);
            if (arr.length == 2) {
                Map map = new HashMap();
                map.put("url",arr[1]);
                sendEvent(JsEventType.UPLOAD_IMG,map);
            }
        }

        else if(str.equals("IMG_ZOOM_CB_LIKE")){
            HashMap map = new HashMap();
            sendEvent(JsEventType.IMG_ZOOM_CB_LIKE,map);

        } else if(str.equals("IMG_ZOOM_CB_LIKE_COMMENT")){
            HashMap map = new HashMap();
            sendEvent(JsEventType.IMG_ZOOM_CB_LIKE_COMMENT,map);
        }else if(str.equals("SHOW_HELP_AREA")) {
            HashMap map = new HashMap();
            sendEvent(JsEventType.SHOW_HELP_AREA,map);
        }
        else if(str.equals("FB_TOKEN")) {
            HashMap map = new HashMap();
            map.put("fbToken",Config.getFbToken());
            sendEvent(JsEventType.FB_TOKEN,map);
        }
        else if(str.equals("GG_TOKEN")) {
            HashMap map = new HashMap();
            map.put("ggToken",Config.getGgToken());
            sendEvent(JsEventType.GG_TOKEN,map);
        }


    }


    /**
     * Goes back in the view unless the current URL contains '/#/app' or '/#/registerLogin'. On
     * those routes, or when there is no history, the activity finishes. canGoBack is checked
     * first, so getUrl is only read when there is history.
     */
    public void onBack() {
        if (m_wvMain.canGoBack() && !(m_wvMain.getUrl().indexOf("/#/app")>=0)
                &&!(m_wvMain.getUrl().indexOf("/#/registerLogin")>=0)) {
            m_wvMain.goBack();
        } else {
            activity.finish();
        }
    }

    /**
     * Records the URL before loading it, so reloadUrl and onReload return here. Pages reached
     * through links go straight to the view and do not change curUrl.
     */
    public void loadUrl(String url) {
        this.curUrl = url;
        Log.d(TAG, " loadUrl  url:" + url);
        m_wvMain.loadUrl(url);
    }

    /**
     * Unlike reload, this loads the last loadUrl address rather than the current page, and it runs
     * on the calling thread.
     */
    public void reloadUrl() {
        m_wvMain.loadUrl(curUrl);
    }

    public void setDetailUrl(String str) {
        this.detailUrl = str;
    }
    
    /**
     * Posted to the view so that it can be called from any thread.
     */
    public void reload() {
        m_wvMain.post(new Runnable() {
            @Override
            public void run() {
                m_wvMain.reload();
            }
        });
    }

    public void handlerResult(int reqId, int resultCd, Intent data) {
        jsInterfaceListener.getJsConfig(reqId);
    }




    public void setLoaderListener(WebLoaderListener loaderListener) {
        this.loaderListener = loaderListener;
    }


    /**
     * On Android 6.0 and later, if storage write permission is missing, the URL is kept in
     * permissionBackUrl and the permission is requested; onRequestPermissionsResult calls back
     * here once it is granted. The dialog cannot be cancelled, so back does not close it during a
     * download.
     */
    private void onShowDownloadProgressDialog(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (reactContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                permissionBackUrl = url;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE);

                return;
            } else {
                Log.e("Permission error", "You have permission");
            }
        }
        // A dialog that is still showing blocks a second download, while a closed dialog is
        // dismissed and replaced.
        if (downloadProgressDialog!=null&&downloadProgressDialog.isShowing())
            return;
        if (downloadProgressDialog!=null){
            downloadProgressDialog.dismiss();
        }
        downloadProgressDialog = new DownloadProgressDialog( reactContext,activity, url);
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.show();

    }

    /**
     * Passes results to the download dialog only while it is showing, and to PictureUtils once it
     * exists, so both can receive the same result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (downloadProgressDialog!=null && downloadProgressDialog.isShowing()){
            downloadProgressDialog.onActivityResult(requestCode, resultCode, data);
        }

        if (mPictureUtils!=null) {
            mPictureUtils.onActivityResult(requestCode,resultCode,data);
        }


    }

    /**
     * Loads the app's entry route, host + react_path + '/#/', through loadUrl so curUrl records
     * it.
     */
    public void initApp() {
        loadUrl(reactContext.getString(R.string.host)+reactContext.getString(R.string.react_path)+"/#/");

    }



    /**
     * Only the first grant result is checked, which matches the single permission requested in
     * onShowDownloadProgressDialog. PictureUtils receives every result whatever its request code.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {//有权限了才能下载文件
        if (requestCode == REQUEST_CODE) {
            if (permissionBackUrl!=null && grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                onShowDownloadProgressDialog(permissionBackUrl);
            }
        }

        if (mPictureUtils!=null) {
            mPictureUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }



    /**
     * clearCache(true) removes disk files as well as memory. History and form data are cleared
     * too, so only the current entry remains to go back from.
     */
    public void clearCache() {

        m_wvMain.clearCache(true);
        m_wvMain.clearHistory();
        m_wvMain.clearFormData();
    }

    /**
     * Posted to the view so it works from any thread, such as the HTTP result callback in
     * getH5Version. The cache is cleared before the reload, so the reload cannot be served from
     * the old cache.
     */
    public void onClearAndReload() {

        m_wvMain.post(new Runnable() {
            @Override
            public void run() {
                clearCache();
                m_wvMain.reload();
            }
        });
    }

    /**
     * Fetches config.json from the page's path and acts only on HTTP 200; when RootUtils.isUpdate
     * returns true for its 'h5_version', it clears the cache and reloads. Other status codes are
     * ignored.
     */
    public void getH5Version() {
        MyHttpURLConnection mhuc = new MyHttpURLConnection(reactContext.getString(R.string.host)+reactContext.getString(R.string.react_path)+"/config.json", reactContext);
        mhuc.onConnect(new MyHttpURLConnection.OnHttpResultListener() {
            @Override
            public void onResult(int code, JSON result) {
                if (code == 200) {
                    if (RootUtils.isUpdate(result.get("h5_version"), reactContext)) {
                        onClearAndReload();
                    }
                }

            }
        });
    }
}
