/*
 * Stand-in for the RTC SDK's engine (io.agora.rtc, 3.x API). That SDK is not served by a public
 * registry and its native media engine cannot run on the JVM, so this plain replacement lets the
 * library's code run: it carries only the members the library calls, sends and receives no media,
 * and invents no remote users (those come from the server). A join answers onJoinChannelSuccess on
 * the handler given to create(), leaveChannel answers onLeaveChannel, the other calls succeed (0).
 */
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {
    /** The handler the engine was created with; every engine event goes to it. */
    public final IRtcEngineEventHandler handler;
    private final AudioManager audioManager;

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.handler = handler;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(context, handler);
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int setVideoProfile(int width, int height, int frameRate, int bitrate) {
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        handler.onJoinChannelSuccess(channelName, uid, 0);
        return 0;
    }

    public int leaveChannel() {
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    public RtcChannel createRtcChannel(String channelId) {
        return new RtcChannel(channelId);
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        audioManager.setSpeakerphoneOn(enabled);
        return 0;
    }
}
