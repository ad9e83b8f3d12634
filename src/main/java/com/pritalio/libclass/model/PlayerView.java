/*
 * Binds one layout cell to an XdyCardView and keeps the per-user state for that cell. setCardView
 * must run first, because nameView, createVideoView, destroy, setTouchCallBack and every button
 * getter reach through the card. createVideoView then adds a video surface and records the uid
 * that the button callbacks report. The three button flags must be set before setSelf, which reads
 * them at call time to show or hide the own card's controls.
 */
package com.pritalio.libclass.model;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritalio.libclass.view.XdyCardView;

/** One cell of the page's video layout and the card shown in it. */
public class PlayerView {
    /** The cell's id in the page's layout. */
    public String vid;
    /**
     * Copied from the card in setCardView and null before that call.
     */
    public TextView nameView;
    /** Buttons of the own card: stop pushing, mute video, mute audio. */
    public boolean videoAudioBtnBool;
    public boolean videoMuteBtnBool;
    public boolean audioMuteBtnBool;

    /**
     * Until setCardView is called this is null, and every method that uses the card throws.
     */
    private XdyCardView cardView;
    private String userRole;
    private int userId;
    private int upUserId;
    private boolean playing;
    private boolean setupVideo;
    private boolean videoMuted;
    private boolean audioMuted;
    private boolean self;
    private int radius;
    private RelativeLayout.LayoutParams layoutParams;
    private int webVolumeState;
    private int webZoomState;
    private String channelId = "";

    /**
     * A touch on the card fires only on ACTION_DOWN; each button click passes its new selected
     * state, except for stop, which passes only the user id.
     */
    public interface touchCallBack {
        void touchCallBack(View view);

        void soundCallBack(boolean state, int userId);

        void zoomCallBack(boolean state, int userId);

        void unpulishCallBack(int userId);

        void audioMuteCallBack(boolean state, int userId);

        void videoMuteCallBack(boolean state, int userId);
    }

    public void setCardView(XdyCardView cardView) {
        this.cardView = cardView;
        nameView = cardView.getNameView();
    }

    public XdyCardView getCardView() {
        return cardView;
    }

    public void createVideoView(Context context, int uid, String name) {
        // Each call adds one more SurfaceView beneath the card's other views, and the card keeps a
        // reference only to the newest one.
        cardView.setSurfaceView(new SurfaceView(context));
        // The uid is stored here because the click callbacks report userId, not the uid from the
        // layout.
        userId = uid;
        nameView.setText(name);
    }

    public void destroy() {
        // The card is removed from its parent only when it is attached, so calling destroy on a
        // detached card does nothing to the layout.
        if (cardView.getParent() != null) {
            ((ViewGroup) cardView.getParent()).removeView(cardView);
        }
        cardView.setOnTouchListener(null);
    }

    /** The card's touch and each of its buttons reach the callback with the card's user id. */
    public void setTouchCallBack(final touchCallBack callBack) {
        cardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    callBack.touchCallBack(view);
                }
                // Returning false lets the card's own onTouchEvent still receive the touch, so
                // dragging and pinching keep working after the callback.
                return false;
            }
        });
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is toggled before it is read, so the first click reports true and
                // the second reports false.
                view.setSelected(!view.isSelected());
                boolean state = view.isSelected();
                if (view == getSoundBtn()) {
                    callBack.soundCallBack(state, userId);
                } else if (view == getZoomBtn()) {
                    callBack.zoomCallBack(state, userId);
                } else if (view == getVideoMuteBtn()) {
                    callBack.videoMuteCallBack(state, userId);
                } else if (view == getAudioMuteBtn()) {
                    callBack.audioMuteCallBack(state, userId);
                } else {
                    callBack.unpulishCallBack(userId);
                }
            }
        };
        // All five buttons share one listener, and the on/off state of each lives in that button's
        // selected flag rather than in this class.
        getSoundBtn().setOnClickListener(onClick);
        getZoomBtn().setOnClickListener(onClick);
        getVideoMuteBtn().setOnClickListener(onClick);
        getAudioMuteBtn().setOnClickListener(onClick);
        cardView.getStopBtn().setOnClickListener(onClick);
    }

    public SurfaceView getSurfaceView() {
        return cardView.getSurfaceView();
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getSoundBtn() {
        return cardView.getSoundBtn();
    }

    public TextView getZoomBtn() {
        return cardView.getZoomBtn();
    }

    public TextView getVideoMuteBtn() {
        return cardView.getVideoMuteBtn();
    }

    public TextView getAudioMuteBtn() {
        return cardView.getAudioMuteBtn();
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /** The user shown in this stage or zoom cell, 0 when free. */
    public int getUpUserId() {
        return upUserId;
    }

    public void setUpUserId(int upUserId) {
        this.upUserId = upUserId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setSetupVideo(boolean setupVideo) {
        this.setupVideo = setupVideo;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public int getWebVolumeState() {
        return webVolumeState;
    }

    public void setWebVolumeState(int webVolumeState) {
        this.webVolumeState = webVolumeState;
    }

    public void setWebZoomState(int webZoomState) {
        this.webZoomState = webZoomState;
    }

    public void zoomBtnHidden(int zoomBtn) {
        // A value of 1 shows the button, and any other value removes it from the layout with GONE.
        getZoomBtn().setVisibility(zoomBtn == 1 ? View.VISIBLE : View.GONE);
    }

    public void soundBtnHidden(int volumeBtn) {
        getSoundBtn().setVisibility(volumeBtn == 1 ? View.VISIBLE : View.GONE);
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    /** Shows the card without its video. */
    public void setOnlySound(boolean onlySound) {
        cardView.setOnlySound(onlySound);
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** Video and audio state, 1 muted: (0, 0) is a free card's. */
    public void setViewState(int videoState, int audioState) {
        // For example, (1, 0) marks the video as muted and the audio as live, and shows the gray
        // cover in place of the video.
        setVideoMuted(videoState == 1);
        setAudioMuted(audioState == 1);
        setOnlySound(videoState == 1);
    }

    /** The own card shows the stop and mute buttons that its cell allows. */
    public void setSelf(boolean self) {
        this.self = self;
        // Cards other than the own card hide all three buttons regardless of the flags; after a
        // flag changes, setSelf must be called again for the change to show.
        cardView.getStopBtn().setVisibility(self && videoAudioBtnBool ? View.VISIBLE : View.GONE);
        getVideoMuteBtn().setVisibility(self && videoMuteBtnBool ? View.VISIBLE : View.GONE);
        getAudioMuteBtn().setVisibility(self && audioMuteBtnBool ? View.VISIBLE : View.GONE);
    }
}
