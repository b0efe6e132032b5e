/*
 * Completes a pending status request when the server replies. The reply's requestId selects a
 * StatusListener from CallbackRegistry. An r of 0 reports success; any other r reports an error
 * carrying r and the server's message, or "Error" if none came. The work runs on the client's
 * executor, and a missing r or requestId is logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallReplyHandler extends RequestHandler {

    public static void handleReply(Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // A reply whose requestId has no registered listener is read and then ignored.
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                String message = "Error";
                if (packet.jsonData != null) {
                    message = packet.jsonData.optString("message", message);
                }
                listener.onError(new MilatroError(r, message));
            }
        } catch (JSONException ex) {
            Logger.getLogger(CallReplyHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleReply(packet));
    }

}
