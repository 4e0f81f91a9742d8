package com.vellanex.tuan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The web page's side of MainActivity, started as the manifest starts it: what the page posts to
 * the nativeUtil bridge and what it is sent back.
 */
class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.findViewById(R.id.mWebView);
    final List<String> sent = new ArrayList<>();

    /** The page calls nativeUtil.postMessage({"action":action,"data":data}). */
    void post(String action, String data) throws Exception {
        JSONObject message = new JSONObject();
        message.put("action", action);
        message.put("data", data);
        Object bridge = shadowOf(webView).getJavascriptInterface("nativeUtil");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message.toJSONString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper a task at a time until the condition holds, for at most 20 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Waits until the page is sent a URL that holds text, and returns it; each URL sent meanwhile goes to sent. */
    String awaitSent(String text) throws InterruptedException {
        await("the page to be sent " + text, () -> {
            if (lastUrl() != null && (sent.isEmpty() || !lastUrl().equals(sent.get(sent.size() - 1)))) {
                sent.add(lastUrl());
            }
            return lastUrl() != null && lastUrl().contains(text);
        });
        return lastUrl();
    }
}
