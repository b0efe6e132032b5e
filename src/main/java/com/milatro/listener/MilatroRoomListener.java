package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Events of one video room, set with MilatroVideo.connect or MilatroRoom.setListener. Every
 * method is called on the client's executor.
 */
public interface MilatroRoomListener {

    /**
     * The join reply was accepted; the room holds its id, permissions, members and their tracks.
     */
    void onConnected(MilatroRoom room);

    /**
     * The server confirmed that this client left the room.
     */
    void onDisconnected(MilatroRoom room);

    /**
     * participant is the member that joined; its tracks are kept in its videoTracks map by server
     * track id.
     */
    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    /**
     * Called when another member leaves; this client's own leave comes as onDisconnected.
     */
    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    /**
     * A member published a track. It is not subscribed yet; call MilatroRoom.subscribe to get its
     * media.
     */
    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    /**
     * A member's track was removed; it has already been released when this is called.
     */
    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    /**
     * message is the JSON object sent by from, a member of this room.
     */
    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant from);

    /**
     * A member turned the audio or video of one of its tracks on or off; the track's flags hold
     * the new state.
     */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType type);

    /**
     * Joining the room failed.
     */
    void onError(MilatroRoom room, MilatroError error);
}
