/*
 * Handles the server's reply to a message update request. On success it tells the StatusListener,
 * stamps the pending message with the current time, and queues a row rewrite keyed by message id
 * and client id. It then sends an UPDATE change and refetches the conversation so
 * MessageUpdateCallback can announce it. On error only the listener is told, with the reply's code
 * and message.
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

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessageUpdateHandler extends RequestHandler {
    /**
     * The match uses both the message id and the client id, so only this user's copy of the row is
     * rewritten.
     */
    public static void updateMessageById(MilatroClient client, Message message) {
        ConversationDatabase database = ConversationDatabase.getInstance(client.context);
        ContentValues values = ConversationDatabase.messageToValues(message);
        database.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?", new String[]{message.getId(), message.getClientId()});
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Parsing and callbacks run on the client's executor, off the thread that delivered the
        // packet.
        client.getExecutor().execute(() -> handleUpdateResponse(packet, client));
    }

    public final void handleUpdateResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            // A result code of 0 selects the success path; any other value is reported to the
            // listener as the error code.
            int error = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (error == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The pending message is looked up by the same request id that the listener was
                // registered under.
                Message message = client.pendingMessages.get(requestId);
                if (message != null) {
                    // updateAt is taken from the local clock, not from the reply, and is set
                    // before the row is written so that the stored values include it.
                    message.updateAt = System.currentTimeMillis();
                    // The database write runs on the database executor, so it may finish after
                    // listeners have seen the UPDATE event.
                    client.getDatabaseExecutor().execute(() -> updateMessageById(client, message));

                    EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, message));
                    // The conversation is refetched by the message's own conversation id, since
                    // this reply carries no conversation id.
                    CallbackListener callback = new MessageUpdateCallback(client, message);
                    client.getConversationFromServer(message.getConversationId(), callback);
                }
                // The pending entry is dropped only on success; on error it stays in
                // pendingMessages.
                client.pendingMessages.remove(requestId);
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(error, packet.getRequiredString("message")));
                }
            }
        } catch (JSONException e) {
            // A JSONException while reading the reply is only logged, and on that path the
            // listener is not told of an error.
            Logger.getLogger(MessageUpdateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
