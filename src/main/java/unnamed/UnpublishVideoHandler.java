/*
 * Reports the result of unpublishing a video track to the StatusListener registered under
 * requestId, running on the client's executor. Unlike the plain status reply, a failure needs no
 * message field.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UnpublishVideoHandler extends RequestHandler {

    public static void processUnpublish(final Packet packet) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if(r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // Used as the message when jsonData is null or has no "message" key. For example,
                // r = 5 with no message gives MilatroError(5, this text).
                String message = "Failed to unpublish the video track";
                if (packet.jsonData != null) {
                    message = packet.jsonData.optString("message", message);
                }
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException ex) {
            // A JSONException is only logged, so the listener gets no callback.
            Logger.getLogger(UnpublishVideoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> processUnpublish(packet));
    }

}
