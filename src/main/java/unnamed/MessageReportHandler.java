/*
 * Completes a message report request. On a zero result code it notifies the status listener, then
 * updates the stored state of the pending message that shares the requestId, fetches that
 * message's conversation from the server again and removes the message from the pending map. On
 * failure the listener gets an error and the pending message stays.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessageReportHandler extends RequestHandler {
    public static void sendMessageReport(MilatroClient client, Message message) {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        // Writes the fixed state value 2 for this message's sequence and conversation, scoped to
        // the signed-in user and the message's direction value.
        db.updateMessageState(2, message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType().getValue());
    }

    @Override
    public final void handle(Packet receivedPacket, MilatroClient client) {
        client.getExecutor().execute(() -> handleMessageReport(receivedPacket, client));
    }

    public final void handleMessageReport(Packet receivedPacket, MilatroClient client) {
        receivedPacket.parseData();
        try {
            int r = receivedPacket.getRequiredInt("r");
            int requestId = receivedPacket.getRequiredInt("requestId");
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            // Any non-zero r is reported with code -1 instead of the server's code.
            if (r != 0) {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(-1, "Failed to send a message report."));
                }
                return;
            }
            if (statusListener != null) {
                statusListener.onSuccess();
            }
            final Message message = client.pendingMessages.get(requestId);
            if (message == null) {
                return;
            }
            // The database update is queued first, then the conversation refresh starts, and the
            // pending entry is removed last; without a pending message none of this runs.
            client.getDatabaseExecutor().execute(() -> sendMessageReport(client, message));
            client.getConversationFromServer(message.getConversationId(), new ConversationUpdateCallback(client));
            client.pendingMessages.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(MessageReportHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
