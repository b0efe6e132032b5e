/*
 * Callback for unsubscribing from a removed track; success does nothing.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

public final class UnsubscribeListener extends StatusListener {
    public UnsubscribeListener() {
    }

    @Override
    public final void onSuccess() {
    }
}
