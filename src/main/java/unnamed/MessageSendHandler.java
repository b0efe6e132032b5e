/*
 * Completes a message send when the server replies, using the Message held in
 * client.pendingMessages under the request id. On success that message receives the server's
 * conversation id, message id, sequence and creation time, is marked SENT, and is announced as an
 * UPDATE. Its row, found by local id, is then rewritten. On failure its local row is deleted and a
 * DELETE change is sent. The StatusListener for the request is told first, a successful reply also
 * triggers a conversation refetch for SendConversationCallback, and the pending entry is removed
 * at the end.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSendHandler extends RequestHandler {
    /**
     * The row is located by local id, because on this error path no server message id is read from
     * the reply.
     */
    public static void deleteMessageFromConversation(MilatroClient client, String conversationId, Message message) {
        ConversationDatabase database = ConversationDatabase.getInstance(client.context);
        database.deleteMessagesByLocalIds(conversationId, client.getUserId(), new String[]{message.getLocalId()});
    }

    /**
     * The update matches on local_id alone, so the row is found by the id that the message already
     * had before msgId was assigned from this reply.
     */
    public static void updateMessageByLocalId(MilatroClient client, Message message) {
        ConversationDatabase database = ConversationDatabase.getInstance(client.context);
        ContentValues values = ConversationDatabase.messageToValues(message);
        database.writableDatabase.update("messages", values, "local_id = ?", new String[]{message.getLocalId()});
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleSendResponse(packet, client));
    }

    public final void handleSendResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int error = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            String conversationId = packet.getRequiredString("convId");
            String localId = packet.getRequiredString("localDbId");

            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            // A null or empty listener list is replaced with a new ArrayList on every reply,
            // success or not.
            if (MediaUtils.isEmpty(client.changeEventListeners)) {
                client.changeEventListeners = new ArrayList<>();
            }
            Message message = client.pendingMessages.get(requestId);

            if (error == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                // The refetch is requested before msgId and created are read, so it still happens
                // if those fields turn out to be malformed.
                CallbackListener callback = new SendConversationCallback(client);
                client.getConversationFromServer(conversationId, callback);

                String msgId = packet.getRequiredString("msgId");
                int seq = packet.getInt("seq");

                JSONObject data = packet.jsonData;
                long createdAt = 0;
                // createdAt stays 0 when the packet has no parsed JSON. When it does have JSON,
                // getLong throws if created is missing, and the message is never updated.
                if (data != null) {
                    createdAt = data.getLong("created");
                }

                if (message == null) {
                    // Returning here skips pendingMessages.remove, so the entry for this request stays.
                    return;
                }
                message.conversationId = conversationId;
                message.localId = localId;
                message.id = msgId;
                // Both the creation time and updateAt take the server's created value; for
                // example, created 5000 sets both fields to 5000.
                message.setCreatedAt(createdAt);
                message.updateAt = createdAt;
                message.sequence = seq;
                message.setState(Message.State.SENT);

                EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, message));
                // The UPDATE event goes out before the row is rewritten, because the write is
                // queued on the database executor.
                client.getDatabaseExecutor().execute(() -> updateMessageByLocalId(client, message));
            } else {
                if (listener != null) {
                    // The error text is fixed here; the reply's own message field is not read on
                    // this path.
                    listener.onError(new MilatroError(error, "Failed to send a message"));
                }

                if (message == null) {
                    return;
                }
                // The delete is queued before the DELETE event is sent, but it runs asynchronously
                // and may finish after listeners have handled the event.
                client.getDatabaseExecutor().execute(() -> deleteMessageFromConversation(client, conversationId, message));
                EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, message));
            }
            // This line is reached only when a pending message was found, because both branches
            // return early when message is null.
            client.pendingMessages.remove(requestId);
        } catch (JSONException e) {
            Logger.getLogger(MessageSendHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
