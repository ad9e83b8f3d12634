/*
 * Tests the system and device answers and the path that engine statistics take to the page.
 * Messages 1009 and 1010 are answered with 2009 and 2010, built from Build, the audio gain and the
 * shadowed CameraManager. Statistics pass from the engine's event handler into the
 * XDYRTCStatsManager singleton. It hands back one report per user only after each kind it waits
 * for has arrived, and the screen then sends the local report as 3001 and a remote one as 3002.
 */
package com.pritalio.libclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.rtc.XDYRTCStatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Map;

import io.agora.rtc.IRtcEngineEventHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class DeviceAndStatsTest {

    @Test
    public void systemInfoWithVolumeGain() throws Exception {
        Page page = new Page(new Intent());
        // Data "{}" is enough. The answer takes apiLevel and model from Build, and volumeGain
        // reads 0 because no 1020 volume message was sent to this page.
        page.send("1009", "系统信息", "{}");
        JSONObject data = page.reply("2009").getJSONObject("data");
        assertEquals("android", data.getString("os"));
        assertEquals(Build.VERSION.SDK_INT, data.getIntValue("apiLevel"));
        assertEquals(Build.MODEL, data.getString("model"));
        assertEquals(0, data.getIntValue("volumeGain"));
    }

    @Test
    public void deviceInfoListsTheCameras() throws Exception {
        // A front-facing camera "1" must be registered before the screen opens, so that the 1010
        // answer lists it with deviceId "1" and label "front".
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("1", front);
        Page page = new Page(new Intent());
        page.send("1010", "设备信息", "{}");
        JSONObject camera = page.reply("2010").getJSONObject("data").getJSONArray("cameras").getJSONObject(0);
        assertEquals("1", camera.getString("deviceId"));
        assertEquals("front", camera.getString("label"));
        assertNotNull(page.reply("2010").getJSONObject("data").getJSONArray("microphones"));
    }

    @Test
    public void engineStatsReachThePageAsOneReportAUser() throws Exception {
        Page page = new Page(new Intent());
        // Joins as user 7, so the local report carries uid 7.
        page.joinAndPush(false);
        IRtcEngineEventHandler engine = XdyClassEngine.getInstance().getRtcEngine().handler;
        IRtcEngineEventHandler.LocalVideoStats video = new IRtcEngineEventHandler.LocalVideoStats();
        // Only sentBitrate is set, so the report can be shown to hold this video stats object
        // under "videoStats".
        video.sentBitrate = 800;
        engine.onLocalAudioStats(new IRtcEngineEventHandler.LocalAudioStats());
        engine.onLocalVideoStats(video);
        // The local report needs audio, video and channel stats, while the remote report for uid 8
        // needs only audio and video.
        engine.onRtcStats(new IRtcEngineEventHandler.RtcStats());
        IRtcEngineEventHandler.RemoteAudioStats audio = new IRtcEngineEventHandler.RemoteAudioStats();
        audio.uid = 8;
        IRtcEngineEventHandler.RemoteVideoStats remoteVideo = new IRtcEngineEventHandler.RemoteVideoStats();
        remoteVideo.uid = 8;
        engine.onRemoteAudioStats(audio);
        engine.onRemoteVideoStats(remoteVideo);
        // Reports reach the page through the main looper.
        Page.idle();
        JSONObject local = page.reply("3001");
        assertEquals("推流视频数据", local.getString("name"));
        assertEquals(7, local.getJSONObject("data").getIntValue("uid"));
        assertEquals(800, local.getJSONObject("data").getJSONObject("videoStats").getIntValue("sentBitrate"));
        assertNotNull(local.getJSONObject("data").getJSONObject("channelStats"));
        assertEquals(8, page.reply("3002").getJSONObject("data").getIntValue("uid"));
    }

    @Test
    public void statsManagerReportsOnceEveryKindCameIn() {
        XDYRTCStatsManager manager = XDYRTCStatsManager.getInstance();
        // Both collections are cleared first, because the singleton keeps partial stats from
        // earlier tests.
        manager.resetLocalManager();
        manager.resetRemotelManager();
        // A repeated kind doesn't complete a report: audio twice and then video still give null,
        // and the channel stats finally return the report for uid 7.
        assertNull(manager.setLocalStats(7, new IRtcEngineEventHandler.LocalAudioStats(), "audioStats"));
        assertNull(manager.setLocalStats(7, new IRtcEngineEventHandler.LocalAudioStats(), "audioStats"));
        assertNull(manager.setLocalStats(7, new IRtcEngineEventHandler.LocalVideoStats(), "videoStats"));
        Map<String, Object> report = manager.setLocalStats(7, new IRtcEngineEventHandler.RtcStats(), "channelStats");
        assertEquals(7, report.get("uid"));
        // After a report the collected kinds start over, so channel stats alone give null again.
        assertNull(manager.setLocalStats(7, new IRtcEngineEventHandler.RtcStats(), "channelStats"));
        IRtcEngineEventHandler.RemoteAudioStats audio8 = new IRtcEngineEventHandler.RemoteAudioStats();
        audio8.uid = 8;
        IRtcEngineEventHandler.RemoteVideoStats video9 = new IRtcEngineEventHandler.RemoteVideoStats();
        video9.uid = 9;
        // Remote stats are kept per uid: audio for 8 and video for 9 complete nothing, while video
        // for 8 completes user 8's pair.
        assertNull(manager.setRemoteStats(audio8, "audioStats"));
        assertNull(manager.setRemoteStats(video9, "videoStats"));
        video9.uid = 8;
        assertEquals(8, manager.setRemoteStats(video9, "videoStats").get("uid"));
    }
}
