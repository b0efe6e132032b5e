package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Handles the server's notice that another user joined a room this client holds: the user becomes
 * a remote participant, with no tracks until it publishes, and the room listener is told.
 */
public final class ParticipantJoinedHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleParticipantJoined(packet, client));
    }

    public static void handleParticipantJoined(Packet packet, MilatroClient client) {
        packet.parseData();
        String roomId = packet.getString("roomId");
        JSONObject user = packet.getJsonObject("user");
        MilatroRoom room = client.roomMap.get(roomId);
        // Notices for rooms this client does not hold, or without a user, are dropped.
        if (room == null || user == null) {
            return;
        }
        RemoteParticipant participant = new RemoteParticipant(user.optString("userId"));
        room.addRemoteParticipant(participant);
        MilatroRoomListener listener = room.listener;
        if (listener != null) {
            listener.onParticipantConnected(room, participant);
        }
    }
}
