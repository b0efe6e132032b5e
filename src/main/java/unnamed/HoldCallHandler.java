/*
 * Delivers the server's answer to a hold or unhold request to the StatusListener registered under
 * the packet's requestId, running on the client executor. An r of 0 calls onSuccess, and any other
 * r calls onError with r as the code. A missing r or requestId is only logged, so the listener is
 * never called.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class HoldCallHandler extends RequestHandler {

    @Override
    public final void handle(final Packet pkt, final MilatroClient client) {
        client.getExecutor().execute(() -> handleHoldResponse(pkt));
    }

    public static void handleHoldResponse(Packet pkt) {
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
                    callback.onError(new MilatroError(r, "Failed to hold/unhold the call."));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(HoldCallHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
