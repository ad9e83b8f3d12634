package com.pritalio.libclass.model;

/**
 * One cell of the page's video layout (1001). Sizes and places are percentages of the screen's
 * width; the button flags show a button when 1.
 */
public class ViewCell {
    public String id;
    public String userRole;
    public double width;
    public double height;
    public double left;
    public double top;
    public double radius;
    public boolean openDrag;
    public boolean openZoomControl;
    public int volumeBtn;
    public int zoomBtn;
    public int videoAudioBtn;
    public int videoMuteBtn;
    public int audioMuteBtn;
}
