/*
 * Applies a delivered or read receipt from another user to locally stored messages. handle queues
 * work on the client executor, which queues it on the database executor. handleStatusUpdate finds
 * the current user's message at lastMsgSeq in the conversation and, if the status moves its state
 * forward, posts an UPDATE change event. It then queues updateParticipantSeq, which updates stored
 * message states and records the receipt sequence on the sender's participant row. Status 1 means
 * delivered and 2 means read.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessageStatusHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient) {
        milatroClient.getExecutor().execute(() -> milatroClient.getDatabaseExecutor().execute(() -> handleStatusUpdate(packet, milatroClient)));
    }

    /**
     * Runs on the database executor, queued through the client executor so that it comes after the
     * send reply's handling and the write of the message's sequence; the database update is queued
     * behind it.
     */
    public static void handleStatusUpdate(Packet packet, MilatroClient milatroClient) {
        packet.parseData();
        try {
            String convId = packet.getRequiredString("convId");
            int status = packet.getRequiredInt("status");
            // getLong throws when jsonData exists but lacks lastMsgSeq, ending in the catch; with
            // no jsonData the sequence is 0.
            long lastMsgSeq = packet.jsonData != null ? packet.jsonData.getLong("lastMsgSeq") : 0;
            String userId = packet.getRequiredString("from");
            ConversationDatabase db = ConversationDatabase.getInstance(milatroClient.context);

            // Look up the message with the reported sequence
            Cursor cursor = db.readableDatabase.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ",
                    new String[]{convId, milatroClient.getUserId(), lastMsgSeq + ""});
            Message message;
            // Only the first matching row is used, and the cursor is closed on either path before
            // going on.
            if (cursor.moveToFirst()) {
                message = ConversationDatabase.messageFromCursor(cursor);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                message = null;
            }
            if (message != null) {
                // For any status other than 1 or 2 the state stays INITIALIZE.
                Message.State state = Message.State.INITIALIZE;

                switch (status) {
                    case 1:
                        state = Message.State.DELIVERED;
                        break;
                    case 2:
                        state = Message.State.READ;
                        break;
                    default:
                        break;
                }
                // Only notify when the state moves forward
                if (state.getValue() > message.getState().getValue()) {
                    // Only the object sent in the event changes here; stored rows are written by
                    // the task queued below.
                    message.setState(state);

                    EventManager.notifyChange(milatroClient, new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
            }

            // Queuing a second task puts the database writes after this lookup; it runs even when
            // no message matched.
            milatroClient.getDatabaseExecutor().execute(() -> updateParticipantSeq(db, status, lastMsgSeq, convId, milatroClient, userId));
        } catch (JSONException e) {
            Logger.getLogger(MessageStatusHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Passes the current user id and the SEND type value to updateMessageState, then touches the
     * sender's participant row only if it already exists; no row is inserted.
     */
    public static void updateParticipantSeq(ConversationDatabase db, int status, long lastMsgSeq, String convId, MilatroClient milatroClient, String userId) {
        db.updateMessageState(status, lastMsgSeq, convId, milatroClient.getUserId(), Message.MsgType.SEND.getValue());
        if (db.hasParticipant(convId, userId)) {
            // E.g. status 2 with lastMsgSeq 42 sets last_msg_seen_seq to 42 for that user; any
            // other status writes nothing to participants.
            if (status == 1) {
                db.writableDatabase.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ", new String[]{lastMsgSeq + "", convId, userId});
            } else if (status == 2) {
                db.writableDatabase.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id =? ", new String[]{lastMsgSeq + "", convId, userId});
            }
        }
    }
}
