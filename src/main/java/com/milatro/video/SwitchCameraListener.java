/*
 * Relays a camera switch result to an optional StatusListener: success calls onSuccess, a failure
 * reports its description with code -1, and a null listener makes both do nothing.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.ErrorNotifier;

public final class SwitchCameraListener implements CameraVideoCapturer.CameraSwitchHandler {

    private final StatusListener listener;

    public SwitchCameraListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        if (listener != null) {
            ErrorNotifier.notifyError(-1, errorDescription, listener);
        }
    }
}
