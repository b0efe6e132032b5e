/*
 * Handles the track that MilatroScreenCapture.createCapture delivers when publishLocalTrack
 * restarts a call's screen capture. The track becomes the call's screen track and is published to
 * the room, and a TrackAddCallback built from this handler receives the outcome.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.messaging.listeners.CallbackListener;

public final class CallTrackHandler extends CallbackListener {
    public final MilatroCall2 call;
    public final MilatroScreenCapture capture;
    public final MilatroCall2.MilatroCallListener callListener;
    public final MilatroClient client;
    public final String localId;
    public final MilatroRoom room;

    public CallTrackHandler(MilatroCall2 call, MilatroRoom room, MilatroClient client, MilatroScreenCapture capture, String localId, MilatroCall2.MilatroCallListener listener) {
        this.call = call;
        this.room = room;
        this.client = client;
        this.capture = capture;
        this.localId = localId;
        this.callListener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result must be a MilatroVideoTrack, or this cast throws.
        final MilatroVideoTrack track = (MilatroVideoTrack) result;
        // Stored before publishing, so call.screenTrack refers to the new track even if the
        // publish fails.
        call.screenTrack = track;
        room.publish(track, new TrackAddCallback(this, track));
    }
}
