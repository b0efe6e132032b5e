package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a server notice that a video track left a room: drops the track from the room and its
 * owner, releases it and tells the room listener.
 */
public final class VideoTrackRemovedHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Runs on the client's executor, so the removal happens off the thread that
        // delivered the packet.
        client.getExecutor().execute(() -> removeVideoTrack(packet, client));
    }

    public static void removeVideoTrack(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String roomId = packet.getString("roomId");
            JSONObject trackInfo = packet.getJsonObject("track");
            String serverId = trackInfo.getString("serverId");

            MilatroRoom room = client.roomMap.get(roomId);

            if (room == null) {
                return;
            }

            // Copies the values first because the loop removes entries from room.videoTracks,
            // which would otherwise change the map being walked.
            ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracks.values());
            if (MediaUtils.isEmpty(tracks)) {
                return;
            }

            for (int i = 0; i < tracks.size(); i++) {
                MilatroVideoTrack milatroVideoTrack = tracks.get(i);

                // Matches on the server id; a track whose id is null is skipped, and only the
                // first match is handled before returning.
                if (milatroVideoTrack.getId() != null && milatroVideoTrack.getId().equals(serverId)) {
                    // Tracks are stored under their server id, or under their local id once
                    // subscribed; a track never subscribed has no local id.
                    room.videoTracks.remove(serverId);
                    if (milatroVideoTrack.getLocalId() != null) room.videoTracks.remove(milatroVideoTrack.getLocalId());

                    String userId = milatroVideoTrack.getUserId();
                    RemoteParticipant remoteParticipant = room.remoteParticipants.get(userId);
                    if (remoteParticipant != null) {
                        remoteParticipant.videoTracks.remove(milatroVideoTrack.getId());
                    }
                    // Released before the listener runs, so the listener receives a track that has
                    // already been released.
                    milatroVideoTrack.release();

                    MilatroRoomListener roomListener = room.listener;
                    if (roomListener != null) {
                        roomListener.onVideoTrackRemoved(room, milatroVideoTrack);
                    }

                    return;
                }
            }
        } catch (JSONException e) {
            // A missing roomId, track or serverId ends here, so nothing is removed.
            Logger.getLogger(VideoTrackRemovedHandler.class.getName()).log(Level.SEVERE, null, e);
        }

    }
}
