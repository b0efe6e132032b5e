package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Listener that ignores success.
 */
public final class EmptyListenerB extends StatusListener {

    @Override
    public void onSuccess() {
        // No-op
    }
}
