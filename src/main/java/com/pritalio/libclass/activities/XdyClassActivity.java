/*
 * Hosts a web classroom page in a full-screen WebView and lays native real-time video cards over
 * it. Public methods such as layoutUserView, setMemberList, joinChannel, onUpDownStage,
 * onZoomVideo and onDynamicSubscriber take layout, roster and stage data. Results go back to the
 * page through native2Js with numeric event codes. layoutUserView builds a fixed set of PlayerView
 * slots from percentage cells. RTC engine callbacks, moved onto the UI thread, then bind remote
 * and local uids to free slots through pushStream and pushOnPlayerView and free them through
 * cancelStream. The slot list, the uid-keyed roster and mute maps, the stage list and the
 * dynamic-subscriber list are shared by all these paths; reset or handelWebLeaveChannel empties
 * the slots so that the next layout call can rebuild them.
 */
package com.pritalio.libclass.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.R;
import com.pritalio.libclass.XdyClassEngine;
import com.pritalio.libclass.XdyX5WebView;
import com.pritalio.libclass.model.MemberModel;
import com.pritalio.libclass.model.PlayerView;
import com.pritalio.libclass.model.RtcModel;
import com.pritalio.libclass.model.UserCell;
import com.pritalio.libclass.model.ViewCell;
import com.pritalio.libclass.rtc.XDYRTCStatsManager;
import com.pritalio.libclass.ui.VideoGridContainer;
import com.pritalio.libclass.ui.XdyVideoGridContainer;
import com.pritalio.libclass.utils.XDYFileUtils;
import com.pritalio.libclass.utils.XdyNetworkManager;
import com.pritalio.libclass.view.XdyCardView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcChannel;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class XdyClassActivity extends RtcBaseActivity {
    private static final String TAG = XdyClassActivity.class.getSimpleName();
    /**
     * Request code 16 for the bulk permission request; onRequestPermissionsResult matches on it to
     * decide whether to warn the user.
     */
    private static final int PERMISSION_REQ_CODE = 1 << 4;
    public static final int PERMISSION_CAMERA = 88;
    private XdyNetworkManager netWorkChangReceiver;

    /**
     * checkPermission checks all of these, and if any one is missing the whole array is requested
     * again, not only the missing entries.
     */
    private String[] PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,// 获取手机状态以及IMEI和URL
            Manifest.permission.ACCESS_NETWORK_STATE,// 容许访问网络连接
            Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.BLUETOOTH,
            Manifest.permission.INTERNET,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WAKE_LOCK
    };

    private TextView logViewer;
    private TextView btnLog;

    AudioManager audioManager;
    private String mHomeUrl;
    private XdyX5WebView mWebView;

    private ViewGroup mViewParent;
    /**
     * Video slots built by layoutUserView in the order of the layout cells; each holds its card,
     * its saved layout params, its role and the uid it currently shows, which is 0 when the slot
     * is free.
     */
    private List<PlayerView> viewList = new ArrayList<>();

    /**
     * vid values of the slots the page wants hidden; pushOnPlayerView and onShowFloatBox check it
     * before a card is made visible.
     */
    private List<String> hidenViewList = new ArrayList<>();

    /**
     * Set by handelWebLeaveChannel so that a repeated leave is ignored; layoutUserView clears it
     * when a new layout is built.
     */
    boolean isOut = false;
    boolean debugOpened = false;

    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * True once the engine accepted joinChannel; blocks a second join until handelWebLeaveChannel
     * clears it.
     */
    private boolean mJoinChanneled;

    // 重要：上传文件的onReceiveValue
    private ValueCallback mUploadCallBack;
    private ValueCallback<Uri[]> mUploadCallBackAboveL;

    private boolean isRegistered = false;// 是否已进行广播注册
    /**
     * True until the first report of a connected network loads the home page.
     */
    private boolean mIsFirst;

    /**
     * Local uid, set by joinChannel; it stays -1 before that, so comparisons against real uids
     * fail until a join.
     */
    public int selfUid = -1;

    /**
     * Roster from setMemberList, keyed by uid; pushStream reads name and role from here, and
     * several handlers write its mute flags.
     */
    private ConcurrentHashMap<Integer, MemberModel> memberMap = new ConcurrentHashMap<>();
    /**
     * Per-remote-uid mute flags held as 0 or 1, created on demand by updateRtcModel or addRtcModel
     * when mute or first-frame events arrive; cancelStream sets both flags to 1.
     */
    private ConcurrentHashMap<Integer, RtcModel> rtcModelMap = new ConcurrentHashMap<>();
    private ViewGroup mViewInput;
    private TextView tvInput;
    private VideoGridContainer mVideoGridContainer;
    /**
     * The slot whose cell role is screenshare, recorded by layoutUserView.
     */
    private PlayerView mediaPlayerView;
    /**
     * Set by onMediaType; while it is true, first-audio events for uid 2020051200 are ignored.
     */
    private boolean isMp3 = true;
    /**
     * Channel key joined to the channel id in joinChannel; main-channel streams are tagged with
     * this value, and cancelStream compares slot channels against it.
     */
    private String mChannelId;
    /**
     * Users currently on stage, replaced as a whole by onUpDownStage; pushStream and
     * onDynamicSubscriber test membership by nodeId.
     */
    List<UserCell> stageCells = new ArrayList<>();
    List<CardView> showStageViewList = new ArrayList<>();
    /**
     * Last layout JSON per uid string from onGoUpLayoutUpdate; it is applied again when that uid's
     * card is later moved into a stage slot.
     */
    private HashMap<String, Object> goUpLayoutMap = new HashMap<>();
    private String mSubChannelId;
    /**
     * Remote uids allowed on screen while dynamic subscription is on; other remote users are
     * cancelled and muted.
     */
    List<Integer> idsDynamicSubscriber = new ArrayList<>();

    /**
     * Parent of every card made by layoutUserView; cards move between slot positions by swapping
     * their layout params inside this container.
     */
    private XdyVideoGridContainer mXdyVideoGridContainer;

    @Override
    public void onNetWorkStatus(boolean isConnected) {
        if (isConnected && mIsFirst) {
            mWebView.loadUrl(mHomeUrl);
            mIsFirst = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or the framework throws; the
        // full-screen and soft-input flags are also set before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);


        // When the engine's screenshot state is on, FLAG_SECURE makes the system block screenshots
        // and screen recording of this window.
        if (XdyClassEngine.getInstance().getScreenShotsState()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Statistics from any earlier session are dropped before the RTC base class is created.
        XDYRTCStatsManager.getInstance().resetLocalManager();
        XDYRTCStatsManager.getInstance().resetRemotelManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room);

        // enable hardware acceleration
        try {
            // Build.VERSION.SDK is a string and is parsed here; any failure is ignored and
            // acceleration stays at the default.
            final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
            if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Container that receives the WebView in initWebView.
        mViewParent = findViewById(R.id.webView1);

        logViewer = findViewById(R.id.log_viewer);
        btnLog = findViewById(R.id.log_btn_switch);
        logViewer.setVisibility(View.INVISIBLE);
        // The debug log shows at most 41 lines.
        logViewer.setMaxLines(41);
        btnLog.setVisibility(View.INVISIBLE);

        mViewInput = findViewById(R.id.input_box);
        tvInput = findViewById(R.id.et_content);
        mViewInput.setVisibility(View.INVISIBLE);

        // Permissions are requested without waiting for the answer; the rest of setup goes on
        // either way.
        checkPermission();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        // Width is the longer screen side and height the shorter, so a portrait report of
        // 1080x1920 gives 1920 by 1080; every percentage layout scales from this width.
        int mWidth = outPoint.x > outPoint.y ? outPoint.x : outPoint.y;
        int mHeight = outPoint.x < outPoint.y ? outPoint.x : outPoint.y;
        setMaxHeight(mHeight);
        setMaxWidth(mWidth);
        // The log panel is half the width by the height minus 150 pixels, for example 960 by 930
        // on a 1920x1080 screen.
        logViewer.setLayoutParams(new FrameLayout.LayoutParams(getMaxWidth() / 2, getMaxHeight() - 150));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mViewInput.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mViewInput.setLayoutParams(layoutParams);

        // initUI must run before initData, which empties the grid container that initUI looks up.
        initUI();
        initData();
        mIsFirst = true;

        String url = "";

        mHomeUrl = "https://pclive.school.example/xdyclass/";

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // For a launch URI, existing slots and maps are reset and the first four characters of the
        // query are dropped; a query of url=X therefore yields X as the page address.
        if (uri != null && uri.getQuery() != null) {
            reset();
            url = uri.getQuery().substring(4);
            Log.i("xdylog", "url:" + url);
            mHomeUrl = url;
        }

        // A class_url extra overrides both the default address and the one taken from the URI.
        String class_url = getIntent().getStringExtra("class_url");
        if (class_url != null && !class_url.isEmpty()) {
            mHomeUrl = class_url;
        }

        // Adds mobileWeb and appVersion with ? or & depending on whether a query already exists:
        // a/b becomes a/b?mobileWeb=true&appVersion=V, while a/b?c=1 becomes
        // a/b?c=1&mobileWeb=true&appVersion=V.
        if (mHomeUrl.contains("?")) {
            mHomeUrl += "&mobileWeb=true" + "&appVersion=" + getResources().getString(R.string.native_version);
        } else {
            mHomeUrl += "?mobileWeb=true" + "&appVersion=" + getResources().getString(R.string.native_version);
        }


        // Runs after the URL is final, because the chrome client's permission check reads
        // mHomeUrl.
        initWebView(mHomeUrl);

        // isExplorer marks a launch from a data URI; the quit branch of js2Native uses it to hand
        // control back to a browser.
        if (uri != null) {
            mWebView.isExplorer = true;
        } else {
            mWebView.isExplorer = false;
        }

        mXdyVideoGridContainer = findViewById(R.id.live_video_grid_layout2);

        // The receiver calls back onNetWorkStatus; isRegistered lets onDestroy unregister it
        // exactly once.
        netWorkChangReceiver = new XdyNetworkManager(this);
        registerReceiver(netWorkChangReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isRegistered = true;
    }

    private void initUI() {
        mVideoGridContainer = findViewById(R.id.live_video_grid_layout);
    }

    /**
     * Destroys any slots and empties the grid container, the roster, the mute map and the stage
     * list, so the empty-list check in layoutUserView passes.
     */
    private void initData() {
        for (PlayerView playerView : viewList) {
            if (null != playerView) {
                playerView.destroy();
            }
        }
        viewList.clear();

        mVideoGridContainer.removeAllViews();

        memberMap.clear();
        rtcModelMap.clear();

        stageCells.clear();
    }

    /**
     * Replaces any existing WebView with a new one that fills mViewParent. Its chrome client sends
     * file choosers to an image picker and grants WebRTC devices by origin. Cookies are then
     * synced. mHomeUrl is set here but nothing is loaded.
     */
    private void initWebView(String url) {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        mHomeUrl = url;

        mWebView = new XdyX5WebView(this, null);

        mWebView.setWebChromeClient(new WebChromeClient() {
            // File chooser for older WebViews
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                // The older WebView path keeps the single-URI callback; onActivityResult answers
                // it.
                mUploadCallBack = uploadMsg;
                xdyStartActivityForResult();

            }

            //  For Android > 5.0
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells WebView that this client will answer the callback; every
                // result for request 0 delivers either the picked URI or null.
                mUploadCallBackAboveL = uploadMsg;
                xdyStartActivityForResult();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Android 5+ 处理 WebRTC 请求摄像头权限
                Uri home = Uri.parse(mHomeUrl);
                // Grants every requested resource only when the requester's scheme and authority
                // equal those of the home URL; a page served from the home host gets camera and
                // microphone, while a frame from another host is denied.
                if (TextUtils.equals(home.getScheme(), request.getOrigin().getScheme())
                        && TextUtils.equals(home.getAuthority(), request.getOrigin().getAuthority())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // CookieSyncManager.createInstance must be called before getInstance.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Opens a chooser limited to image types with request code 0, which onActivityResult handles.
     */
    private void xdyStartActivityForResult() {

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择图片"), 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or a missing intent gives a null result, which falls through to
        // clearUploadMessage.
        if (requestCode == 0) {
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            if (result != null) {
                String realPath = XDYFileUtils.getFilePathByUri(XdyClassActivity.this,
                        result);
                // On API 21 and later only the array callback is answered, and below that only the
                // single-URI one; if the matching callback is absent, the code falls through and
                // clears both with null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (null != mUploadCallBackAboveL && result != null) {
                        mUploadCallBackAboveL.onReceiveValue(new Uri[]{result});
                        mUploadCallBackAboveL = null;
                        return;
                    }
                } else {
                    if ((null != mUploadCallBack) && (result != null)) {
                        mUploadCallBack.onReceiveValue(result);
                        mUploadCallBack = null;
                        return;
                    }
                }
            }
            // Reached on cancel, on a null result, or when the matching callback was absent;
            // answers any pending callback with null so the WebView can open another chooser.
            clearUploadMessage();
        }
    }

    /**
     * Decodes only the bounds first, then takes the larger of the width and height ratios as the
     * sample size, so the decoded image comes out near photoW by photoH or smaller. The result is
     * then re-encoded under the size limit by compressImage. For a 4000x3000 file with photoW 800
     * and photoH 600, both ratios are 5, so inSampleSize is 5. For a 1000x3000 file the ratios are
     * 1 and 5, so 5 is used. The decoder may round the sample size down to a power of two.
     */
    public static Bitmap getCompressBitmap(String filePath, float photoW,
                                           float photoH, int quality) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode returns no pixels and only fills outWidth and
        // outHeight.
        opt.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
        opt.inJustDecodeBounds = false;
        int w = opt.outWidth;
        int h = opt.outHeight;
        int size = (int) (w / photoW);
        int sizeH = (int) (h / photoH);
        if (size < sizeH) {
            size = sizeH;
        }
        // Ratios below 1, meaning the image is already smaller than the target, clamp to 1, which
        // is full size.
        opt.inSampleSize = size > 1 ? size : 1;

        bmp = BitmapFactory.decodeFile(filePath, opt);
        bmp = compressImage(bmp, quality);

        return bmp;
    }

    /**
     * Encodes as JPEG at quality 100, then lowers quality in steps of 10 until the size in whole
     * KB is at most qualityMaxSize or quality reaches 0, and decodes those bytes into a new
     * bitmap. With qualityMaxSize 200: 500 KB at 100, 300 KB at 90, 190 KB at 80, so quality 80 is
     * kept. Integer division means 200.9 KB counts as 200 and passes. At most eleven encodings
     * run, and the result can still exceed the limit at quality 0.
     */
    public static Bitmap compressImage(Bitmap image, int qualityMaxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length / 1024 > qualityMaxSize && options > 0) { // 压缩后图片大于qualityMaxSize KB时继续降低质量
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);

        return bitmap;
    }

    /**
     * Writes losslessly as PNG when the path ends in .png in any letter case, and otherwise as
     * JPEG at quality 100, creating missing parent directories. Returns the compress result, or
     * false on an IOException. The path must have a parent directory.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath) {

        try {
            File file = new File(filePath);
            file.deleteOnExit();
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            boolean result;
            if (filePath.toLowerCase().endsWith(".png"))
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            else
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Delivers null to both pending file callbacks and drops them, so the page sees a cancelled
     * pick.
     */
    private void clearUploadMessage() {

        if (null != mUploadCallBackAboveL) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
        if (null != mUploadCallBack) {
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(Intent intent) {
        if (intent == null)
            return;
        String dataString = intent.getDataString();
        ClipData clipData = intent.getClipData();
        Uri[] results = null;
        if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                results[i] = clipData.getItemAt(i).getUri();
            }
        }
        if (dataString != null) {
            Uri.parse(dataString);
        }
    }

    /**
     * Builds the card slots once: a call while slots exist is ignored, so reset or initData must
     * empty viewList before a new layout takes effect. Each cell's width, height, left, top and
     * radius are percentages of the screen's longer side. Cells are handled in order. The
     * screenshare rectangle and the showstage size and drag/zoom flags carry into every card
     * created from that cell onward, so cards made earlier get zeros.
     */
    public void layoutUserView(List<ViewCell> viewCells) {

        if (viewList.size() > 0) {
            return;
        }

        try {
            for (PlayerView playerView : viewList) {
                if (playerView != null)
                    playerView.destroy();
            }
            viewList.clear();

            mVideoGridContainer.removeAllViews();
            // Re-arms handelWebLeaveChannel for the new layout.
            isOut = false;

            int docWidth = 0;
            int docHeight = 0;
            int docLeft = 0;
            int docTop = 0;

            int width1 = 0;
            int height1 = 0;

            boolean isOpenDrag = false;
            boolean isOpenZoomControl = false;

            for (ViewCell viewCell : viewCells) {
                double maxWidth = getMaxWidth();
                // All five values scale by the width, height included; with maxWidth 1920, a cell
                // of width 25, height 20 and left 50 gives 480 by 384 pixels at x 960.
                int width = (int) Math.ceil(viewCell.width * maxWidth * 0.01);
                int height = (int) Math.ceil(viewCell.height * maxWidth * 0.01);
                int left = (int) Math.ceil(viewCell.left * maxWidth * 0.01);
                int top = (int) Math.ceil(viewCell.top * maxWidth * 0.01);
                int radius = (int) Math.ceil(maxWidth * viewCell.radius * 0.01);


                // Records the screenshare rectangle; this card and later ones receive it as docX,
                // docY, docW and docH.
                if (viewCell.userRole != null && viewCell.userRole.equals("screenshare")) {
                    docWidth = width;
                    docHeight = height;
                    docLeft = left;
                    docTop = top;
                }

                // A showstage cell supplies the size and drag/zoom flags copied to this card and
                // every later one.
                if (viewCell.userRole != null && viewCell.userRole.equals("showstage")) {
                    width1 = width;
                    height1 = height;
                    isOpenDrag = viewCell.openDrag;
                    isOpenZoomControl = viewCell.openZoomControl;
                }

                // The card id comes from its identity hash. Cards start GONE, and only slots that
                // get a video view are switched to INVISIBLE below.
                XdyCardView cardView = new XdyCardView(getBaseContext());
                cardView.setId(cardView.hashCode());
                cardView.setRadius(radius);
                cardView.setVisibility(View.GONE);

                cardView.docX = docLeft;
                cardView.docY = docTop;
                cardView.docW = docWidth;
                cardView.docH = docHeight;

                cardView.viewH = height1;
                cardView.viewW = width1;

                cardView.isOpenZoomControl = isOpenZoomControl;
                cardView.isOpenDrag = isOpenDrag;

                PlayerView playerView = new PlayerView();
                playerView.setCardView(cardView);

                // Cells with a null role or with the roles showstage, invisible or zoom get no
                // video view; they only serve as target positions that other cards are moved onto.
                if (viewCell.userRole != null && !viewCell.userRole.equals("showstage") && !viewCell.userRole.equals("invisible") && !viewCell.userRole.equals("zoom")) {
                    playerView.createVideoView(getBaseContext(), 0, "");
                    playerView.getCardView().setVisibility(View.INVISIBLE);
                }
                playerView.setWebVolumeState(viewCell.volumeBtn);
                playerView.setWebZoomState(viewCell.zoomBtn);
                playerView.setUserRole(viewCell.userRole);

                // Every slot starts idle with uid 0 and no stage occupant, which is the state
                // pushOnPlayerView needs to accept a uid.
                playerView.setPlaying(false);
                playerView.setUserId(0);
                playerView.setUpUserId(0);
                playerView.setRadius(radius);

                playerView.zoomBtnHidden(viewCell.zoomBtn);
                playerView.soundBtnHidden(viewCell.volumeBtn);

                // vid ties the slot to the page's cell id; onShowFloatBox hides slots by this
                // value.
                playerView.vid = viewCell.id;

                playerView.videoAudioBtnBool = (viewCell.videoAudioBtn == 1);
                playerView.videoMuteBtnBool = (viewCell.videoMuteBtn == 1);
                playerView.audioMuteBtnBool = (viewCell.audioMuteBtn == 1);

                viewList.add(playerView);


                // The screenshare slot's volume button state is forced to 1, whatever the cell
                // says.
                if (viewCell.userRole != null && viewCell.userRole.equals("screenshare")) {
                    mediaPlayerView = playerView;
                    playerView.setWebVolumeState(1);
                }


                // The same params go both to the container and into the slot, so cancelStream,
                // clearViews and onUpDownStage can move the card back after it was placed
                // elsewhere.
                RelativeLayout.LayoutParams layoutParams_main = new RelativeLayout.LayoutParams(width, height);
                layoutParams_main.topMargin = top;
                layoutParams_main.leftMargin = left;
                layoutParams_main.alignWithParent = true;
                mXdyVideoGridContainer.addView(cardView, layoutParams_main);
                playerView.setLayoutParams(layoutParams_main);

                // Button callbacks from the card lead back into this class's mute, zoom and volume
                // handlers.
                playerView.setTouchCallBack(new PlayerView.touchCallBack() {
                    @Override
                    public void touchCallBack(View view) {
                        // Cycles the surface's visibility off and on, then raises the touched card
                        // above its siblings in the container.
                        XdyCardView xdyCardView = (XdyCardView) view;
                        xdyCardView.getSurfaceView().setVisibility(View.GONE);
                        xdyCardView.getSurfaceView().setVisibility(View.VISIBLE);

                        mXdyVideoGridContainer.bringChildToFront(view);
                    }

                    @Override
                    public void soundCallBack(boolean state, int userId) {
                        onVolumeClick(userId, state);
                    }

                    @Override
                    public void zoomCallBack(boolean state, int userId) {
                        onZoomClick(userId, state);
                    }

                    // The unpublish button always cancels the local stream on the main channel,
                    // whatever uid the card shows.
                    @Override
                    public void unpulishCallBack(int userId) {
                        cancelStream(selfUid, mChannelId);
                    }

                    @Override
                    public void audioMuteCallBack(boolean state, int userId) {
                        handleWebMuteAudio(userId, state);
                    }

                    @Override
                    public void videoMuteCallBack(boolean state, int userId) {
                        handleWebMuteVideo(userId, state);
                    }
                });


                Log.i("xdylog", "layoutUserView add playerView uid:0" + " userRole:" + viewCell.userRole);
            }
        } catch (Exception e) {
            // A failure while building stops the remaining cells; slots already added stay in
            // place.
            e.printStackTrace();
        }

    }

    /**
     * Binds uid to a slot and starts rendering. The slot is taken only when it is idle or already
     * shows the same uid; otherwise false is returned and nothing changes. Callers pass uid ==
     * selfUid as onlySound, so that branch handles the local stream: it mutes or unmutes local
     * audio and video per the flags and sends event 2005 with status 0 when setupVideo returned 0
     * or more, and 1 otherwise. Returns true whenever the slot was accepted, even if setupVideo
     * failed.
     */
    public boolean pushOnPlayerView(PlayerView playerView, int uid, String name, boolean video, boolean audio, boolean onlySound, int setupType, String channelId) {
        if (playerView == null) {
            return false;
        }

        // Every accepted slot is first set to the audio-only state; later branches decide the
        // final state.
        if (!playerView.isPlaying() || playerView.getUserId() == uid) {
            playerView.setOnlySound(true);
        } else {
            return false;
        }

        // Uid and name change only on an idle slot or one without a surface, so pushing the same
        // uid again keeps its label.
        if (!playerView.isPlaying() || playerView.getSurfaceView() == null) {
            playerView.setUserId(uid);
            playerView.getNameView().setText(name);
        }

        int state_setupVideo = setupVideo(playerView.getSurfaceView(), uid, onlySound, setupType, channelId);
        // A negative setupVideo result leaves the slot not playing and its card hidden, though the
        // mute flags and channel are still stored.
        if (state_setupVideo >= 0) {
            playerView.setSetupVideo(true);
            playerView.setPlaying(true);
            playerView.getCardView().setVisibility(View.VISIBLE);
            playerView.setPlaying(true);
        }

        playerView.setVideoMuted(!video);
        playerView.setAudioMuted(!audio);
        playerView.setChannelId(channelId);

        if (onlySound) {
            if (rtcEngine() != null) {
                rtcEngine().muteLocalVideoStream(!video);
                rtcEngine().muteLocalAudioStream(!audio);
            }
            playerView.setOnlySound(!video);

            JSONObject joData = new JSONObject();
            joData.put("uid", uid);
            joData.put("video", video);
            joData.put("audio", audio);
            joData.put("setupVideo", state_setupVideo);
            if (mWebView != null) {
                mWebView.native2Js("2005", state_setupVideo >= 0 ? 0 : 1, "推流开音视频", joData);
            }
        }

        // For remote users the stored video mute flag decides: 1 selects the audio-only state and
        // 0 the video state.
        if (uid != selfUid) {
            RtcModel remoteRtcModel = rtcModelMap.get(uid);
            if (remoteRtcModel != null) {
                if (remoteRtcModel.getVideoMute() == 1) {
                    playerView.setOnlySound(true);
                } else {
                    playerView.setOnlySound(false);
                }
            }
        }

        // The two fixed uids 2019052200 and 2020051200 never show a name label and always use the
        // video state.
        if (uid == 2019052200 || uid == 2020051200) {
            playerView.nameView.setVisibility(View.INVISIBLE);
            playerView.setOnlySound(false);
        } else {
            playerView.nameView.setVisibility(View.VISIBLE);
        }

        // When the cell enables the volume button, it is hidden for the local user and shown for
        // remote users.
        if (playerView.getWebVolumeState() == 1) {
            if (playerView.getUserId() == selfUid) {
                playerView.getCardView().getSoundBtn().setVisibility(View.GONE);
            } else {
                playerView.getCardView().getSoundBtn().setVisibility(View.VISIBLE);
            }
        }

        // A slot the page asked to hide stays invisible even while it plays.
        if (hidenViewList.contains(playerView.vid)) {
            playerView.getCardView().setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * Picks a slot for uid from its roster role, binds it, and returns the slot or null. host uses
     * the first host slot. normal reuses a slot already showing the uid, or else the first idle
     * normal slot; with dynamic subscription on, a remote uid is placed there only if it is in
     * idsDynamicSubscriber or on stage. invisible only mutes or unmutes local audio for the local
     * user, and other roles get no slot. A placed uid that is on stage then moves into a free
     * showstage position.
     */
    public PlayerView pushStream(int uid, boolean video, boolean audio, boolean hasView, String channelId) {
        Log.i("xdylog", "pushStream uid:" + uid + " video:" + video + " audio:" + audio);
        MemberModel memberModel = memberMap.get(uid);

        // An assistant is treated as host, and the roster entry is changed for good.
        if (memberModel != null && memberModel.getUserRole() != null && memberModel.getUserRole().equals("assistant")){
            memberModel.setUserRole("host");
        }
        // Unknown uids get an empty name and the normal role.
        String userName = memberModel != null ? memberModel.getUserName() : "";
        String userRole = memberModel != null ? memberModel.getUserRole() : "normal";
        RtcModel remoteRtcModel = rtcModelMap.get(uid);

        PlayerView playerView = null;
        if (userRole.equals("host")) {
            for (PlayerView playerView1 : viewList) {
                if (playerView1 != null && playerView1.getUserRole().equals("host")) {
                    pushOnPlayerView(playerView1, uid, userName, video, audio, uid == selfUid, 1, channelId);
                    playerView = playerView1;
                    break;
                }
            }
        } else if (userRole.equals("normal")) {
            PlayerView playerViewRepeat = null;
            boolean hasEmpty = false;
            for (PlayerView playerView1 : viewList) {
                // There is no break, so if several slots show this uid the last one is reused;
                // hasEmpty here means the uid is already on screen.
                if (playerView1.isPlaying() && playerView1.getUserId() == uid) {
                    playerViewRepeat = playerView1;
                    hasEmpty = true;
                }
            }

            if (!hasEmpty) {
                // only the first free "normal" view is used
                for (PlayerView playerView1 : viewList) {
                    if (playerView1 != null && playerView1.getUserRole().equals("normal") && !playerView1.isPlaying()) {

                        boolean isDynamicSubscriber = XdyClassEngine.getInstance().isVideoDynamicSubscribe();
                        if (!isDynamicSubscriber || uid == selfUid) {

                            pushOnPlayerView(playerView1, uid, userName, video, audio, uid == selfUid, 1, channelId);
                            playerView = playerView1;

                        } else {
                            if (idsDynamicSubscriber.contains(uid)) {
                                pushOnPlayerView(playerView1, uid, userName, video, audio, uid == selfUid, 1, channelId);
                                playerView = playerView1;
                            } else {
                                boolean isInStage = false;

                                for (UserCell userCell : stageCells) {
                                    if (userCell.nodeId == uid) {
                                        isInStage = true;
                                    }
                                }

                                if (isInStage) {
                                    pushOnPlayerView(playerView1, uid, userName, video, audio, uid == selfUid, 1, channelId);
                                    playerView = playerView1;
                                }

                            }


                        }

                        // The loop stops at the first idle normal slot even when the uid did not
                        // qualify for it, leaving that uid without a slot.
                        break;
                    }

                }
            } else if (playerViewRepeat != null) {
                pushOnPlayerView(playerViewRepeat, uid, userName, video, audio, uid == selfUid, 1, channelId);
                playerView = playerViewRepeat;
            }
        } else if (userRole.equals("invisible")) {
            if (uid == selfUid) {
                if (rtcEngine() != null) {
                    rtcEngine().muteLocalAudioStream(!audio);
                }
            }
        }


        if (playerView != null) {
            boolean isInStage = false;


            for (UserCell userCell : stageCells) {
                if (userCell.nodeId == uid) {
                    isInStage = true;
                }
            }


            if (isInStage) {

                // isOne means a showstage position already points at this uid, so the card is not
                // moved a second time.
                boolean isOne = false;
                for (PlayerView playerView1 : viewList) {
                    if (playerView1.getUserRole().equals("showstage") && playerView1.getUpUserId() == uid) {
                        isOne = true;
                    }
                }


                if (!isOne) {
                    PlayerView playerView1 = null;
                    for (PlayerView playerView2 : viewList) {
                        if (playerView2.getUserRole().equals("showstage") && playerView2.getUpUserId() == 0) {
                            playerView1 = playerView2;
                            break;
                        }
                    }


                    // The card takes the stage slot's radius and layout, is flagged up, and the
                    // stage slot records the uid; a layout saved earlier by onGoUpLayoutUpdate
                    // then overrides the stage position.
                    if (playerView1 != null) {
                        playerView.getCardView().setRadius(playerView1.getRadius());
                        playerView.getCardView().setIsUp(true);
                        mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), playerView1.getLayoutParams());
                        playerView1.setUpUserId(playerView.getUserId());

                        JSONObject layoutJo = (JSONObject) goUpLayoutMap.get(String.valueOf(playerView.getUserId()));

                        if (layoutJo != null) {
                            onGoUpLayoutUpdate(layoutJo);
                        }
                    }
                }
            }


            // With dynamic subscription on, a remote uid outside the subscriber list is cancelled
            // and its remote audio and video muted right after placement. The cancel passes an
            // empty channel, so cancelStream returns early for a slot that carries a channel id.
            if (uid > 0 && uid != selfUid) {
                if (!idsDynamicSubscriber.contains(uid)) {
                    if (XdyClassEngine.getInstance().isVideoDynamicSubscribe()) {
                        cancelStream(uid, "");
                        if (rtcEngine() != null) {
                            rtcEngine().muteRemoteAudioStream(uid, true);
                            rtcEngine().muteRemoteVideoStream(uid, true);
                        }
                    }
                }
            }

            // Except for the two fixed uids, the surface visibility is cycled after binding.
            if (uid != 2019052200 && uid != 2020051200) {
                playerView.getSurfaceView().setVisibility(View.GONE);
                playerView.getSurfaceView().setVisibility(View.VISIBLE);
            }

            if (uid == selfUid) {
                playerView.setSelf(true);
            }
        }


        return playerView;
    }

    /**
     * Frees every slot showing uid, restores its card to its own layout and hides it, and clears
     * any stage or zoom slot pointing at uid. A slot tagged with a channel id is freed only when
     * channelId matches; an empty or different channelId makes the whole method return at that
     * slot, leaving the engine and mute map untouched. For example, a slot tagged k101 with
     * cancelStream(uid, "") returns at once. For the local uid, local streams are muted, local
     * video moves to a new detached surface, and event 2008 reports status 1 if that bind failed.
     */
    public void cancelStream(int uid, String channelId) {
        Log.i("xdylog", "cancelStream uid:" + uid);
        boolean hasView = true;
        for (PlayerView playerView : viewList) {
            if (playerView != null && playerView.getUserId() == uid) {


                if (!playerView.getChannelId().isEmpty()) {
                    if (channelId.isEmpty()) {
                        return;
                    } else if (!channelId.equals(playerView.getChannelId())) {
                        return;
                    }
                }

                Log.i("xdylog", "cancelStream playerView.setPlaying(false) uid:" + uid);
                playerView.setPlaying(false);
                playerView.setViewState(0, 0);
                playerView.setUserId(0);
                playerView.setUpUserId(0);
                playerView.setSetupVideo(false);
                playerView.getCardView().setRadius(playerView.getRadius());
                playerView.getSoundBtn().setSelected(false);
                playerView.getZoomBtn().setSelected(false);
                playerView.getVideoMuteBtn().setSelected(false);
                playerView.getAudioMuteBtn().setSelected(false);
                playerView.getCardView().setLayoutParams(playerView.getLayoutParams());
                playerView.getCardView().setVisibility(View.INVISIBLE);
                playerView.setSelf(false);

                hasView = false;
            } else if (playerView != null && playerView.getUpUserId() == uid) {
                playerView.setUpUserId(0);
            }
        }

        int state_setupVideo = -1;
        if (uid == selfUid) {
            if (rtcEngine() != null) {
                rtcEngine().muteLocalAudioStream(true);
                rtcEngine().muteLocalVideoStream(true);
                // The local preview is bound to a SurfaceView that is never added to the layout,
                // so rendering leaves the freed card's surface.
                state_setupVideo = rtcEngine().setupLocalVideo(new VideoCanvas(new SurfaceView(getBaseContext())));
            }

            JSONObject joData = new JSONObject();
            joData.put("uid", uid);
            if (mWebView != null) {
                mWebView.native2Js("2008", state_setupVideo < 0 ? 1 : 0, "取消推流", joData);
            }

        } else {
            // Remote rendering is unbound only if a slot was actually freed; a canvas with a null
            // view, render mode 1 and the uid detaches that user's renderer.
            if (rtcEngine() != null && !hasView) {
                rtcEngine().setupRemoteVideo(new VideoCanvas(null, 1, uid));
            }
        }

        // Both remote mute flags become 1, so later pushes treat the uid as muted until new
        // first-frame events reset them.
        RtcModel remoteRtcModel = rtcModelMap.get(uid);
        if (remoteRtcModel != null) {
            remoteRtcModel.setAudioMute(1);
            remoteRtcModel.setVideoMute(1);
        }
    }


    /**
     * Starts each channel session with local audio and video muted; pushOnPlayerView unmutes them
     * when the local stream is placed.
     */
    private void initPlayerState() {

        if (rtcEngine() != null) {
            rtcEngine().muteLocalVideoStream(true);
            rtcEngine().muteLocalAudioStream(true);
        }
    }

    /**
     * Replaces the whole roster; a duplicate uid keeps its last entry.
     */
    public void setMemberList(List<MemberModel> memberList) {
        memberMap.clear();
        for (MemberModel memberModel : memberList) {
            memberMap.put(memberModel.getUid(), memberModel);
        }
    }

    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onJoinChannelSuccess uid:" + uid + " channel:" + channel + " elapsed:" + elapsed);
                if (mWebView != null) {
                    mWebView.setJoinChanneled(true);
                }

                SharedPreferences sp = getSharedPreferences("sp_volumeValue", Context.MODE_PRIVATE);
                int volumeValue = sp.getInt("volumeValue", 101);
                if (volumeValue == 0) {
                    volumeValue = 100;
                }
                int state_playback = rtcEngine().adjustPlaybackSignalVolume(volumeValue);
                if (volumeValue > 100 && state_playback == 0) {
                    JSONObject joData = new JSONObject();
                    joData.put("uid", selfUid);
                    if (mWebView != null) {
                        mWebView.native2Js("2020", state_playback, "开启声音增益", joData);
                    }
                }

                initPlayerState();

                JSONObject joData = new JSONObject();
                joData.put("uid", selfUid);
                if (mWebView != null) {
                    mWebView.native2Js("2003", 0, "加入频道", joData);
                }

            }
        });
    }

    @Override
    public void onLeaveChannel(final IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onLeaveChannel stats:" + stats.toString());

                MemberModel memberModel = memberMap.get(selfUid);
                if (memberModel != null) {
                    memberModel.setAudioMuted(true);
                    memberModel.setVideoMuted(true);
                }
                // Frees only the slot matching the main channel; clearViews then detaches every
                // slot whatever its channel.
                cancelStream(selfUid, mChannelId);

                clearViews();

                if (mWebView != null) {
                    mWebView.setJoinChanneled(false);
                }

                JSONObject joData = new JSONObject();
                joData.put("uid", selfUid);
                joData.put("action", "agora");
                if (mWebView != null) {
                    mWebView.native2Js("2004", 0, "本地退出频道", joData);
                }

                reset();
            }
        });
    }

    @Override
    public void onUserJoined(final int uid, final int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onUserJoined uid:" + uid + " elapsed:" + elapsed);
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, final int reason) {
        // Main-channel events carry mChannelId so that slot channel checks match; the sub-channel
        // versions below pass their own channel id.
        xdyOnUserOffline(uid, reason, mChannelId);
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, final int elapsed) {
        xdyOnFirstRemoteVideoDecoded(uid, elapsed, mChannelId);
    }

    @Override
    public void onFirstRemoteAudioDecoded(final int uid, final int elapsed) {
        xdyOnFirstRemoteAudioDecoded(uid, elapsed, mChannelId);
    }

    @Override
    public void onUserMuteAudio(final int uid, final boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onUserMuteAudio uid:" + uid + " muted:" + muted);

                // Events for the local uid and for uid 2020051200 change nothing.
                if (uid == selfUid) {
                    return;
                }

                if (uid == 2020051200) {
                    return;
                }

                MemberModel memberModel = memberMap.get(uid);
                if (memberModel != null) {
                    memberModel.setAudioMuted(muted);
                }

                // -1 leaves the video flag as it is; updateRtcModel also refreshes the audio-only
                // state of the slot.
                updateRtcModel(uid, muted ? 1 : 0, -1);
            }
        });


    }


    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onUserMuteVideo uid:" + uid + " muted:" + muted);

                if (uid == selfUid) {
                    return;
                }

                if (uid == 2020051200) {
                    return;
                }

                MemberModel memberModel = memberMap.get(uid);
                if (memberModel != null) {
                    memberModel.setVideoMuted(muted);
                }

                // -1 leaves the audio flag as it is, and the new video flag sets the slot's
                // audio-only state.
                updateRtcModel(uid, -1, muted ? 1 : 0);

            }
        });

    }

    @Override
    public void onConnectionLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onConnectionLost ");

                JSONObject joData = new JSONObject();
                joData.put("message", "rtcEngine onError error!");
                if (mWebView != null) {
                    mWebView.native2Js("3001", 0, "声网断线10s", joData);
                }
            }
        });
    }


    @Override
    public void onLocalAudioStats(IRtcEngineEventHandler.LocalAudioStats stats) {
        // The stats manager returns a map only when it has something to report, and only then is
        // the page told. The map is built on the calling thread, and only the page call is posted
        // to the UI thread.
        HashMap<String, Object> rs = XDYRTCStatsManager.getInstance().setLocalStats(selfUid, stats, "audioStats");
        if (null != rs) {
            sendLocalState(rs);
        }
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        HashMap<String, Object> rs = XDYRTCStatsManager.getInstance().setLocalStats(selfUid, stats, "videoStats");
        if (null != rs) {
            sendLocalState(rs);
        }
    }


    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        // Remote statistics go to the page as event 3002 through sendRemoteState.
        HashMap<String, Object> rs = XDYRTCStatsManager.getInstance().setRemoteStats(stats, "videoStats");
        if (null != rs) {
            sendRemoteState(rs);

        }
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        HashMap<String, Object> rs = XDYRTCStatsManager.getInstance().setRemoteStats(stats, "audioStats");
        if (null != rs) {
            sendRemoteState(rs);

        }
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        HashMap<String, Object> rs = XDYRTCStatsManager.getInstance().setLocalStats(selfUid, stats, "channelStats");
        if (null != rs) {
            sendLocalState(rs);
        }
    }

    /**
     * Wraps the map under data and posts event 3001 to the page on the UI thread; the JSON is
     * built on the caller's thread.
     */
    public void sendLocalState(final HashMap state) {
        final JSONObject joData = new JSONObject();
        joData.put("data", state);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.native2Js("3001", 0, "推流视频数据", joData);
                }
            }


        });

    }

    /**
     * Same as sendLocalState but for remote statistics, sent as event 3002.
     */
    public void sendRemoteState(final HashMap state) {
        final JSONObject joData = new JSONObject();
        joData.put("data", state);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.native2Js("3002", 0, "远端视频数据", joData);
                }
            }
        });

    }

    @Override
    public void onWarning(int warningCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onError(final int err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                JSONObject joData = new JSONObject();
                joData.put("uid", selfUid);
                joData.put("code", err);
                joData.put("message", "rtcEngine onError error!");
                if (mWebView != null) {
                    mWebView.native2Js("3001", 0, "声网错误", joData);
                }

                Log.i("rtclog", "onError error:" + err);
            }
        });
    }

    @Override
    public void onJoinSubChannelSuccess(RtcChannel rtcChannel, int uid, int elapsed) {
        Log.i("rtclog_subChannel", "onJoinSubChannelSuccess uid:" + uid);
    }

    @Override
    public void onSubChannelUserOffline(RtcChannel rtcChannel, int uid, int reason) {
        Log.i("rtclog_subChannel", "onSubChannelUserOffline uid:" + uid);

        // Uses the sub-channel's id so that cancelStream frees only slots tagged with it.
        xdyOnUserOffline(uid, reason, rtcChannel.channelId());
    }

    @Override
    public void onSubChannelFirstRemoteAudioDecoded(RtcChannel rtcChannel, int uid, int elapsed) {
        Log.i("rtclog_subChannel", "onSubChannelFirstRemoteAudioDecoded uid:" + uid);
        xdyOnFirstRemoteAudioDecoded(uid, elapsed, rtcChannel.channelId());
    }

    @Override
    public void onSubChannelFirstRemoteVideoFrame(RtcChannel rtcChannel, int uid, int width, int height, int elapsed) {
        Log.i("rtclog_subChannel", "onSubChannelFirstRemoteVideoFrame uid:" + uid);
        xdyOnFirstRemoteVideoDecoded(uid, elapsed, rtcChannel.channelId());
    }

    @Override
    public void onSubChannelRemoteAudioStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
        Log.i("rtclog_subChannel", "onSubChannelRemoteAudioStateChanged uid:" + uid + " reason:" + reason);
    }

    @Override
    public void onSubChannelRemoteVideoStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
        Log.i("rtclog_subChannel", "onSubChannelRemoteVideoStateChanged uid:" + uid + " reason:" + reason);
    }


    /**
     * Marks a departed remote user muted in the roster, sends event 2004 with action agora and the
     * remote uid, then frees its slot for channelId. Departures of the local uid are ignored.
     */
    public void xdyOnUserOffline(final int uid, final int reason, String channelId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onUserOffline uid:" + uid + " reason:" + reason);

                if (uid == selfUid) {
                    return;
                }

                MemberModel memberModel = memberMap.get(uid);
                if (memberModel != null) {
                    memberModel.setAudioMuted(true);
                    memberModel.setVideoMuted(true);
                }

                JSONObject joData = new JSONObject();
                joData.put("uid", uid);
                joData.put("action", "agora");
                if (mWebView != null) {
                    mWebView.native2Js("2004", 0, "远端退出频道", joData);
                }

                cancelStream(uid, channelId);
            }
        });
    }

    /**
     * On first remote audio, sends the two fixed uids into the screenshare slot as audio only with
     * setup type 2, and every other remote uid through pushStream. uid 2020051200 is skipped
     * entirely while isMp3 is true. For a uid seen before, both mute flags reset to 0, and video
     * goes back to 1 if the roster says the camera is muted; a new uid starts with audio 0 and
     * video 1.
     */
    private void xdyOnFirstRemoteAudioDecoded(final int uid, final int elapsed, String channelId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onFirstRemoteAudioDecoded uid:" + uid + " elapsed:" + elapsed);

                if (uid == 2020051200) {
                    if (isMp3) {
                        return;
                    }
                }

                if (uid == 2019052200 || uid == 2020051200) {
                    for (PlayerView playerView : viewList) {
                        // Only the first screenshare slot is used.
                        if (playerView.getUserRole().equals("screenshare")) {
                            playerView.setChannelId(channelId);
                            pushOnPlayerView(playerView, uid, "ScreenShare", false, true, false, 2, channelId);
                            break;
                        }
                    }
                    return;
                }

                if (uid == selfUid) {
                    return;
                }

                RtcModel remoteRtcModel = rtcModelMap.get(uid);
                MemberModel memberModel = memberMap.get(uid);

                if (remoteRtcModel != null) {
                    // An exception while pushing is ignored, leaving the uid without a slot.
                    try {
                        remoteRtcModel.setVideoMute(0);
                        remoteRtcModel.setAudioMute(0);

                        if (memberModel != null && memberModel.videoMuted) {
                            remoteRtcModel.setVideoMute(1);
                        }
                        pushStream(uid, remoteRtcModel.getVideoMute() == 1, true, false, channelId);
                    } catch (Exception ignored) {
                    }
                } else {
                    // An audio-first arrival records video as muted; a later first-video event
                    // sets it back to 0.
                    RtcModel remoteRtcModel1 = addRtcModel(uid, 0, 1);
                    if (memberModel != null && memberModel.videoMuted) {
                        remoteRtcModel1.setVideoMute(1);
                    }
                    if (remoteRtcModel1 != null) {
                        pushStream(uid, remoteRtcModel1.getVideoMute() == 1, true, false, channelId);
                    }
                }
            }
        });
    }

    /**
     * Same routing as the audio handler, but the fixed uids are pushed with video on and without
     * the isMp3 check, and a new remote uid starts with both flags at 0.
     */
    private void xdyOnFirstRemoteVideoDecoded(final int uid, final int elapsed, String channelId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onFirstRemoteVideoDecoded uid:" + uid + " elapsed:" + elapsed);

                if (uid == 2019052200 || uid == 2020051200) {
                    for (PlayerView playerView : viewList) {
                        if (playerView.getUserRole().equals("screenshare")) {
                            pushOnPlayerView(playerView, uid, "ScreenShare", true, true, false, 2, channelId);
                            break;
                        }
                    }
                    return;
                }

                if (uid == selfUid) {
                    return;
                }

                RtcModel remoteRtcModel = rtcModelMap.get(uid);
                MemberModel memberModel = memberMap.get(uid);

                if (remoteRtcModel != null) {
                    try {
                        remoteRtcModel.setVideoMute(0);
                        remoteRtcModel.setAudioMute(0);

                        if (memberModel != null && memberModel.videoMuted) {
                            remoteRtcModel.setVideoMute(1);
                        }
                        pushStream(uid, remoteRtcModel.getVideoMute() == 1, true, false, channelId);
                    } catch (Exception ignored) {
                    }
                } else {
                    RtcModel remoteRtcModel1 = addRtcModel(uid, 0, 0);
                    if (memberModel != null && memberModel.videoMuted) {
                        remoteRtcModel1.setVideoMute(1);
                    }
                    if (remoteRtcModel1 != null) {
                        pushStream(uid, remoteRtcModel1.getVideoMute() == 1, true, false, channelId);
                    }
                }
            }
        });
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        // force the speakerphone on when the engine reports route 1
        if (routing == 1) {
            rtcEngine().setEnableSpeakerphone(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Stops at the first missing permission and then requests the whole list.
     */
    private void checkPermission() {
        boolean granted = true;
        for (String per : PERMISSIONS) {
            if (!permissionGranted(per)) {
                granted = false;
                break;
            }
        }

        if (!granted) {
            requestPermissions();
        }
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as granted and shows
        // no toast; any denial shows a long toast and does nothing else.
        if (requestCode == PERMISSION_REQ_CODE) {
            boolean granted = true;
            for (int result : grantResults) {
                granted = (result == PackageManager.PERMISSION_GRANTED);
                if (!granted) break;
            }

            if (granted) {
                return;
            }
            toastNeedPermissions();
        } else if (requestCode == PERMISSION_CAMERA) {
            if (grantResults.length > 0) {
                int cameraResult = grantResults[0];
            }
        }
    }

    private void toastNeedPermissions() {
        Toast.makeText(this, R.string.need_necessary_permissions, Toast.LENGTH_LONG).show();
    }

    /**
     * Unregisters the network receiver, destroys the WebView, mutes and detaches local video,
     * leaves the channel, and clears all slots and maps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegistered) {
            unregisterReceiver(netWorkChangReceiver);
            isRegistered = false;
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        RtcEngine engine = rtcEngine();

        if (engine != null) {
            engine.muteLocalVideoStream(true);
            engine.muteLocalAudioStream(true);
            engine.setupLocalVideo(new VideoCanvas(new SurfaceView(getBaseContext())));
            // The channel is left before reset destroys the slots.
            engine.leaveChannel();
        }
        reset();
    }

    /**
     * Applies a video mute from the page or a card button. Every slot showing uid clears its audio
     * mute and sets its video button. For the local uid, muting video first unmutes local audio
     * and sends event 2007 with mute false, then mutes video. In both cases event 2006 reports the
     * result, with status 1 when the engine call returned a negative value or there was no engine.
     * Roster and slot then record the mute, and the slot's audio-only state follows it.
     */
    public void handleWebMuteVideo(int uid, boolean mute) {
        MemberModel memberModel = memberMap.get(uid);
        PlayerView pv = null;

        for (PlayerView playerView : viewList) {
            if (playerView != null && playerView.getUserId() == uid) {
                playerView.setAudioMuted(false);
                if (memberModel != null) {
                    memberModel.setAudioMuted(false);
                }
                playerView.getVideoMuteBtn().setSelected(mute);
                pv = playerView;
            }
        }

        int state_setupVideo = -1;
        if (uid == selfUid) {
            if (rtcEngine() != null) {
                if (mute) {
                    rtcEngine().muteLocalAudioStream(false);

                    JSONObject joData = new JSONObject();
                    joData.put("uid", uid);
                    joData.put("mute", false);
                    if (mWebView != null) {
                        mWebView.native2Js("2007", 0, "推流开关音频", joData);
                    }

                    state_setupVideo = rtcEngine().muteLocalVideoStream(true);
                } else {
                    state_setupVideo = rtcEngine().muteLocalVideoStream(false);
                }
            }

            JSONObject joData = new JSONObject();
            joData.put("uid", uid);
            joData.put("mute", mute);
            if (mWebView != null) {
                mWebView.native2Js("2006", state_setupVideo < 0 ? 1 : 0, "推流开关视频", joData);
            }
        }


        if (memberModel != null) {
            memberModel.setVideoMuted(mute);
        }

        if (pv != null) {
            pv.setVideoMuted(mute);
            pv.setOnlySound(mute);
        }
    }

    /**
     * Mirror of handleWebMuteVideo for audio: matching slots clear their video mute and set the
     * audio button. For the local uid, and only when a slot shows it, muting audio first unmutes
     * local video and sends event 2006 with mute false, then mutes audio and reports event 2007
     * with the result. At the end the audio-only state follows the slot's video mute flag.
     */
    public void handleWebMuteAudio(int uid, boolean mute) {
        PlayerView pv = null;
        MemberModel memberModel = memberMap.get(uid);

        for (PlayerView playerView : viewList) {
            if (playerView != null && playerView.getUserId() == uid) {
                if (memberModel != null) {
                    memberModel.setVideoMuted(false);
                }
                playerView.setVideoMuted(false);
                playerView.getAudioMuteBtn().setSelected(mute);
                pv = playerView;
            }
        }

        int state_setupAudio = -1;

        if (uid == selfUid) {
            if (pv != null) {
                if (rtcEngine() != null) {
                    if (mute) {
                        rtcEngine().muteLocalVideoStream(false);

                        JSONObject joData = new JSONObject();
                        joData.put("uid", uid);
                        joData.put("mute", false);
                        if (mWebView != null) {
                            mWebView.native2Js("2006", 0, "推流开关音频", joData);
                        }

                        state_setupAudio = rtcEngine().muteLocalAudioStream(true);
                    } else {
                        state_setupAudio = rtcEngine().muteLocalAudioStream(false);
                    }
                }

                JSONObject joData = new JSONObject();
                joData.put("uid", uid);
                joData.put("mute", mute);
                if (mWebView != null) {
                    mWebView.native2Js("2007", state_setupAudio < 0 ? 1 : 0, "推流开关音频", joData);
                }
            }


        }

        if (memberModel != null) {
            memberModel.setAudioMuted(mute);
        }

        if (pv != null) {
            pv.setAudioMuted(mute);
            pv.setOnlySound(pv.isVideoMuted());
        }
    }

    /**
     * Mutes or unmutes only local playback of that remote uid, then sends a log entry to the page
     * as event 3003.
     */
    private void onVolumeClick(int uid, boolean mute) {
        if (rtcEngine() != null) {
            rtcEngine().muteRemoteAudioStream(uid, mute);
        }

        String msg = "";
        if (mute) {
            msg = "点击音量按钮->关闭";
        } else {
            msg = "点击音量按钮->开启";
        }

        if (mWebView != null) {
            JSONObject joData = new JSONObject();
            joData.put("name", msg);
            joData.put("type", "nativeLog");

            HashMap dataValue = new HashMap();
            dataValue.put("uid", uid);
            joData.put("dataValue", dataValue);
            mWebView.native2Js("3003", 0, "移动端log日志", joData);
        }
    }

    /**
     * Builds the full list of uids that should hold zoom positions and hands it to onZoomVideo.
     * Zoom on adds uid to those already in zoom slots, or returns early if uid is there already;
     * zoom off keeps all current ones except uid. If zoom slots hold 5 and 7, zooming 9 passes [5,
     * 7, 9], and unzooming 5 passes [7].
     */
    private void onZoomClick(int uid, boolean mute) {

        if (mute) {
            List<Integer> idList = new ArrayList<>();
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom") && playerView.getUpUserId() > 0) {
                    if (playerView.getUpUserId() == uid) {
                        return;
                    } else {
                        idList.add(playerView.getUpUserId());
                    }
                }
            }
            idList.add(uid);
            onZoomVideo(idList);
        } else {
            List<Integer> idList = new ArrayList<>();
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom") && playerView.getUpUserId() > 0
                        && playerView.getUpUserId() != uid) {
                    idList.add(playerView.getUpUserId());
                }
            }
            onZoomVideo(idList);
        }

    }

    public void onBtnLogClicked(View v) {
        if (logViewer.getVisibility() == View.VISIBLE) {
            logViewer.setVisibility(View.INVISIBLE);
            btnLog.setText(R.string.show_log);
        } else {
            logViewer.setVisibility(View.VISIBLE);
            btnLog.setText(R.string.hide_log);
        }
    }

    /**
     * Mode 1 shows the log panel and its button and turns on logMessage; any other value hides
     * both and drops later messages.
     */
    public void openDebugView(int debugMode) {
        if (debugMode == 1) {
            btnLog.setVisibility(View.VISIBLE);
            logViewer.setVisibility(View.VISIBLE);
            debugOpened = true;
        } else {
            btnLog.setVisibility(View.INVISIBLE);
            logViewer.setVisibility(View.INVISIBLE);
            debugOpened = false;
        }
    }

    /**
     * Messages sent while the debug view is closed are dropped, not buffered.
     */
    public void logMessage(String message) {
        if (debugOpened) {
            logViewer.append(message + "\n");
        }
    }

    /**
     * refresh clears slots and maps. quit does the same; when the activity was launched from a
     * data URI, it first parses msg as JSON and opens its url field with ACTION_VIEW, clearing
     * isExplorer so this happens only once. A parse or launch failure is ignored, and other keys
     * do nothing.
     */
    public void js2Native(String key, String msg) {
        if ("refresh".equals(key)) {
            reset();
        } else if ("quit".equals(key)) {

            if (mWebView.isExplorer) {
                try {

                    JSONObject jsonObject = JSON.parseObject(msg);
                    Log.i("xdylog", "浏览器启动" + jsonObject);
                    Uri uri = Uri.parse(jsonObject.getString("url"));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    mWebView.isExplorer = false;
                } catch (Exception e) {
                }


            } else {
                Log.i("xdylog", "正常启动");
            }

            reset();
        }
    }

    /**
     * Leaves the channel once per layout: isOut blocks repeats until layoutUserView builds slots
     * again. Clears the hidden list and saved stage layouts, mutes and detaches local video,
     * leaves, uploads the engine log file if present, and sends event 2004 with action xdy. reset
     * runs even when there is no engine, but mJoinChanneled is cleared only when an engine
     * existed.
     */
    public void handelWebLeaveChannel() {
        if (isOut) {
            return;
        }
        isOut = true;
        // A new empty list, so slots are no longer hidden by the page's earlier request.
        hidenViewList = new ArrayList<>();
        goUpLayoutMap.clear();
        RtcEngine engine = rtcEngine();
        if (engine != null) {
            engine.muteLocalVideoStream(true);
            engine.muteLocalAudioStream(true);
            engine.setupLocalVideo(new VideoCanvas(new SurfaceView(getBaseContext())));
            engine.leaveChannel();
            mJoinChanneled = false;


            //上传日志
            try {
                // Fixed path on external storage; if the file is absent the upload is skipped
                // without notice and the leave still gets reported.
                String path = "/storage/emulated/0/com.sanmang.xdyclass/log/agora-rtc.log";
                File file = new File(path);
                if (file.exists()) {
                    Log.i("xdylog", "获取到日志文件");

                    // The upload runs asynchronously on OkHttp's threads, and its outcome is only
                    // logged, so it never delays leaving. The file goes as form part avatar named
                    // channel_uid_android.log, for example k101_42_android.log.
                    RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

                    String logName = mChannelId + "_" + selfUid + "_android.log";

                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("avatar", logName, fileBody)
                            .build();


                    // The target comes from the xdyclass.logUploadUrl system property, with a
                    // built-in default.
                    Request request = new Request.Builder()
                            .url(System.getProperty("xdyclass.logUploadUrl", "http://203.0.113.10:8081/uploadLog"))
                            .post(requestBody)
                            .build();

                    // Connecting times out after 10 s and writing after 15 s; the read timeout
                    // stays at OkHttp's default.
                    OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                            .writeTimeout(15, TimeUnit.SECONDS)//设置写入超时时间
                            .build();

                    mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "uploadMultiFile() e=" + e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads the whole body and closes it.
                            Log.i(TAG, "uploadMultiFile() response=" + response.body().string());
                        }

                    });
                }
            } catch (Exception e) {

            }

            JSONObject joData = new JSONObject();
            joData.put("uid", selfUid);
            joData.put("action", "xdy");
            if (mWebView != null) {
                mWebView.native2Js("2004", 0, "本地退出频道", joData);
            }
        }

        // Runs whether or not an engine existed or the upload started.
        reset();

    }

    /**
     * Destroys every slot and empties both video containers, the roster, the mute map and the
     * stage list. hidenViewList, goUpLayoutMap and idsDynamicSubscriber are kept. layoutUserView
     * only builds into an empty viewList, so a reset is what lets the next layout take effect.
     */
    public void reset() {
        if (viewList != null) {
            for (PlayerView playerView : viewList) {
                if (playerView != null)
                    playerView.destroy();
            }
            viewList.clear();
        }

        if (mVideoGridContainer != null) {
            mVideoGridContainer.removeAllViews();
        }

        if (mXdyVideoGridContainer != null) {
            mXdyVideoGridContainer.removeAllViews();
        }

        if (memberMap != null) {
            memberMap.clear();
        }

        if (rtcModelMap != null) {
            rtcModelMap.clear();
        }


        stageCells.clear();
    }

    /**
     * Detaches every slot from its user and moves each card back to its own layout without
     * touching the engine, card visibility or mute flags; it also empties the stage view list.
     */
    private void clearViews() {
        showStageViewList.clear();

        for (PlayerView playerView : viewList) {
            if (playerView == null) {
                continue;
            }

            playerView.setPlaying(false);
            Log.i("xdylog", "clearViews playerView.setPlaying(false) uid:" + playerView.getUserId());
            playerView.setUserId(0);
            playerView.setViewState(0, 0);
            playerView.setUpUserId(0);
            playerView.getCardView().setRadius(playerView.getRadius());

            mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), playerView.getLayoutParams());
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so onDestroy and its channel
        // leave do not run.
        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys move the media and voice-call streams together by one step each and are
        // consumed; other keys get the default handling.
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN://减小音量
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FX_FOCUS_NAVIGATION_UP);
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                        AudioManager.FX_FOCUS_NAVIGATION_UP);

                return true;
            case KeyEvent.KEYCODE_VOLUME_UP: // 调大音量
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FX_FOCUS_NAVIGATION_UP);
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                        AudioManager.FX_FOCUS_NAVIGATION_UP);


                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches camera only when the local roster entry exists with video on; otherwise it returns
     * with no report. An engine exception sends event 3001, and the finally block always sends
     * event 2015 with the label, with status 1 unless switchCamera returned 0 or more.
     */
    public void onSwitchCamera(String msg, String label) {
        MemberModel memberModel = memberMap.get(selfUid);
        if (memberModel == null || memberModel.isVideoMuted()) {
            return;
        }

        int state_switchCamera = -1;
        try {
            state_switchCamera = rtcEngine().switchCamera();
        } catch (Exception e) {

            JSONObject joData = new JSONObject();
            joData.put("uid", selfUid);
            joData.put("code", -1);
            joData.put("message", "rtcEngine switchCamera error!");

            if (mWebView != null) {
                mWebView.native2Js("3001", 0, "声网错误", joData);
            }

        } finally {

            JSONObject joData1 = new JSONObject();
            joData1.put("label", label);
            if (mWebView != null) {
                mWebView.native2Js("2015", state_switchCamera < 0 ? 1 : 0, "切换摄像头", joData1);
            }
        }
    }

    /**
     * Non-empty text shows the input box with that text; null or empty hides the box and clears
     * it.
     */
    public void onInputContent(String msg) {
        if (msg != null && msg.length() > 0) {
            mViewInput.setVisibility(View.VISIBLE);
            tvInput.setText(msg);
        } else {

            mViewInput.setVisibility(View.INVISIBLE);
            tvInput.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //keep screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //cancel keep ON flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Creates or updates the mute flags for uid, where -1 means leave that flag unchanged. It then
     * sets the audio-only state of every slot showing that remote uid from videoMute. Only 1
     * counts as muted there, so an audio-only update with videoMute -1 switches those slots to the
     * video state.
     */
    private void updateRtcModel(int uid, int audioMute, int videoMute) {
        RtcModel remoteRtcModel = rtcModelMap.get(uid);
        if (remoteRtcModel != null) {
            if (audioMute >= 0) {
                remoteRtcModel.setAudioMute(audioMute);
            }

            if (videoMute >= 0) {
                remoteRtcModel.setVideoMute(videoMute);
            }

            rtcModelMap.replace(uid, remoteRtcModel);
        } else {
            RtcModel remoteRtcModel1 = new RtcModel();
            if (audioMute >= 0) {
                remoteRtcModel1.setAudioMute(audioMute);
            }

            if (videoMute >= 0) {
                remoteRtcModel1.setVideoMute(videoMute);
            }
            rtcModelMap.put(uid, remoteRtcModel1);
        }

        for (PlayerView playerView : viewList) {
            if (playerView != null && playerView.getUserId() == uid && uid != selfUid) {
                if (videoMute == 1) {
                    playerView.setOnlySound(true);
                } else {
                    playerView.setOnlySound(false);
                }
            }
        }


    }

    /**
     * Same create-or-update as updateRtcModel, but returns the model and leaves slots alone; a new
     * model keeps RtcModel's defaults for any flag passed as -1.
     */
    private RtcModel addRtcModel(int uid, int audioMute, int videoMute) {
        RtcModel remoteRtcModel = rtcModelMap.get(uid);
        if (remoteRtcModel != null) {
            if (audioMute >= 0) {
                remoteRtcModel.setAudioMute(audioMute);
            }

            if (videoMute >= 0) {
                remoteRtcModel.setVideoMute(videoMute);
            }

            rtcModelMap.replace(uid, remoteRtcModel);
        } else {
            remoteRtcModel = new RtcModel();
            if (audioMute >= 0) {
                remoteRtcModel.setAudioMute(audioMute);
            }

            if (videoMute >= 0) {
                remoteRtcModel.setVideoMute(videoMute);
            }
            rtcModelMap.put(uid, remoteRtcModel);
        }
        return remoteRtcModel;
    }

    /**
     * Ignored while already joined. Sets selfUid, and sets mChannelId to channelKey followed by
     * channelId (k and 101 give k101), then asks the engine to join. Only a return of 0 marks the
     * session joined, so a failed attempt can be retried.
     */
    public void joinChannel(String channelId, int uid, String appId, boolean isLive, String channelKey, String videoProfile, boolean videoDynamicSubscribe) {
        if (mJoinChanneled) {
            return;
        }
        selfUid = uid;
        mChannelId = channelKey + channelId;

        int state_join = XdyClassEngine.getInstance().joinChannel(channelId, uid, appId, isLive, channelKey, videoProfile, videoDynamicSubscribe);

        if (state_join == 0) {
            mJoinChanneled = true;
        } else {
            mJoinChanneled = false;
        }
    }

    /**
     * Records the sub-channel name and joins it; its streams arrive through the sub-channel
     * callbacks, tagged with that channel's id.
     */
    public void joinSubChannel(String subChannelName, int uid, String appId, String token) {
        mSubChannelId = subChannelName;

        int state_join = XdyClassEngine.getInstance().joinSubChannel(subChannelName, uid, token);
    }

    /**
     * Replaces the stage list and moves each listed user's normal or host card onto the first free
     * showstage position. This is skipped when a position already holds that user or the card is
     * already up, and a layout saved by onGoUpLayoutUpdate then overrides. Afterwards every card
     * whose uid is not listed comes down: its up flag is cleared, its view reset and its own
     * layout restored, and any showstage position pointing at it is freed. Idle slots with uid 0
     * are reset on every call as well.
     */
    public void onUpDownStage(List<UserCell> showstage) {
        stageCells = showstage;

        List<Integer> ids = new ArrayList<>();

        for (UserCell userCell : showstage) {
            ids.add(userCell.nodeId);


            boolean isUp = false;
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("showstage") && playerView.getUpUserId() == userCell.nodeId) {
                    isUp = true;
                }
            }


            if (!isUp) {

                PlayerView normalView = null;
                PlayerView showstageView = null;


                for (PlayerView playerView : viewList) {
                    // There is no break, so the last slot showing the user is chosen.
                    if ((playerView.getUserRole().equals("normal") || playerView.getUserRole().equals("host")) && playerView.getUserId() == userCell.nodeId) {
                        normalView = playerView;
                    }
                }

                for (PlayerView playerView : viewList) {
                    if (playerView.getUserRole().equals("showstage") && playerView.getUpUserId() == 0) {
                        showstageView = playerView;
                        break;
                    }
                }


                if (normalView != null && showstageView != null) {
                    if (!normalView.getCardView().getIsUp()) {
                        normalView.getCardView().setRadius(showstageView.getRadius());
                        normalView.getCardView().setIsUp(true);
                        mXdyVideoGridContainer.updateViewLayout(normalView.getCardView(), showstageView.getLayoutParams());
                        showstageView.setUpUserId(normalView.getUserId());

                        JSONObject layoutJo = (JSONObject) goUpLayoutMap.get(String.valueOf(normalView.getUserId()));

                        if (layoutJo != null) {
                            onGoUpLayoutUpdate(layoutJo);
                        }
                    }
                } else {

                    if (normalView == null && showstageView != null) {
                        XdyClassEngine.getInstance().isVideoDynamicSubscribe();
                    }
                }


            }


        }

        List<PlayerView> stagePlayerList = new ArrayList<>();

        for (PlayerView playerView : viewList) {
            if (playerView.getUserRole().equals("showstage")) {
                stagePlayerList.add(playerView);
            }
        }

        for (PlayerView playerView : viewList) {
            if (!ids.contains(playerView.getUserId()) && playerView.getCardView().isUp) {
                playerView.getCardView().setIsUp(false);
            }

            if (!ids.contains(playerView.getUserId())) {
                playerView.getCardView().resetView();
                mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), playerView.getLayoutParams());

                for (PlayerView playerView1 : stagePlayerList) {
                    if (playerView1.getUpUserId() == playerView.getUserId()) {
                        playerView1.setUpUserId(0);
                    }
                }

            }
        }
    }

    /**
     * Makes the zoom positions match showZoom. First, each occupied zoom position whose uid is not
     * in the list is freed, and that user's card returns to its own layout. Then each listed uid
     * without a zoom position gets one: its normal or host card takes the radius and layout of a
     * free zoom position and is raised to the front, and the position records the uid. Listed uids
     * with no card, or with no free zoom position left, are skipped.
     */
    public void onZoomVideo(List<Integer> showZoom) {

        List<PlayerView> playerViewList = new ArrayList<>();

        for (PlayerView playerView : viewList) {
            if (playerView.getUserRole().equals("zoom") && playerView.getUpUserId() > 0) {
                playerViewList.add(playerView);
            }
        }

        for (PlayerView playerView : playerViewList) {
            boolean isFind = false;

            for (Integer uid : showZoom) {
                // The Integer entry is unboxed for the comparison, so a null entry in showZoom
                // throws here.
                if (uid == playerView.getUpUserId()) {
                    isFind = true;
                }
            }

            if (!isFind) {
                PlayerView playerView2 = null;

                for (PlayerView playerView1 : viewList) {
                    if ((playerView1.getUserRole().equals("normal") || playerView1.getUserRole().equals("host")) && playerView1.getUserId() == playerView.getUpUserId()) {
                        playerView2 = playerView1;
                    }
                }

                if (playerView2 != null) {

                    playerView2.getCardView().setRadius(playerView2.getRadius());
                    mXdyVideoGridContainer.updateViewLayout(playerView2.getCardView(), playerView2.getLayoutParams());
                }
                if (playerView != null) {
                    playerView.setUpUserId(0);
                }
            }
        }

        for (Integer uid : showZoom) {
            boolean isFind = false;
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom") && playerView.getUpUserId() == uid) {
                    isFind = true;
                }
            }

            if (!isFind) {
                PlayerView playerView2 = null;
                PlayerView playerView3 = null;
                for (PlayerView playerView1 : viewList) {
                    if ((playerView1.getUserRole().equals("normal") || playerView1.getUserRole().equals("host")) && playerView1.getUserId() == uid) {
                        playerView2 = playerView1;
                    }

                    // There is no break, so the last free zoom position in list order is used.
                    if (playerView1.getUserRole().equals("zoom") && playerView1.getUpUserId() == 0) {
                        playerView3 = playerView1;
                    }
                }

                if (playerView2 != null && playerView3 != null) {

                    playerView2.getCardView().setRadius(playerView3.getRadius());

                    playerView2.getSurfaceView().setVisibility(View.GONE);
                    playerView2.getSurfaceView().setVisibility(View.VISIBLE);

                    mXdyVideoGridContainer.bringChildToFront(playerView2.getCardView());
                    mXdyVideoGridContainer.updateViewLayout(playerView2.getCardView(), playerView3.getLayoutParams());

                    playerView3.setUpUserId(playerView2.getUserId());
                }
            }
        }
    }

    /**
     * Stores the subscriber list and applies it only when dynamic subscription is on. Remote
     * normal or host users on screen but not listed are freed, and their remote audio and video
     * muted. Listed remote users not yet on screen who are in the roster with camera or microphone
     * open are bound to the first idle slot whose role matches their roster role and unmuted; if
     * they are on stage they also move onto a free stage position. Other listed users wait for
     * pushStream.
     */
    public void onDynamicSubscriber(List<Integer> listsubscriber) {
        // Stored even when dynamic subscription is off, so pushStream's later checks use the
        // latest list.
        idsDynamicSubscriber = listsubscriber;

        boolean isDynamicSubscriber = XdyClassEngine.getInstance().isVideoDynamicSubscribe();

        if (isDynamicSubscriber) {
            for (PlayerView playerView : viewList) {
                if (playerView != null && (playerView.getUserRole().equals("normal") || playerView.getUserRole().equals("host"))) {
                    int uid = playerView.getUserId();
                    if (uid > 0 && uid != selfUid) {
                        if (!idsDynamicSubscriber.contains(uid)) {
                            cancelStream(uid, mChannelId);
                            if (rtcEngine() != null) {
                                rtcEngine().muteRemoteAudioStream(uid, true);
                                rtcEngine().muteRemoteVideoStream(uid, true);
                            }
                        }
                    }
                }
            }

            for (Integer uid : listsubscriber) {
                if (uid == selfUid) {
                    continue;
                }

                PlayerView playerView1 = null;
                for (PlayerView playerView : viewList) {
                    if (playerView != null && playerView.getUserId() == uid) {
                        playerView1 = playerView;
                        break;
                    }
                }

                MemberModel memberModel = memberMap.get(uid);
                RtcModel remoteRtcModel = rtcModelMap.get(uid);
                if (playerView1 == null && memberModel != null) {

                    // openCamera or openMicrophones above 0 counts as open, and the slot's mute
                    // flags and audio-only state follow these values.
                    if ((memberModel.getOpenCamera() > 0) || (memberModel.getOpenMicrophones() > 0)) {
                        for (PlayerView playerView : viewList) {

                            if (!playerView.isPlaying() && playerView.getUserRole().equals(memberModel.getUserRole()) && playerView != null) {

                                int state_setupVideo = -1;
                                SurfaceView surfaceView = playerView.getSurfaceView();
                                if (surfaceView != null) {
                                    state_setupVideo = setupVideo(playerView.getSurfaceView(), memberModel.getUid(), memberModel.getUid() == selfUid, 1, mChannelId);
                                }

                                if (state_setupVideo >= 0) {
                                    playerView.setSetupVideo(true);
                                    playerView.setPlaying(true);
                                    playerView.getCardView().setVisibility(View.VISIBLE);
                                    playerView.setPlaying(true);
                                    playerView.setUserId(uid);
                                }

                                playerView.setVideoMuted(memberModel.getOpenCamera() <= 0);
                                playerView.setAudioMuted(memberModel.getOpenMicrophones() <= 0);
                                playerView.setChannelId(mChannelId);

                                // The uid's remote streams are unmuted even when setupVideo
                                // failed.
                                rtcEngine().muteRemoteAudioStream(uid, false);
                                rtcEngine().muteRemoteVideoStream(uid, false);

                                playerView.setOnlySound(memberModel.getOpenCamera() <= 0);

                                boolean isInStage = false;
                                for (UserCell userCell : stageCells) {
                                    if (userCell.nodeId == uid) {
                                        isInStage = true;
                                    }
                                }

                                if (isInStage) {
                                    boolean isOne = false;
                                    for (PlayerView stageView : viewList) {
                                        if (stageView.getUserRole().equals("showstage") && stageView.getUpUserId() == uid) {
                                            isOne = true;
                                        }
                                    }
                                    if (!isOne) {
                                        PlayerView freeStageView = null;
                                        for (PlayerView playerView2 : viewList) {
                                            if (playerView2.getUserRole().equals("showstage") && playerView2.getUpUserId() == 0) {
                                                freeStageView = playerView2;
                                                break;
                                            }
                                        }
                                        if (freeStageView != null) {
                                            playerView.getCardView().setRadius(freeStageView.getRadius());
                                            playerView.getCardView().setIsUp(true);
                                            mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), freeStageView.getLayoutParams());
                                            freeStageView.setUpUserId(playerView.getUserId());
                                            break;
                                        }
                                    }
                                }
                                // One slot per uid: the search ends at the first idle matching
                                // slot, whether setup succeeded or not.
                                break;
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * map must contain list, the vids to hide. A non-empty list hides the playing slots whose vid
     * is listed but does not re-show the others; an empty list shows every playing slot. The list
     * is also kept, so pushOnPlayerView hides those slots when they start.
     */
    public void onShowFloatBox(JSONObject map) {

        List<String> list = (List) map.get("list");
        hidenViewList = list;

        if (list.size() > 0) {
            for (PlayerView playerView : viewList) {
                if (playerView.isPlaying() && hidenViewList.contains(playerView.vid)) {
                    playerView.getCardView().setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for (PlayerView playerView : viewList) {
                if (playerView.isPlaying()) {
                    playerView.getCardView().setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Only fileType mp3 sets isMp3; any other or missing value clears it, which lets first audio
     * from uid 2020051200 reach the screenshare slot.
     */
    public void onMediaType(JSONObject map) {
        String fileType = map.getString("fileType");

        if (fileType != null && fileType.equals("mp3")) {
            isMp3 = true;
        } else {
            isMp3 = false;
        }

    }

    /**
     * Stores the layout under its uid string for later stage moves, then resizes the first card
     * showing that uid. width, height, left and top are percentages of the screen's longer side,
     * so left 10 with maxWidth 1920 gives 192 pixels. A null argument is ignored.
     */
    public void onGoUpLayoutUpdate(JSONObject layoutJo) {

        if (layoutJo == null) {
            return;
        }


        // Stored before any card lookup, so a layout for a uid that has no card yet is still kept
        // for a later move.
        goUpLayoutMap.put(layoutJo.getString("uid"), layoutJo);


        double maxWidth = getMaxWidth();
        JSONObject layoutObj = layoutJo.getJSONObject("layout");
        int uid = layoutJo.getIntValue("uid");

        int width = (int) Math.ceil(layoutObj.getIntValue("width") * maxWidth * 0.01);
        int height = (int) Math.ceil(layoutObj.getIntValue("height") * maxWidth * 0.01);
        int left = (int) Math.ceil(layoutObj.getIntValue("left") * maxWidth * 0.01);
        int top = (int) Math.ceil(layoutObj.getIntValue("top") * maxWidth * 0.01);


        for (PlayerView playerView : viewList) {
            if (playerView.getUserId() == uid) {
                RelativeLayout.LayoutParams layoutParams_main = new RelativeLayout.LayoutParams(width, height);
                layoutParams_main.topMargin = top;
                layoutParams_main.leftMargin = left;
                mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), layoutParams_main);
                break;
            }
        }

    }

    /**
     * Values above 100 are applied as given; anything else applies 101. Both cases send event 2020
     * with the engine's result. The raw value is stored either way, and onJoinChannelSuccess reads
     * it back on the next join: 50 applies 101 now but 50 on the next join, while 0 becomes 100
     * there.
     */
    public void onPlayBackVolume(JSONObject map) {
        int value = map.getIntValue("value");

        JSONObject joData = new JSONObject();
        joData.put("uid", selfUid);

        if (value > 100) {
            int state_playback = rtcEngine().adjustPlaybackSignalVolume(value);

            if (mWebView != null) {
                mWebView.native2Js("2020", state_playback, "开启声音增益", joData);
            }
        } else {
            int state_playback = rtcEngine().adjustPlaybackSignalVolume(101);
            if (mWebView != null) {
                mWebView.native2Js("2020", state_playback, "关闭声音增益", joData);
            }
        }

        SharedPreferences sp = getSharedPreferences("sp_volumeValue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("volumeValue", value);
        editor.apply();
    }
}
