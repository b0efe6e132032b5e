package com.milatro.video;

import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;

/**
 * Completes a track add: the added track becomes the screen track, then its local id replaces the
 * old key in the client's screenCaptures.
 */
public final class TrackAddCallback extends StatusListener {
    public final MilatroVideoTrack track;
    public final CallTrackHandler owner;

    public TrackAddCallback(CallTrackHandler owner, MilatroVideoTrack track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onSuccess() {
        owner.call.screenTrack = track;
        // The old key is removed first, so the entry survives when the re-published track keeps
        // the same local id.
        owner.client.screenCaptures.remove(owner.localId);
        owner.client.screenCaptures.put(track.getLocalId(), owner.capture);
        if (owner.callListener != null) {
            owner.callListener.onVideoTrackAdded(track);
        }
    }
}
