package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Applies the server's SDP answer to the peer connection of a local video track in a room.
 */
public final class RemoteAnswerHandler extends RequestHandler {
    public static void setRemoteAnswer(Packet j, MilatroClient client) {
        j.parseData();
        try {
            String localTrackId = j.getString("localTrackId");
            String jRoomId = j.getString("roomId");
            // Read only so that a reply without the field throws and is logged before anything is
            // applied.
            j.getRequiredString("serverPeerConnectionId");
            JSONObject jsDescription = (JSONObject) j.getValue("data");
            jsDescription.getString("type");
            String jSdp = jsDescription.getString("sdp");
            // The type field is read but ignored; the description is always built as an ANSWER.
            SessionDescription jrDescription = new SessionDescription(SessionDescription.Type.ANSWER, jSdp);
            final MilatroRoom room = client.roomMap.get(jRoomId);
            // An unknown room or track drops the answer without any callback or log.
            if (room != null) {
                final MilatroVideoTrack localTrack = room.videoTracks.get(localTrackId);
                if (localTrack != null) {
                    localTrack.peerConnection.setRemoteDescription(new VideoOfferObserver(localTrack, false), jrDescription);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(RemoteAnswerHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet j, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                setRemoteAnswer(j, client);
            }
        });
    }
}
