package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes the status callback for a send-message request: success when "r" is 0, otherwise an
 * error carrying that code.
 */
public final class RoomSendMessageHandler extends RequestHandler {

    @Override
    public final void handle(final Packet pkt, final MilatroClient client) {
        client.getExecutor().execute(() -> handleSendMessageResponse(pkt));
    }

    public static void handleSendMessageResponse(Packet pkt) {
        pkt.parseData();
        try {
            final int r = pkt.getRequiredInt("r");
            final int requestId = pkt.getRequiredInt("requestId");
            final StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    // The server's "message" text replaces this default when the packet has JSON
                    // data containing it.
                    String msg = "Failed to send message";
                    JSONObject json = pkt.jsonData;
                    if (json != null) {
                        msg = json.optString("message", msg);
                    }
                    callback.onError(new MilatroError(r, msg));
                }
            }
        } catch (JSONException ex) {
            // A packet missing a required field is only logged here, so the caller's callback
            // never fires.
            Logger.getLogger(RoomSendMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
