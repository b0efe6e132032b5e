package com.milatro.call;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.CameraSwitchCallback;

/**
 * Switches the shared video capturer between the two known cameras.
 */
public final class SwitchCameraTask implements Runnable {

    public final StatusListener listener;

    public final MilatroCall call;

    public SwitchCameraTask(final MilatroCall call, final StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (call.mediaSession != null) {
            SwitchCameraListener switchListener = new SwitchCameraListener(this);
            String cameraName;
            // Capture starts on the front camera with ready true, so that switch goes to the rear camera;
            // otherwise it goes back to the front one.
            if (call.ready) {
                cameraName = call.rearCameraName;
            } else {
                cameraName = call.frontCameraName;
            }
            CameraVideoCapturer capturer = CallMediaManager.cameraCapturer;
            // Does nothing and never calls the listener if no capturer exists.
            if (capturer != null) {
                capturer.switchCamera(new CameraSwitchCallback(switchListener), cameraName);
            }
        }
    }
}
