/*
 * Processes the server's reply to a request that removes users from a conversation. handle moves
 * the work to the client's executor. There, handleLeaveResponse reads the result code and request
 * id and finds any waiting CallbackListener. On success it builds a User for each removed entry,
 * drops those users from the locally stored conversation, and marks the conversation LEFT if the
 * current user was among them. It then queues the database writes and returns the removed users to
 * the caller, and listeners get an UPDATE change. On error the caller receives a MilatroError with
 * the reply's code and message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaveConversationHandler extends RequestHandler {
    public static void handleLeaveResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            // r is the result code: 0 selects the success path, and any other value is passed on
            // as the error code of the MilatroError.
            int error = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // The registry entry is read but not removed here; null only means that no caller is
            // waiting, and every later use checks for it.
            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);
            ConversationDatabase database = ConversationDatabase.getInstance(client.context);
            if (error == 0) {
                JSONArray removed = packet.getJsonArray("removed");
                // Holds one removed user id per array slot, in the server's order, for the
                // database delete; empty when the reply lists no removed user.
                String[] removedUserIds = new String[removed != null ? removed.length() : 0];
                List<User> participants = new ArrayList<>();
                // Becomes true when the current user's id is among the removed ids; this alone
                // decides whether the conversation is marked LEFT.
                boolean isRemoved = false;

                String conversationId = packet.getRequiredString("convId");
                // The conversation may be missing locally; removal is then recorded only through
                // deleteParticipants.
                Conversation conversation = database.getConversation(conversationId, client.getUserId());

                if (!MediaUtils.isEmpty(removed)) {
                    int index = 0;
                    while (index < removed.length()) {
                        JSONObject removedObject = removed.getJSONObject(index);
                        // optString returns a default instead of throwing, so an entry without
                        // these keys still yields a User and fills its slot in removedUserIds.
                        String userId = removedObject.optString("user");
                        String displayName = removedObject.optString("displayName");
                        String avatar = removedObject.optString("avatarUrl");
                        User user = new User(userId);
                        user.setName(displayName);
                        user.setAvatarUrl(avatar);
                        participants.add(user);
                        removedUserIds[index] = userId;

                        if (userId.equals(client.getUserId())) {
                            isRemoved = true;
                        }

                        if (conversation != null && !MediaUtils.isEmpty(conversation.getParticipants())) {
                            // Only the first participant with a matching id is removed, and the
                            // break prevents stepping over the shifted list. For example, removed
                            // [a, b] against participants [a, b, c] takes two passes of the outer
                            // loop and leaves [c].
                            for (int i = 0; i < conversation.getParticipants().size(); i++) {
                                User participant = conversation.getParticipants().get(i);
                                if (userId.equals(participant.getUserId())) {
                                    conversation.getParticipants().remove(i);
                                    break;
                                }
                            }
                        }
                        ++index;
                    }
                }
                if (isRemoved && conversation != null) {
                    conversation.state = Conversation.State.LEFT;
                }
                // The writes are queued on the database executor after the in-memory changes. The
                // callback and the UPDATE event below can therefore run before the rows change.
                client.getDatabaseExecutor().execute(() -> {
                    if (removedUserIds.length > 0) {
                        database.deleteParticipants(conversationId, removedUserIds);
                    }
                    if (conversation != null) {
                        database.saveConversation(client.getUserId(), conversation);
                    }
                });
                // The caller receives the list of removed users, not the conversation; the list is
                // empty when the reply named no one.
                if (callback != null) {
                    callback.onSuccess(participants);
                }
                if (conversation != null) {
                    EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            } else {
                String errorMessage = packet.getRequiredString("message");
                if (callback != null) {
                    callback.onError(new MilatroError(error, errorMessage));
                }
            }
        } catch (JSONException e) {
            // A JSONException while reading the reply is only logged, and the waiting callback is
            // not called.
            Logger.getLogger(LeaveConversationHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleLeaveResponse(packet, client));
    }
}
