/*
 * Announces a conversation fetched from the server after messages were deleted. onSuccess casts
 * the response to a Conversation and sends it to the client's change listeners as an UPDATE.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class DeleteConversationCallback extends CallbackListener {
    public final MilatroClient client;

    public DeleteConversationCallback(MilatroClient client) {
        super();
        this.client = client;
    }

    @Override
    public final void onSuccess(Object response) {
        // The cast assumes the fetch always yields a Conversation; any other response type throws
        // ClassCastException here.
        Conversation conversation = (Conversation) response;
        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
    }
}
