/*
 * Turns the server's reply carrying a conversation's attachment messages into Message objects,
 * saves them and passes them to the callback registered under the reply's requestId. handle moves
 * the work onto the client executor. handleAttachmentMessagesResponse parses each entry and reuses
 * a stored Message when one exists. It sets the direction and delivery state from the
 * conversation's stored sequence marks, sorts the list with compareByCreatedAt and queues
 * saveMessages on the database executor. The same list object is both queued for saving and passed
 * to onSuccess, so the callback can run before the rows are written.
 */
package unnamed;

import android.content.ContentValues;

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

/**
 * Handles the server's reply to an attachment-messages request. Each JSON message becomes a
 * Message with its delivery state filled in, and the result is stored and handed to the waiting
 * callback.
 */
public final class ChatConversationAttachmentHandler extends RequestHandler {

    public static void handleAttachmentMessagesResponse(Packet signal, MilatroClient client) {
        signal.parseData();
        try {
            // r is the result code: 0 means success, and any other value goes to onError together
            // with the reply's message text.
            int r = signal.getRequiredInt("r");
            Integer requestId = signal.getRequiredInt("requestId");
            // The listener is looked up before the result is checked so both branches can use it;
            // with no listener, a success still stores the messages but no one is notified.
            CallbackListener listener = CallbackRegistry.callbackListeners.get(requestId);
            if (r == 0) {

                JSONArray msgs = (JSONArray) signal.getValue("msgs");
                List<Message> messageList = new ArrayList<>();

                // An empty msgs array skips the store entirely: convId is not read, nothing is
                // saved, and onSuccess receives an empty list.
                if (!MediaUtils.isEmpty(msgs)) {

                    ConversationDatabase conversationStore = ConversationDatabase.getInstance(client.context);
                    String conversationId = signal.getRequiredString("convId");

                    Conversation conversation = conversationStore.getConversation(conversationId, client.getUserId());
                    // The three marks stay 0 when the conversation is not stored locally. Delivery
                    // state compares seq with them, so an entry whose seq is missing (optLong
                    // gives 0) then still counts as read, while any positive seq stays SENT or
                    // DELIVERED.
                    long maxReceivedSeq = 0;
                    long maxSeenSeq = 0;
                    long maxAllSeenSeq = 0;
                    if (conversation != null) {
                        // getOtherMaxReceivedSeq and getOtherMaxSeenSeq are used only for messages
                        // this user sent; getMaxSeenSeq is used only for messages from others.
                        maxReceivedSeq = conversationStore.getOtherMaxReceivedSeq(conversationId, client.getUserId());
                        maxSeenSeq = conversationStore.getOtherMaxSeenSeq(conversationId, client.getUserId());
                        maxAllSeenSeq = conversationStore.getMaxSeenSeq(conversationId, client.getUserId());
                    }

                    for (int i = 0; i < msgs.length(); i++) {
                        // getJSONObject throws JSONException if an entry is not an object, which
                        // ends the whole loop in the catch block: nothing is stored and no
                        // callback runs.
                        JSONObject msgJson = msgs.getJSONObject(i);
                        String localDbId = msgJson.optString("localDbId");
                        String msgId = msgJson.optString("id");
                        long created = msgJson.optLong("created");
                        String senderId = msgJson.optString("user");
                        long seq = msgJson.optLong("seq");
                        // These defaults are what the Message receives for any field the type
                        // branch below does not set.
                        double latitude = 0;
                        double longitude = 0;
                        String fileUrl = "";
                        String filename = "";
                        long length = 0;
                        String stickerName = "";
                        String thumbnailUrl = "";
                        String contact = "";
                        String fileId = "";
                        int duration = 0;
                        float imageRatio = 0;
                        String msgText = "";
                        String stickerCategory = "";

                        // Entries without a content object are skipped altogether and never reach
                        // messageList.
                        JSONObject content = msgJson.optJSONObject("content");
                        if (content != null) {
                            String text = content.optString("content");
                            // Text comes from content.content, falling back to content.text when
                            // the first is empty.
                            if (MediaUtils.isEmpty(text)) {
                                text = content.optString("text");
                            }
                            msgText = text;

                            // The type is read from the entry itself, not from content. Only
                            // PHOTO, VIDEO, AUDIO and FILE read a nested object; every other type
                            // keeps the defaults above.
                            Message.Type type = Message.Type.getType(msgJson.optInt("type"));
                            switch (type) {
                                case PHOTO:
                                    JSONObject photoObj = content.optJSONObject("photo");
                                    if (photoObj != null) {
                                        // A missing ratio gives 0, because optDouble is given 0 as
                                        // its fallback.
                                        imageRatio = (float) photoObj.optDouble("ratio", 0);
                                        fileUrl = photoObj.optString("filePath");
                                        thumbnailUrl = photoObj.optString("thumbnail");
                                        fileId = photoObj.optString("file_id");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject videoObj = content.optJSONObject("video");
                                    if (videoObj != null) {
                                        imageRatio = (float) videoObj.optDouble("ratio", 0);
                                        fileUrl = videoObj.optString("filePath");
                                        duration = videoObj.optInt("duration");
                                        thumbnailUrl = videoObj.optString("thumbnail");
                                        fileId = videoObj.optString("file_id");
                                        filename = videoObj.optString("filename");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audioObj = content.optJSONObject("audio");
                                    if (audioObj != null) {
                                        fileUrl = audioObj.optString("filePath");
                                        duration = audioObj.optInt("duration");
                                        fileId = audioObj.optString("file_id");
                                        filename = audioObj.optString("filename");
                                    }
                                    break;
                                case FILE:
                                    JSONObject fileObj = content.optJSONObject("file");
                                    if (fileObj != null) {
                                        fileUrl = fileObj.optString("filePath");
                                        filename = fileObj.optString("filename");
                                        // length is filled only for FILE; every other type stores
                                        // 0.
                                        length = fileObj.optLong("length");
                                        fileId = fileObj.optString("file_id");
                                    }
                                    break;
                            }
                            // The message entry's deletedStatus wins over the reply's.
                            boolean isDeleted = msgJson.optInt("deletedStatus", signal.getInt("deletedStatus")) != 0;
                            // Reusing the stored Message keeps any field this handler does not
                            // assign, such as the localTimestamp that compareByCreatedAt falls
                            // back on.
                            Message message = conversationStore.getMessage(conversationId, msgId, client.getUserId());
                            if (message == null) {
                                message = new Message();
                            }
                            message.conversationId = conversationId;
                            message.conversationLocalId = localDbId;
                            message.id = msgId;
                            message.setCreatedAt(created);
                            // A fresh User is built from the sender id. Name and avatar are set
                            // only when senderInfo holds those keys, so absent keys leave the
                            // User's defaults.
                            User user = new User(senderId);
                            JSONObject senderInfo = msgJson.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    user.setName(senderInfo.optString("display_name"));
                                }
                                if (senderInfo.has("avatar_url")) {
                                    user.setAvatarUrl(senderInfo.optString("avatar_url"));
                                }
                            }
                            message.sender = user;
                            message.sequence = seq;
                            message.text = msgText;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(filename);
                            message.setFileLength(length);
                            message.fileId = fileId;
                            // clientId ties the row to the local user; saveMessages uses it with
                            // the message id to find the row to update.
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);

                            // Later states overwrite earlier ones. Take an own message with seq 7:
                            // with maxReceivedSeq 8 and maxSeenSeq 5 it ends DELIVERED, and with
                            // maxSeenSeq 7 it ends READ. An incoming message with seq 7 and
                            // maxAllSeenSeq 6 stays DELIVERED.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (seq <= maxReceivedSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (seq <= maxSeenSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                if (seq <= maxAllSeenSeq) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            // metadata is copied only when present, so a reused Message otherwise
                            // keeps its stored custom data.
                            JSONObject metadata = content.optJSONObject("metadata");
                            if (metadata != null) {
                                message.setCustomData(metadata);
                            }

                            message.deleted = isDeleted;
                            messageList.add(message);
                        }
                    }
                    // Sorting happens before the save task is queued, so rows are written in
                    // creation order and the callback receives them oldest first.
                    Collections.sort(messageList, ChatConversationAttachmentHandler::compareByCreatedAt);
                    // Writing happens later on the database executor; this thread goes on to
                    // notify the listener without waiting.
                    client.getDatabaseExecutor().execute(() -> saveMessages(messageList, conversationStore));
                }
                if (listener != null) {
                    listener.onSuccess(messageList);
                }
            } else {
                if (listener != null) {
                    // If the reply has no message field, the resulting exception is logged and
                    // onError is not called.
                    listener.onError(new MilatroError(r, signal.getRequiredString("message")));
                }
            }
        } catch (JSONException e) {
            // Parsing failures are only logged; the waiting listener is not notified.
            Logger.getLogger(ChatConversationAttachmentHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Upserts each message. When a row with the same conversation, message and client id exists,
     * the row matched by message_id and user_id is overwritten with messageToValues; otherwise
     * insertMessage adds it. handleAttachmentMessagesResponse calls it on the database executor.
     */
    public static void saveMessages(List<Message> messageList, ConversationDatabase conversationStore) {
        if (!MediaUtils.isEmpty(messageList)) {
            for (int i = 0; i < messageList.size(); i++) {
                Message msg = messageList.get(i);
                Message oldMsg = conversationStore.getMessage(msg.getConversationId(), msg.getId(), msg.getClientId());
                if (oldMsg != null) {
                    ContentValues values = ConversationDatabase.messageToValues(msg);
                    conversationStore.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?", new String[]{msg.getId(), msg.getClientId()});
                } else {
                    conversationStore.insertMessage(msg);
                }
            }
        }
    }

    /**
     * Orders by creation time, ascending. When createdAt is 0 it uses localTimestamp instead; for
     * example, createdAt 0 with localTimestamp 500 sorts before createdAt 900. Equal times compare as
     * equal.
     */
    public static int compareByCreatedAt(Message first, Message second) {
        long createdAt1 = first.getCreatedAt();
        if (createdAt1 == 0) {
            createdAt1 = first.localTimestamp;
        }
        long createdAt2 = second.getCreatedAt();
        if (createdAt2 == 0) {
            createdAt2 = second.localTimestamp;
        }
        return Long.compare(createdAt1, createdAt2);
    }

    @Override
    public final void handle(Packet signal, MilatroClient client) {
        // Parsing and lookups run on the client executor, off the caller's thread.
        client.getExecutor().execute(() -> handleAttachmentMessagesResponse(signal, client));
    }
}
