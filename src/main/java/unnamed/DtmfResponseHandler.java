/*
 * Delivers the outcome of a DTMF send to the StatusListener registered under the packet's
 * requestId, on the client's executor; r 0 means success, and any other value becomes a
 * MilatroError carrying that code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class DtmfResponseHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onDtmfResult(packet));
    }

    public static void onDtmfResult(final Packet packet) {
        packet.parseData();
        try {
            int requestId = packet.getRequiredInt("requestId");
            int responseCode = packet.getRequiredInt("r");

            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            // Without a listener the method returns before the removal below, so nothing is
            // unregistered.
            if (listener == null) return;

            if (responseCode == 0) {
                listener.onSuccess();
            } else {
                listener.onError(new MilatroError(responseCode, "Failed to send a DTMF"));
            }
            // Removal follows the callback, so a listener whose callback throws stays registered.
            CallbackRegistry.statusListeners.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(DtmfResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
