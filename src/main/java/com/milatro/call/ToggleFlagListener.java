/*
 * On success it flips the MilatroCall2's useRearCamera flag, then tells the caller's listener. On
 * failure the flag is left as it is, and the base error handling runs before the error is
 * forwarded.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ToggleFlagListener extends StatusListener {

    public final StatusListener listener;

    public final MilatroCall2 call;

    public ToggleFlagListener(final MilatroCall2 call, final StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        call.useRearCamera = !call.useRearCamera;

        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
    }
}
