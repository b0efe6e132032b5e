/*
 * Turns the reply to a message-load request into Message objects, stores them and hands them to
 * the callback registered under the reply's requestId. Work runs on the client executor. On a zero
 * result code it reads sequence marks for the conversation from the database and parses each JSON
 * entry into a new or already stored Message, giving it send or receive state from those marks. It
 * then sorts the list by time and may report the newest received message. The save is queued on
 * the database executor while the callback gets the same list right away, so the callback can run
 * before the save finishes.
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

public final class MessageLoadHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Runs on the client's executor; the database write later moves to the database
        // executor.
        client.getExecutor().execute(() -> loadMessages(packet, client));
    }

    /**
     * Public and static, so it can also be called directly; everything except the save runs on the
     * calling thread.
     */
    public static void loadMessages(Packet packet, MilatroClient client) {
        packet.parseData();

        try {
            // r is the result code: 0 means success, and any other value is passed to the
            // listener's onError as the error code.
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // Looked up once before branching so both the success and failure paths use it; null
            // means no callback is registered, and the entry is not removed here.
            CallbackListener listener = CallbackRegistry.callbackListeners.get(requestId);
            if (r == 0) {
                JSONArray msgs = (JSONArray) packet.getValue("msgs");
                List<Message> messages = new ArrayList<>();
                // When isEmpty reports the array empty, nothing is parsed or saved and a
                // registered listener still receives an empty list.
                if (!MediaUtils.isEmpty(msgs)) {

                    ConversationDatabase database = ConversationDatabase.getInstance(client.context);

                    // convId is required only once there are messages; if it is missing, the
                    // JSONException goes to the catch block and the listener gets error -1.
                    String conversationId = packet.getRequiredString("convId");
                    Conversation conversation = database.getConversation(conversationId, client.getUserId());

                    // These zero defaults stay in place for a conversation not yet stored; then an
                    // own message with sequence 5 stays SENT and a received one stays DELIVERED.
                    long deliveredSeq = 0;
                    long readSeq = 0;
                    long lastMessageReceivedSeq = 0;
                    long lastSeenSeq = 0;

                    if (conversation != null) {
                        // Both marks come from the other participants' rows; below, an own message
                        // becomes DELIVERED or READ when its sequence is at or below them.
                        deliveredSeq = database.getOtherMaxReceivedSeq(conversationId, client.getUserId());
                        readSeq = database.getOtherMaxSeenSeq(conversationId, client.getUserId());

                        String userId = client.getUserId();

                        // Reads only the current user's row; descending order makes moveToFirst
                        // pick the largest value if several rows match.
                        String sql = "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC";
                        Cursor cursor = database.readableDatabase.rawQuery(sql, new String[]{conversationId, userId});
                        // With no row, lastMessageReceivedSeq stays 0. The cursor is closed on
                        // both branches, so it never outlives this block.
                        if (cursor.moveToFirst()) {
                            lastMessageReceivedSeq = cursor.getLong(0);
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        } else {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }

                        // The current user's own seen mark; received messages at or below it are
                        // marked READ.
                        lastSeenSeq = database.getMaxSeenSeq(conversationId, client.getUserId());
                    }

                    for (int i = 0; i < msgs.length(); ++i) {
                        // getJSONObject throws when an element is not an object, which fails the
                        // whole load; the opt calls below fall back to "" or 0 for missing fields.
                        JSONObject jsonObject = msgs.getJSONObject(i);
                        String localMessageId = jsonObject.optString("localDbId");
                        String id = jsonObject.optString("id");
                        long createdAt = jsonObject.optLong("created");
                        String sender = jsonObject.optString("user");
                        long sequence = jsonObject.optLong("seq");

                        // Fields that a message type does not use keep these empty or zero values,
                        // so every Message gets every setter called below.
                        String text = "";
                        double latitude = 0;
                        double longitude = 0;
                        String contact = "";
                        String fileUrl = "";
                        int duration = 0;
                        String thumbnailUrl = "";
                        float imageRatio = 0;
                        String fileName = "";
                        long filesize = 0;
                        String stickerCategory = "";
                        String stickerName = "";
                        String fileId = "";

                        // An entry without a content object is skipped entirely and never reaches
                        // the list, the report or the save.
                        JSONObject content = jsonObject.optJSONObject("content");
                        if (content != null) {
                            // The "content" key is preferred; "text" is used only when "content"
                            // is missing or empty.
                            text = content.optString("content");
                            if (MediaUtils.isEmpty(text)) {
                                text = content.optString("text");
                            }

                            Message.Type type = Message.Type.getType(jsonObject.optInt("type"));
                            // The switch has no default, so any other type keeps only its text and
                            // the zero defaults.
                            switch (type) {
                                case PHOTO: {
                                    JSONObject photoInfo = content.optJSONObject("photo");
                                    if (photoInfo != null) {
                                        fileUrl = photoInfo.optString("filePath");
                                        // Ratio defaults to 0.0 when absent, matching the initial
                                        // imageRatio.
                                        imageRatio = (float) photoInfo.optDouble("ratio", 0.0);
                                        thumbnailUrl = photoInfo.optString("thumbnail");
                                        fileId = photoInfo.optString("file_id");
                                    }
                                    break;
                                }
                                case STICKER: {
                                    JSONObject stickerInfo = content.optJSONObject("sticker");
                                    if (stickerInfo != null) {
                                        stickerCategory = stickerInfo.optString("category");
                                        stickerName = stickerInfo.optString("name");
                                    }
                                    break;
                                }
                                case AUDIO: {
                                    JSONObject audioInfo = content.optJSONObject("audio");
                                    if (audioInfo != null) {
                                        fileUrl = audioInfo.optString("filePath");
                                        duration = audioInfo.optInt("duration");
                                        fileId = audioInfo.optString("file_id");
                                        fileName = audioInfo.optString("filename");
                                    }
                                    break;
                                }
                                case VIDEO: {
                                    JSONObject videoInfo = content.optJSONObject("video");
                                    if (videoInfo != null) {
                                        imageRatio = (float) videoInfo.optDouble("ratio", 0.0);
                                        fileUrl = videoInfo.optString("filePath");
                                        duration = videoInfo.optInt("duration");
                                        thumbnailUrl = videoInfo.optString("thumbnail");
                                        fileId = videoInfo.optString("file_id");
                                        fileName = videoInfo.optString("filename");
                                    }
                                    break;
                                }
                                case FILE: {
                                    JSONObject fileInfo = content.optJSONObject("file");
                                    if (fileInfo != null) {
                                        fileUrl = fileInfo.optString("filePath");
                                        fileName = fileInfo.optString("filename");
                                        filesize = fileInfo.optLong("length");
                                        fileId = fileInfo.optString("file_id");
                                    }
                                    break;
                                }
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case RATING:
                                case NOTIFICATION: {
                                    // These types store the whole content object as JSON text,
                                    // replacing any text read above.
                                    text = content.toString();
                                    break;
                                }
                                case LOCATION: {
                                    JSONObject locationInfo = content.optJSONObject("location");
                                    if (locationInfo != null) {
                                        // org.json's optDouble without a fallback returns NaN for
                                        // a missing key, so a location entry missing lat gets NaN
                                        // rather than 0.
                                        latitude = locationInfo.optDouble("lat");
                                        longitude = locationInfo.optDouble("lon");
                                    }
                                    break;
                                    }
                                case CONTACT: {
                                    JSONObject contactInfo = content.optJSONObject("contact");
                                    if (contactInfo != null) {
                                        contact = contactInfo.optString("vcard");
                                    }
                                    break;
                                    }
                            }

                            // The message entry's deletedStatus wins; without one, the reply's
                            // value (0 when absent) counts.
                            boolean isDeletedForAll = jsonObject.optInt("deletedStatus", packet.getInt("deletedStatus")) != 0;

                            // A stored message is reused so any field not set below keeps its
                            // stored value; otherwise a fresh Message is filled.
                            Message message = database.getMessage(conversationId, id, client.getUserId());
                            if (message == null) {
                                message = new Message();
                            }
                            message.conversationId = conversationId;
                            message.localId = localMessageId;
                            message.id = id;
                            // A missing "created" gives 0, which makes compareByCreatedAt fall
                            // back to localTimestamp.
                            message.setCreatedAt(createdAt);

                            User user = new User(sender);
                            JSONObject senderInfo = jsonObject.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    user.setName(senderInfo.getString("display_name"));
                                }
                                if (senderInfo.has("avatar_url")) {
                                    user.setAvatarUrl(senderInfo.optString("avatar_url"));
                                }
                            }
                            // A new User is built on every load, so display name and avatar come
                            // only from this entry's senderInfo.
                            message.sender = user;

                            message.sequence = sequence;
                            message.text = text;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(filesize);
                            message.fileId = fileId;
                            // clientId is the current user's id; saveMessages uses it with the
                            // message id to find and update the stored row.
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);

                            // optString returned "" rather than null for a missing user, so equals
                            // cannot throw here.
                            if (sender.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                // State only moves upward: with deliveredSeq 8 and readSeq 6,
                                // sequence 7 ends DELIVERED, sequence 5 ends READ and sequence 9
                                // stays SENT.
                                if (sequence <= deliveredSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (sequence <= readSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                // A received message is at least DELIVERED, since it has reached
                                // this device.
                                message.setState(Message.State.DELIVERED);
                                if (sequence <= lastSeenSeq) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            // Custom metadata is set only when present, so a reused stored message
                            // keeps its earlier custom data otherwise.
                            JSONObject metadata = content.optJSONObject("metadata");
                            if (metadata != null) {
                                message.setCustomData(metadata);
                            }

                            message.deleted = isDeletedForAll;

                            messages.add(message);
                        }
                    }

                    // Sorts oldest first, so the loop below can find the newest received message
                    // by walking from the end.
                    Collections.sort(messages, MessageLoadHandler::compareByCreatedAt);

                    if (!messages.isEmpty()) {
                        // Find the newest received message and report it when it is newer than the stored one
                        Message message = null;
                        // Stops at the first RECEIVE found from the end, which is the newest
                        // received message after sorting.
                        for (int i = messages.size() - 1; i >= 0; --i) {
                            if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                message = messages.get(i);
                                break;
                            }
                        }

                        // Reports only progress past the stored mark: with a stored mark of 10, a
                        // newest received sequence of 12 is reported and 10 is not; for an unknown
                        // conversation any positive sequence is reported.
                        if (message != null && message.getSequence() > lastMessageReceivedSeq) {
                            RequestSender.reportChatMessage(client, requestId, message, 1);
                        }
                    }

                    // The same list is handed to the database executor and to the listener below,
                    // so both see the same Message objects.
                    client.getDatabaseExecutor().execute(() -> saveMessages(messages, database));
                }

                // Called here without waiting for the queued save.
                if (listener != null) {
                    listener.onSuccess(messages);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load messages"));
                }
            }

        } catch (JSONException e) {
            // The exception is logged before the listener is told, so a missing callback still
            // leaves a trace.
            Logger.getLogger(MessageLoadHandler.class.getName()).log(Level.SEVERE, null, e);
            // The earlier listener variable is scoped to the try block, so the callback is looked
            // up again by requestId.
            CallbackListener listener = CallbackRegistry.callbackListeners.get(packet.getInt("requestId"));
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to load messages"));
            }
        }
    }

    /**
     * Upserts each message in order, one database lookup per message, keyed by conversation,
     * message id and client id.
     */
    public static void saveMessages(List<Message> messages, ConversationDatabase database) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);

            Message existingMessage = database.getMessage(message.getConversationId(), message.getId(), message.getClientId());
            if (existingMessage != null) {
                // Updating writes all columns from messageToValues, replacing the stored row's
                // values.
                ContentValues values = ConversationDatabase.messageToValues(message);
                String id = message.getId();
                String clientId = message.getClientId();
                // The update matches rows by message id and user id only.
                database.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?", new String[]{id, clientId});
            } else {
                // No stored row was found, so the message is added as a new row.
                database.insertMessage(message);
            }
        }
    }

    /**
     * Falls back to localTimestamp when createdAt is 0. Equal times compare as equal.
     */
    public static int compareByCreatedAt(Message first, Message second) {
        // A message with createdAt 0 and localTimestamp 1500 sorts after one with createdAt 1200,
        // because 1500 is compared with 1200.
        long time1 = first.getCreatedAt() == 0 ? first.localTimestamp : first.getCreatedAt();
        long time2 = second.getCreatedAt() == 0 ? second.localTimestamp : second.getCreatedAt();
        // Long.compare avoids the overflow that subtracting two large timestamps could cause.
        return Long.compare(time1, time2);
    }
}
