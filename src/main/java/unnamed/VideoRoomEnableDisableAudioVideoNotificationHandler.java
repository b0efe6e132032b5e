/*
 * Applies a server notice that a room participant switched the audio, video or screen flags of a
 * published track. handleVideoTrackUpdate runs on the client's executor and finds the room and the
 * acting remote participant. It then scans the room's tracks for the one whose server id matches
 * and updates that track's flags. When the track belongs to another user, it passes the track,
 * with the notice's media type, to the room listener. An unknown room, participant or track id
 * leaves everything unchanged.
 */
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

public final class VideoRoomEnableDisableAudioVideoNotificationHandler extends RequestHandler
{
    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        milatroClient.getExecutor().execute(
            new Runnable()
            {
                public void run()
                {
                    handleVideoTrackUpdate(packet, milatroClient);
                }
            });
    }

    public static void handleVideoTrackUpdate(final Packet packet,
                                              final MilatroClient milatroClient)
    {
        packet.parseData();
        try
        {
            String roomId = packet.getString("roomId");
            String actorUserId = packet.getRequiredString("actorUserId");
            int mediaType = packet.getRequiredInt("mediaType");
            JSONObject trackObject = packet.getJsonObject("track");
            // All track fields are read before any lookup, and org.json's getString and getBoolean
            // throw JSONException for a missing field, so a partial track object changes no state.
            String trackId = trackObject.getString("serverId");
            boolean audio = trackObject.getBoolean("audio");
            boolean video = trackObject.getBoolean("video");
            boolean screen = trackObject.getBoolean("screen");
            MilatroRoom room = milatroClient.roomMap.get(roomId);
            if (room != null)
            {
                RemoteParticipant participant = room.remoteParticipants.get(actorUserId);
                // The actor must be a known remote participant even though the track is found by
                // id alone; the listener receives this actor as the participant.
                if (participant != null)
                {
                    // The loop walks a copy of the values, so the put below can write to
                    // videoTracks without disturbing the iteration.
                    ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracks.values());
                    if (!MediaUtils.isEmpty(tracks))
                    {
                        for (int i = 0; i < tracks.size(); i++)
                        {
                            MilatroVideoTrack track = tracks.get(i);
                            // Tracks are matched by server id, but stored back under their local
                            // id. The put replaces the same entry; a track never subscribed has no
                            // local id and stays under its server id.
                            if (track.getId() != null && track.getId().equals(trackId))
                            {
                                track.audioEnabled = audio;
                                track.videoEnabled = video;
                                track.screenCapture = screen;
                                if (track.getLocalId() != null) room.videoTracks.put(track.getLocalId(), track);
                                // Tracks owned by this client's own user are updated silently,
                                // with no listener call.
                                if (!track.getUserId().equals(milatroClient.getUserId()))
                                {
                                    // The media type comes from the notice's mediaType number, not
                                    // from the track's flags.
                                    MilatroVideoTrack.MediaType type = MilatroVideoTrack.MediaType.getType(
                                                                            mediaType);
                                    MilatroRoomListener listener = room.listener;
                                    if (listener != null)
                                    {
                                        listener.onVideoTrackNotification(participant, track, type);
                                    }
                                }
                                // Only the first track whose id matches is updated.
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(VideoRoomEnableDisableAudioVideoNotificationHandler.class.getName()).log
                (Level.SEVERE, null, ex);
        }
    }
}
