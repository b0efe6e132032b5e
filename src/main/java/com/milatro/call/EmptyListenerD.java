package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Listener that ignores success.
 */
public final class EmptyListenerD extends StatusListener {

    @Override
    public void onSuccess() {
        // No-op
    }
}
