/*
 * Base for native interfaces called from the page; it keeps the activity and builds result maps
 * with resultCd and the data serialized as JSON text.
 */
package com.lorvebex.fantasy.webview;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地接口基类, 结果格式: resultCd 0 成功 / 1 失败, result 为数据的JSON文本
 */
public abstract class AbstractJsInterface {
    protected Activity activity;

    public AbstractJsInterface(Activity activity) {
        this.activity = activity;
    }

    public static Map wrapResult(boolean isSuccess) {
        // Same as passing an empty data map.
        return wrapResult(isSuccess, new HashMap());
    }

    public static Map wrapResult(boolean isSuccess, Map data) {
        Map result = new HashMap();
        result.put("resultCd", isSuccess ? 0 : 1);
        result.put("result", JSON.toJson(data).toString());
        return result;
    }

    /**
     * Failure helper that puts a code, e.g. NO_HANDLER, and a message into the data map.
     */
    public static Map wrapResult(boolean isSuccess, String code, String msg) {
        Map data = new HashMap();
        data.put("code", code);
        data.put("msg", msg);
        return wrapResult(isSuccess, data);
    }
}
