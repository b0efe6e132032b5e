/*
 * Handles the server's acknowledgement for EndCallTask, which registers it under its request id.
 * Success goes to the task's listener when one was given. On error the base handling runs before
 * the error is forwarded.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class EndCallAckListener extends StatusListener {

    public final EndCallTask task;

    public EndCallAckListener(final EndCallTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (task.listener != null) {
            task.listener.onSuccess();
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
