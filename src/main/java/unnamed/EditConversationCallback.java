/*
 * Announces a conversation fetched after a message edit, but only when the edited message is still
 * that conversation's last message. In that case the conversation goes out as an UPDATE change for
 * the client.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class EditConversationCallback extends CallbackListener {
    public final Message message;
    public final MilatroClient client;

    public EditConversationCallback(MilatroClient client, Message message) {
        super();
        this.message = message;
        this.client = client;
    }

    @Override
    public final void onSuccess(Object response) {
        Conversation conversation = (Conversation) response;
        // Ids are compared by the conversation's current last message, so an edit to an older
        // message sends no conversation update.
        if (message.getId().equals(conversation.getLastMessage().getId())) {
            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
        }
    }
}
