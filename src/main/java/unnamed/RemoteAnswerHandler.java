/*
 * Applies a WebRTC answer from the server to the peer connection of a local video track. The room
 * is found by roomId and the track by localTrackId, and the sdp inside the data object becomes an
 * ANSWER SessionDescription passed to setRemoteDescription. handle moves this work onto the
 * client's executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class RemoteAnswerHandler extends RequestHandler {
    public static void setRemoteAnswer(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String localTrackId = packet.getString("localTrackId");
            String roomId = packet.getString("roomId");
            // The result of this call is discarded.
            packet.getRequiredString("serverPeerConnectionId");
            JSONObject description = (JSONObject) packet.getValue("data");
            // The type string is fetched but not used, so a missing key still throws. The
            // description is built as ANSWER whatever type was sent.
            description.getString("type");
            String sdp = description.getString("sdp");
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            final MilatroRoom room = client.roomMap.get(roomId);
            // An unknown room or track drops the answer with no log entry.
            if (room != null) {
                final MilatroVideoTrack localTrack = room.videoTracks.get(localTrackId);
                if (localTrack != null) {
                    localTrack.peerConnection.setRemoteDescription(new VideoOfferObserver(localTrack, false), answer);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(RemoteAnswerHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                setRemoteAnswer(packet, client);
            }
        });
    }
}
