package com.milatro.video;

import java.util.HashMap;

/**
 * Another member of a video room, with the tracks it has published keyed by server track id.
 * The map is filled from the join reply and the track pushes, on the client's executor.
 */
public class RemoteParticipant {
    public final String participantId;
    /**
     * Not synchronized; read and change it only on the client's executor, where it is filled.
     */
    public final HashMap<String, MilatroVideoTrack> videoTracks;

    public RemoteParticipant(String participantId) {
        videoTracks = new HashMap<>();
        this.participantId = participantId;
    }

    public String getId() {
        return participantId;
    }
}
