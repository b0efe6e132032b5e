/*
 * Turns a server status reply into a callback on the StatusListener registered under its
 * requestId, on the client's executor. An r of 0 calls onSuccess; any other r calls onError with a
 * MilatroError that carries r and the packet's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatTransferResponseHandler extends RequestHandler {
    public static void handleStatusResponse(Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            Integer requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                JSONObject data = packet.jsonData;
                // "Error" is used when the packet has no JSON data or no message field; for
                // example r = 3 with {"message":"busy"} gives MilatroError(3, "busy").
                String msg = "Error";
                if (data != null) {
                    msg = data.optString("message", msg);
                }
                listener.onError(new MilatroError(r, msg));
            }
        } catch (JSONException e) {
            // A JSON error is logged, and no listener is notified.
            Logger.getLogger(ChatTransferResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Handling is queued on the client's executor.
        client.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                ChatTransferResponseHandler.handleStatusResponse(packet);
            }
        });
    }
}
