/*
 * Stores a conversation fetched from the server for the current user, then announces it as an
 * UPDATE change if that conversation was already stored and as an INSERT otherwise.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationCallback extends CallbackListener {

    private final MilatroClient client;
    private final ConversationDatabase database;
    private final String conversationId;

    public ConversationCallback(ConversationDatabase database, String conversationId, MilatroClient client) {
        this.database = database;
        this.conversationId = conversationId;
        this.client = client;
    }

    @Override
    public void onSuccess(Object object) {
        final Conversation conv = (Conversation) object;
        // The lookup has to come before the save, because only the state before the save can tell
        // an update from an insert.
        final Conversation oldConv = database.getConversation(conversationId, client.getUserId());
        database.saveConversation(client.getUserId(), conv);
        EventManager.notifyChange(client, new MilatroChange(oldConv != null ? MilatroChange.Type.UPDATE : MilatroChange.Type.INSERT, conv));
    }
}
