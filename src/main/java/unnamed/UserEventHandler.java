/*
 * Forwards a user event to topic listeners. On the client's executor it reads the message object
 * from the packet data, takes its userId, and passes that id together with the full packet data to
 * EventManager.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserEventHandler extends RequestHandler {
    public static void handleUserEvent(Packet packet, MilatroClient client) {
        packet.parseData();

        JSONObject data = packet.jsonData;
        try {
            // A missing message object throws a JSONException here, which is logged, and no
            // notification is sent.
            JSONObject body = data.getJSONObject("message");
            // The default value lets an event without userId still be delivered, with no user id.
            String userId = body.optString("userId", "");
            EventManager.notifyTopicMessage(client, userId, data);
        } catch (JSONException e) {
            Logger.getLogger(UserEventHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleUserEvent(packet, client));
    }
}
