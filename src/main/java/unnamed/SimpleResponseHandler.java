/*
 * Handles replies that carry only a status. The StatusListener registered under the requestId gets
 * onSuccess when r is 0, and otherwise a MilatroError holding r and the reply's message text.
 * Missing r or requestId fields end in a logged JSONException.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleResponseHandler extends RequestHandler {

    public static void handleSimpleResponse(Packet packet) {
        packet.parseData();

        try {
            final int r = packet.getRequiredInt("r");
            final int requestId = packet.getRequiredInt("requestId");
            final StatusListener callback = CallbackRegistry.statusListeners.get(requestId);

            if (r == 0) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                final JSONObject data = packet.jsonData;
                // When jsonData was not parsed or has no message key, the error text is empty.
                final String message = data != null ? data.optString("message", "") : "";
                callback.onError(new MilatroError(r, message));
            }

        } catch (JSONException ex) {
            Logger.getLogger(SimpleResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // The client is not passed to handleSimpleResponse; here it only supplies the executor the
        // work runs on.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                handleSimpleResponse(packet);
            }
        });
    }
}
