/*
 * Receives the result of a conversation fetch and raises the timeout-in-queue event for that
 * conversation; a null result fires nothing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationFetchListener extends CallbackListener {

    public final MilatroClient client;

    public ConversationFetchListener(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object o) {
        Conversation conversation = (Conversation) o;
        if (conversation != null) {
            EventManager.notifyTimeoutInQueue(client, conversation);
        }
    }
}
