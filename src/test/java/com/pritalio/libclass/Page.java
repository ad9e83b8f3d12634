package com.pritalio.libclass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.activities.XdyClassActivity;
import com.pritalio.libclass.view.XdyCardView;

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

    /** A layout (1001): the screenshare cell (the doc area), a stage cell, a zoom cell and two normal cells. */
    public static final String CELLS = j("{'list':["
            + "{'id':'sc','userRole':'screenshare','width':60,'height':40,'left':0,'top':10},"
            + "{'id':'s1','userRole':'showstage','width':30,'height':20,'left':10,'top':15,'openDrag':true,'openZoomControl':true},"
            + "{'id':'z1','userRole':'zoom','width':40,'height':30,'left':5,'top':12},"
            + "{'id':'n1','userRole':'normal','width':20,'height':15,'left':60,'top':0,'volumeBtn':1,'zoomBtn':1,"
            + "'videoAudioBtn':1,'videoMuteBtn':1,'audioMuteBtn':1},"
            + "{'id':'n2','userRole':'normal','width':20.5,'height':15,'left':80,'top':0,'volumeBtn':1,'zoomBtn':1}]}");

    /** Lays out CELLS, lists the own user 7 ("Me") and user 8 ("Bob"), joins the main channel as 7 and pushes. */
    public void joinAndPush(boolean dynamicSubscribe) throws InterruptedException {
        send("1001", "布局", CELLS);
        send("1002", "用户列表", j("{'list':[{'uid':7,'userName':'Me','userRole':'normal'},"
                + "{'uid':8,'userName':'Bob','userRole':'normal','openCamera':1}]}"));
        send("1003", "加入频道", j("{'appId':'app','channelId':'room1','uid':7,'isLive':true,'channelKey':'key',"
                + "'videoProfile':'480p_1','videoDynamicSubscribe':" + dynamicSubscribe + "}"));
        send("1005", "推流", j("{'uid':7,'userName':'Me','userRole':'normal','video':true,'audio':true}"));
    }

    /** The card whose name is shown as given, or null. */
    public XdyCardView card(String name) {
        ViewGroup cards = activity.findViewById(R.id.live_video_grid_layout2);
        for (int i = 0; i < cards.getChildCount(); i++) {
            XdyCardView card = (XdyCardView) cards.getChildAt(i);
            if (name.contentEquals(card.getNameView().getText())) {
                return card;
            }
        }
        return null;
    }

    public static RelativeLayout.LayoutParams place(View card) {
        return (RelativeLayout.LayoutParams) card.getLayoutParams();
    }

    /** JSON written with single quotes. */
    public static String j(String json) {
        return json.replace('\'', '"');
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
