/*
 * Ignores success, so errors get only the inherited StatusListener handling.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public final class NoOpStatusListener extends StatusListener {

    @Override
    public void onSuccess() {
        // No-op
    }
}
