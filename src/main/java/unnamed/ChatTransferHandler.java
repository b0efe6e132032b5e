/*
 * Handles the server's answer to a chat transfer request on the client's worker executor. The
 * reply's result code "r" and its requestId pick the StatusListener registered in
 * CallbackRegistry. A zero code reports success and, when the conversation is still stored locally
 * for the current user, deletes its row on the database executor and publishes a DELETE change.
 * Any other code is passed to the listener as an error.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatTransferHandler extends RequestHandler {

    public static void handleTransferResponse(Packet packet, MilatroClient milatroClient) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            Integer requestId = packet.getRequiredInt("requestId");
            Objects.requireNonNull(requestId);
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                // onSuccess fires before convId is read, so the listener has already heard success
                // even if the local cleanup below cannot run.
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String conversationId = packet.getRequiredString("convId");
                ConversationDatabase conversationsDB = ConversationDatabase.getInstance(milatroClient.context);
                Conversation conversation = conversationsDB.getConversation(conversationId, milatroClient.getUserId());
                // When nothing is stored locally, no row is deleted and no change event is sent.
                if (conversation != null) {
                    milatroClient.getDatabaseExecutor().execute(() -> ChatTransferHandler.deleteConversationRecord(conversationsDB, conversationId, milatroClient));
                    EventManager.notifyChange(milatroClient, new MilatroChange(MilatroChange.Type.DELETE, conversation));
                }
            } else if (statusListener != null) {
                String error = "Error";
                // The message falls back to "Error" when no JSON data was parsed or the data has
                // no "message" key.
                if (packet.jsonData != null) {
                    error = packet.jsonData.optString("message", error);
                }
                statusListener.onError(new MilatroError(r, error));
            }
        } catch (JSONException ex) {
            Logger.getLogger(ChatTransferHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void deleteConversationRecord(ConversationDatabase conversationDatabase, String conversationId, MilatroClient milatroClient) {
        String userId = milatroClient.getUserId();
        // Matching on user_id as well leaves rows of the same conversation stored for other
        // accounts untouched.
        conversationDatabase.writableDatabase.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{conversationId, userId});
    }

    @Override
    public final void handle(Packet packet, MilatroClient milatroClient) {
        milatroClient.getExecutor().execute(() -> ChatTransferHandler.handleTransferResponse(packet, milatroClient));
    }

}
