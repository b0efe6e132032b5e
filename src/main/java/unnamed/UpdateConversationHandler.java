/*
 * Completes a pending conversation update: the reply's requestId finds and removes the
 * StatusListener stored in CallbackRegistry.statusListeners. An r of 0 calls onSuccess, and any
 * other code calls onError with that code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UpdateConversationHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> {
            handleUpdateResponse(packet);
        });
    }

    public static void handleUpdateResponse(Packet packet) {
        packet.parseData();
        try {
            // If r or requestId is missing, the exception is logged and no listener is called or
            // removed.
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // The listener is removed before it is called, so it fires at most once. An unknown id
            // gives null, and then nothing is called.
            StatusListener listener = CallbackRegistry.statusListeners.remove(requestId);
            switch (r) {
                case 0:
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    break;
                default:
                    if (listener != null) {
                        listener.onError(new MilatroError(r, "Failed to update the conversation."));
                    }
                    break;
            }
        } catch (JSONException ex) {
            Logger.getLogger(UpdateConversationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
