/*
 * Answers a request that expects only success or failure. On the client's executor it reads r and
 * requestId and finds the StatusListener for that id. It then calls onSuccess when r is 0, or
 * onError with r and the packet's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class StatusResponseHandler extends RequestHandler {

    public static void processStatus(final Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // The message is read only on failure, so success packets need not carry it.
                String message = packet.getRequiredString("message");
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException ex) {
            // A JSONException is logged here and the listener receives no callback.
            Logger.getLogger(StatusResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> processStatus(packet));
    }

}
