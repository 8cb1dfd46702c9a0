package com.lorvebex.fantasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives a started MainActivity through the page's native calls and the WebView callbacks,
 * checking the javascript: answers the view loads and the intents, dialogs and logs that follow.
 * Most tests send a hybrid prompt with request id 7 and read the answers from the list prompt
 * returns, where the first entry is the onSuccess or onFailure reply and later entries are fired
 * events. Each test gets a fresh activity from setUp.
 */
public class MainActivityTest extends AppTest {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void startLoadsTheAppWithItsUserAgentUnderTheSplash() {
        // Without a url extra the app starts at the React root; the user agent ends with Device/
        // and a 36-character UUID, the device code.
        assertEquals("http://localhost:8080/react/#/", webView.getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().matches("Android QAPP/1\\.0\\.1 Device/[0-9a-f-]{36}"));
        // Pages loaded from file URLs may not read other files or other origins.
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs() || view.getSettings().getAllowUniversalAccessFromFileURLs());
        // The splash stays until the page's handshake.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void handshakeHidesTheSplashAndSendsInit() {
        // eventListener is the handshake: it hides the splash, answers onSuccess for request 7,
        // then fires EVENT_INIT with the device facts.
        List<String> urls = prompt(hybrid("eventListener", "{}"));
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals("javascript:lib.nativeApi.onSuccess('7','{}');", urls.get(0));
        String init = urls.get(1);
        assertTrue(init, init.startsWith("javascript:lib.nativeApi.fireEvent('EVENT_INIT','{"));
        // The device code taken from the user agent must match the one sent in EVENT_INIT.
        String deviceCode = view.getSettings().getUserAgentString().split("Device/")[1];
        // Inside the single-quoted JS string the JSON quotes are backslash-escaped, hence the
        // escaped quotes in these patterns.
        for (String field : new String[]{"\\\"deviceCode\\\":\\\"" + deviceCode, "\\\"appVersion\\\":\\\"1.0.1\\\"",
                "\\\"statusBarHeight\\\":", "\\\"APPID\\\":\\\"com.lorvebex.fantasy\\\"", "\\\"type\\\":\\\"android\\\"",
                "\\\"device_version\\\":", "\\\"token\\\":"}) {
            assertTrue(field, init.contains(field));
        }
    }

    @Test
    public void statusBarHeightIsAnswered() {
        // The height must be a positive whole number, so a zero from a missing resource fails.
        assertTrue(prompt(hybrid("getStatusBarHeight", "{}")).get(0)
                .matches("javascript:lib.nativeApi.onSuccess\\('7','\\{\\\\\"statusBarHeight\\\\\":[1-9]\\d*\\}'\\);"));
    }

    @Test
    public void openWindowStartsANewWindowOrFailsWithoutUrl() {
        // A relative URL opens a new MainActivity whose url extra points into the app's H5 assets,
        // with the requested orientation.
        List<String> urls = prompt(hybrid("openWindow", "{\"url\":\"/game.html\",\"orientation\":\"landscape\"}"));
        assertEquals("javascript:lib.nativeApi.onSuccess('7','{}');", urls.get(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent is replayed as a real start to check what the new window loads.
        MainActivity window = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/H5/game.html", shadowOf((WebView) window.findViewById(R.id.react_view)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, window.getRequestedOrientation());

        // Without url the call answers onFailure with code NO_HANDLER and starts nothing.
        urls = prompt(hybrid("openWindow", "{}"));
        assertTrue(urls.get(0), urls.get(0).startsWith("javascript:lib.nativeApi.onFailure('7','{")
                && urls.get(0).contains("\\\"code\\\":\\\"NO_HANDLER\\\""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeWindowGoesBackOrFinishes() {
        // With history the call goes back in the page and the activity stays; without history the
        // activity finishes.
        webView.setCanGoBack(true);
        assertEquals("javascript:lib.nativeApi.onSuccess('7','{}');", prompt(hybrid("closeWindow", "{}")).get(0));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        prompt(hybrid("closeWindow", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openEmailSendsTo() {
        // The email value becomes the intent data as given, and topic becomes the subject.
        prompt(hybrid("openEmail", "{\"email\":\"mailto:help@example.com\",\"topic\":\"Hello\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:help@example.com", intent.getDataString());
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void umengEventReachesTheAnalytics() {
        prompt(hybrid("umengEvent", "{\"eventId\":\"level\",\"eventLabel\":\"boss\"}"));
        // The event id and label are logged under the MobclickAgent tag, which the test reads
        // back.
        assertEquals("onEvent level boss", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
    }

    @Test
    public void facebookSignInAnswersEscapedAndFiresTheToken() {
        // The type echoes back escaped for the JS string: the single quote, double quote,
        // backslash and newline get backslashes, and the angle brackets become Unicode escapes.
        List<String> urls = prompt(hybrid("fbLogin", "{\"type\":\"a'b\\\"c\\\\d\\n<e>\"}"));
        assertEquals("javascript:lib.nativeApi.onSuccess('7','{\\\"type\\\":\\\"a\\'b\\\\\\\"c\\\\\\\\d\\\\n\\u003ce\\u003e\\\"}');",
                urls.get(0));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A login result with a token extra stores it and fires EVENT_FB_TOKEN carrying it.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("token", "fb-token"));
        assertTrue(loaded().get(0).startsWith("javascript:lib.nativeApi.fireEvent('EVENT_FB_TOKEN','{\\\"fbToken\\\":\\\"fb-token\\\"}',"));

        prompt(hybrid("fbLogOut", "{}"));
        // Sign-out is checked only through a LoginManager log entry.
        assertFalse(ShadowLog.getLogsForTag("LoginManager").isEmpty());
    }

    @Test
    public void googleSignInFiresTheChosenAccountsTokenAndSignOutClearsIt() {
        assertEquals("javascript:lib.nativeApi.onSuccess('7','{\\\"type\\\":\\\"gg\\\"}');",
                prompt(hybrid("ggLogin", "{\"type\":\"gg\"}")).get(0));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The account and a token of type oauth2:profile, the type the activity asks for, are
        // registered before the chooser answers.
        Account account = new Account("player@example.com", "com.google");
        AccountManager accountManager = AccountManager.get(activity);
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "oauth2:profile", "gg-token");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        assertTrue(loaded().get(0).startsWith("javascript:lib.nativeApi.fireEvent('EVENT_GG_TOKEN','{\\\"ggToken\\\":\\\"gg-token\\\"}',"));

        prompt(hybrid("ggLogOut", "{}"));
        // Sign-out invalidates the token, so peeking it returns null.
        assertNull(accountManager.peekAuthToken(account, "oauth2:profile"));
    }

    @Test
    public void openSystemWebViewStartsTheBrowser() {
        // The URL leaves the app through an ACTION_VIEW intent.
        prompt(hybrid("openSystemWebView", "{\"url\":\"https://example.com/help\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
    }

    @Test
    public void otherPromptsAreConfirmedAndOnlyHybridOnesAnswered() {
        // A hybrid prompt to another service is still answered, with its own reqId 3 instead of 7.
        assertEquals("javascript:lib.nativeApi.onSuccess('3','{}');", prompt("hybrid://DialogInterface/show?reqId=3").get(0));
        assertTrue(confirmed);
        // Plain text gets no javascript: answer, yet the prompt result is still confirmed so the
        // page's prompt call returns.
        assertTrue(prompt("Your name?").isEmpty());
        assertTrue(confirmed);
    }

    @Test
    public void nativeEventsReachThePage() {
        // An event named with the UploadPostsImg_ prefix becomes EVENT_UPLOAD_IMG with the rest of
        // the name as url.
        view.onSendEvent("UploadPostsImg_my_pic.png");
        assertTrue(loaded().get(0).startsWith("javascript:lib.nativeApi.fireEvent('EVENT_UPLOAD_IMG','{\\\"url\\\":\\\"my_pic.png\\\"}',"));
        view.sendPlayEvent(1);
        assertTrue(loaded().get(0).startsWith("javascript:lib.nativeApi.fireEvent('EVENT_PAY','{\\\"result_code\\\":1}',"));
        // 1 fires EVENT_PAY with result_code 1, while -1024 fires nothing.
        view.sendPlayEvent(-1024);
        assertTrue(loaded().isEmpty());
    }

    @Test
    public void backKeyGoesBackExceptAtTheAppsRootPages() {
        // With history the back key goes back and the activity stays.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // At the registerLogin page back finishes even though history exists, and the go-back
        // count stays 1.
        view.loadReactUrl("http://localhost:8080/react/#/registerLogin");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Clears the finishing flag so the next check stands alone; with no history the news page
        // finishes too.
        shadowOf(activity).resetIsFinishing();
        webView.setCanGoBack(false);
        view.loadReactUrl("http://localhost:8080/react/#/news");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, webView.getGoBackInvocations());
    }

    @Test
    public void fileChooserHandsThePickedImageToThePage() {
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        };
        WebChromeClient chrome = webView.getWebChromeClient();
        // The first chooser asks for read access, and denying it answers null.
        chrome.onShowFileChooser(view, callback, null);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(answers.get(0));

        // Once access is granted the picker opens for images, and the picked URI arrives as a
        // one-element array.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        chrome.onShowFileChooser(view, callback, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, answers.get(1));

        chrome.onShowFileChooser(view, callback, null);
        // A cancelled pick answers null; each chooser call adds exactly one answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void fullScreenVideoCoversTheWindowInLandscape() {
        final boolean[] hidden = {false};
        View video = new View(activity);
        WebChromeClient chrome = webView.getWebChromeClient();
        // A full-screen video is attached under the window's decor view and forces landscape.
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(activity.getWindow().getDecorView(), ((View) video.getParent()).getParent());

        // Hiding detaches the video, returns to portrait and calls the page's hidden callback.
        chrome.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(((View) video.getParent()).getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void certificateErrorAsksToContinueOrCancel() {
        final List<String> choices = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                choices.add("proceed");
            }

            @Override
            public void cancel() {
                choices.add("cancel");
            }
        };
        // Each certificate error opens a dialog; the positive button proceeds and the negative one
        // cancels.
        webView.getWebViewClient().onReceivedSslError(view, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread tasks before the next error is raised.
        ShadowLooper.idleMainLooper();
        webView.getWebViewClient().onReceivedSslError(view, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("proceed", "cancel"), choices);
    }

    @Test
    public void pageReloadLoadsTheCurrentUrlAgain() throws Exception {
        prompt(hybrid("getStatusBarHeight", "{}"));
        // Looks up the object the view exposed to the page as webviewHelper and calls its onReload
        // by reflection.
        Object helper = webView.getJavascriptInterface("webviewHelper");
        Method onReload = helper.getClass().getMethod("onReload");
        // setAccessible lets reflection call the method even when its class is not public.
        onReload.setAccessible(true);
        onReload.invoke(helper);
        // The reload loads the root URL exactly once more.
        assertEquals(Collections.singletonList("http://localhost:8080/react/#/"), loaded());
    }

    @Test
    public void pageTitleBecomesTheWindowTitle() {
        // A normal title is copied to the window, while 404 Not Found is replaced by the
        // error-page title.
        webView.getWebChromeClient().onReceivedTitle(view, "Arena");
        assertEquals("Arena", activity.getTitle());
        webView.getWebChromeClient().onReceivedTitle(view, "404 Not Found");
        assertEquals("错误页面", activity.getTitle());
    }
}
