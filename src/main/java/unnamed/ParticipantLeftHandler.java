package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Handles the server's notice that a member left a room this client holds: the member is dropped
 * from the room's remote participants and the room listener is told. The member's tracks are
 * removed by their own track-removed notices.
 */
public final class ParticipantLeftHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleParticipantLeft(packet, client));
    }

    public static void handleParticipantLeft(Packet packet, MilatroClient client) {
        packet.parseData();
        String roomId = packet.getString("roomId");
        JSONObject user = packet.getJsonObject("user");
        MilatroRoom room = client.roomMap.get(roomId);
        if (room == null || user == null) {
            return;
        }
        // A user the room never listed is not reported.
        RemoteParticipant participant = room.remoteParticipants.remove(user.optString("userId"));
        MilatroRoomListener listener = room.listener;
        if (participant != null && listener != null) {
            listener.onParticipantDisconnected(room, participant);
        }
    }
}
