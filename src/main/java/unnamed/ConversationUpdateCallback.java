/*
 * Turns a conversation delivered to this callback into an UPDATE change event for the client,
 * without touching the local database.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationUpdateCallback extends CallbackListener {

    private final MilatroClient client;

    public ConversationUpdateCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(Object object) {
        // The result is cast with no check, so this callback expects to receive a Conversation
        // object.
        final Conversation conv = (Conversation) object;
        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conv));
    }
}
