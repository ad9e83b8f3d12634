package com.pritalio.libclass;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps, and on the start prints, every URL a web view is asked to load, in order. */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView {
    public static final List<String> urls = new ArrayList<>();
    public static boolean print = false;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        urls.add(url);
        if (print) {
            System.out.println(url);
        }
    }

    /** The replies sent to the page, parsed from javascript:_native2js("nativeWebRtcAction",'{...}'). */
    public static List<JSONObject> replies() {
        List<JSONObject> replies = new ArrayList<>();
        for (String url : urls) {
            if (url.startsWith("javascript:_native2js(")) {
                String json = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
                replies.add(JSON.parseObject(json.replace("\\'", "'").replace("\\\\", "\\")));
            }
        }
        return replies;
    }
}
