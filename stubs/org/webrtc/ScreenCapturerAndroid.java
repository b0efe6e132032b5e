/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Captures the screen through a media projection granted by the user (the Intent is the result of
 * the consent screen). Here the stand-in screen draws a grey test picture of the asked size every
 * 100 ms on the SurfaceTextureHelper thread, after onCapturerStarted(true).
 */
public class ScreenCapturerAndroid extends FrameCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;

    /**
     * Both arguments go unused here, while Android makes the projection from the Intent.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
