/*
 * Turns a server reply to a message-history request into Message objects and hands them to the
 * callback waiting on that request. handle queues handleGetMessages on the client executor. That
 * method finds the callback by requestId and rebuilds each message from its JSON, reusing a stored
 * copy when one exists. It sets delivery state from sequence numbers in the conversation database,
 * sorts by creation time, may report the newest incoming message as received, then queues
 * saveMessages on the database executor. saveMessages updates rows that already exist and inserts
 * the rest, and failures reach the callback through onError.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetMessagesHandler extends RequestHandler {

    @Override
    public final void handle(final Packet pkt, final MilatroClient client) {
        // Runs the work on the client's executor rather than on the caller's thread.
        client.getExecutor().execute(() -> handleGetMessages(pkt, client));
    }

    public static void handleGetMessages(Packet pkt, MilatroClient client) {
        pkt.parseData();
        try {
            // A missing "r" or "requestId" throws JSONException; without a requestId no callback
            // is found to be told.
            final int r = pkt.getRequiredInt("r");
            final int requestId = pkt.getRequiredInt("requestId");
            // The callback is fetched before r is checked so both the success and the error path
            // can use it; when nothing is registered under requestId, no one is told of the
            // result.
            final CallbackListener<List<Message>> callback = CallbackRegistry.callbackListeners.get(requestId);
            // An r of 0 means success; any other value is handed to onError unchanged as the error
            // code.
            if (r == 0) {
                final JSONArray msgsArray = (JSONArray) pkt.getValue("msgs");
                final List<Message> msgs = new ArrayList<>();
                // When the array is empty by MediaUtils.isEmpty, nothing is built, reported or
                // saved, and the callback still receives an empty list.
                if (!MediaUtils.isEmpty(msgsArray)) {
                    final ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                    // convId is required only when there are messages; if it is absent, the
                    // JSONException lands in the catch below and the callback gets error -1.
                    final String convId = pkt.getRequiredString("convId");
                    final Conversation conv = db.getConversation(convId, client.getUserId());
                    // These thresholds stay 0 when the conversation is not stored locally. Then
                    // sent messages with a positive sequence stay SENT, incoming ones stay
                    // DELIVERED, and the newest incoming message with a positive sequence is
                    // always reported.
                    long lastReadSeq = 0, lastDeliveredSeq = 0, lastMsgSeqReceived = 0, lastSeenSeq = 0;
                    if (conv != null) {
                        // Delivered and read marks for the user's own messages come from what the
                        // other participants have received and seen.
                        lastDeliveredSeq = db.getOtherMaxReceivedSeq(convId, client.getUserId());
                        lastReadSeq = db.getOtherMaxSeenSeq(convId, client.getUserId());
                        // The same column is selected and sorted on; DESC puts the largest value
                        // first, so moveToFirst reads the maximum.
                        String selection = "last_msg_received_seq";
                        lastMsgSeqReceived = 0;
                        // Highest sequence this user has already reported as received in the conversation
                        try (
                                Cursor cursor = db.readableDatabase.rawQuery(
                                        "SELECT " + selection + " FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY " + selection + " DESC",
                                        new String[]{convId, client.getUserId()});
                        ) {
                            // With no matching participant row, lastMsgSeqReceived keeps its 0.
                            if (cursor.moveToFirst()) {
                                lastMsgSeqReceived = cursor.getLong(0);
                            }
                        }
                        // The user's own highest seen sequence decides which incoming messages
                        // count as READ.
                        lastSeenSeq = db.getMaxSeenSeq(convId, client.getUserId());
                    }
                    for (int i = 0; i < msgsArray.length(); i++) {
                        JSONObject msgJson = msgsArray.getJSONObject(i);
                        // The opt getters give "" or 0 for absent keys, so a sparse entry still
                        // yields a message with empty fields rather than an error.
                        String localDbId = msgJson.optString("localDbId");
                        String id = msgJson.optString("id");
                        long createdAt = msgJson.optLong("created");
                        String userId = msgJson.optString("user");
                        long seq = msgJson.optLong("seq");
                        // Defaults are reset for every entry so values from the previous message
                        // never carry over; only the fields of the matching type are filled in
                        // below.
                        String text = "";
                        double latitude = 0.0;
                        double longitude = 0.0;
                        String fileUrl = "";
                        String thumbnailUrl = "";
                        int duration = 0;
                        float imageRatio = 0;
                        String contact = "";
                        String fileName = "";
                        long fileLength = 0;
                        String fileId = "";
                        String stickerCategory = "";
                        String stickerName = "";

                        // An entry without a "content" object is skipped entirely and never
                        // reaches msgs or the database.
                        JSONObject contentJson = msgJson.optJSONObject("content");
                        if (contentJson != null) {
                            // "content" is tried first and "text" only when that comes back empty.
                            text = contentJson.optString("content");
                            if (MediaUtils.isEmpty(text)) {
                                text = contentJson.optString("text");
                            }
                            // The type comes from the outer message object, not from its content.
                            Message.Type type = Message.Type.getType(msgJson.optInt("type"));
                            JSONObject jsonObj;
                            switch (type) {
                                case PHOTO:
                                    jsonObj = contentJson.optJSONObject("photo");
                                    if (jsonObj != null) {
                                        // A missing ratio gives 0 rather than failing.
                                        imageRatio = (float) jsonObj.optDouble("ratio", 0);
                                        fileUrl = jsonObj.optString("filePath");
                                        thumbnailUrl = jsonObj.optString("thumbnail");
                                        fileId = jsonObj.optString("file_id");
                                    }
                                    break;

                                case AUDIO:
                                    jsonObj = contentJson.optJSONObject("audio");
                                    if (jsonObj != null) {
                                        fileUrl = jsonObj.optString("filePath");
                                        duration = jsonObj.optInt("duration");
                                        fileId = jsonObj.optString("file_id");
                                        fileName = jsonObj.optString("filename");
                                    }
                                    break;

                                case VIDEO:
                                    jsonObj = contentJson.optJSONObject("video");
                                    if (jsonObj != null) {
                                        imageRatio = (float) jsonObj.optDouble("ratio", 0);
                                        fileUrl = jsonObj.optString("filePath");
                                        duration = jsonObj.optInt("duration");
                                        thumbnailUrl = jsonObj.optString("thumbnail");
                                        fileId = jsonObj.optString("file_id");
                                        fileName = jsonObj.optString("filename");
                                    }
                                    break;

                                case LOCATION:
                                    jsonObj = contentJson.optJSONObject("location");
                                    if (jsonObj != null) {
                                        // optDouble without a default yields NaN for a missing
                                        // coordinate, unlike the 0.0 preset.
                                        latitude = jsonObj.optDouble("lat");
                                        longitude = jsonObj.optDouble("lon");
                                    }
                                    break;

                                case CONTACT:
                                    jsonObj = contentJson.optJSONObject("contact");
                                    if (jsonObj != null) {
                                        contact = jsonObj.optString("vcard");
                                    }
                                    break;

                                case FILE:
                                    jsonObj = contentJson.optJSONObject("file");
                                    if (jsonObj != null) {
                                        fileUrl = jsonObj.optString("filePath");
                                        fileName = jsonObj.optString("filename");
                                        fileLength = jsonObj.optLong("length");
                                        fileId = jsonObj.optString("file_id");
                                    }
                                    break;

                                // For notification, conversation-event and rating messages the
                                // whole content object is kept as JSON text, replacing the text
                                // read above.
                                case NOTIFICATION:
                                    text = contentJson.toString();
                                    break;
                                case CREATE_CONVERSATION:
                                    text = contentJson.toString();
                                    break;
                                case RENAME_CONVERSATION:
                                    text = contentJson.toString();
                                    break;

                                case RATING:
                                    text = contentJson.toString();
                                    break;

                                case STICKER:
                                    jsonObj = contentJson.optJSONObject("sticker");
                                    if (jsonObj != null) {
                                        stickerCategory = jsonObj.optString("category");
                                        stickerName = jsonObj.optString("name");
                                    }
                                    break;
                            }

                            // The message's own deletedStatus wins; without one, the packet's
                            // value applies.
                            int deletedStatus = msgJson.optInt("deletedStatus", pkt.getInt("deletedStatus"));
                            // Any nonzero status counts as deleted.
                            boolean deleted = deletedStatus != 0;

                            // A message already stored under this conversation, id and user is
                            // reused, so fields not overwritten below keep their stored values.
                            Message msg = db.getMessage(convId, id, client.getUserId());
                            if (msg == null) {
                                msg = new Message();
                            }
                            msg.conversationId = convId;
                            msg.localId = localDbId;
                            msg.id = id;
                            msg.setCreatedAt(createdAt);
                            // The sender is built from the id alone; name and avatar are set only
                            // when senderInfo carries those keys.
                            User sender = new User(userId);
                            JSONObject senderInfo = msgJson.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    sender.setName(senderInfo.getString("display_name"));
                                }
                                if (senderInfo.has("avatar_url")) {
                                    sender.setAvatarUrl(senderInfo.optString("avatar_url"));
                                }
                            }
                            msg.sender = sender;
                            msg.sequence = seq;
                            msg.text = text;
                            msg.type = type;
                            msg.setLatitude(latitude);
                            msg.setLongitude(longitude);
                            msg.setFileUrl(fileUrl);
                            msg.setThumbnailUrl(thumbnailUrl);
                            msg.setDuration(duration);
                            msg.setImageRatio(imageRatio);
                            msg.setContact(contact);
                            msg.setFileName(fileName);
                            msg.setFileLength(fileLength);
                            msg.fileId = fileId;
                            msg.clientId = client.getUserId();
                            msg.setStickerCategory(stickerCategory);
                            msg.setStickerName(stickerName);

                            // A message belongs to this user when its sender id matches the
                            // client's user id; everything else is treated as incoming.
                            if (userId.equals(client.getUserId())) {
                                msg.msgType = Message.MsgType.SEND;
                                msg.setState(Message.State.SENT);
                                // The state only rises, and the later check wins. With
                                // lastDeliveredSeq 10 and lastReadSeq 7: seq 5 becomes READ, seq 8
                                // DELIVERED, seq 12 stays SENT.
                                if (seq <= lastDeliveredSeq) {
                                    msg.setState(Message.State.DELIVERED);
                                }
                                if (seq <= lastReadSeq) {
                                    msg.setState(Message.State.READ);
                                }
                            } else {
                                msg.msgType = Message.MsgType.RECEIVE;
                                msg.setState(Message.State.DELIVERED);
                                // Incoming messages at or below the user's own last seen sequence
                                // count as READ, otherwise DELIVERED.
                                if (seq <= lastSeenSeq) {
                                    msg.setState(Message.State.READ);
                                }
                            }

                            // Custom data is set only when metadata is present, so a reused stored
                            // message otherwise keeps what it had.
                            JSONObject metaDataObj = contentJson.optJSONObject("metadata");
                            if (metaDataObj != null) {
                                msg.setCustomData(metaDataObj);
                            }
                            msg.deleted = deleted;

                            msgs.add(msg);
                        }
                    }
                    // Ascending order by creation time lets the backward scan below find the
                    // newest incoming message first.
                    Collections.sort(msgs, GetMessagesHandler::compareByCreatedAt);

                    if (!msgs.isEmpty()) {
                        // Newest incoming message in the batch
                        Message lastMsg = null;
                        // Walks from the newest end and stops at the first RECEIVE message; if the
                        // batch holds only the user's own messages, lastMsg stays null.
                        for (int i = msgs.size() - 1; i >= 0; i--) {
                            if (msgs.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                lastMsg = msgs.get(i);
                                break;
                            }
                        }
                        // Reports only messages newer than what the user has already reported.
                        // With lastMsgSeqReceived 20, a newest incoming seq of 25 is reported and
                        // a seq of 20 is not.
                        if (lastMsg != null && lastMsg.getSequence() > lastMsgSeqReceived) {
                            RequestSender.reportChatMessage(client, requestId, lastMsg, 1);
                        }
                    }

                    // Saving runs on the database executor, so the callback may see
                    // the messages before they are stored.
                    client.getDatabaseExecutor().execute(() -> saveMessages(msgs, db));
                }
                // The callback runs on this executor thread with the sorted list, possibly before
                // saveMessages has stored it.
                if (callback != null) {
                    callback.onSuccess(msgs);
                }
            } else {
                if (callback != null) {
                    callback.onError(new MilatroError(r, "Failed to load messages"));
                }
            }
        } catch (JSONException ex) {
            // JSON failures anywhere above, including a missing convId or a malformed entry, end
            // here after logging.
            Logger.getLogger(GetMessagesHandler.class.getName()).log(Level.SEVERE, null, ex);
            // requestId is read again with the non-required getter, since the failure may have
            // happened before it was first read.
            CallbackListener<List<Message>> callback = CallbackRegistry.callbackListeners.get(pkt.getInt("requestId"));
            if (callback != null) {
                // A fixed code of -1 separates parse failures from server error codes.
                callback.onError(new MilatroError(-1, "Failed to load messages"));
            }
        }
    }

    // Orders by creation time, using the message's own timestamp field when the creation time is unset
    public static int compareByCreatedAt(Message first, Message second) {
        long createdAt1 = first.getCreatedAt();
        if (createdAt1 == 0) {
            createdAt1 = first.localTimestamp;
        }
        long createdAt2 = second.getCreatedAt();
        if (createdAt2 == 0) {
            createdAt2 = second.localTimestamp;
        }
        // Long.compare avoids the overflow a subtraction could cause. Example: an unset creation
        // time with localTimestamp 1500 sorts before a message created at 2000.
        return Long.compare(createdAt1, createdAt2);
    }

    /**
     * Decides update or insert per message with one lookup each; it runs on the database executor,
     * so it must not depend on the callback having finished.
     */
    public static void saveMessages(final List<Message> msgs, final ConversationDatabase db) {
        if (!MediaUtils.isEmpty(msgs)) {
            for (int i = 0; i < msgs.size(); i++) {
                Message msg = msgs.get(i);
                // The lookup also uses the conversation id, but the update below matches only
                // message_id and user_id.
                if (db.getMessage(msg.getConversationId(), msg.getId(), msg.getClientId()) != null) {
                    ContentValues values = ConversationDatabase.messageToValues(msg);
                    String id = msg.getId();
                    String clientId = msg.getClientId();
                    db.writableDatabase.update(
                            "messages", values, "message_id = ? AND user_id = ?",
                            new String[]{id, clientId});
                } else {
                    // Messages not found by the lookup are stored as new rows.
                    db.insertMessage(msg);
                }
            }
        }
    }
}
