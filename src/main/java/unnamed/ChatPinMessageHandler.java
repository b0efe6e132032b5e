/*
 * Completes a pin or unpin request that the app sent. The reply's requestId finds both the
 * StatusListener in CallbackRegistry and the Message kept in client.pendingMessages. On success,
 * the message's conversation gets its pinnedMsgId changed, saved on the database executor and
 * announced as an UPDATE.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatPinMessageHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handlePinResponse(packet, client));
    }

    public static void handlePinResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            boolean isPin = packet.getBoolean("isPin");

            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            ConversationDatabase conversationDb = ConversationDatabase.getInstance(client.context);

            if (r == 0) {
                // The listener hears of success before the conversation is changed, so it cannot
                // rely on the new pinnedMsgId already being set.
                if (listener != null) {
                    listener.onSuccess();
                }

                Message message = client.pendingMessages.get(requestId);
                if (message == null) {
                    // Without a pending message for this requestId, nothing more is done after the
                    // success callback.
                    return;
                }
                Conversation conv = conversationDb.getConversation(message.getConversationId(), client.getUserId());
                if (conv != null) {
                    if (isPin) {
                        conv.pinnedMsgId = message.getId();
                    } else {
                        conv.pinnedMsgId = "";
                    }
                    client.getDatabaseExecutor().execute(() -> conversationDb.updateConversation(conv));

                    EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conv));
                }
                // Removal happens on this success path, also when the conversation was not found
                // locally.
                client.pendingMessages.remove(requestId);
            } else {
                if (listener != null) {
                    // On failure, r is the error code, and the text comes from the reply's message
                    // field.
                    listener.onError(new MilatroError(r, packet.getRequiredString("message")));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ChatPinMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
