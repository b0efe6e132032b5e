/*
 * Handles the reply to a push-token registration. Result codes 0 and 2 count as success and
 * anything else as failure, and the StatusListener for the requestId is told which. Afterwards, a
 * token record saved in SessionPreferences under a key built from the app's package name has its
 * status rewritten to "registered" or "fail".
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushTokenRegisterHandler extends RequestHandler {

    public static void onRegisterPushResponse(Packet packet, MilatroClient client) {
        packet.parseData();

        try {

            final int r = packet.getRequiredInt("r");
            final int requestId = packet.getRequiredInt("requestId");
            // The same key is used to read the saved record and to write the new status back.
            String pushKey = "push_register_" + client.context.getPackageName();

            String message;
            String pushStatus;
            boolean registered;
            // Code 2 is handled exactly like 0: same message, status and callback.
            if (r == 0 || r == 2) {
                message = "Push token is registered successfully.";
                pushStatus = "registered";
                registered = true;
            } else {
                message = "Fail to register push token. Package name is not configured.";
                pushStatus = "fail";
                registered = false;
            }

            // The callback runs before the stored status is updated, so a listener reading that
            // status right away sees the previous value.
            final StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
            if (callback != null) {
                if (registered) {
                    callback.onSuccess();
                } else {
                    callback.onError(new MilatroError(r, message));
                }
            }

            // The return value is dropped; the call runs before the static preferences field is
            // read on the next line.
            SessionPreferences.getInstance(client.context);
            String savedRegistration = SessionPreferences.preferences.getString(pushKey, null);

            // With no saved record nothing is written. The saved value must be a JSON object
            // holding a token string, or the JSONException is logged after the callback has
            // already run.
            if (savedRegistration != null) {
                JSONObject savedEntry = new JSONObject(savedRegistration);
                String tokenValue = savedEntry.getString("token");
                SessionPreferences.getInstance(client.context).saveTokenStatus(pushKey, tokenValue, pushStatus);
            }
        } catch (JSONException ex) {
            Logger.getLogger(PushTokenRegisterHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                onRegisterPushResponse(packet, client);
            }
        });
    }
}
