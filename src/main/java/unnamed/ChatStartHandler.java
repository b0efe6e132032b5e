package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Records an incoming chat request under its conversation id and raises it as an event. The same
 * handler takes a chat routed to this agent and a chat another agent transfers to this one.
 */
public final class ChatStartHandler extends RequestHandler {

    /**
     * True for a transfer from another agent, which is answered through the transfer-response
     * packet.
     */
    public final boolean transfer;

    public ChatStartHandler(boolean transfer) {
        this.transfer = transfer;
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> onChatStart(packet, client, transfer));
    }

    public static void onChatStart(final Packet packet, final MilatroClient client, final boolean transfer) {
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
            chatRequest.convId = convId;
            chatRequest.customerId = senderId;
            chatRequest.userId = client.getUserId();
            chatRequest.name = senderName;
            chatRequest.channelType = type;
            if (transfer) {
                chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
            }
            // A second request for the same convId replaces the stored one.
            client.chatRequestMap.put(convId, chatRequest);

            EventManager.notifyChatRequest(client, chatRequest);
        } catch (JSONException ex) {
            Logger.getLogger(ChatStartHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
