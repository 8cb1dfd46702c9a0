package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for Facebook's LoginManager: Facebook's sign-in can't be reached here. logIn starts a
 * sign-in screen for a result that nothing here answers, so nobody is signed in; an answer
 * (RESULT_OK with a "token" extra) comes back to the activity under REQUEST_CODE.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only logs, unlike Facebook's logOut, which clears the current access token and profile.
        Log.i(TAG, "logOut: no sign-in to end here");
    }
}
