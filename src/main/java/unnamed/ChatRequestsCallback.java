/*
 * Forwards each chat request passed to onSuccess to the event system as its own notification, in
 * list order, tagged with the client given at construction. An empty list produces no
 * notifications.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;

public final class ChatRequestsCallback extends CallbackListener<List<ChatRequest>> {

    public final MilatroClient client;

    public ChatRequestsCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(List<ChatRequest> chatRequests) {
        for (int i = 0; i < chatRequests.size(); i++) {
            EventManager.notifyChatRequest(client, chatRequests.get(i));
        }
    }
}
