/*
 * Applies a pin or unpin pushed by the server to the locally stored conversation. The conversation
 * is read from ConversationDatabase for the current user and its pinnedMsgId is changed. The write
 * is then queued on the database executor and an UPDATE change event is sent.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatPinMessageFromServerHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handlePinUpdate(packet, client));
    }

    public static void handlePinUpdate(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String msgId = packet.getRequiredString("msgId");
            String convId = packet.getRequiredString("convId");
            boolean isPin = packet.getBoolean("isPin");

            ConversationDatabase conversationDb = ConversationDatabase.getInstance(client.context);
            Conversation conv = conversationDb.getConversation(convId, client.getUserId());

            // A conversation not found locally is skipped, so no event is sent for it.
            if (conv != null) {
                if (isPin) {
                    conv.pinnedMsgId = msgId;
                } else {
                    // Unpinning stores an empty string rather than null, and msgId is not used in
                    // that case.
                    conv.pinnedMsgId = "";
                }
                client.getDatabaseExecutor().execute(() -> conversationDb.updateConversation(conv));

                // The event goes out right after the write is queued, so listeners may see the new
                // pinnedMsgId through conv before it is saved.
                EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conv));
            }
        } catch (JSONException ex) {
            Logger.getLogger(ChatPinMessageFromServerHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
