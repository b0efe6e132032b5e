package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushDeviceTokenUnregisterHandler extends RequestHandler {

	/**
	 * Handles the server's reply to a push-token unregister request. It prunes this user's pending
	 * unregister entries on success, then reports to the listener registered for the request id.
	 */
	public static void onUnregisterPushResponse(Packet packet, MilatroClient client) {
		packet.parseData();
		try {
			String defaultMessage = "";
			boolean success = false;
			// "r" is the server's result code; 0 means the token was unregistered
			int code = packet.getRequiredInt("r");
			int requestId = packet.getRequiredInt("requestId");
			if (code == 0) {
				success = true;
				defaultMessage = "Push token is unregistered successfully.";

				Context context = client.context;
				String json = SessionPreferences.getInstance(context).getPushUnregister();
				if (json != null) {
					try {
						JSONArray pendingEntries = new JSONArray(json);
						JSONArray keptEntries = new JSONArray();

						// Built from the project and user the response names. For example,
						// package "com.example", project 12 and user "u1" give
						// "com.example.12.u1".
						String userName = context.getPackageName() + "." + packet.getInt("projectId") + "." + packet.getString("userId");

						// keep only the pending entries that belong to other users
						for (int i = pendingEntries.length() - 1; i >= 0; i--) {
							final JSONObject entry = pendingEntries.getJSONObject(i);
							if (!entry.getString("user_name").equals(userName)) {
								keptEntries.put(entry);
							}
						}

						// When nothing is left, the preference key is removed instead of storing
						// an empty array.
						if (!MediaUtils.isEmpty(keptEntries)) {
							SessionPreferences.getInstance(context).setPushUnregister(keptEntries.toString());
						} else {
							SessionPreferences.getInstance(context).removePushUnregister();
						}
					} catch (JSONException ex) {
						Logger.getLogger(PushDeviceTokenUnregisterHandler.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			} else if (code == 1) {
				defaultMessage = "Fail to unregister push token. Package name is not configured.";
			} else if (code == 2) {
				defaultMessage = "Fail to unregister push token. Device token does not exist.";
			}

			int projectId = packet.getInt("projectId");
			String userId = packet.getString("userId");
			// Pruning above took only that project and user's entries. A response for another
			// project or user skips the callback.
			if (projectId != client.getProjectId() || !userId.equals(client.getUserId())) {
				return;
			}

			StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
			if (listener != null) {
				if (success) {
					listener.onSuccess();
				} else {
					listener.onError(new MilatroError(code, defaultMessage));
				}
			}

		} catch (JSONException ex) {
			Logger.getLogger(PushDeviceTokenUnregisterHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public final void handle(Packet packet, MilatroClient client) {
		// Parsing, preference writes and the callback run through execute, so the calling thread
		// does no work here.
		client.getExecutor().execute(() -> onUnregisterPushResponse(packet, client));
	}
}
