/*
 * Completes a request that expects only a status: result code 0 calls onSuccess on the listener
 * registered under requestId, and any other code calls onError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class RateChatHandler extends RequestHandler {

    public static void handleStatusResponse(Packet signal) {
        signal.parseData();
        try {
            int r = signal.getRequiredInt("r");
            Integer requestId = signal.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The error text stays empty when the packet has no JSON data or no message
                    // field.
                    String message = "";
                    if (signal.jsonData != null) {
                        message = signal.jsonData.optString("message", message);
                    }
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            // A parse failure is logged and no callback runs.
            Logger.getLogger(RateChatHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet signal, MilatroClient client) {
        client.getExecutor().execute(() -> handleStatusResponse(signal));
    }
}
