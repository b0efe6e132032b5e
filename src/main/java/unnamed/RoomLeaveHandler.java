/*
 * Finishes a room-leave request on the client's executor. On r 0 it reports success to the
 * registered StatusListener, marks the room DISCONNECTED, tells its room listener and drops it
 * from roomMap. On failure only the StatusListener hears, with the server's message or a default,
 * and the room stays in the map.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class RoomLeaveHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onRoomLeaveResult(packet, client));
    }

    public static void onRoomLeaveResult(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // roomId is read with getString rather than a required getter, so a missing value does
            // not abort; the status listener is notified whether or not a room is found.
            String roomId = packet.getString("roomId");
            if (r == 0) {
                StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                MilatroRoom milatroRoom = client.roomMap.get(roomId);
                if (milatroRoom != null) {
                    // The state changes before onDisconnected, so the listener observes
                    // DISCONNECTED.
                    milatroRoom.state = MilatroRoom.State.DISCONNECTED;
                    MilatroRoomListener listener = milatroRoom.listener;
                    if (listener != null) {
                        listener.onDisconnected(milatroRoom);
                    }
                }
                // Removal runs whether or not the room was found.
                client.roomMap.remove(roomId);
                return;
            }

            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            if (statusListener != null) {
                String message = packet.jsonData != null ? packet.jsonData.optString(
                        "message", "Failed to leave the room") : "Failed to leave the room";
                statusListener.onError(new MilatroError(r, message));
            }
        } catch (JSONException ex) {
            Logger.getLogger(RoomLeaveHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
