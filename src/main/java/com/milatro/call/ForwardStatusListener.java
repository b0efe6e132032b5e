/*
 * Passes a result straight to a wrapped listener, which may be null. On error the base
 * StatusListener handling runs first, then the wrapped listener receives the same error.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ForwardStatusListener extends StatusListener {

    public final StatusListener listener;

    public ForwardStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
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
