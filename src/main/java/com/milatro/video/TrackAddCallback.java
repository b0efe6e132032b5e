package com.milatro.video;

import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;

/**
 * Completes a track add: the added track becomes the screen track, then its local id replaces the
 * old key in projectId.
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
        CallTrackHandler o = owner;
        MilatroVideoTrack t = track;
        o.val$a.screenTrack = t;
        o.val$c.projectId.put(t.getLocalId(), o.val$d);
        // The put must come first; removing afterwards drops the new entry when val$e equals the
        // new local id.
        o.val$c.projectId.remove(o.val$e);
        if (o.val$f != null) {
            o.val$f.onVideoTrackAdded(t);
        }
    }
}
