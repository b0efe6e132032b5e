package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the reply to a total-unread request: the number of conversations with unread messages
 * goes to the callback as an Integer.
 */
public final class UnreadCountHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> handleUnreadCount(packet));
    }

    public static void handleUnreadCount(final Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);
            if (callback == null) {
                return;
            }
            if (r == 0) {
                callback.onSuccess(packet.getInt("count"));
            } else {
                callback.onError(new MilatroError(r, "Failed to get the unread count"));
            }
        } catch (JSONException ex) {
            Logger.getLogger(UnreadCountHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
