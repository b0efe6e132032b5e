/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * The cameras of the stand-in device through the old camera API: "front" and "back".
 */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator() {
    }

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.isFrontFacing(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return CameraCapturer.isBackFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // eventsHandler is ignored in this stub, unlike WebRTC, which passes it to the capturer.
        return new CameraCapturer(deviceName);
    }
}
