/*
 * Runs a small HTTP server on localhost:8080 that serves only what a test puts into the files map,
 * so the app's version check and update download meet real responses. One test follows the H5
 * version across restarts; the other drives an update through the storage permission, the progress
 * dialog, the installer intent and a failed download.
 */
package com.lorvebex.fantasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The version check and the update download, against an H5 host that the test serves on localhost:8080.
 */
public class H5HostTest extends AppTest {
    /**
     * Request paths mapped to response bodies; any other path gets 404 with no body.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server the response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void startWithVersion(String version) throws InterruptedException {
        // Publishes config.json with the given h5_version before starting, so the started activity
        // sees this version.
        files.put("/react/config.json", ("{\"h5_version\": \"" + version + "\"}").getBytes());
        start();
        StartApp.awaitMainLooper();
    }

    @Test
    public void newH5VersionClearsTheCacheAndReloads() throws Exception {
        // The first start only stores version 1 and the second sees the same version, so the cache
        // stays; only the change to 2 clears it and reloads once.
        startWithVersion("1");
        startWithVersion("1");
        assertFalse(webView.wasClearCacheCalled());
        startWithVersion("2");
        assertTrue(webView.wasClearCacheCalled());
        assertEquals(1, webView.getReloadInvocations());

        // With the server down the version cannot be read, and the new view is not reloaded.
        server.stop(0);
        start();
        StartApp.awaitMainLooper();
        assertEquals(0, webView.getReloadInvocations());
    }

    @Test
    public void updateAsksForStorageThenDownloadsAndInstalls() throws Exception {
        start();
        byte[] apk = {1, 2, 3, 4};
        files.put("/update/fantasy.apk", apk);
        prompt(hybrid("onUpdateApp", "{\"apkName\":\"fantasy.apk\"}"));
        // The update needs write access to storage, so no dialog appears before the permission is
        // granted.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(null, ShadowDialog.getLatestDialog());

        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The download runs on a background thread, so the test polls until the installer intent
        // shows up.
        await(() -> Intent.ACTION_INSTALL_PACKAGE.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction()));
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer points at the downloaded file, whose bytes must equal the served ones.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(dialog.isShowing());
        // Returning the installer's result closes the progress dialog.
        shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);
        assertFalse(dialog.isShowing());

        // The permission is already granted, so the dialog opens at once; missing.apk is not
        // served, so the 404 fails the download, closes the dialog and shows the failure toast.
        prompt(hybrid("onUpdateApp", "{\"apkName\":\"missing.apk\"}"));
        Dialog failed = ShadowDialog.getLatestDialog();
        await(() -> !failed.isShowing());
        assertFalse(failed.isShowing());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }
}
