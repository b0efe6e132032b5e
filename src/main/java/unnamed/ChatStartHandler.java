package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Records an incoming chat request under its conversation id and raises it as an event.
 */
public final class ChatStartHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.c().execute(() -> onChatStart(packet, client));
    }

    public static void onChatStart(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            String convId = packet.getRequiredString("convId");
            // An empty conversation id ends handling before anything is stored or raised.
            if (MediaUtils.isEmpty(convId)) return;
            String senderId = packet.getString("customerId");
            String senderName = packet.getString("customerName");
            // Sender id, sender name and channel type are optional fields. Only convId being
            // absent aborts through JSONException.
            ChannelType type = ChannelType.getType(packet.getInt("channelType"));
            ChatRequest chatRequest = new ChatRequest();
            chatRequest.a = convId;
            chatRequest.d = senderId;
            chatRequest.b_2 = client.getUserId();
            chatRequest.c = senderName;
            chatRequest.e = type;
            // A second request for the same convId replaces the stored one.
            client.P.put(convId, chatRequest);

            EventManager.a(client, chatRequest);
        } catch (JSONException ex) {
            Logger.getLogger(ChatStartHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
