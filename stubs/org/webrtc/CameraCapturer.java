/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import android.content.Context;

import java.util.Arrays;

/**
 * A capturer for one camera of the stand-in device, which has a front camera named "front" and a
 * back camera named "back". Capture runs on the SurfaceTextureHelper thread: startCapture reports
 * onCapturerStarted(true), then a frame of the asked size every 100 ms; stopCapture waits until
 * capture ended and reports onCapturerStopped.
 */
class CameraCapturer implements CameraVideoCapturer {
    static final String[] DEVICE_NAMES = {"front", "back"};

    private String cameraName;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    CameraCapturer(String cameraName) {
        if (!Arrays.asList(DEVICE_NAMES).contains(cameraName)) {
            throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
        }
        this.cameraName = cameraName;
    }

    static boolean isFrontFacing(String deviceName) {
        return DEVICE_NAMES[0].equals(deviceName);
    }

    static boolean isBackFacing(String deviceName) {
        return DEVICE_NAMES[1].equals(deviceName);
    }

    /**
     * The front camera shows a red-tinted picture and the back camera a blue-tinted one.
     */
    private void showCamera() {
        surfaceTextureHelper.cb = isFrontFacing(cameraName) ? 90 : 200;
        surfaceTextureHelper.cr = isFrontFacing(cameraName) ? 200 : 90;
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
            showCamera();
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
        return false;
    }

    /**
     * Moves capture to the named camera; only a running capturer can switch.
     */
    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler, final String cameraName) {
        if (surfaceTextureHelper == null) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("Camera is not initialized");
            }
            return;
        }
        surfaceTextureHelper.execute(() -> {
            String error = null;
            if (!Arrays.asList(DEVICE_NAMES).contains(cameraName)) {
                error = "Camera name " + cameraName + " does not match any known camera device.";
            } else if (!capturing) {
                error = "Camera is not running";
            }
            if (error == null) {
                this.cameraName = cameraName;
                showCamera();
            }
            if (switchEventsHandler != null) {
                if (error == null) {
                    switchEventsHandler.onCameraSwitchDone(isFrontFacing(cameraName));
                } else {
                    switchEventsHandler.onCameraSwitchError(error);
                }
            }
        });
    }
}