/*
 * Turns a server status reply into a callback on the StatusListener registered under its
 * requestId, on the client's executor. A reply code r of 0 calls onSuccess; any other code calls
 * onError with a MilatroError built from that code and the message in the packet.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatUserBeginTypingHandler extends RequestHandler {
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
                // The message falls back to "Error" when there is no data or no message field;
                // with r = 7 and no message the listener gets MilatroError(7, "Error").
                String msg = "Error";
                if (data != null) {
                    msg = data.optString("message", msg);
                }
                listener.onError(new MilatroError(r, msg));
            }
        } catch (JSONException e) {
            // A JSON error is logged, and no listener is notified.
            Logger.getLogger(ChatUserBeginTypingHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Handling is queued on the client's executor.
        client.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                ChatUserBeginTypingHandler.handleStatusResponse(packet);
            }
        });
    }
}
