/*
 * Robolectric tests that drive XdyClassActivity the way a host app and its class page do. Each
 * test builds the screen from an intent, mostly through Page, which clears the static
 * LoadedUrls.urls list, broadcasts connectivity and drains the main looper. Bridge messages go in
 * through Page.send, and answers come back as javascript: URLs that LoadedUrls records and
 * Page.reply parses. Because the URL list and XdyClassEngine are shared across tests, a test reads
 * only what its latest Page produced and restores any engine setting it changes.
 */
package com.pritalio.libclass;

import static com.pritalio.libclass.Page.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.pritalio.libclass.activities.XdyClassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class ClassScreenTest {
    /**
     * Builds an intent with only a "class_url" extra and no data URI, which the screen treats as a
     * host-app start rather than a browser link.
     */
    private static Intent classUrl(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), XdyClassActivity.class).putExtra("class_url", url);
    }

    @Test
    public void classUrlLoadsOnceConnectivityIsReported() {
        // The list is cleared by hand because this test skips Page, and the static list still
        // holds URLs loaded by earlier tests.
        LoadedUrls.urls.clear();
        // The activity is built without Page so the state before any connectivity broadcast can be
        // checked.
        XdyClassActivity activity = Robolectric.buildActivity(XdyClassActivity.class,
                classUrl("https://class.test/room")).setup().get();
        // Setup alone loads nothing, because the class page waits for the connectivity report.
        assertTrue(LoadedUrls.urls.isEmpty());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast's receiver runs on the main looper, so the looper must be drained before
        // the load shows up.
        Page.idle();
        assertEquals(List.of("https://class.test/room?mobileWeb=true&appVersion=1.0.0"), LoadedUrls.urls);
    }

    @Test
    public void browserLinkOrDefaultAddress() {
        // The link's "url" parameter becomes the page address; it already holds "?id=5", so the
        // suffix is joined with "&" instead.
        Page page = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("xdyclass://open?url=https://class.test/r?id=5")));
        assertEquals("https://class.test/r?id=5&mobileWeb=true&appVersion=1.0.0", LoadedUrls.urls.get(0));
        // isExplorer marks a start from a browser link, and a plain intent leaves it false.
        assertTrue(page.webView().isExplorer);
        // An intent with neither a link nor the extra loads the default address; get(0) is this
        // page's load because the Page constructor cleared the list.
        page = new Page(new Intent());
        assertEquals("https://pclive.school.example/xdyclass/?mobileWeb=true&appVersion=1.0.0", LoadedUrls.urls.get(0));
        assertFalse(page.webView().isExplorer);
    }

    @Test
    public void bridgeAnswers1000WithOsAndIgnoresOtherIds() throws Exception {
        Page page = new Page(classUrl("https://class.test/room"));
        // A call under any action name other than "nativeWebRtcAction", and a message that is not
        // JSON, must both go unanswered.
        page.webView()._js2native("otherAction", "{'type':'1000'}");
        page.send("not json");
        // This drains whatever the direct call above posted on the test thread, before checking
        // that no 2000 reply exists.
        Page.idle();
        assertNull(page.reply("2000"));
        // Type 1000 is answered with type 2000, which carries code 0 and data.os "android".
        page.send("1000", "加载webview", "{}");
        assertEquals("android", page.reply("2000").getJSONObject("data").getString("os"));
        assertEquals(0, page.reply("2000").getIntValue("code"));
        // native2Js inserts its argument verbatim, quotes included, as the second argument of
        // _native2js("nativeWebRtcAction", ...).
        page.webView().native2Js("'{\"type\":\"2000\"}'");
        assertEquals("javascript:_native2js(\"nativeWebRtcAction\",'{\"type\":\"2000\"}')",
                LoadedUrls.urls.get(LoadedUrls.urls.size() - 1));
    }

    @Test
    public void cameraAndMicrophoneGrantedToTheClassPageOnly() {
        Page page = new Page(classUrl("https://class.test/room"));
        List<String> answers = new ArrayList<>();
        // Permission is asked once from the class page's origin and once from another origin; only
        // the class host may use the camera and microphone. The answers list keeps the order of
        // the requests.
        for (String origin : new String[]{"https://class.test/", "https://other.test/"}) {
            shadowOf(page.webView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
                }

                // Records how many resources were granted, so "2 granted" shows that both video
                // and audio capture were passed through.
                public void grant(String[] resources) {
                    answers.add(resources.length + " granted");
                }

                public void deny() {
                    answers.add("denied");
                }
            });
        }
        assertEquals(List.of("2 granted", "denied"), answers);
    }

    @Test
    public void debugLogOpensAndTheButtonToggles() throws Exception {
        Page page = new Page(classUrl("https://class.test/room"));
        TextView log = page.activity.findViewById(R.id.log_viewer);
        TextView button = page.activity.findViewById(R.id.log_btn_switch);
        // j turns the single quotes into double quotes, and Page.send puts that JSON into the
        // message's "data" field as a string. open:1 shows both the log and its switch button.
        page.send("1011", "日志", j("{'open':1}"));
        assertEquals(View.VISIBLE, log.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        page.send("1000", "加载webview", "{}");
        // While the log is open, replies sent to the page are written into it; here that is the
        // 2000 answer.
        assertTrue(log.getText().toString().contains("\"type\":\"2000\""));
        // Each click flips the log between visible and invisible, and while the log is hidden the
        // button reads the show_log string.
        button.performClick();
        assertEquals(View.INVISIBLE, log.getVisibility());
        assertEquals(page.activity.getString(R.string.show_log), button.getText().toString());
        button.performClick();
        assertEquals(View.VISIBLE, log.getVisibility());
        // open:0 also hides the switch button.
        page.send("1011", "日志", j("{'open':0}"));
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void inputBoxShowsAndClears() throws Exception {
        Page page = new Page(classUrl("https://class.test/room"));
        View box = page.activity.findViewById(R.id.input_box);
        TextView content = page.activity.findViewById(R.id.et_content);
        // A non-empty value shows the input box with that text, and an empty value hides the box
        // and clears the field.
        page.send("3501", "输入", j("{'value':'hello'}"));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("hello", content.getText().toString());
        page.send("3501", "输入", j("{'value':''}"));
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals("", content.getText().toString());
    }

    @Test
    public void permissionsAskedAtStartAndDenialToasts() {
        Page page = new Page(classUrl("https://class.test/room"));
        // The screen asks for its permissions during setup, with request code 16.
        assertEquals(16, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        // One denied result among the answers is enough to raise the need_necessary_permissions
        // toast.
        page.activity.onRequestPermissionsResult(16, new String[]{"a", "b"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(page.activity.getString(R.string.need_necessary_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserGetsThePickedUriOrNull() {
        Page page = new Page(classUrl("https://class.test/room"));
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        // Opening the file chooser starts an ACTION_CHOOSER activity for a result.
        shadowOf(page.webView()).getWebChromeClient().onShowFileChooser(page.webView(), callback, null);
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // An OK result's data URI reaches the page's callback as a one-element array; the second
        // chooser, which is cancelled, delivers null.
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(page.webView()).getWebChromeClient().onShowFileChooser(page.webView(), callback, null);
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(picked, received.get(0)[0]);
        assertNull(received.get(1));
    }

    @Test
    public void screenshotsOffMakesTheWindowSecure() {
        // XdyClassEngine is a singleton, so the setting is reset in finally to keep it from
        // reaching later tests.
        XdyClassEngine.getInstance().setScreenShotsState(true);
        try {
            Page page = new Page(classUrl("https://class.test/room"));
            // With the screenshots state true, the window is created with FLAG_SECURE; with it
            // false, the flag stays clear.
            assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        } finally {
            XdyClassEngine.getInstance().setScreenShotsState(false);
        }
        Page page = new Page(classUrl("https://class.test/room"));
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void screenOnWhileResumedBackAndVolumeKeys() {
        Page page = new Page(classUrl("https://class.test/room"));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // FLAG_KEEP_SCREEN_ON is held while the screen is resumed and dropped on pause.
        assertTrue((page.activity.getWindow().getAttributes().flags & keepOn) != 0);
        page.controller.pause();
        assertEquals(0, page.activity.getWindow().getAttributes().flags & keepOn);
        // Back sends the task to the background instead of leaving the screen.
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        AudioManager audio = page.activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The screen handles volume down itself, so onKeyDown returns true, and STREAM_MUSIC drops
        // below the 5 set just before.
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 5);
    }

    @Test
    public void imageHelpersSaveAndCompress() throws Exception {
        // Each run uses a fresh directory under the temp dir that doesn't exist yet, so
        // saveBitmapToFile has to create it for the write to succeed.
        File file = new File(System.getProperty("java.io.tmpdir"), "xdy-" + System.nanoTime() + "/photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        assertTrue(XdyClassActivity.saveBitmapToFile(bitmap, file.getPath()));
        assertTrue(file.length() > 0);
        // Fitting the 400x200 image into 100x100 keeps its shape: both sides are divided by 4,
        // giving 100x50.
        Bitmap small = XdyClassActivity.getCompressBitmap(file.getPath(), 100, 100, 50);
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());
    }
}
