/*
 * Shows a horizontal progress dialog while a background thread streams a file from the given URL
 * into the public Downloads directory, then asks the system installer to open it through the
 * activity. Showing the dialog triggers onStart, which starts the download; progress is set from
 * that thread, while the failure toast and the installer start go back to the UI thread through
 * runOnUiThread. The dialog closes on success only when onActivityResult receives the install
 * request code, so the owner has to pass its results on.
 */
package com.lorvebex.fantasy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包并显示进度, 下载完成后启动安装
 */
public class DownloadProgressDialog extends ProgressDialog {
    private static final String TAG = "DownloadProgressDialog";
    /**
     * Request code that ties the installer's result back to this dialog in onActivityResult.
     */
    private static final int INSTALL_REQUEST_CODE = 2019;

    private Activity activity;
    private String url;

    public DownloadProgressDialog(Context context, Activity activity, String url) {
        super(context);
        this.activity = activity;
        this.url = url;
        setProgressStyle(STYLE_HORIZONTAL);
        // Progress is a percentage, so the bar's maximum is 100.
        setMax(100);
    }

    @Override
    public void onStart() {
        super.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        // The file name is the text after the last slash, e.g. a URL ending in /update/fantasy.apk
        // saves as fantasy.apk; a URL without a slash gives index -1 + 1 = 0 and uses the whole
        // string.
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                url.substring(url.lastIndexOf('/') + 1));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int length = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // A server that sends no length reports -1, and the bar then stays at 0; otherwise
                // 4096 of 8192 bytes gives 4096 * 100 / 8192 = 50, with done kept as a long so the
                // multiplication does not overflow on large files.
                if (length > 0) {
                    setProgress((int) (done * 100 / length));
                }
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "下载失败 " + url, e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                activity.startActivityForResult(intent, INSTALL_REQUEST_CODE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_REQUEST_CODE) {
            dismiss();
        }
    }
}
