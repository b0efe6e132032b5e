/*
 * Turns the server's reply to an end-call request into a StatusListener callback. The reply's
 * requestId picks the listener registered in CallbackRegistry.statusListeners, and r decides
 * between success and error.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallStopHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleEndCall(packet));
    }

    public static void handleEndCall(Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            // An r of 0 means success. Any other value is passed on as the error code, with a
            // fixed message. A reply with no registered listener is dropped without notice.
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to end call"));
                }
            }
        } catch (JSONException ex) {
            // A JSONException raised while reading r or requestId is only logged, and no listener
            // is called.
            Logger.getLogger(CallStopHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
