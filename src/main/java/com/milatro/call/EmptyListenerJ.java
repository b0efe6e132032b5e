package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Listener that ignores success.
 */
public final class EmptyListenerJ extends StatusListener {

    @Override
    public void onSuccess() {
        // No-op
    }
}
