/*
 * Robolectric tests that start MainActivity through Page and check it from the web page's side:
 * the start-up state, how the WebViewClient routes tel:, same-site, other-port and unhandled
 * links, the JavaScript alert dialog, the hidenReload and nativeVersion bridge actions, the first
 * back press and the lost-network toast. Each test builds a fresh Page.
 */
package com.vellanex.tuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import com.vellanex.tuan.broadcast.NetworkConnectReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheShopPageWithTheTaggedUserAgent() {
        Page page = new Page();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TuanApplication);
        // x.app() gives the application passed to x.Ext.init, so this proves
        // TuanApplication.onCreate ran in the test.
        assertTrue(x.app() instanceof TuanApplication);
        assertEquals("https://prod.example", AppConfig.URL_WEB_CONNECT);
        assertEquals(AppConfig.URL_WEB_CONNECT, page.lastUrl());
        WebSettings settings = page.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // Only the appended suffix is fixed, so the default agent text before it may differ
        // between runtimes.
        assertTrue(settings.getUserAgentString().endsWith("/(XS1H(ANDROID-1))"));
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.txt_reload).getVisibility());
        // Searches the receivers registered at runtime on the application for a
        // NetworkConnectReceiver instance.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkConnectReceiver));
        System.out.println("MainActivity shows the reload text and a WebView on " + page.lastUrl()
                + " as " + settings.getUserAgentString());
    }

    @Test
    public void reloadTapLoadsThePageAgain() {
        Page page = new Page();
        // Loading another page first means the next assertion passes only if the tap loads the
        // start address again.
        page.webView.loadUrl("https://prod.example/cart");
        page.activity.findViewById(R.id.txt_reload).performClick();
        assertEquals(AppConfig.URL_WEB_CONNECT, page.lastUrl());
    }

    @Test
    public void linksGoToTheDialerTheWebViewOrAnOutsideApp() {
        Page page = new Page();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // A tel: link must leave the WebView as an ACTION_VIEW intent carrying the same URI.
        navigate(page, "tel:4008001234");
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        // Same host and default port: the client loads it in the WebView and starts no activity.
        navigate(page, "https://prod.example/order/12");
        assertEquals("https://prod.example/order/12", page.lastUrl());
        assertNull(app.getNextStartedActivity());

        // Changing only the port to 8443 is enough for the link to be handed to another activity.
        navigate(page, "https://prod.example:8443/order/12");
        assertEquals("https://prod.example:8443/order/12", app.getNextStartedActivity().getDataString());

        // With checkActivities(true), starting an unresolvable intent throws; the client must not
        // let that escape, and starts nothing and keeps the last URL.
        app.checkActivities(true);
        navigate(page, "alipays://platformapi/startapp");
        assertNull(app.getNextStartedActivity());
        assertEquals("https://prod.example/order/12", page.lastUrl());
    }

    /**
     * Feeds a main-frame GET link with a user gesture to the activity's WebViewClient and requires
     * true, meaning the client handled it itself; links it keeps inside go through loadUrl, which
     * lastUrl shows.
     */
    private static void navigate(Page page, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request));
    }

    @Test
    public void pageAlertShowsADialogThatConfirms() {
        Page page = new Page();
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        // An empty message is consumed, returning true, without any dialog being shown.
        assertTrue(shadowOf(page.webView).getWebChromeClient().onJsAlert(page.webView, AppConfig.URL_WEB_CONNECT, "", new JsResult(r -> { })));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(page.webView).getWebChromeClient().onJsAlert(page.webView, AppConfig.URL_WEB_CONNECT, "库存不足", result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("库存不足", shadowOf(dialog).getMessage().toString());
        // The button's click work is posted to the main looper, so it is idled before the result
        // is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void hidenReloadHidesTheReloadTextOnlyForTrue() throws Exception {
        Page page = new Page();
        View reload = page.activity.findViewById(R.id.txt_reload);
        // Sending "false" must leave the reload text visible; only "true" must set it to GONE.
        page.post("hidenReload", "false");
        assertEquals(View.VISIBLE, reload.getVisibility());
        page.post("hidenReload", "true");
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void nativeVersionSendsTheVersionCodeToThePage() throws Exception {
        Page page = new Page();
        // The reply is a javascript: URL calling window.__storeHaddleMessage__ with module
        // NativeVersion and the version code as a string in data, "1" here.
        page.post("nativeVersion", "");
        assertEquals("javascript:window.__storeHaddleMessage__ && window.__storeHaddleMessage__("
                + "{\"module\":\"NativeVersion\",\"data\":\"1\",\"\":\"\"})", page.lastUrl());
    }

    @Test
    public void firstBackPressAsksForASecond() {
        Page page = new Page();
        // The first back press is consumed: it only shows the toast and leaves the activity
        // running.
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void lostNetworkIsToldToTheUser() {
        new Page();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts with a connected active network, so this broadcast must produce no
        // toast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // With no active network, getActiveNetworkInfo returns null, which the receiver reports as
        // a lost connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());
    }
}
