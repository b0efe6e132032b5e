package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and registers a track announced by the server, then notifies the room listener.
 */
public final class VideoTrackAddedHandler extends RequestHandler {
    public static void handleTrackAdded(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String roomId = packet.getString("roomId");
            JSONObject track = packet.getJsonObject("track");
            String trackId = track.getString("serverId");

            MilatroRoom room = client.O.get(roomId);
            if (room != null) {
                List<MilatroVideoTrack> tracks = new ArrayList<>(room.h.values());
                if (!MediaUtils.isEmpty(tracks)) {
                    for (int i = 0; i < tracks.size(); i++) {
                        MilatroVideoTrack videoTrack = tracks.get(i);
                        // A track this client publishes itself is not added again as a remote
                        // track.
                        if (videoTrack.getId() != null && videoTrack.getId().equals(trackId) && videoTrack.isLocal()) {
                            return;
                        }
                    }
                }
                MilatroVideoTrack videoTrack = new MilatroVideoTrack();
                videoTrack.j = client;
                videoTrack.a_2 = trackId;
                videoTrack.b = track.getBoolean("audio");
                videoTrack.c = track.getBoolean("video");
                videoTrack.d = track.getBoolean("screen");
                videoTrack.e = track.optBoolean("isPlayer", false);
                videoTrack.f_2 = track.getString("userPublish");
                videoTrack.g = roomId;

                if (videoTrack.e) {
                    videoTrack.z = MilatroVideoTrack.TrackType.PLAYER;
                }

                // Screen type is checked second, so it wins over PLAYER when both flags are set.
                if (videoTrack.isScreenCapture()) {
                    videoTrack.z = MilatroVideoTrack.TrackType.SCREEN;
                }
                // Stored under its server id; VideoSubscribeHandler later re-keys it to the local
                // id.
                room.h.put(trackId, videoTrack);

                String participantId = videoTrack.getUserId();
                RemoteParticipant participant = room.e.get(participantId);
                if (participant != null) {
                    participant.b.put(videoTrack.getId(), videoTrack);
                }

                MilatroRoomListener listener = room.f;
                if (listener != null) {
                    listener.onVideoTrackAdded(room, videoTrack);
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(VideoTrackAddedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.c().execute(() -> handleTrackAdded(packet, client));
    }
}
