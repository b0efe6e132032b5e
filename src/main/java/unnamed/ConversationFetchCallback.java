/*
 * Turns a fetched conversation into an UPDATE change event for the client given at construction.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationFetchCallback extends CallbackListener {

    public final MilatroClient client;

    public ConversationFetchCallback(final MilatroClient client) {
        super();
        this.client = client;
    }

    @Override
    public final void onSuccess(final Object obj) {
        // The unchecked cast relies on the fetch delivering a Conversation; any other type throws
        // ClassCastException here.
        Conversation conversation = (Conversation) obj;
        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
    }
}
