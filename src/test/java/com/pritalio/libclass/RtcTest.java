/*
 * Tests the call flow between the class page's bridge, the engine callbacks and the video cards.
 * Each test gets a new screen from the page field, and Page.joinAndPush lays out the cells, lists
 * users 7 and 8, joins the main channel as 7 and starts pushing. Engine events are fired by
 * calling the handler that XdyClassEngine gave the engine, and their screen changes and replies
 * appear after Page.idle drains the main looper. In each pair checked here, a request type gets
 * its answer under that type plus 1000.
 */
package com.pritalio.libclass;

import static com.pritalio.libclass.Page.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.view.XdyCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcChannel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class RtcTest {
    /**
     * JUnit makes a new instance for every test, so each test starts with its own screen and a
     * cleared URL list.
     */
    private final Page page = new Page(new Intent().putExtra("class_url", "https://class.test/room"));

    /** The handler that XdyClassEngine gave the engine. */
    private static IRtcEngineEventHandler engine() {
        // Reads the handler field of the engine that XdyClassEngine holds, so tests can fire
        // engine events without a real connection.
        return XdyClassEngine.getInstance().getRtcEngine().handler;
    }

    @Test
    public void mainJoinAnswers2003AndOpensTheStreamGate() throws Exception {
        // Pushing before the main channel is joined gets no answer. After the join, 2003 carries
        // uid 7 and the push gets 2005 with code 0.
        page.send("1005", "推流", j("{'uid':7,'video':true,'audio':true}"));
        assertNull(page.reply("2005"));
        page.joinAndPush(false);
        assertEquals(7, page.reply("2003").getJSONObject("data").getIntValue("uid"));
        assertEquals(0, page.reply("2003").getIntValue("code"));
        assertEquals(0, page.reply("2005").getIntValue("code"));
    }

    @Test
    public void pushMuteAndCancelTheOwnStream() throws Exception {
        page.joinAndPush(false);
        // The cards are found by the names given in the 1002 user list.
        XdyCardView me = page.card("Me");
        assertEquals(View.VISIBLE, me.getVisibility());
        // Muting the own video is echoed in 2006 and selects the card's video mute button.
        page.send("1006", "视频", j("{'uid':7,'mute':true}"));
        assertTrue(page.reply("2006").getJSONObject("data").getBooleanValue("mute"));
        assertTrue(me.getVideoMuteBtn().isSelected());
        page.send("1007", "音频", j("{'uid':7,'mute':true}"));
        assertEquals(0, page.reply("2007").getIntValue("code"));
        assertTrue(page.reply("2007").getJSONObject("data").getBooleanValue("mute"));
        // Cancelling the push answers 2008 and hides the own card without removing it.
        page.send("1008", "取消推流", j("{'uid':7}"));
        assertEquals(0, page.reply("2008").getIntValue("code"));
        assertEquals(View.INVISIBLE, me.getVisibility());
    }

    @Test
    public void quitAfterALinkStartOpensTheLinkAndLeaves() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("xdyclass://open?url=https://class.test/r")));
        page.joinAndPush(false);
        // After a browser-link start, quitting opens the given url in another activity, answers
        // 2004 with action "xdy" and removes every card.
        page.send("1004", "离开频道", j("{'uid':7,'channelId':'room1','action':'quit','url':'https://class.test/bye'}"));
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://class.test/bye"), browser.getData());
        assertEquals("xdy", page.reply("2004").getJSONObject("data").getString("action"));
        assertEquals(0, ((ViewGroup) page.activity.findViewById(R.id.live_video_grid_layout2)).getChildCount());
        // Once the screen has quit, further bridge messages get no replies, so the count stays the
        // same.
        int replies = LoadedUrls.replies().size();
        page.send("1006", "视频", j("{'uid':7,'mute':true}"));
        assertEquals(replies, LoadedUrls.replies().size());
    }

    @Test
    public void switchCameraAndVolumeGainSavedFor1009() throws Exception {
        page.joinAndPush(false);
        // The switch answer echoes the chosen camera's label.
        page.send("1015", "切换摄像头", j("{'deviceId':'1','label':'front'}"));
        assertEquals("front", page.reply("2015").getJSONObject("data").getString("label"));
        // A gain of 150 is answered under the name "开启声音增益" and kept, so the next 1009 reports
        // volumeGain 150.
        page.send("1020", "音量", j("{'value':150}"));
        assertEquals("开启声音增益", page.reply("2020").getString("name"));
        page.send("1009", "系统信息", "{}");
        assertEquals(150, page.reply("2009").getJSONObject("data").getIntValue("volumeGain"));
    }

    @Test
    public void remoteUsersGetCardsAndLeave() throws Exception {
        page.joinAndPush(false);
        // The first decoded frame from user 8 shows the card named after user 8 in the user list.
        engine().onFirstRemoteVideoDecoded(8, 640, 480, 0);
        Page.idle();
        XdyCardView bob = page.card("Bob");
        assertEquals(View.VISIBLE, bob.getVisibility());
        // A video mute from user 8 makes the card's second child visible.
        engine().onUserMuteVideo(8, true);
        Page.idle();
        assertEquals(View.VISIBLE, bob.getChildAt(1).getVisibility());
        // User 8 going offline sends 2004 named "远端退出频道" with uid 8 and hides the card.
        engine().onUserOffline(8, 0);
        Page.idle();
        JSONObject offline = page.reply("2004");
        assertEquals("远端退出频道", offline.getString("name"));
        assertEquals(8, offline.getJSONObject("data").getIntValue("uid"));
        assertEquals(View.INVISIBLE, bob.getVisibility());
        // A frame from uid 2019052200 goes to a card named "ScreenShare", whose name label stays
        // hidden.
        engine().onFirstRemoteVideoDecoded(2019052200, 1280, 720, 0);
        Page.idle();
        XdyCardView screen = page.card("ScreenShare");
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals(View.INVISIBLE, screen.getNameView().getVisibility());
    }

    @Test
    public void subChannelUsersStayApartFromTheMainChannel() throws Exception {
        page.joinAndPush(false);
        // A second 1003 with another channelId joins a sub channel alongside the main one. The
        // test reads the private subChannel field so it can fire that channel's events.
        page.send("1003", "加入子频道", j("{'appId':'app','channelId':'sub1','uid':7,'isLive':true,'channelKey':'k',"
                + "'videoProfile':'','videoDynamicSubscribe':false}"));
        Field field = XdyClassEngine.class.getDeclaredField("subChannel");
        field.setAccessible(true);
        RtcChannel sub = (RtcChannel) field.get(XdyClassEngine.getInstance());
        assertEquals("sub1", sub.channelId());
        // Bob now appears through the sub channel's handler.
        sub.handler.onFirstRemoteVideoFrame(sub, 8, 640, 480, 0);
        Page.idle();
        XdyCardView bob = page.card("Bob");
        assertEquals(View.VISIBLE, bob.getVisibility());
        // User 8's offline event on the main channel leaves the card shown, since user 8 was seen
        // in the sub channel; only the sub channel's own offline event hides it.
        engine().onUserOffline(8, 0);
        Page.idle();
        assertEquals(View.VISIBLE, bob.getVisibility());
        sub.handler.onUserOffline(sub, 8, 0);
        Page.idle();
        assertEquals(View.INVISIBLE, bob.getVisibility());
    }

    @Test
    public void engineStatusReachesThePage() throws Exception {
        page.joinAndPush(false);
        // A lost connection and an engine error both reach the page as 3001, the error with its
        // code in data.
        engine().onConnectionLost();
        Page.idle();
        assertEquals("声网断线10s", page.reply("3001").getString("name"));
        engine().onError(17);
        Page.idle();
        assertEquals(17, page.reply("3001").getJSONObject("data").getIntValue("code"));
        // The route change turns the speakerphone on within the callback itself, so no idle is
        // needed before the check.
        engine().onAudioRouteChanged(1);
        assertTrue(page.activity.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // Leaving the channel answers 2004 with action "agora" and clears the web view's joined
        // state.
        engine().onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        Page.idle();
        assertEquals("agora", page.reply("2004").getJSONObject("data").getString("action"));
        assertFalse(page.webView().isJoinChanneled());
    }
}
