/*
 * Reports the outcome of publishing the local video of a MilatroCall2. Success tells the call
 * listener the local stream is ready. Failure reports error code -1 to the call listener and
 * schedules the call's cleanup.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class PublishLocalVideoListener extends StatusListener {

    public final MilatroCall2 call;

    public PublishLocalVideoListener(final MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void onSuccess() {
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (call.callListener != null) {
            call.callListener.onError(call, -1, "Can not publish the local video track");
        }

        call.scheduleCleanup();
    }
}
