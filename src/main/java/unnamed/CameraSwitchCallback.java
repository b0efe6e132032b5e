/*
 * Adapts the WebRTC camera-switch callbacks to a StatusListener. A finished switch reports
 * success, and a failed one passes its error text through ErrorNotifier with code -1. A null
 * listener makes both do nothing.
 */
package unnamed;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener) {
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
