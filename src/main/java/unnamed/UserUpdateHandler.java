/*
 * Reports the result of a user-info update to its StatusListener on the client's executor, turning
 * a nonzero r into a MilatroError with that code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UserUpdateHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onUserUpdateResult(packet));
    }

    public static void onUserUpdateResult(final Packet packet) {
        packet.parseData();
        try {
            int responseCode = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            // remove both fetches and unregisters the listener, so it is cleared before the
            // callback runs and even if the callback throws; a second reply with the same
            // requestId finds nothing and returns.
            StatusListener listener = CallbackRegistry.statusListeners.remove(requestId);
            if (listener == null) return;

            if (responseCode == 0) {
                listener.onSuccess();
            } else {
                listener.onError(new MilatroError(responseCode, "Failed to update user info."));
            }
        } catch (JSONException ex) {
            Logger.getLogger(UserUpdateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
