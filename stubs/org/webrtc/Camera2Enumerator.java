/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.content.Context;

/**
 * The cameras of the stand-in device through the camera2 API, which the stand-in device supports:
 * "front" and "back".
 */
public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
    }

    /**
     * Always true here; WebRTC checks the device.
     */
    public static boolean isSupported(Context context) {
        return true;
    }
}
