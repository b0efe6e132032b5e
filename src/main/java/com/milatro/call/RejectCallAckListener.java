/*
 * Handles the server's reply to the reject request sent by RejectCallTask. On success the task's
 * listener is told first, then the call listener gets the ENDED state. On error only the base
 * handling and the task's listener run.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class RejectCallAckListener extends StatusListener {

    public final RejectCallTask task;

    public RejectCallAckListener(final RejectCallTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (task.listener != null) {
            task.listener.onSuccess();
        }

        if (task.call.callListener != null) {
            task.call.callListener.onSignalingStateChange(task.call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);

        if (task.listener != null) {
            task.listener.onError(error);
        }
    }
}
