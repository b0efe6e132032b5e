/*
 * Marks a stored conversation as ended when the server reports it, notifies listeners with the
 * user who ended it, and queues the change to be saved.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.ChatStatus;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatConversationEndedNotificationHandler extends RequestHandler {

    public static void handleConversationEnded(Packet signal, MilatroClient client) {
        signal.parseData();
        try {
            String conversationId = signal.getRequiredString("convId");
            String endBy = signal.getRequiredString("endedby");
            ConversationDatabase conversationStore = ConversationDatabase.getInstance(client.context);
            Conversation conversation = conversationStore.getConversation(conversationId, client.getUserId());
            // Unknown or already-ended conversations are ignored, so a repeated notice triggers no
            // second event.
            if (conversation != null && !conversation.isEnded()) {
                conversation.ended = true;
                conversation.chatStatus = ChatStatus.ENDED;
                User endByUser;
                // An empty endedby falls back to the local user as the one who ended it.
                if (MediaUtils.isEmpty(endBy)) {
                    endByUser = conversationStore.getUser(client.getUserId());
                } else {
                    endByUser = conversationStore.getUser(endBy);
                }
                // Listeners are told before the database update runs; the update is queued as a
                // separate task on the database executor, after this one.
                EventManager.notifyConversationEnded(client, conversation, endByUser);
                client.getDatabaseExecutor().execute(() -> conversationStore.updateConversation(conversation));
            }
        } catch (JSONException e) {
            // Parse failures are only logged.
            Logger.getLogger(ChatConversationEndedNotificationHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet signal, MilatroClient client) {
        // Runs on the database executor, so a conversation fetched just before has been stored.
        client.getDatabaseExecutor().execute(() -> handleConversationEnded(signal, client));
    }
}
