/*
 * Completes adding a screen-share video track to a MilatroCall2 once the operation succeeds. It
 * records the track on the call, registers its capture in the client's screenCaptures map under
 * the track's local id, and tells the call listener, then the caller's listener. Errors go only to
 * the caller's listener, and the call is left unchanged.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideoTrack;

public final class AddVideoTrackListener extends StatusListener {

    public final MilatroVideoTrack track;

    public final MilatroScreenCapture capture;

    public final StatusListener listener;

    public final MilatroCall2 call;

    public AddVideoTrackListener(final MilatroCall2 call,
                                 final MilatroVideoTrack track,
                                 final MilatroScreenCapture capture,
                                 final StatusListener listener) {
        this.call = call;
        this.track = track;
        this.capture = capture;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // This must be set first because the call listener is handed call.screenTrack, not the
        // track field.
        call.screenTrack = track;
        call.client.screenCaptures.put(track.getLocalId(), capture);
        if (call.callListener != null) {
            call.callListener.onVideoTrackAdded(call.screenTrack);
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
}
