/*
 * Hosts the ReactView that runs the web app and routes Android callbacks to it: the back key,
 * activity results and permission results all go to the view, after this class has taken out the
 * Facebook and Google sign-in results it handles itself. A launching intent may carry an
 * orientation and a URL; without a URL the view starts the app from its default entry. Google
 * sign-in takes two steps: googleSignIn opens the account chooser, then the chosen account's auth
 * token is fetched, stored in Config and announced to the page as an event.
 */
package com.lorvebex.fantasy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.lorvebex.fantasy.webview.ReactView;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String GOOGLE_TOKEN_TYPE = "oauth2:profile";
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 2022;

    // 前台窗口
    public static MainActivity _instance;

    private ReactView reactView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        setContentView(R.layout.activity_main);
        reactView = findViewById(R.id.react_view);

        String orientation = getIntent().getStringExtra("orientation");
        // Only the exact strings landscape and portrait change the orientation; any other value,
        // or none, leaves the current setting.
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            reactView.loadReactUrl(url);
        } else {
            reactView.initApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the handle again on resume keeps it on the window in front when several
        // MainActivity windows are stacked, e.g. one opened for a game page.
        _instance = this;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity closes only if the view itself decides to finish
        // it.
        reactView.onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only when it is OK and carries data; a cancelled sign-in sends nothing
        // to the page.
        if (requestCode == LoginManager.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Config.setFbToken(data.getStringExtra("token"));
            reactView.onSendEvent("FB_TOKEN");
        } else if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            onGoogleAccountChosen(new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), GOOGLE_ACCOUNT_TYPE));
        }
        // Every result, the sign-in ones included, still reaches the view afterwards, so requests
        // the view started can match their own codes.
        reactView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        reactView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Google登录: 选择账号
     */
    public void googleSignIn() {
        // Lists only Google-type accounts; the chooser returns the picked name under
        // KEY_ACCOUNT_NAME, which onActivityResult turns back into an Account.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{GOOGLE_ACCOUNT_TYPE},
                false, null, null, null, null);
        startActivityForResult(intent, GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    public void googleSignOut() {
        // Invalidating the cached token before forgetting it makes the next sign-in fetch a fresh
        // one instead of reusing it.
        AccountManager.get(this).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, Config.getGgToken());
        Config.setGgToken(null);
    }

    private void onGoogleAccountChosen(Account account) {
        // With no handler given, the callback runs on the main thread; a failure or a refused
        // grant is only logged and no GG_TOKEN event is sent.
        AccountManager.get(this).getAuthToken(account, GOOGLE_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Config.setGgToken(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
                    reactView.onSendEvent("GG_TOKEN");
                } catch (Exception e) {
                    Log.e(TAG, "getAuthToken", e);
                }
            }
        }, null);
    }
}
