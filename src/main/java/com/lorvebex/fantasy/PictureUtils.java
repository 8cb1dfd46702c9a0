/*
 * Lets the web page pick one image: it keeps the page's upload callback, asks for storage read
 * access when needed, opens the system content picker and answers the callback with the chosen URI
 * or null. The host has to pass its activity and permission results to the two on… methods, which
 * react only to this class's request codes. One pending callback of each kind is kept, and both
 * are cleared after every answer.
 */
package com.lorvebex.fantasy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.ValueCallback;

/**
 * 页面选择图片
 */
public class PictureUtils {
    private static final int PICK_REQUEST_CODE = 2020;
    private static final int PERMISSION_REQUEST_CODE = 2021;

    private Context context;
    private Activity activity;
    private ValueCallback<Uri[]> uploadMessages;
    private ValueCallback<Uri> uploadMessage;

    public PictureUtils(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Array form of the callback; a new call replaces any callback still waiting.
     */
    public void uploadPictureNewApi(ValueCallback<Uri[]> callback) {
        uploadMessages = callback;
        openPicker();
    }

    public void uploadPicture(ValueCallback<Uri> callback) {
        uploadMessage = callback;
        openPicker();
    }

    private void openPicker() {
        // Below API 23 the permission is granted at install, so the check runs only from M onward;
        // when access is missing the picker opens later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_REQUEST_CODE) {
            // A cancelled pick or a result without data answers null, which tells the page the
            // choice was dropped.
            answer(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grant array, as when the request is interrupted, counts as denied and answers
        // null.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        } else {
            answer(null);
        }
    }

    /**
     * 把选中的图片交给页面, 取消时为null
     */
    private void answer(Uri uri) {
        if (uploadMessages != null) {
            uploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
        }
        // Clearing both callbacks answers each at most once; a later result without a new request
        // reaches nobody.
        uploadMessages = null;
        uploadMessage = null;
    }
}
