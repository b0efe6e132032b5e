/*
 * Handles the server's reply to a conversation request on the client's executor. On r 0 it tells
 * the registered StatusListener, then fetches the conversation by convId so
 * ConversationFetchCallback can raise an UPDATE change; otherwise the listener gets a MilatroError
 * with code r.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onConversationResponse(packet, client));
    }

    public final void onConversationResponse(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The refetch runs even when no listener was registered, and only after onSuccess
                // has already been called.
                client.getConversationFromServer(packet.getRequiredString("convId"), new ConversationFetchCallback(client));
                return;
            }
            if (listener != null) {
                // The server's message is used when present; no parsed data, or a missing or null
                // message key, gives Error.
                String msg = packet.jsonData != null ? packet.jsonData.optString("message", "Error") : "Error";
                listener.onError(new MilatroError(r, msg));
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
