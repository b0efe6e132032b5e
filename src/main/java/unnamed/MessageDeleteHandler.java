/*
 * Handles the server's reply to a message delete request. On success it tells the waiting
 * StatusListener and sends a DELETE change for each listed message found locally. It then queues
 * removal of the listed rows and refetches the conversation, which DeleteConversationCallback
 * announces as an UPDATE. On failure only the listener hears of it, with the reply's code and
 * message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessageDeleteHandler extends RequestHandler {
    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleDeleteResponse(packet, client));
    }

    public final void handleDeleteResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int error = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);

            ConversationDatabase database = ConversationDatabase.getInstance(client.context);
            if (error == 0) {
                // The listener is told of success before msgIds is read, so it hears of success
                // even when a later field is malformed.
                if (listener != null) {
                    listener.onSuccess();
                }
                String conversationId = packet.getRequiredString("convId");

                // The deletes, events and refetch below happen only when the reply lists at least
                // one message id.
                JSONArray rawMessageIds = (JSONArray) packet.getValue("msgIds");
                if (!MediaUtils.isEmpty(rawMessageIds)) {
                    String[] messageIds = new String[rawMessageIds.length()];
                    for (int i = 0; i < rawMessageIds.length(); i++) {
                        String messageId = rawMessageIds.getString(i);
                        messageIds[i] = messageId;
                        // Each message is read before its row is queued for deletion, so the
                        // DELETE event carries the stored Message. An id not found locally gets no
                        // event but is still part of the delete.
                        Message message = database.getMessage(conversationId, messageId, client.getUserId());
                        if (message != null) {
                            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, message));
                        }
                    }
                    // The array is complete before the lambda is queued, so one batched delete
                    // covers every listed id, found locally or not.
                    client.getDatabaseExecutor().execute(() -> database.deleteMessagesByMessageIds(conversationId, client.getUserId(), messageIds));

                    CallbackListener callback = new DeleteConversationCallback(client);
                    client.getConversationFromServer(conversationId, callback);
                }
            } else {
                if (listener != null) {
                    // Unlike the other reads, the error text uses getString rather than a required
                    // getter.
                    listener.onError(new MilatroError(error, packet.getString("message")));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(MessageDeleteHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
