/*
 * Gives each class screen access to the shared engine and binds video views to streams. onCreate
 * registers the screen with the XdyClassEngine singleton, and rtcEngine() reads the engine back
 * from that singleton each time it is called. setupVideo attaches a SurfaceView to either the
 * local camera or a remote user's stream. Subclasses implement one abstract method per relayed
 * event.
 */
package com.pritalio.libclass.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.pritalio.libclass.XdyClassEngine;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcChannel;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * Base of the class screen: the screen's size, the RTC engine and its video canvases. The engine's
 * callbacks (through XdyClassEngine) and connectivity changes (through XdyNetworkManager) arrive
 * at the abstract methods.
 */
public abstract class RtcBaseActivity extends Activity {
    /**
     * maxWidth and maxHeight are only stored and returned here; no code in this class reads them.
     */
    private int maxWidth;
    private int maxHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration follows super.onCreate, so the most recently created screen receives all
        // engine callbacks from then on.
        XdyClassEngine.getInstance().setClassScreen(this);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Returns null until the first joinChannel has created the engine.
     */
    protected RtcEngine rtcEngine() {
        return XdyClassEngine.getInstance().getRtcEngine();
    }

    /**
     * Draws a user's video on the view: the own camera when isLocal, else the remote user's video
     * on the given channel. setupType is the render mode. Returns the engine's result, -1 with no
     * engine.
     */
    protected int setupVideo(SurfaceView view, int uid, boolean isLocal, int setupType, String channelId) {
        RtcEngine engine = rtcEngine();
        if (engine == null) {
            return -1;
        }
        if (isLocal) {
            // A local canvas takes no channel id, because the own camera is the same on every
            // channel.
            return engine.setupLocalVideo(new VideoCanvas(view, setupType, uid));
        }
        // channelId selects which channel's stream of this uid is drawn, which lets users in a sub
        // channel be rendered as well.
        return engine.setupRemoteVideo(new VideoCanvas(view, setupType, channelId, uid));
    }

    /**
     * Called by XdyNetworkManager on each connectivity broadcast, with false when no network is
     * active.
     */
    public abstract void onNetWorkStatus(boolean isConnected);

    public abstract void onJoinChannelSuccess(String channel, int uid, int elapsed);

    public abstract void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    public abstract void onUserJoined(int uid, int elapsed);

    public abstract void onUserOffline(int uid, int reason);

    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public abstract void onFirstRemoteAudioDecoded(int uid, int elapsed);

    public abstract void onUserMuteAudio(int uid, boolean muted);

    public abstract void onUserMuteVideo(int uid, boolean muted);

    public abstract void onConnectionLost();

    public abstract void onLocalAudioStats(IRtcEngineEventHandler.LocalAudioStats stats);

    public abstract void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    public abstract void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    public abstract void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);

    public abstract void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    public abstract void onWarning(int warningCode);

    public abstract void onError(int err);

    public abstract void onAudioRouteChanged(int routing);

    /**
     * The methods from here on receive the sub-channel events relayed by XdyClassEngine's channel
     * handler.
     */
    public abstract void onJoinSubChannelSuccess(RtcChannel rtcChannel, int uid, int elapsed);

    public abstract void onSubChannelUserOffline(RtcChannel rtcChannel, int uid, int reason);

    public abstract void onSubChannelFirstRemoteAudioDecoded(RtcChannel rtcChannel, int uid, int elapsed);

    public abstract void onSubChannelFirstRemoteVideoFrame(RtcChannel rtcChannel, int uid, int width, int height, int elapsed);

    public abstract void onSubChannelRemoteAudioStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed);

    public abstract void onSubChannelRemoteVideoStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed);
}
