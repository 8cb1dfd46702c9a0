package com.lorvebex.fantasy.webview.conf;

import android.net.Uri;

import com.lorvebex.fantasy.webview.JSON;

import java.util.List;

/**
 * 页面prompt消息: hybrid://<service>/<method>?reqId=<int>&param=<URL编码的JSON>
 */
public class JsInterfaceConfig {
    private String url;
    private String protocol;
    private String serviceName;
    private String methodName;
    private int reqId;
    /**
     * Default kept when the message carries no query to read.
     */
    private JSON reqParam = new JSON((String) null);

    public JsInterfaceConfig(String msg) {
        this.url = msg;
        Uri uri = Uri.parse(msg);
        protocol = uri.getScheme();
        serviceName = uri.getHost();
        List<String> segments = uri.getPathSegments();
        // Only the first path segment names the method; further segments are ignored.
        methodName = segments.isEmpty() ? null : segments.get(0);
        // 普通prompt文本不是分层URI, 没有参数
        if (!uri.isHierarchical()) {
            return;
        }
        // getQueryParameter decodes the URL-encoded param and returns null when it is absent.
        reqParam = new JSON(uri.getQueryParameter("param"));
        try {
            // reqId=3 gives 3, which is echoed in the answer, e.g. onSuccess('3',…).
            reqId = Integer.parseInt(uri.getQueryParameter("reqId"));
        } catch (NumberFormatException e) {
            // 没有或不是数字的reqId为0
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getReqId() {
        return reqId;
    }

    public JSON getReqParam() {
        return reqParam;
    }

    public String getUrl() {
        return url;
    }
}
