/*
 * Runs on the client's executor: handle queues onCallInfoResult, which parses the packet, reads
 * the required r and requestId fields, and looks up the StatusListener registered under that
 * request id in CallbackRegistry. The registry entry is read with get and left in place.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Relays the result of sending call info. Code 0 is success and any other code becomes a
 * MilatroError.
 */
public final class CallInfoHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onCallInfoResult(packet));
    }

    public static void onCallInfoResult(final Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            // A missing listener is not an error; the result is then dropped with no callback.
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }
            if (listener != null) {
                listener.onError(new MilatroError(r, "Failed to send call info."));
            }
        } catch (JSONException ex) {
            Logger.getLogger(CallInfoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
