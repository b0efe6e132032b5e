package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

public final class TrackEventForwarder implements MilatroVideoTrack.Listener {
    public final MilatroClient client;
    public final MilatroVideoTrack track;
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener listener;

    public TrackEventForwarder(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call,
            MilatroCall2.MilatroCallListener listener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.listener = listener;
    }

    /**
     * Routes a track that has media: camera and screen tracks may become the call's remote stream,
     * and player tracks are only reported as added.
     */
    public static void dispatchTrack(MilatroVideoTrack track, MilatroCall2 call,
            MilatroCall2.MilatroCallListener listener) {
        switch (track.getTrackType()) {
            case CAMERA: {
                // A second, different camera track is reported as an added track; otherwise it becomes the remote stream.
                MilatroVideoTrack prev = call.remoteTrack;
                if (prev != null && prev.getTrackType() == MilatroVideoTrack.TrackType.CAMERA
                        && !prev.getId().equals(track.getId())) {
                    if (listener != null) listener.onVideoTrackAdded(track);
                } else {
                    call.remoteTrack = track;
                    if (listener != null) listener.onRemoteStream(call);
                }
                break;
            }
            // A screen track always replaces the remote track, even over an existing camera track.
            case SCREEN:
                call.remoteTrack = track;
                if (listener != null) listener.onRemoteStream(call);
                break;
            // Player tracks never replace the remote track.
            case PLAYER:
                if (listener != null) listener.onVideoTrackAdded(track);
                break;
        }
    }

    @Override
    public final void onMediaAvailable() {
        // Dispatch is queued on the client's executor, so listener callbacks do not run on the
        // track's own callback thread.
        client.getExecutor().execute(() -> dispatchTrack(track, call, listener));
    }

    @Override
    public final void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        client.getExecutor().execute(() -> {
            if (listener != null) {
                // Any state other than CONNECTED, including a null state, is reported as
                // DISCONNECTED.
                listener.onMediaStateChange(call, state == MilatroVideoTrack.MediaState.CONNECTED
                        ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
            }
        });
    }
}
