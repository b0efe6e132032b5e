package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Listener that ignores success.
 */
public final class EmptyListenerI extends StatusListener {

    @Override
    public void onSuccess() {
        // No-op
    }
}
