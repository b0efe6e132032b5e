/*
 * Handles a notification that a track was added to a room, on the client's executor. Rooms missing
 * from client.roomMap, and tracks whose server id matches a local track already in the room, are
 * ignored. Otherwise a MilatroVideoTrack is built from the track's flags and publisher and stored
 * in the room under the server id. It is also added to the publishing remote participant if that
 * participant is known, and the room listener is told.
 */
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

public final class VideoTrackAddedHandler extends RequestHandler {
    public static void handleTrackAdded(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String roomId = packet.getString("roomId");
            JSONObject track = packet.getJsonObject("track");
            String trackId = track.getString("serverId");

            MilatroRoom room = client.roomMap.get(roomId);
            if (room != null) {
                // The check iterates a copy of the map's values rather than the live map.
                List<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracks.values());
                if (!MediaUtils.isEmpty(tracks)) {
                    for (int i = 0; i < tracks.size(); i++) {
                        MilatroVideoTrack videoTrack = tracks.get(i);
                        // Only a local track with the same server id stops processing; a remote
                        // track with that id is overwritten by the put below.
                        if (videoTrack.getId() != null && videoTrack.getId().equals(trackId) && videoTrack.isLocal()) {
                            return;
                        }
                    }
                }
                MilatroVideoTrack videoTrack = new MilatroVideoTrack();
                videoTrack.client = client;
                videoTrack.trackId = trackId;
                videoTrack.audioEnabled = track.getBoolean("audio");
                videoTrack.videoEnabled = track.getBoolean("video");
                videoTrack.screenCapture = track.getBoolean("screen");
                // Unlike audio, video and screen, the isPlayer flag is optional and defaults to
                // false.
                videoTrack.player = track.optBoolean("isPlayer", false);
                videoTrack.userId = track.getString("userPublish");
                videoTrack.roomId = roomId;

                if (videoTrack.player) {
                    videoTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                }

                // This check runs second, so a track flagged as both player and screen ends as
                // SCREEN. With neither flag, trackType keeps the value it had when the track was
                // built.
                if (videoTrack.isScreenCapture()) {
                    videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                }
                room.videoTracks.put(trackId, videoTrack);

                String participantId = videoTrack.getUserId();
                RemoteParticipant participant = room.remoteParticipants.get(participantId);
                // A participant not yet known gets no reference to the track, which is still
                // stored in the room map.
                if (participant != null) {
                    participant.videoTracks.put(videoTrack.getId(), videoTrack);
                }

                MilatroRoomListener listener = room.listener;
                if (listener != null) {
                    // The listener is told only after the track is in the room's maps, so code run
                    // from the callback can find it there.
                    listener.onVideoTrackAdded(room, videoTrack);
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(VideoTrackAddedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleTrackAdded(packet, client));
    }
}
