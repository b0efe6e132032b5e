/*
 * On success it flips the call's ready flag, which SwitchCameraTask reads to choose the next
 * camera, so the flag changes only after a switch completes. Both outcomes then reach the task's
 * listener, errors after the base handling.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Result of a camera switch for a MilatroCall.
 */
public final class SwitchCameraListener extends StatusListener {

    public final SwitchCameraTask task;

    public SwitchCameraListener(final SwitchCameraTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        task.call.ready = !task.call.ready;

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
