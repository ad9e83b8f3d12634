/*
 * Robolectric tests for the class activity's video card grid, run on a 470 x 320 screen with
 * loaded URLs shadowed. Each test drives a Page: it sends server messages by command code, fires
 * RTC events straight into the engine handler, and clicks or touches cards. It then checks card
 * placement through layout margins, visibility, and the replies the page gets back. Percent
 * layouts scale by the screen width for both axes.
 */
package com.pritalio.libclass;

import static com.pritalio.libclass.Page.j;
import static com.pritalio.libclass.Page.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pritalio.libclass.activities.XdyClassActivity;
import com.pritalio.libclass.model.PlayerView;
import com.pritalio.libclass.view.XdyCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen 470 x 320: a cell's percentages are of 470. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class VideoCardsTest {
    private final Page page = new Page(new Intent().putExtra("class_url", "https://class.test/room"));

    /**
     * Looks the grid up again on each call, so it always reflects the activity's current views.
     */
    private ViewGroup cards() {
        return page.activity.findViewById(R.id.live_video_grid_layout2);
    }

    /**
     * Counts only VISIBLE children; INVISIBLE and GONE cards both count as hidden.
     */
    private int visibleCards() {
        int visible = 0;
        for (int i = 0; i < cards().getChildCount(); i++) {
            visible += cards().getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return visible;
    }

    /**
     * The stub engine keeps the handler the library created it with, so calling it here stands in
     * for an SDK event.
     */
    private static IRtcEngineEventHandler engine() {
        return XdyClassEngine.getInstance().getRtcEngine().handler;
    }

    /**
     * Reads the card's layout-param margins and width, not its drawn bounds, so translation and
     * scale don't affect it.
     */
    private static void assertPlace(int left, int top, int width, View card) {
        assertEquals(left, place(card).leftMargin);
        assertEquals(top, place(card).topMargin);
        assertEquals(width, place(card).width);
    }

    /**
     * The cell layout builds five cards. The last sits at left 376, top 0, width 97 and stays
     * INVISIBLE until used, while card 1 is GONE. A second layout message is ignored, so the child
     * count stays 5.
     */
    @Test
    public void layoutPlacesOneCardACellAndIgnoresASecondLayout() throws Exception {
        page.send("1001", "布局", Page.CELLS);
        assertEquals(5, cards().getChildCount());
        View n2 = cards().getChildAt(4);
        assertPlace(376, 0, 97, n2);
        assertEquals(View.INVISIBLE, n2.getVisibility());
        assertEquals(View.GONE, cards().getChildAt(1).getVisibility());
        page.send("1001", "布局", j("{'list':[{'id':'x','userRole':'normal','width':10,'height':10,'left':0,'top':0}]}"));
        assertEquals(5, cards().getChildCount());
    }

    /**
     * The zoom message and the zoom button toggle the same state. Listing nodeId 7 or clicking
     * once moves the local card to 24, 57, 188; an empty list or a second click returns it to its
     * cell at 282, 0, 94.
     */
    @Test
    public void zoomMessageAndZoomButtonMoveTheCard() throws Exception {
        page.joinAndPush(false);
        XdyCardView me = page.card("Me");
        page.send("1013", "放大", j("{'list':[{'nodeId':7}]}"));
        assertPlace(24, 57, 188, me);
        page.send("1013", "放大", j("{'list':[]}"));
        assertPlace(282, 0, 94, me);
        me.getZoomBtn().performClick();
        assertPlace(24, 57, 188, me);
        me.getZoomBtn().performClick();
        assertPlace(282, 0, 94, me);
    }

    @Test
    public void stageUpDownAndOwnStageLayout() throws Exception {
        page.joinAndPush(false);
        XdyCardView me = page.card("Me");
        page.send("1014", "上台", j("{'list':[{'nodeId':7}]}"));
        assertPlace(47, 71, 141, me);
        assertTrue(me.getIsUp());
        // The stage layout is in percent of the 470 width: left 50 gives 235, top 20 gives 94,
        // width 10 gives 47. Stepping down and up again keeps this layout rather than the default
        // stage place at 47, 71, 141.
        page.send("1021", "上台布局", j("{'uid':'7','layout':{'width':10,'height':10,'left':50,'top':20}}"));
        assertPlace(235, 94, 47, me);
        page.send("1014", "下台", j("{'list':[]}"));
        assertPlace(282, 0, 94, me);
        assertFalse(me.getIsUp());
        page.send("1014", "上台", j("{'list':[{'nodeId':7}]}"));
        assertPlace(235, 94, 47, me);
    }

    @Test
    public void dynamicSubscribeGivesEachListedUserOneFreeCell() throws Exception {
        page.send("1001", "布局", Page.CELLS);
        page.send("1002", "用户列表", j("{'list':[{'uid':8,'userName':'Bob','userRole':'normal','openCamera':1},"
                + "{'uid':9,'userName':'Cai','userRole':'normal','openMicrophones':1}]}"));
        page.send("1003", "加入频道", j("{'appId':'app','channelId':'room1','uid':7,'isLive':true,'channelKey':'key',"
                + "'videoProfile':'480p_1','videoDynamicSubscribe':true}"));
        // User 8's first decoded frame arrives before any dynamic subscription, so no card shows
        // yet.
        engine().onFirstRemoteVideoDecoded(8, 640, 480, 0);
        Page.idle();
        assertEquals(0, visibleCards());
        page.send("1017", "动态订阅", j("{'list':[{'nodeId':8},{'nodeId':9}]}"));
        assertEquals(2, visibleCards());
        List<Integer> users = new ArrayList<>();
        for (PlayerView cell : playingCells()) {
            users.add(cell.getUserId());
            // User 9 opened only the microphone, so only its cell is video-muted.
            assertEquals(cell.getUserId() == 9, cell.isVideoMuted());
        }
        assertEquals(Arrays.asList(8, 9), users);
        page.send("1017", "动态订阅", j("{'list':[]}"));
        assertEquals(0, visibleCards());
        // Stage state set before the subscription is carried onto the subscribed cell for user 8.
        page.send("1014", "上台", j("{'list':[{'nodeId':8}]}"));
        page.send("1017", "动态订阅", j("{'list':[{'nodeId':8},{'nodeId':9}]}"));
        assertEquals(2, visibleCards());
        for (PlayerView cell : playingCells()) {
            assertEquals(cell.getUserId() == 8, cell.getCardView().getIsUp());
        }
    }

    /**
     * Reads the activity's private viewList by reflection; the list's order is what gives users 8
     * then 9 above.
     */
    private List<PlayerView> playingCells() throws ReflectiveOperationException {
        Field cells = XdyClassActivity.class.getDeclaredField("viewList");
        cells.setAccessible(true);
        List<PlayerView> playing = new ArrayList<>();
        for (PlayerView cell : (List<PlayerView>) cells.get(page.activity)) {
            if (cell.isPlaying()) {
                playing.add(cell);
            }
        }
        return playing;
    }

    @Test
    public void mediaTypeAndHiddenCells() throws Exception {
        page.joinAndPush(false);
        // Listing 'n1' in the floating-box message hides the local card; an empty list shows it
        // again.
        page.send("1031", "悬浮框", j("{'list':['n1']}"));
        assertEquals(View.INVISIBLE, page.card("Me").getVisibility());
        page.send("1031", "悬浮框", j("{'list':[]}"));
        assertEquals(View.VISIBLE, page.card("Me").getVisibility());
        page.send("1030", "媒体类型", j("{'fileType':'mp3'}"));
        // With an mp3 media type, audio from this uid makes no ScreenShare card; with mp4 the same
        // event makes a visible one.
        engine().onFirstRemoteAudioDecoded(2020051200, 0);
        Page.idle();
        assertNull(page.card("ScreenShare"));
        page.send("1030", "媒体类型", j("{'fileType':'mp4'}"));
        engine().onFirstRemoteAudioDecoded(2020051200, 0);
        Page.idle();
        assertEquals(View.VISIBLE, page.card("ScreenShare").getVisibility());
    }

    @Test
    public void cardButtonsAndTouch() throws Exception {
        page.joinAndPush(false);
        engine().onFirstRemoteVideoDecoded(8, 640, 480, 0);
        Page.idle();
        XdyCardView me = page.card("Me");
        XdyCardView bob = page.card("Bob");
        // The local card hides its sound button, and a remote card hides its video-mute button.
        assertEquals(View.GONE, me.getSoundBtn().getVisibility());
        assertEquals(View.GONE, bob.getVideoMuteBtn().getVisibility());
        bob.getSoundBtn().performClick();
        assertEquals("点击音量按钮->关闭", page.reply("3003").getJSONObject("data").getString("name"));
        assertEquals(8, page.reply("3003").getJSONObject("data").getJSONObject("dataValue").getIntValue("uid"));
        me.getVideoMuteBtn().performClick();
        assertTrue(page.reply("2006").getJSONObject("data").getBooleanValue("mute"));
        me.getAudioMuteBtn().performClick();
        assertTrue(page.reply("2007").getJSONObject("data").getBooleanValue("mute"));
        // A touch down moves the card to the last child, which is drawn on top of its siblings.
        me.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 60, 0));
        assertSame(me, cards().getChildAt(cards().getChildCount() - 1));
        // Stop replies 2008 with code 0 and leaves the card INVISIBLE, not GONE.
        me.getStopBtn().performClick();
        assertEquals(0, page.reply("2008").getIntValue("code"));
        assertEquals(View.INVISIBLE, me.getVisibility());
    }

    @Test
    public void stageCardDragsAndPinchesInsideTheDocArea() throws Exception {
        page.joinAndPush(false);
        page.send("1014", "上台", j("{'list':[{'nodeId':7}]}"));
        XdyCardView me = page.card("Me");
        // Gives the card real bounds of 47..188 by 71..165, so width 141 and height 94, because
        // drag and pinch limits use them.
        me.layout(47, 71, 188, 165);
        long now = SystemClock.uptimeMillis();
        me.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        me.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1100, 90, 0));
        me.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1100, 90, 0));
        // The drag asks for +1000 in x but is clamped so the right edge stops at 282: 282 - 188 =
        // 94. The y move of -10 fits and is kept.
        assertEquals(282 - 188, me.getTranslationX(), 0.01);
        assertEquals(-10, me.getTranslationY(), 0.01);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        me.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // (1 << 8) puts pointer index 1 into the action's index bits, making this the second
        // finger's down event.
        me.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, ids,
                pointers(10, 20), 0, 0, 1, 1, 0, 0, 0, 0));
        me.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids,
                pointers(10, 1000), 0, 0, 1, 1, 0, 0, 0, 0));
        // The finger spread grows from 10 to 990, but the scale is capped at 282 / 141 = 2, the
        // widest the 141-wide card may get.
        assertEquals(282f / 141, me.getScaleX(), 0.01);
        // Stepping down resets both translation and scale.
        page.send("1014", "下台", j("{'list':[]}"));
        assertEquals(0, me.getTranslationX(), 0.01);
        assertEquals(1, me.getScaleX(), 0.01);
    }

    /**
     * Only the x coordinates are set, so the pinch spread is horizontal.
     */
    private static MotionEvent.PointerCoords[] pointers(float x0, float x1) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[1].x = x1;
        return coords;
    }
}
