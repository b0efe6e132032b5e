package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Reply to CHECK_EXIST_CALL: r of 0 means the call still exists on the server, any other value
 * that it does not. The waiting listener gets the answer as a Boolean.
 */
public final class CallExistHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleCallExist(packet));
    }

    public static void handleCallExist(Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // remove, not get: each request id is answered once and its entry freed.
            CallbackListener listener = CallbackRegistry.callbackListeners.remove(requestId);
            if (listener != null) {
                // Raw listener type: the Boolean goes through unchecked, so the waiting listener
                // must expect a Boolean.
                listener.onSuccess(r == 0);
            }
        } catch (JSONException ex) {
            // A reply without r or requestId is logged, and the listener never completes.
            Logger.getLogger(CallExistHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
