/*
 * Handles the result of ending a MilatroCall2. On success it tells the caller's listener first,
 * then reports the ENDED signaling state with the NORMAL end cause to the call listener, and
 * finally schedules the call's cleanup. On error it forwards the error and leaves the call as it
 * was.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class EndCallListener extends StatusListener {

    public final StatusListener listener;

    public final MilatroCall2 call;

    public EndCallListener(final MilatroCall2 call, final StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }

        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call,
                                                     MilatroCall2.SignalingState.ENDED,
                                                     MilatroCall2.EndCallCause.NORMAL.getValue(),
                                                     -1,
                                                     "");
        }

        call.scheduleCleanup();
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
    }
}
