/*
 * Reports the server's answer to an end-call request to the status listener kept under its
 * requestId.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class VideoRoomEndCallHandler extends RequestHandler {

    public static void handleEndCallResponse(Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            // With no listener there is nothing to report, so the reply is dropped.
            if (listener == null) {
                return;
            }
            if (r == 0) {
                listener.onSuccess();
            } else if (r == 1) {
                listener.onError(new MilatroError(r, "The call is not existence"));
            } else if (r == 2) {
                listener.onError(new MilatroError(r, "The call answered on another device"));
            }
        } catch (JSONException e) {
            // Parse failures are only logged.
            Logger.getLogger(VideoRoomEndCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleEndCallResponse(packet));
    }
}
