package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Listener that ignores success.
 */
public final class EmptyListenerC extends StatusListener {

    @Override
    public void onSuccess() {
        // No-op
    }
}
