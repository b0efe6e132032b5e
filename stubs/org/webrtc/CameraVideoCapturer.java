/*
 * Stand-in for the WebRTC Android library (org.webrtc), written for this project so the SDK runs on
 * a JVM: the real library is native code built for Android devices and cannot load here. Only the
 * members the SDK uses are present.
 */
package org.webrtc;


/**
 * A camera capturer that can move to another camera of the device while capturing.
 */
public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Told, on the capture thread, whether a camera switch worked.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Camera life events; the SDK passes null.
     */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}