/*
 * Plain holder for one class member. The fields are public and can be written directly, and the
 * getters and setters read or write them without any checks.
 */
package com.pritalio.libclass.model;

/** A member of the class, from the page's member list (1002). */
public class MemberModel {
    public int uid;
    public String userName;
    public String userRole;
    /**
     * openCamera and openMicrophones are stored as ints exactly as given; no logic here relates
     * them to the mute flags.
     */
    public int openCamera;
    public int openMicrophones;
    /**
     * The mute flags start as false and change only through their setters or through direct writes
     * to the fields.
     */
    public boolean videoMuted;
    public boolean audioMuted;

    public int getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public int getOpenCamera() {
        return openCamera;
    }

    public int getOpenMicrophones() {
        return openMicrophones;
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
}
