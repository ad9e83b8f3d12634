/*
 * A card that stacks, from bottom to top, the video surface, a gray cover, the name label and a
 * row of five buttons that start hidden. onTouchEvent consumes every touch. While isUp is set, one
 * finger drags the card and two fingers pinch it, and after each change keepInDoc pushes the drawn
 * bounds back inside the rectangle given by docX, docY, docW and docH. The owner must set the doc
 * and view sizes before any gesture, because the pinch limits are computed from them.
 */
package com.pritalio.libclass.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritalio.libclass.R;

/**
 * The card that holds one video: its SurfaceView, the member's name and the card's buttons. A
 * card that is up on stage can be dragged (isOpenDrag) and pinch-zoomed (isOpenZoomControl), kept
 * inside the doc area; resetView() undoes both.
 */
public class XdyCardView extends CardView {
    /**
     * The doc rectangle is in the parent's coordinates, the same space as getLeft and getTop,
     * which keepInDoc compares it with.
     */
    public int docX;
    public int docY;
    public int docW;
    public int docH;
    /** Size of the stage cell: the smallest a pinch makes the card. */
    public int viewW;
    public int viewH;
    public boolean isOpenDrag;
    public boolean isOpenZoomControl;
    /**
     * When this is false, touches are consumed without moving or scaling the card.
     */
    public boolean isUp;

    private SurfaceView surfaceView;
    private final View cover;
    private final TextView nameView;
    private final TextView soundBtn;
    private final TextView zoomBtn;
    private final TextView videoMuteBtn;
    private final TextView audioMuteBtn;
    private final TextView stopBtn;

    /**
     * A value of -1 means there is no drag anchor, so the next single-finger move only records a
     * position and does not move the card.
     */
    private float lastX = -1;
    private float lastY = -1;
    /**
     * A value of 0 turns pinching off until the next second finger comes down.
     */
    private float startDistance;
    private float startScale;

    public XdyCardView(Context context) {
        super(context);
        // shown instead of the video while the member sends only sound
        cover = new View(context);
        cover.setBackgroundColor(Color.DKGRAY);
        cover.setVisibility(View.GONE);
        addView(cover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setShadowLayer(2, 1, 1, Color.BLACK);
        addView(nameView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));

        LinearLayout buttons = new LinearLayout(context);
        soundBtn = addButton(buttons, "Sound");
        zoomBtn = addButton(buttons, "Zoom");
        videoMuteBtn = addButton(buttons, "Video");
        audioMuteBtn = addButton(buttons, "Mic");
        stopBtn = addButton(buttons, "Stop");
        addView(buttons, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    private TextView addButton(LinearLayout parent, String word) {
        TextView button = new TextView(getContext());
        button.setText(word);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.xdy_card_btn);
        button.setTextSize(10);
        button.setPadding(4, 2, 4, 2);
        // Every button starts with GONE; PlayerView shows the buttons that its cell allows.
        button.setVisibility(View.GONE);
        parent.addView(button);
        return button;
    }

    /** Puts the video view under the cover, the name and the buttons. */
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        addView(surfaceView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setOnlySound(boolean onlySound) {
        cover.setVisibility(onlySound ? View.VISIBLE : View.GONE);
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getSoundBtn() {
        return soundBtn;
    }

    public TextView getZoomBtn() {
        return zoomBtn;
    }

    public TextView getVideoMuteBtn() {
        return videoMuteBtn;
    }

    public TextView getAudioMuteBtn() {
        return audioMuteBtn;
    }

    public TextView getStopBtn() {
        return stopBtn;
    }

    public boolean getIsUp() {
        return isUp;
    }

    public void setIsUp(boolean isUp) {
        this.isUp = isUp;
    }

    /** Undoes the drag and the pinch. */
    public void resetView() {
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1);
        setScaleY(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isUp) {
            // Returning true still consumes the touch, so it does not pass to the views behind the
            // card.
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because translating the card shifts its own
                // coordinate frame, which would make local deltas feed back into the drag.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                // Only the X scale is read as the start, because this class always sets X and Y to
                // the same value.
                startScale = getScaleX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    if (isOpenZoomControl && startDistance > 0) {
                        // For a card of 200x100 with viewW/viewH of 200x100 and docW/docH of
                        // 800x450, min is 1 and max is min(4, 4.5) = 4; a pinch that spreads from
                        // 100px to 250px with startScale 1 gives a scale of 2.5.
                        float min = Math.min((float) viewW / getWidth(), (float) viewH / getHeight());
                        float max = Math.min((float) docW / getWidth(), (float) docH / getHeight());
                        float scale = Math.max(min, Math.min(startScale * distance(event) / startDistance, max));
                        setScaleX(scale);
                        setScaleY(scale);
                        keepInDoc();
                    }
                } else if (isOpenDrag) {
                    // Because ACTION_POINTER_UP clears the anchor, the first single-finger move
                    // after a pinch only re-anchors, and the card does not jump to the remaining
                    // finger.
                    if (lastX >= 0) {
                        setTranslationX(getTranslationX() + event.getRawX() - lastX);
                        setTranslationY(getTranslationY() + event.getRawY() - lastY);
                        keepInDoc();
                    }
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startDistance = 0;
                lastX = -1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastX = -1;
                break;
        }
        return true;
    }

    private float distance(MotionEvent event) {
        // Only the first two pointers are measured; any third finger is ignored.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** Moves the card, as drawn, back inside the doc area. */
    private void keepInDoc() {
        float w = getWidth() * getScaleX();
        float h = getHeight() * getScaleY();
        // Scaling is assumed to happen around the view's centre pivot. For a width of 200 at scale
        // 2, w is 400, so the drawn left edge is getLeft plus the translation minus 100.
        float left = getLeft() + getTranslationX() - (w - getWidth()) / 2;
        float top = getTop() + getTranslationY() - (h - getHeight()) / 2;
        // For example, with docX 0 and docW 800, a drawn left of -50 is clamped to 0 and the
        // translation grows by 50; a card wider than the doc is pinned to docX.
        setTranslationX(getTranslationX() + Math.max(docX, Math.min(left, docX + docW - w)) - left);
        setTranslationY(getTranslationY() + Math.max(docY, Math.min(top, docY + docH - h)) - top);
    }
}
