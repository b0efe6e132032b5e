/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Captures the screen through a media projection granted by the user (the Intent is the result of
 * the consent screen). Here the stand-in screen draws a grey test picture of the asked size every
 * 100 ms on the SurfaceTextureHelper thread, after onCapturerStarted(true).
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }
        if (surfaceTextureHelper == null) {
            throw new RuntimeException("surfaceTextureHelper not set.");
        }
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(final int width, final int height, int framerate) {
        surfaceTextureHelper.execute(() -> {
            if (capturing) {
                return;
            }
            capturing = true;
            surfaceTextureHelper.setTextureSize(width, height);
            capturerObserver.onCapturerStarted(true);
            surfaceTextureHelper.startListening(capturerObserver::onFrameCaptured);
        });
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (surfaceTextureHelper == null) {
            return;
        }
        surfaceTextureHelper.invoke(() -> {
            if (capturing) {
                capturing = false;
                surfaceTextureHelper.stopListening();
                capturerObserver.onCapturerStopped();
            }
        });
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}