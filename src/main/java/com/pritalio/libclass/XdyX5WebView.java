/*
 * Bridges a web page running inside an X5 WebView to the native classroom activity, in both
 * directions. Page messages arrive through a JavaScript interface on a background thread and are
 * moved to the UI thread. They are parsed as JSON with a numeric "type" code and routed to a
 * handler. Most handlers unpack fields and forward them to the activity; a few build a reply and
 * push it back to the page with native2Js. A joined-channel flag gates the streaming codes, and
 * the main channel id from a join is kept for a later stream cancel.
 */
package com.pritalio.libclass;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.activities.XdyClassActivity;
import com.pritalio.libclass.model.DynamicSubscriber;
import com.pritalio.libclass.model.MemberModel;
import com.pritalio.libclass.model.UserCell;
import com.pritalio.libclass.model.ViewCell;
import com.pritalio.x5web.utils.X5WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XdyX5WebView extends X5WebView {
    /**
     * Receiver of nearly every decoded command; each handler checks it for null before forwarding,
     * so messages are dropped rather than failing when it is absent.
     */
    private XdyClassActivity xdyClassActivity;
    /**
     * Starts false and is cleared on a leave-channel message; it becomes true only through
     * setJoinChanneled, and while false, codes 1005 to 1008 are ignored.
     */
    private boolean joinChanneled = false;
    public boolean isExplorer = false;
    /**
     * Set true when a grid layout (1001) arrives and reset to false on leave (1004).
     */
    boolean userViewInited = false;
    /**
     * Remembered only for a main-channel join (name "加入频道"), so a later cancel-stream (1008)
     * reports that channel even if sub-channels were joined since.
     */
    private String mChannlId;


    public XdyX5WebView(XdyClassActivity activity, AttributeSet attributeSet) {
        super(activity, attributeSet);
        xdyClassActivity = activity;
        // Exposes this object to page script under the name "xdyAndroid", so the page calls
        // xdyAndroid._js2native(id, json); only methods marked @JavascriptInterface are reachable
        // from script.
        addJavascriptInterface(this, "xdyAndroid");
    }

    @JavascriptInterface
    public void _js2native(String messageId, final String val) {
        // WebView invokes interface methods on a background thread, so dispatch is posted to the
        // activity's UI thread; with no activity the message is discarded.
        if (xdyClassActivity != null) {
            xdyClassActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJs2Native(messageId, val);
                }
            });
        }
    }

    private void onJs2Native(String messageId, String val) {
        // Only the "nativeWebRtcAction" channel is understood; any other message id is ignored
        // before logging or parsing.
        if (!messageId.equals("nativeWebRtcAction")) return;
        if (xdyClassActivity != null) {
            xdyClassActivity.logMessage(val);
        }
        // Every handler runs inside this try, so a malformed payload, a missing field unboxed to
        // int or boolean, or a non-numeric type is printed and the message dropped instead of
        // crashing the UI thread.
        try {
            JSONObject jsonObject = JSON.parseObject(val);
            String type = jsonObject.getString("type");
            String data = jsonObject.getString("data");
            String name = jsonObject.getString("name");

            //通过加入频道限定功能
            int nType = Integer.parseInt(type);
            // Streaming codes 1005 to 1008 need a joined channel; for example type "1006" with the
            // flag false satisfies 1006 > 1004 and 1006 < 1009 and returns, while "1004" and
            // "1009" fall outside the range and still run.
            if (nType > 1004 && !isJoinChanneled() && nType < 1009) return;

            // Matching is on the original string, so codes with no case here (such as "1016") pass
            // the gate and then do nothing.
            switch (type) {
                //加载WebView
                case "1000"://jsBridge初始化
                    handleLoadWebView(data);
                    break;
                //布局视频九宫格
                case "1001":
                    handleUserView(data);
                    break;
                //在线用户列表
                case "1002":
                    handleUserList(data);
                    break;
                //加入频道
                case "1003":
                    handleJoinChannel(data, name);
                    break;
                //离开频道
                case "1004":
                    handleLeaveChannel(data);
                    break;
                //推流
                case "1005":
                    handlePushStream(data);
                    break;
                //停止推流video
                case "1006":
                    handleMuteVideo(data);
                    break;
                //停止推流audio
                case "1007":
                    handleMuteAudio(data);
                    break;
                //取消推流
                case "1008":
                    handleCancelStream(data);
                    break;
                //系统信息
                case "1009":
                    handleSysInfo(data);
                    break;
                //设备信息
                case "1010":
                    handleDeviceInfo(data);
                    break;
                //是否打开日志
                case "1011":
                    handleOpenDebug(data);
                    break;
                case "1012":
                    handleScreenShare(data);
                    break;
                case "1013":
                    handleZoomVideo(data);
                    break;
                case "1014":
                    handleUpDownStage(data);
                    break;
                case "1015":
                    handleSwitchCamera(data);
                    break;
                //动态订阅用户列表
                case "1017":
                    handleDynamicSubscribe(data);
                    break;
                case "1020":
                    handleVolume(data);
                    break;
                case "1021":
                    handleGoUpLayoutUpdate(data);
                    break;
                case "1030":
                    handleMediaType(data);
                    break;
                case "1031":
                    handleShowFloatBox(data);
                    break;
                case "3501":
                    handleInputContent(data);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示悬浮框"1031"
    private void handleShowFloatBox(String msgData) {
        // Passes the whole data object through unchanged; interpreting its fields is left to the
        // activity.
        Log.i("js2n", "1031 handleShowFloatBox msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        if (xdyClassActivity != null) {
            xdyClassActivity.onShowFloatBox(jsonObject);
        }
    }

    //媒体类型"1030"
    private void handleMediaType(String msgData) {
        Log.i("js2n", "1030 handleMediaType msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        if (xdyClassActivity != null) {
            xdyClassActivity.onMediaType(jsonObject);
        }
    }

    //上台布局更新"1021"
    private void handleGoUpLayoutUpdate(String msgData) {
        Log.i("js2n", "1021 handleGoUpLayoutUpdate msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        if (xdyClassActivity != null) {
            xdyClassActivity.onGoUpLayoutUpdate(jsonObject);
        }
    }

    //播放音量设置"1020"
    private void handleVolume(String msgData) {
        Log.i("js2n", "1020 handleVolume msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        if (xdyClassActivity != null) {
            xdyClassActivity.onPlayBackVolume(jsonObject);
        }
    }

    //动态订阅"1017"
    private void handleDynamicSubscribe(String msgData) {
        Log.i("js2n", "1017 handleDynamicSubscribe msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // The "list" field holds a JSON array text that is parsed again into typed objects.
        String list = jsonObject.getString("list");
        List<DynamicSubscriber> modelList = JSON.parseArray(list, DynamicSubscriber.class);
        // Only node ids are handed on, kept in the same order as the incoming list.
        List<Integer> nodeIdList = new ArrayList<>();
        for (DynamicSubscriber model : modelList) {
            nodeIdList.add(model.nodeId);
        }
        if (xdyClassActivity != null) {
            xdyClassActivity.onDynamicSubscriber(nodeIdList);
        }
    }

    //上下台"1014"
    private void handleUpDownStage(String msgData) {
        Log.i("js2n", "1014 handleUpDownStage msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        String list = jsonObject.getString("list");
        // Unlike the zoom and subscribe handlers, the full cell objects are passed on, not just
        // their node ids.
        List<UserCell> cellList = JSON.parseArray(list, UserCell.class);
        if (xdyClassActivity != null) {
            xdyClassActivity.onUpDownStage(cellList);
        }
    }

    //放大视频"1013"
    private void handleZoomVideo(String msgData) {
        Log.i("js2n", "1013 handleZoomVideo msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        String list = jsonObject.getString("list");
        List<UserCell> cellList = JSON.parseArray(list, UserCell.class);
        // Reduces the parsed cells to their node ids, preserving list order, before asking the
        // activity to zoom them.
        List<Integer> nodeIdList = new ArrayList<>();
        for (UserCell model : cellList) {
            nodeIdList.add(model.nodeId);
        }
        if (xdyClassActivity != null) {
            xdyClassActivity.onZoomVideo(nodeIdList);
        }
    }

    //"桌面共享"1012
    private void handleScreenShare(String msgData) {
        // Only logs the payload; no native action is taken for screen sharing.
        Log.i("js2n", "1012 handleScreenShare msgData:" + msgData);
    }

    //输入内容 3501
    private void handleInputContent(String msgData) {
        // Code 3501 lies above the gated range, so input content is forwarded whether or not a
        // channel is joined.
        JSONObject jsonObject = JSON.parseObject(msgData);
        String value = jsonObject.getString("value");
        if (xdyClassActivity != null) {
            xdyClassActivity.onInputContent(value);
        }
    }

    //切换摄像头1015
    private void handleSwitchCamera(String msgData) {
        Log.i("js2n", "1015 handleSwitchCamera msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // Both the device id and its label are forwarded so the activity can select the camera.
        String deviceId = jsonObject.getString("deviceId");
        String label = jsonObject.getString("label");
        if (xdyClassActivity != null) {
            xdyClassActivity.onSwitchCamera(deviceId, label);
        }
    }

    //加载WebView
    private void handleLoadWebView(String msgData) {
        Log.i("js2n", "1000 handleLoadWebView msgData:" + msgData);
        // Replies with type 2000, the request code plus 1000, carrying only the platform name, so
        // the page learns it runs on Android.
        JSONObject dataObj = new JSONObject();
        dataObj.put("os", "android");
        native2Js("2000", 0, "加载webview", dataObj);
    }

    //布局视频九宫格"1001"
    private void handleUserView(String msgData) {
        Log.i("js2n", "1001 handleUserView msgData:" + msgData);
        // Marked before parsing, so the flag is set even if the list that follows fails to parse.
        userViewInited = true;
        JSONObject jsonObject = JSON.parseObject(msgData);
        String list = jsonObject.getString("list");
        List<ViewCell> cellList = JSON.parseArray(list, ViewCell.class);
        if (xdyClassActivity != null) {
            xdyClassActivity.layoutUserView(cellList);
        }
    }

    //在线用户列表"1002"
    private void handleUserList(String msgData) {
        Log.i("js2n", "1002 handleUserList msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        String list = jsonObject.getString("list");
        // The page sends the complete online list each time; it is handed to the activity as a
        // whole rather than merged.
        List<MemberModel> modelList = JSON.parseArray(list, MemberModel.class);
        if (xdyClassActivity != null) {
            xdyClassActivity.setMemberList(modelList);
        }
    }

    //加入频道
    private void handleJoinChannel(String msgData, String msgName) {
        Log.i("js2n", "1003 handleJoinChannel msgData:" + msgData + "msgName:" + msgName);
        JSONObject jsonObject = JSON.parseObject(msgData);
        String appId = jsonObject.getString("appId");
        String channelId = jsonObject.getString("channelId");
        int uid = jsonObject.getInteger("uid");
        boolean isLive = jsonObject.getBoolean("isLive");
        String channelKey = jsonObject.getString("channelKey");
        String videoProfile = jsonObject.getString("videoProfile");
        boolean videoDynamicSubscribe = jsonObject.getBoolean("videoDynamicSubscribe");
        if (xdyClassActivity != null) {
            // The message name selects the join kind: the main channel takes the full option set
            // and is remembered for cancelStream, and any other name joins a sub-channel with only
            // id, uid, app id and key.
            if (msgName.equals("加入频道")) {
                mChannlId = channelId;
                xdyClassActivity.joinChannel(channelId, uid, appId, isLive, channelKey, videoProfile, videoDynamicSubscribe);
            } else {
                xdyClassActivity.joinSubChannel(channelId, uid, appId, channelKey);
            }
        }
    }

    //离开频道
    private void handleLeaveChannel(String msgData) {
        Log.i("js2n", "1004 handleLeaveChannel msgData:" + msgData);
        // State is reset before parsing, so even a malformed leave message blocks streaming codes
        // until the channel is joined again.
        joinChanneled = false;
        userViewInited = false;
        JSONObject jsonObject = JSON.parseObject(msgData);
        int uid = jsonObject.getInteger("uid");
        String channelId = jsonObject.getString("channelId");
        String action = jsonObject.getString("action");
        // The activity's action handler may throw; the exception is swallowed and the finally
        // block still runs the native leave cleanup.
        try {
            if (xdyClassActivity != null) {
                xdyClassActivity.js2Native(action, msgData);
            }
        } catch (Exception e) {
        } finally {
            if (xdyClassActivity != null) {
                xdyClassActivity.handelWebLeaveChannel();
            }
        }
    }

    //推流
    private void handlePushStream(String msgData) {
        Log.i("js2n", "1005 handlePushStream msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        int uid = jsonObject.getInteger("uid");
        String userName = jsonObject.getString("userName");
        String userRole = jsonObject.getString("userRole");
        boolean video = jsonObject.getBoolean("video");
        boolean audio = jsonObject.getBoolean("audio");
        if (xdyClassActivity != null) {
            // Role is switched before pushing so the engine publishes; with no engine yet, the
            // push still goes ahead without the role change.
            if (XdyClassEngine.getInstance().getRtcEngine() != null) {
                // 1: broadcaster
                XdyClassEngine.getInstance().getRtcEngine().setClientRole(1);
            }
            // The page supplies only the uid and the video and audio flags; the other arguments
            // are fixed at false and an empty string.
            xdyClassActivity.pushStream(uid, video, audio, false, "");
        }
    }

    //停止推流video
    private void handleMuteVideo(String msgData) {
        Log.i("js2n", "1006 handleMuteVideo msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // The mute flag and the uid are forwarded as given, so one message can mute or unmute any
        // listed user's video.
        boolean mute = jsonObject.getBoolean("mute");
        int uid = jsonObject.getInteger("uid");
        if (xdyClassActivity != null) {
            xdyClassActivity.handleWebMuteVideo(uid, mute);
        }
    }

    //停止推流audio
    private void handleMuteAudio(String msgData) {
        Log.i("js2n", "1007 handleMuteAudio msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // Same shape as the video mute message, routed to the audio handler.
        boolean mute = jsonObject.getBoolean("mute");
        int uid = jsonObject.getInteger("uid");
        if (xdyClassActivity != null) {
            xdyClassActivity.handleWebMuteAudio(uid, mute);
        }
    }

    //取消推流
    private void handleCancelStream(String msgData) {
        Log.i("js2n", "1008 handleCancelStream msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        int uid = jsonObject.getInteger("uid");
        if (xdyClassActivity != null) {
            // Mirrors handlePushStream: the role is dropped back before the stream is cancelled on
            // the remembered main channel.
            if (XdyClassEngine.getInstance().getRtcEngine() != null) {
                // 2: audience
                XdyClassEngine.getInstance().getRtcEngine().setClientRole(2);
            }
            xdyClassActivity.cancelStream(uid, mChannlId);
        }
    }

    //系统信息
    private void handleSysInfo(String msgData) {
        // Stored playback volume is read from private preferences, defaulting to 0 when nothing
        // was saved, and added to the system info as "volumeGain" in the 2009 reply.
        int codeVolume = xdyClassActivity.getSharedPreferences("sp_volumeValue", Context
                .MODE_PRIVATE).getInt("volumeValue", 0);
        Map<String, Object> sysMap = DeviceHelper.systemInfo();
        sysMap.put("volumeGain", codeVolume);
        JSONObject dataObject = new JSONObject(sysMap);
        native2Js("2009", 0, "系统信息", dataObject);
    }

    //设备信息
    private void handleDeviceInfo(String msgData) {
        // The device map is built from the engine's application context plus the activity and
        // returned as type 2010.
        Map<String, Object> deviceMap = DeviceHelper.deviceInfo(XdyClassEngine.getInstance()
                        .getApplicationContext(), xdyClassActivity);
        JSONObject dataObject = new JSONObject(deviceMap);
        native2Js("2010", 0, "设备信息", dataObject);
    }

    //日志
    private void handleOpenDebug(String msgData) {
        JSONObject jsonObject = JSON.parseObject(msgData);
        // The integer "open" value is passed straight through; its meaning is decided by
        // openDebugView.
        int open = jsonObject.getInteger("open");
        if (xdyClassActivity != null) {
            xdyClassActivity.openDebugView(open);
        }
    }

    public boolean isJoinChanneled() {
        return joinChanneled;
    }

    public void setJoinChanneled(boolean joinChanneled) {
        this.joinChanneled = joinChanneled;
    }


    /**
     * Inserts the message text unquoted as the second argument, so the caller must pass a valid
     * JavaScript expression such as JSON text.
     */
    public void native2Js(String webRtcMessage) {
        this.loadUrl("javascript:_native2js(" + "\"nativeWebRtcAction\"" + "," + webRtcMessage + ")");
    }

    /**
     * Wraps a reply as {type, name, code, data} and sends it to the page's _native2js function as
     * a single-quoted string argument.
     */
    public void native2Js(String type, int code, String name, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("name", name);
        json.put("code", code);
        // For the two video-data names the nested "data" value is unwrapped, so the page receives
        // the inner payload instead of an object holding it.
        if ((name != null && name.equals("推流视频数据")) || (name != null && name.equals("远端视频数据"))) {
            json.put("data", data.get("data"));
        } else {
            json.put("data", data);
        }
        String jsonString = json.toJSONString();
        // escape for embedding inside a single-quoted JS string literal
        String escapedJson = jsonString.replace("\\", "\\\\").replace("'", "\\'");
        String postData = "_native2js(" + "\"nativeWebRtcAction\"," + "'" + escapedJson + "'" + ")";
        this.loadUrl("javascript:" + postData);

        if (xdyClassActivity != null) {
            // The unescaped JSON is what gets logged, matching what the page decodes.
            xdyClassActivity.logMessage(jsonString);
        }
    }
}
