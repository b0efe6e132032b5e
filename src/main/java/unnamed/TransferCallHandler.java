/*
 * Finishes a call transfer request. It looks up the status listener for the reply's requestId and
 * reports success for result 0, or an error carrying r and a matching text. It then removes the
 * listener from the registry.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class TransferCallHandler extends RequestHandler {
    public static void handleTransferResult(Packet receivedPacket) {
        receivedPacket.parseData();
        try {
            int r = receivedPacket.getRequiredInt("r");
            int requestId = receivedPacket.getRequiredInt("requestId");
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            // With no registered listener the reply is ignored and the registry is left unchanged.
            if (statusListener == null) {
                return;
            }
            if (r == 0) {
                statusListener.onSuccess();
            } else {
                String msg = "Failed to transfer the call.";
                // Example: an r of 3 gives error code 3 with "User not in call."; codes outside 1
                // to 6 keep the generic transfer failure text.
                switch (r) {
                    case 1:
                        msg = "Call not found.";
                        break;
                    case 2:
                        msg = "User is null.";
                        break;
                    case 3:
                        msg = "User not in call.";
                        break;
                    case 4:
                        msg = "Json error";
                        break;
                    case 5:
                        msg = "User id is null";
                        break;
                    case 6:
                        msg = "This is not a call.";
                        break;
                }
                statusListener.onError(new MilatroError(r, msg));
            }
            // Removed after both success and error, so a later reply with the same requestId finds
            // no listener.
            CallbackRegistry.statusListeners.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(TransferCallHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(Packet receivedPacket, MilatroClient client) {
        client.getExecutor().execute(() -> handleTransferResult(receivedPacket));
    }
}
