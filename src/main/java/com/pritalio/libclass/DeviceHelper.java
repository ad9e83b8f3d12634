/*
 * Builds plain maps of this device's details. systemInfo reads the Android release, API level,
 * maker and model from Build. deviceInfo lists every camera and every audio input, and device()
 * turns each one into a two-key entry. Both methods build fresh HashMaps on each call and keep no
 * state between calls.
 */
package com.pritalio.libclass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pritalio.libclass.activities.XdyClassActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This device's facts for the class page: its system (1009) and its media devices (1010). */
public class DeviceHelper {
    /**
     * The values are read from Build on each call; apiLevel is boxed as an Integer, while the
     * other values are strings.
     */
    public static Map<String, Object> systemInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("os", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("apiLevel", Build.VERSION.SDK_INT);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        return info;
    }

    /** The cameras and microphones, each with a deviceId and a label; asks for the camera when not allowed. */
    public static Map<String, Object> deviceInfo(Context context, XdyClassActivity activity) {
        // requestPermissions returns at once and the answer arrives later on the activity, so the
        // listing below runs in this same call whether or not the camera is allowed yet.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, XdyClassActivity.PERMISSION_CAMERA);
        }
        List<Map<String, Object>> cameras = new ArrayList<>();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // LENS_FACING can be null, so it is read as a boxed Integer; the chain below tests
                // null first, then front, then back, and names any other value "external".
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                String label = facing == null ? "camera" : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front"
                        : facing == CameraCharacteristics.LENS_FACING_BACK ? "back" : "external";
                cameras.add(device(id, label));
            }
        } catch (CameraAccessException e) {
            // A CameraAccessException ends the loop, and the cameras list keeps the entries added
            // before the failure, so a partial list is still returned.
            e.printStackTrace();
        }
        List<Map<String, Object>> microphones = new ArrayList<>();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo mic : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            // getId is an int and getProductName a CharSequence; String.valueOf makes both
            // strings, and a null name becomes the text "null".
            microphones.add(device(String.valueOf(mic.getId()), String.valueOf(mic.getProductName())));
        }
        Map<String, Object> info = new HashMap<>();
        info.put("cameras", cameras);
        info.put("microphones", microphones);
        return info;
    }

    private static Map<String, Object> device(String deviceId, String label) {
        Map<String, Object> device = new HashMap<>();
        device.put("deviceId", deviceId);
        device.put("label", label);
        return device;
    }
}
