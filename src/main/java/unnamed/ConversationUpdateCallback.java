package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationUpdateCallback extends CallbackListener {

    private final MilatroClient client;

    public ConversationUpdateCallback(MilatroClient sc) {
        this.client = sc;
    }

    @Override
    public void onSuccess(Object object) {
        final Conversation conv = (Conversation) object;
        EventManager.a(client, new MilatroChange(MilatroChange.Type.UPDATE, conv));
    }
}
