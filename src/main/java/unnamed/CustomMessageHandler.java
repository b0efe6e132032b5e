package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the reply to a CUSTOM_MESSAGE sent by MilatroClient.sendCustomMessage and reports it to
 * the listener of the request.
 */
public final class CustomMessageHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onCustomMessageResult(packet));
    }

    public static void onCustomMessageResult(final Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            StatusListener listener = CallbackRegistry.statusListeners.remove(requestId);
            if (listener == null) {
                return;
            }
            if (r == 0) {
                listener.onSuccess();
            } else {
                String message = packet.jsonData != null ? packet.jsonData.optString("message", "Failed to send the custom message.") : "Failed to send the custom message.";
                listener.onError(new MilatroError(r, message));
            }
        } catch (JSONException ex) {
            Logger.getLogger(CustomMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
