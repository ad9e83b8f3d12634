/*
 * Keeps one process-wide RTC engine and relays its callbacks to a single screen. getInstance
 * creates the instance lazily. setClassScreen must run before joinChannel, because the engine is
 * created with the application context that setClassScreen stores. joinChannel configures the
 * engine and joins the main channel; joinSubChannel opens an extra channel on that same engine and
 * so needs joinChannel to have run first. Both handler fields read classScreen on each event, so
 * whichever screen registered last receives all events from both channels.
 */
package com.pritalio.libclass;

import android.content.Context;

import com.pritalio.libclass.activities.RtcBaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.agora.rtc.IRtcChannelEventHandler;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcChannel;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.ChannelMediaOptions;

/**
 * Holds the RTC engine of the class screen. The engine is created on the first join with the
 * page's appId, and every engine callback is handed on to the class screen that is showing.
 */
public class XdyClassEngine {
    private static XdyClassEngine instance;

    private Context applicationContext;
    private RtcBaseActivity classScreen;
    private RtcEngine rtcEngine;
    private RtcChannel subChannel;
    private boolean screenShotsState = false;
    /**
     * Overwritten by every joinChannel call and exposed through isVideoDynamicSubscribe; this
     * class itself never acts on it.
     */
    private boolean videoDynamicSubscribe = false;

    /**
     * synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized XdyClassEngine getInstance() {
        if (instance == null) {
            instance = new XdyClassEngine();
        }
        return instance;
    }

    /** Called by the class screen when it is created: its callbacks go there from now on. */
    public void setClassScreen(RtcBaseActivity activity) {
        // Only the field changes here, so a newly registered screen takes over all later callbacks
        // at once, including those for channels joined earlier.
        classScreen = activity;
        applicationContext = activity.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /** True when the host app turns screenshots of the class screen off. */
    public boolean getScreenShotsState() {
        return screenShotsState;
    }

    public void setScreenShotsState(boolean screenShotsState) {
        this.screenShotsState = screenShotsState;
    }

    public boolean isVideoDynamicSubscribe() {
        return videoDynamicSubscribe;
    }

    /**
     * Returns the engine's own joinChannel result code.
     */
    public int joinChannel(String channelId, int uid, String appId, boolean isLive, String channelKey,
                           String videoProfile, boolean videoDynamicSubscribe) {
        this.videoDynamicSubscribe = videoDynamicSubscribe;
        // The engine is created only on the first call; a later call with a different appId keeps
        // using the first engine.
        if (rtcEngine == null) {
            rtcEngine = RtcEngine.create(applicationContext, appId, engineHandler);
        }
        // 1: live broadcasting, 0: communication
        rtcEngine.setChannelProfile(isLive ? 1 : 0);
        // Video is enabled again on every join, so a rejoin never starts with video off.
        rtcEngine.enableVideo();
        // a profile such as "480p_1" names the video height; the width is 16:9 of it
        Matcher matcher = Pattern.compile("^(\\d+)p").matcher(videoProfile == null ? "" : videoProfile);
        if (matcher.find()) {
            // For "480p_1" the group is "480", so the width is 480*16/9 = 7680/9 = 853 after
            // integer division, and the height is 480. A null or non-matching profile leaves the
            // engine's current profile unchanged, and digits beyond the int range throw
            // NumberFormatException.
            int height = Integer.parseInt(matcher.group(1));
            rtcEngine.setVideoProfile(height * 16 / 9, height, 15, 0);
        }
        // channelKey is passed as the token for the main channel, and uid is the user id to join
        // with.
        return rtcEngine.joinChannel(channelKey, channelId, "", uid);
    }

    /**
     * Returns -1 without an engine; otherwise it returns the channel's join result.
     */
    public int joinSubChannel(String channel, int uid, String token) {
        if (rtcEngine == null) {
            return -1;
        }
        // Each call creates a new channel object and stores it in the field, replacing the
        // reference to any earlier one.
        subChannel = rtcEngine.createRtcChannel(channel);
        // The handler is attached before joining so that the sub channel's join-success event is
        // relayed to the screen.
        subChannel.setRtcChannelEventHandler(channelHandler);
        // Joins with default ChannelMediaOptions, so no media option is set explicitly here.
        return subChannel.joinChannel(token, "", uid, new ChannelMediaOptions());
    }

    /**
     * Each override passes its arguments unchanged to the matching method of the current screen;
     * engine events that are not overridden here are not relayed.
     */
    private final IRtcEngineEventHandler engineHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            classScreen.onJoinChannelSuccess(channel, uid, elapsed);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            classScreen.onLeaveChannel(stats);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            classScreen.onUserJoined(uid, elapsed);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            classScreen.onUserOffline(uid, reason);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            classScreen.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }

        @Override
        public void onFirstRemoteAudioDecoded(int uid, int elapsed) {
            classScreen.onFirstRemoteAudioDecoded(uid, elapsed);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            classScreen.onUserMuteAudio(uid, muted);
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            classScreen.onUserMuteVideo(uid, muted);
        }

        @Override
        public void onConnectionLost() {
            classScreen.onConnectionLost();
        }

        @Override
        public void onLocalAudioStats(LocalAudioStats stats) {
            classScreen.onLocalAudioStats(stats);
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            classScreen.onLocalVideoStats(stats);
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            classScreen.onRemoteVideoStats(stats);
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            classScreen.onRemoteAudioStats(stats);
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            classScreen.onRtcStats(stats);
        }

        @Override
        public void onWarning(int warn) {
            classScreen.onWarning(warn);
        }

        @Override
        public void onError(int err) {
            classScreen.onError(err);
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            classScreen.onAudioRouteChanged(routing);
        }
    };

    /**
     * Relays sub-channel events to the screen's onSubChannel* methods and onJoinSubChannelSuccess,
     * passing the RtcChannel along so the screen can tell channels apart.
     */
    private final IRtcChannelEventHandler channelHandler = new IRtcChannelEventHandler() {
        @Override
        public void onJoinChannelSuccess(RtcChannel rtcChannel, int uid, int elapsed) {
            classScreen.onJoinSubChannelSuccess(rtcChannel, uid, elapsed);
        }

        @Override
        public void onUserOffline(RtcChannel rtcChannel, int uid, int reason) {
            classScreen.onSubChannelUserOffline(rtcChannel, uid, reason);
        }

        @Override
        public void onFirstRemoteAudioDecoded(RtcChannel rtcChannel, int uid, int elapsed) {
            classScreen.onSubChannelFirstRemoteAudioDecoded(rtcChannel, uid, elapsed);
        }

        @Override
        public void onFirstRemoteVideoFrame(RtcChannel rtcChannel, int uid, int width, int height, int elapsed) {
            // The engine's onFirstRemoteVideoFrame is relayed as
            // onSubChannelFirstRemoteVideoFrame, whereas the main channel relays
            // onFirstRemoteVideoDecoded.
            classScreen.onSubChannelFirstRemoteVideoFrame(rtcChannel, uid, width, height, elapsed);
        }

        @Override
        public void onRemoteAudioStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
            classScreen.onSubChannelRemoteAudioStateChanged(rtcChannel, uid, state, reason, elapsed);
        }

        @Override
        public void onRemoteVideoStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
            classScreen.onSubChannelRemoteVideoStateChanged(rtcChannel, uid, state, reason, elapsed);
        }
    };
}
