/*
 * Routes the reply to an attribute-change request to the StatusListener stored under its
 * requestId, on the client's executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChangeAttributeHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleSimpleResponse(packet));
    }

    public static void handleSimpleResponse(Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            // On failure the error code is r, and the text comes from the reply's message field.
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, packet.getRequiredString("message")));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ChangeAttributeHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
