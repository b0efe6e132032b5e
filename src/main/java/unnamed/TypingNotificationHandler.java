package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles notice that another user began or stopped typing in a conversation by fetching the
 * conversation from the server before raising the typing event.
 */
public final class TypingNotificationHandler extends RequestHandler {

    /**
     * True for the begin-typing notice, false for the end-typing notice.
     */
    public final boolean typing;

    public TypingNotificationHandler(boolean typing) {
        this.typing = typing;
    }

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleTypingNotification(packet, client));
    }

    public void handleTypingNotification(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String convId = packet.getRequiredString("convId");
            String userId = packet.getRequiredString("userId");
            String displayName = packet.getString("displayName");
            User user = new User(userId);
            // An empty display name leaves the user's name unset instead of setting it to "".
            if (!MediaUtils.isEmpty(displayName)) {
                user.setName(displayName);
            }
            CallbackListener callbackListener = new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    Conversation conversation = (Conversation) object;
                    // The event fires only when the server returns a conversation; errors in the
                    // fetch are not reported here.
                    if (conversation != null) {
                        EventManager.notifyTyping(client, typing, conversation, user);
                    }
                }
            };
            client.getConversationFromServer(convId, callbackListener);
        } catch (JSONException ex) {
            Logger.getLogger(TypingNotificationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
