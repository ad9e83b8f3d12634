package com.pritalio.libclass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.activities.XdyClassActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the class page's part: opens the screen, reports connectivity, calls the bridge. */
public class Page {
    public final ActivityController<XdyClassActivity> controller;
    public final XdyClassActivity activity;

    public Page(Intent intent) {
        LoadedUrls.urls.clear();
        controller = Robolectric.buildActivity(XdyClassActivity.class, intent).setup();
        activity = controller.get();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public XdyX5WebView webView() {
        return (XdyX5WebView) ((ViewGroup) activity.findViewById(R.id.webView1)).getChildAt(0);
    }

    /** Calls _js2native("nativeWebRtcAction", message) on "xdyAndroid" from a thread of its own, as the page does. */
    public void send(String message) throws InterruptedException {
        final XdyX5WebView bridge = (XdyX5WebView) shadowOf(webView()).getJavascriptInterface("xdyAndroid");
        Thread thread = new Thread(() -> bridge._js2native("nativeWebRtcAction", message));
        thread.start();
        thread.join();
        idle();
    }

    public void send(String type, String name, String data) throws InterruptedException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("name", name);
        message.put("data", data);
        send(message.toJSONString());
    }

    /** The last reply of that type, or null. */
    public JSONObject reply(String type) {
        JSONObject last = null;
        for (JSONObject reply : LoadedUrls.replies()) {
            if (type.equals(reply.getString("type"))) {
                last = reply;
            }
        }
        return last;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
