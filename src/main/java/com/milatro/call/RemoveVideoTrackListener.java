/*
 * Completes removing the screen-share track from a MilatroCall2 on success. The track is released,
 * its capture entry is removed by local id, and the call listener is told. Only then is
 * screenTrack cleared, because the earlier steps read it. Errors go only to the caller's listener.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class RemoveVideoTrackListener extends StatusListener {

    public final StatusListener listener;

    public final MilatroCall2 call;

    public RemoveVideoTrackListener(final MilatroCall2 call, final StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        call.screenTrack.release();
        call.client.screenCaptures.remove(call.screenTrack.getLocalId());
        if (call.callListener != null) {
            call.callListener.onVideoTrackRemoved(call.screenTrack);
        }
        call.screenTrack = null;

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
