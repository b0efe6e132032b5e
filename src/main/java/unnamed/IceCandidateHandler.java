/*
 * Routes an ICE candidate from the server to the matching track. The candidate arrives as a JSON
 * string in the data field and is parsed a second time. The room is found by roomId in
 * client.roomMap, and the track by localTrackId within that room. The candidate is queued on the
 * track, and a candidate for an unknown room or track is dropped.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateHandler extends RequestHandler {

    public static void handleIceCandidate(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String trackId = packet.getString("localTrackId");
            JSONObject iceCandidate = new JSONObject(packet.getString("data"));
            String roomId = packet.getString("roomId");
            MilatroRoom room = client.roomMap.get(roomId);
            if (room != null) {
                MilatroVideoTrack track = room.videoTracks.get(trackId);
                if (track != null) {
                    // sdpMid, sdpMLineIndex and candidate are all required; if one is missing,
                    // JSONException is thrown and only logged.
                    track.queueIceCandidate(new IceCandidateData(iceCandidate.getString("sdpMid"), iceCandidate.getInt("sdpMLineIndex"), iceCandidate.getString("candidate")));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(IceCandidateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleIceCandidate(packet, client));
    }
}
