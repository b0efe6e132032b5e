package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Completes the status listener waiting on a CALL_STATE request (ringing, answer, reject, or the
 * 486 of a hang-up before answering). r of 0 is success; any other code is passed on.
 */
public final class CallErrorHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleCallStateResult(packet));
    }

    public static void handleCallStateResult(Packet packet) {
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
                listener.onError(new MilatroError(r, "Failed to send the call state."));
            }
        } catch (JSONException ex) {
            Logger.getLogger(CallErrorHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
