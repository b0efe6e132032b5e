/*
 * Completes a delete-conversation request. On success it queues removal of the conversation's
 * rows, emits a DELETE change carrying the conversation as last stored, then calls the status
 * listener. On failure it reports the result code with a fixed message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatDeleteConversationHandler extends RequestHandler {

    public static void handleDeleteConversationResponse(Packet signal, MilatroClient client) {
        signal.parseData();
        try {
            int r = signal.getRequiredInt("r");
            Integer requestId = signal.getRequiredInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                String conversationId = signal.getRequiredString("convId");
                ConversationDatabase conversationStore = ConversationDatabase.getInstance(client.context);
                // The conversation is read before the delete is queued so the change event can
                // still carry it; it is null when nothing was stored.
                Conversation old = conversationStore.getConversation(conversationId, client.getUserId());
                // Deletion runs later on the database executor, so the event and onSuccess fire
                // without waiting for it.
                client.getDatabaseExecutor().execute(() -> deleteConversationData(conversationStore, conversationId, client));
                EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, old));
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to delete the conversation"));
                }
            }
        } catch (JSONException e) {
            // A parse failure is logged, and neither the event nor any callback is issued.
            Logger.getLogger(ChatDeleteConversationHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Removes the conversation and its messages only for the local user's id, while participants
     * rows are matched on conversation id alone.
     */
    public static void deleteConversationData(ConversationDatabase conversationStore, String conversationId, MilatroClient client) {
        conversationStore.writableDatabase.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{conversationId, client.getUserId()});
        conversationStore.writableDatabase.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{conversationId, client.getUserId()});
        conversationStore.writableDatabase.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{conversationId});
    }

    @Override
    public final void handle(Packet signal, MilatroClient client) {
        client.getExecutor().execute(() -> handleDeleteConversationResponse(signal, client));
    }
}
