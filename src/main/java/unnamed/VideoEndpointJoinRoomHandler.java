/*
 * Completes a room-join request. The reply's requestId picks the pending MilatroRoom from
 * client.roomRequestMap. On success the room is filled in from the reply and registered in
 * client.roomMap before the listener's onConnected. Tracks are parsed first and grouped by
 * publishing user, so each remote participant built from the users array can take its tracks from
 * that grouping.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoEndpointJoinRoomHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleRoomConnect(packet, client));
    }

    public static void handleRoomConnect(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            MilatroRoom room = client.roomRequestMap.get(requestId);
            if (room != null) {
                // The pending entry is removed before r is checked, so it also leaves the map on
                // failure, and a second reply with the same requestId finds nothing.
                client.roomRequestMap.remove(requestId);

                MilatroRoomListener listener = room.listener;
                if (r == 0) {
                    String roomId = packet.getRequiredString("roomId");
                    // A zero r with an empty roomId still leads to onError, which then reports
                    // error code 0.
                    if (!MediaUtils.isEmpty(roomId)) {
                        boolean permissionControl = packet.getBoolean("permissionControlRoom");
                        boolean permissionPublish = packet.getBoolean("permissionPublish");
                        boolean permissionSubscribe = packet.getBoolean("permissionSubscribe");
                        boolean recorded = packet.getBoolean("record");
                        JSONArray userArray = (JSONArray) packet.getValue("users");
                        JSONArray trackArray = (JSONArray) packet.getValue("tracks");

                        room.roomId = roomId;
                        room.state = MilatroRoom.State.CONNECTED;
                        room.recorded = recorded;

                        // The local participant is keyed by the client's own user id and carries
                        // the three permission flags from the reply.
                        LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
                        localParticipant.controlAllowed = permissionControl;
                        localParticipant.publishAllowed = permissionPublish;
                        localParticipant.subscribeAllowed = permissionSubscribe;
                        room.localParticipant = localParticipant;

                        HashMap<String, List<MilatroVideoTrack>> trackMap = new HashMap<>();

                        // A missing tracks array leaves trackMap empty, so every remote
                        // participant starts with no tracks.
                        if (trackArray != null) {
                            for (int i = 0; i < trackArray.length(); i++) {
                                JSONObject trackObject = trackArray.getJSONObject(i);
                                MilatroVideoTrack track = new MilatroVideoTrack();
                                track.client = client;
                                track.trackId = trackObject.getString("serverId");
                                track.audioEnabled = trackObject.getBoolean("audio");
                                track.videoEnabled = trackObject.getBoolean("video");
                                track.screenCapture = trackObject.getBoolean("screen");
                                // isPlayer is optional and defaults to false, unlike audio, video
                                // and screen, which are read with getBoolean.
                                track.player = trackObject.optBoolean("isPlayer", false);
                                track.userId = trackObject.getString("userPublish");
                                track.roomId = roomId;

                                if (track.player) {
                                    track.trackType = MilatroVideoTrack.TrackType.PLAYER;
                                }

                                // This check comes after the player check, so when
                                // isScreenCapture() holds, SCREEN overrides PLAYER.
                                if (track.isScreenCapture()) {
                                    track.trackType = MilatroVideoTrack.TrackType.SCREEN;
                                }

                                // Every parsed track goes into room.videoTracks under its getId(),
                                // whether or not its publisher appears in the users array.
                                room.videoTracks.put(track.getId(), track);

                                // Groups tracks by publisher. For example, two tracks from user A
                                // and one from B give A to [t1, t2] and B to [t3].
                                List<MilatroVideoTrack> tracks = trackMap.get(track.getUserId());
                                if (tracks == null) {
                                    tracks = new ArrayList<>();
                                    trackMap.put(track.getUserId(), tracks);
                                }
                                tracks.add(track);
                            }
                        }

                        if (userArray != null) {
                            for (int i = 0; i < userArray.length(); i++) {
                                JSONObject userJSONObject = userArray.getJSONObject(i);
                                String userId = userJSONObject.getString("userId");
                                RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                                List<MilatroVideoTrack> tracks = trackMap.get(userId);
                                // A user with no tracks in trackMap still becomes a participant,
                                // with an empty track map.
                                if (!MediaUtils.isEmpty(tracks)) {
                                    for (int j = 0; j < tracks.size(); j++) {
                                        MilatroVideoTrack track = tracks.get(j);
                                        remoteParticipant.videoTracks.put(track.getId(), track);
                                    }
                                }
                                room.remoteParticipants.put(userId, remoteParticipant);
                            }
                        }

                        // The room is registered under its server roomId before onConnected runs,
                        // so the callback can already find it in client.roomMap.
                        client.roomMap.put(roomId, room);
                        if (listener != null) {
                            listener.onConnected(room);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(room, new MilatroError(r, "Failed to connect the room"));
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(room, new MilatroError(r, "Failed to connect the room"));
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(VideoEndpointJoinRoomHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
