/*
 * Gathers device and app facts from the Android context, package info and system build, and keeps
 * the Facebook and Google sign-in tokens in static fields that MainActivity sets after a sign-in
 * and reads when signing out of Google. The device code is stored in the private "config"
 * preference file, which RootUtils also uses for the H5 version, so both values share one store.
 */
package com.lorvebex.fantasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * 设备与应用信息
 */
public class Config {
    private static final String TAG = "Config";
    /**
     * Preference file name shared with RootUtils.isUpdate; renaming it would lose the stored
     * device code and the saved H5 version.
     */
    public static final String PREFS = "config";

    /**
     * Both tokens stay null until a sign-in result arrives and are held only in memory, so they
     * are gone after the process restarts.
     */
    private static String fbToken = null;
    private static String ggToken = null;

    /**
     * 每次安装生成一次的设备码
     */
    public static String getDeviceCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceCode = sp.getString("deviceCode", null);
        // apply() writes to disk in the background, but the in-memory preference map changes at
        // once, so a second call in the same process already sees this code.
        if (deviceCode == null) {
            deviceCode = UUID.randomUUID().toString();
            sp.edit().putString("deviceCode", deviceCode).apply();
        }
        return deviceCode;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // reported as 0 pixels.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName", e);
            return "";
        }
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 推送token, 应用没有推送服务, 所以为空
     */
    public static String getPushParams() {
        return "";
    }

    public static String getFbToken() {
        return fbToken;
    }

    public static void setFbToken(String token) {
        fbToken = token;
    }

    public static String getGgToken() {
        return ggToken;
    }

    public static void setGgToken(String token) {
        ggToken = token;
    }
}
