/*
 * Callback for subscribing to newly added remote tracks; success does nothing.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

public final class TrackSubscribeListener extends StatusListener {
    public TrackSubscribeListener() {
    }

    @Override
    public final void onSuccess() {
    }
}
