/*
 * Routes a success-or-failure reply to the StatusListener under its requestId, on the client's
 * executor. For r 0 it calls onSuccess; otherwise it passes a MilatroError with code r and the
 * server's message. The listener stays registered.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class GenericResponseHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onGenericResult(packet));
    }

    public static void onGenericResult(final Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }
            if (listener != null) {
                // Falls back to Error when the packet has no parsed JSON data or its message is
                // missing or null.
                String message = packet.jsonData != null ? packet.jsonData.optString("message", "Error") : "Error";
                listener.onError(new MilatroError(r, message));
            }
        } catch (JSONException ex) {
            Logger.getLogger(GenericResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
