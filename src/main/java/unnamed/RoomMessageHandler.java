/*
 * Forwards a message sent inside a room to that room's listener on the client executor, together
 * with a RemoteParticipant built from the sender's userId.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONObject;

public final class RoomMessageHandler extends RequestHandler {
    public static void handleRoomMessage(Packet receivedPacket, MilatroClient client) {
        receivedPacket.parseData();
        String roomId = receivedPacket.getString("roomId");
        JSONObject msg = receivedPacket.getJsonObject("msg");
        JSONObject fromUser = receivedPacket.getJsonObject("fromUser");
        String fromUserId = fromUser.optString("userId");
        RemoteParticipant participant = new RemoteParticipant(fromUserId);
        MilatroRoom room = client.roomMap.get(roomId);
        // Messages for rooms missing from roomMap, or for rooms without a listener, are dropped
        // silently.
        if (room == null) {
            return;
        }
        MilatroRoomListener roomListener = room.listener;
        if (roomListener != null) {
            roomListener.onMessage(room, msg, participant);
        }
    }

    @Override
    public final void handle(Packet receivedPacket, MilatroClient client) {
        client.getExecutor().execute(() -> handleRoomMessage(receivedPacket, client));
    }
}
