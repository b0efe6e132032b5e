/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.content.Context;

/**
 * What the stand-in's camera and screen capturers share: capture runs on the SurfaceTextureHelper
 * thread; startCapture reports onCapturerStarted(true), then a frame of the asked size every 100 ms;
 * stopCapture waits until capture ended and reports onCapturerStopped.
 */
abstract class FrameCapturer implements VideoCapturer {
    SurfaceTextureHelper surfaceTextureHelper;
    CapturerObserver capturerObserver;
    boolean capturing;

    /**
     * Runs on the capture thread as capture starts, before the first frame.
     */
    void onStart() {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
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
            onStart();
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
}
