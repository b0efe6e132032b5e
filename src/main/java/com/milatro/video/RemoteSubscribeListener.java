/*
 * Callback for subscribing to tracks already in a room; success does nothing.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

public final class RemoteSubscribeListener extends StatusListener {
    public RemoteSubscribeListener() {
    }

    @Override
    public final void onSuccess() {
    }
}
