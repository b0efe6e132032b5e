/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


import java.util.Arrays;

/**
 * A capturer for one camera of the stand-in device, which has a front camera named "front" and a
 * back camera named "back".
 */
class CameraCapturer extends FrameCapturer implements CameraVideoCapturer {
    static final String[] DEVICE_NAMES = {"front", "back"};

    private String cameraName;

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
    @Override
    void onStart() {
        // This stub paints fixed chroma per camera name, whereas a WebRTC camera capturer delivers
        // real camera frames.
        surfaceTextureHelper.cb = isFrontFacing(cameraName) ? 90 : 200;
        surfaceTextureHelper.cr = isFrontFacing(cameraName) ? 200 : 90;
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
                onStart();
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
