/*
 * Handles the reply to a video track subscribe request. On success it finds the room and the track
 * by the server track id and stores the server session id on the track. It then moves the track's
 * key in the room map from the server id to its local id, starts the subscription, and tells the
 * listener. On failure the listener receives the result code with the reply's message or a default
 * text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoSubscribeHandler extends RequestHandler {
    public static void handleSubscribeResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                String trackId = packet.getString("serverTrackId");
                String sessionId = packet.getString("serverPcId");
                String roomId = packet.getString("roomId");
                MilatroRoom room = client.roomMap.get(roomId);
                // If the room is unknown, the listener is never called, on success or otherwise.
                if (room != null) {
                    MilatroVideoTrack track = room.videoTracks.get(trackId);
                    if (track != null) {
                        room.videoTracks.remove(trackId);
                        track.sessionId = sessionId;
                        // The track is stored again under its local id. For example, a track under
                        // server id s1 with local id L1 moves to key L1, so a repeated reply for
                        // s1 finds no track and only notifies the listener.
                        room.videoTracks.put(track.getLocalId(), track);
                        track.subscribe(client.context);
                    }
                    // This runs whenever the room exists, even if no track matched the server id.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            } else {
                String errorMessage = "Failed to subscribe the video track";
                JSONObject data = packet.jsonData;
                if (data != null) {
                    // When the reply has data but no message key, the same default text is used.
                    errorMessage = data.optString("message", "Failed to subscribe the video track");
                }
                if (listener != null) {
                    listener.onError(new MilatroError(r, errorMessage));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(VideoSubscribeHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleSubscribeResponse(packet, client));
    }
}
