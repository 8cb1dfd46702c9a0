/*
 * Static helpers for the page's native calls: hiding the splash on the front MainActivity, opening
 * a URL outside the app, and tracking the H5 version in the shared preference file.
 */
package com.lorvebex.fantasy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.lorvebex.fantasy.webview.StringUtil;

public class RootUtils {

    /**
     * 隐藏本地过渡闪屏
     */
    public static void hideSplashScreen() {
        // Needs MainActivity._instance to be set, so a MainActivity must have been created first.
        MainActivity._instance.findViewById(R.id.splash).setVisibility(View.GONE);
    }

    /**
     * 用系统浏览器打开
     */
    public static void openWebView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 保存H5版本, 只有之前保存过不同的版本才返回true
     */
    public static boolean isUpdate(String h5Version, Context context) {
        if (StringUtil.isEmpty(h5Version)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(Config.PREFS, Context.MODE_PRIVATE);
        String oldVersion = sp.getString("h5_version", null);
        // Any non-empty version is saved before the result is returned, e.g. stored 1 and given 2
        // returns true once, and 2 again then returns false.
        sp.edit().putString("h5_version", h5Version).apply();
        return oldVersion != null && !oldVersion.equals(h5Version);
    }
}
