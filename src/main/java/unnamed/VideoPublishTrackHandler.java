/*
 * Completes a video-track publish request. The pending track stored under the requestId receives
 * the user, room, server track and session ids from the reply and is then published. After that
 * the status listener is told of success.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class VideoPublishTrackHandler extends RequestHandler {

    public static void handlePublishTrackResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            Integer requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                MilatroVideoTrack videoTrack = client.pendingVideoTracks.get(requestId);
                // The track is removed before the required fields are read, so if one is missing
                // the track is gone from the pending map and no callback runs.
                client.pendingVideoTracks.remove(requestId);
                String serverTrackId = packet.getRequiredString("serverTrackId");
                String roomId = packet.getRequiredString("roomId");
                String serverPcId = packet.getRequiredString("serverPcId");
                if (videoTrack != null) {
                    videoTrack.userId = client.getUserId();
                    videoTrack.roomId = roomId;
                    videoTrack.trackId = serverTrackId;
                    videoTrack.sessionId = serverPcId;
                    // publish runs only after all four ids are set on the track.
                    videoTrack.publish(client.context);
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // A server-supplied message replaces this default when present.
                    String message = "Failed to publish the video track";
                    if (packet.jsonData != null) {
                        message = packet.jsonData.optString("message", message);
                    }
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            // Parse failures are only logged.
            Logger.getLogger(VideoPublishTrackHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handlePublishTrackResponse(packet, client));
    }
}
