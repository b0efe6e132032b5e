/*
 * Converts a conversation-list reply into Conversation objects and passes them to the
 * CallbackListener registered under requestId. Each Conversation carries its participants and a
 * rebuilt last Message. handle queues processConversations on the client executor. There every
 * listConvs entry is parsed, the list is sorted by newest update, and a database-executor task
 * saves each conversation. onSuccess is called without waiting for those saves. The last message's
 * delivery state is derived by comparing participants' seen and received sequences against the
 * current user's id.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatStatus;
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

public final class XChatConversationListHandler extends RequestHandler {

    public static void processConversations(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            CallbackListener<List<Conversation>> listener = CallbackRegistry.callbackListeners.get(requestId);
            // This list stays empty when listConvs is empty, and is then still reported through
            // onSuccess.
            List<Conversation> convs = new ArrayList<>();
            if (r == 0) {
                // db is taken before the loop because the database-executor task below captures
                // it.
                ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                JSONArray listConvs = packet.getJsonArray("listConvs");
                if (!MediaUtils.isEmpty(listConvs)) {
                    for (int i = 0; i < listConvs.length(); i++) {
                        JSONObject conv = listConvs.getJSONObject(i);

                        String convId = conv.optString("convId");
                        String localDbId = conv.optString("localDbId");
                        int totalUnread = conv.optInt("unread");
                        long updatedAt = conv.optLong("lastUpdate");
                        long createdAt = conv.optLong("created");
                        String creator = conv.optString("creator");
                        boolean group = conv.optBoolean("isGroup");
                        // Non-group conversations are always distinct. A group is distinct unless
                        // isDistinct is explicitly false. For example, isGroup true with no
                        // isDistinct gives true, and isGroup true with isDistinct false gives
                        // false.
                        boolean distinct = !group || conv.optBoolean("isDistinct", true);
                        String lastMsgSender = conv.optString("lastMsgSender");
                        String lastSenderName = "";
                        String lastSenderAvatar = "";
                        JSONObject lastMsgSenderInfo = conv.optJSONObject("lastMsgSenderInfo");
                        if (lastMsgSenderInfo != null) {
                            // The info object's user id is used only when lastMsgSender is empty.
                            // Its name and avatar are taken as given and later filled from
                            // participants only if they are empty.
                            lastMsgSender = MediaUtils.isEmpty(lastMsgSender) ? lastMsgSenderInfo.optString("user") : lastMsgSender;
                            lastSenderName = lastMsgSenderInfo.optString("display_name");
                            lastSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                        }
                        String name = conv.optString("convName");
                        JSONArray participantsArr = conv.optJSONArray("participants");
                        long lastMsgSequence = conv.optLong("convLastSeq");
                        long lastMsgSeqReceived = conv.optLong("lastMsgSeqReceived");
                        String pinnedMsgId = conv.optString("pinMsgId", "");
                        ChannelType channelType = ChannelType.getType(conv.optInt("channelType"));
                        boolean hasEnded = conv.optBoolean("ended");
                        // The state starts as LEFT and becomes DEFAULT only if the current user
                        // appears in participants.
                        Conversation.State myState = Conversation.State.LEFT;
                        String oaId = conv.optString("oaId");
                        String customData = conv.optString("customData");
                        long lastTimeNewMsg = conv.optLong("lastTimeNewMsg");
                        // The conversation-level lastMsgType decides which payload object the
                        // switch below reads from lastMsg.
                        Message.Type msgType = Message.Type.getType(conv.optInt("lastMsgType"));
                        String lastMsgId = conv.optString("lastMsgId");
                        // SENT is the fallback. The sequence checks below can only raise it to
                        // DELIVERED or READ.
                        Message.State lastMsgState = Message.State.SENT;
                        String lastMsgText = "";
                        JSONObject lastMsgJson = conv.optJSONObject("lastMsg");
                        Message lastMessage = null;
                        ChatStatus chatStatus = ChatStatus.getStatus(conv.optInt("chatStatus"));

                        Conversation conversation = new Conversation();
                        conversation.conversationId = convId;
                        conversation.localId = localDbId;
                        conversation.totalUnread = totalUnread;
                        conversation.updateAt = updatedAt;
                        conversation.group = group;
                        conversation.distinct = distinct;
                        conversation.setName(name);
                        conversation.lastSequence = lastMsgSequence;
                        // Overwritten later from the current user's own participant entry, if one
                        // exists.
                        conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        conversation.pinnedMsgId = pinnedMsgId;
                        conversation.conversationChannel = channelType;
                        conversation.ended = hasEnded;
                        conversation.oaId = oaId;
                        conversation.customData = customData;
                        conversation.creator = creator;
                        conversation.createAt = createdAt;
                        conversation.chatStatus = chatStatus;
                        conversation.clientId = client.getUserId();

                        List<User> participants = new ArrayList<>();
                        // The maxima start at 0, so entries whose sequences are 0 or less never
                        // move them.
                        long othersMaxSeqSeen = 0, othersMaxSeqReceived = 0, ownMaxSeqSeen = 0;
                        if (!MediaUtils.isEmpty(participantsArr)) {
                            for (int j = 0; j < participantsArr.length(); j++) {
                                JSONObject participantObj = participantsArr.getJSONObject(j);
                                String userId = participantObj.optString("user");
                                String displayName = participantObj.optString("displayName", "");
                                String avatarUrl = participantObj.optString("avatarUrl", "");
                                String role = participantObj.optString("role");
                                long lastMsgSeqSeen = participantObj.optLong("lastMsgSeqSeen");
                                long userLastMsgSeqReceived = participantObj.optLong("lastMsgSeqReceived");
                                User participant = new User(userId);
                                participant.setName(displayName);
                                participant.setAvatarUrl(avatarUrl);
                                participant.setRole(User.Role.getRole(role));
                                participant.setLastMsgSeqReceived(userLastMsgSeqReceived);
                                participant.setLastMsgSeqSeen(lastMsgSeqSeen);
                                participants.add(participant);
                                // Participant name and avatar fill in only what lastMsgSenderInfo
                                // left empty.
                                if (userId.equals(lastMsgSender)) {
                                    lastSenderName = MediaUtils.isEmpty(lastSenderName) ? displayName : lastSenderName;
                                    lastSenderAvatar = MediaUtils.isEmpty(lastSenderAvatar) ? avatarUrl : lastSenderAvatar;
                                }
                                // The current user's own entry supplies the conversation's seen
                                // and received sequences, replacing the top-level
                                // lastMsgSeqReceived.
                                if (userId.equals(client.getUserId())) {
                                    myState = Conversation.State.DEFAULT;
                                    conversation.lastMsgSeqSeen = lastMsgSeqSeen;
                                    conversation.lastMsgSeqReceived = userLastMsgSeqReceived;
                                }
                                // Received and seen maxima are tracked only for other
                                // participants. Only the seen maximum is tracked for the current
                                // user.
                                if (!userId.equals(client.getUserId())) {
                                    // These keep the highest sequences among the other
                                    // participants.
                                    if (userLastMsgSeqReceived > othersMaxSeqReceived) {
                                        othersMaxSeqReceived = userLastMsgSeqReceived;
                                    }
                                    if (lastMsgSeqSeen > othersMaxSeqSeen) {
                                        othersMaxSeqSeen = lastMsgSeqSeen;
                                    }
                                } else {
                                    if (lastMsgSeqSeen > ownMaxSeqSeen) {
                                        ownMaxSeqSeen = lastMsgSeqSeen;
                                    }
                                }
                            }
                        }
                        // A message from someone else is at least DELIVERED, and becomes READ once
                        // the current user's seen sequence reaches it. For example,
                        // lastMsgSequence 10 with ownMaxSeqSeen 10 gives READ, while 9 gives
                        // DELIVERED. An empty lastMsgSender also takes this branch.
                        if (!lastMsgSender.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            if (lastMsgSequence <= ownMaxSeqSeen) {
                                lastMsgState = Message.State.READ;
                            }
                        } else {
                            // For the user's own message, DELIVERED is checked before READ so READ
                            // wins when both hold. For example, seq 10, othersMaxSeqReceived 12
                            // and othersMaxSeqSeen 8 gives DELIVERED, and raising othersMaxSeqSeen
                            // to 10 gives READ.
                            if (lastMsgSequence <= othersMaxSeqReceived) {
                                lastMsgState = Message.State.DELIVERED;
                            }
                            if (lastMsgSequence <= othersMaxSeqSeen) {
                                lastMsgState = Message.State.READ;
                            }
                        }
                        conversation.participants = participants;
                        conversation.state = myState;
                        // The sender is built for every conversation, but it is attached only when
                        // a lastMsg object exists.
                        User sender = new User(lastMsgSender);
                        sender.setName(lastSenderName);
                        sender.setAvatarUrl(lastSenderAvatar);
                        // Without a lastMsg object, lastMessage stays null and the conversation
                        // text stays "".
                        if (lastMsgJson != null) {
                            // Prefers "content" and falls back to "text" only when content is
                            // empty or missing.
                            lastMsgText = MediaUtils.isEmpty(lastMsgJson.optString("content", "")) ? lastMsgJson.optString("text") : lastMsgJson.optString("content", "");
                            double latitude = 0, longitude = 0;
                            String fileUrl = "", fileName = "";
                            long fileSize = 0;
                            String fileId = "";
                            String thumbnailUrl = "";
                            int duration = 0;
                            float imageRatio = 0f;
                            String stickerName = "", stickerCategory = "";
                            String contact = "";
                            // Each case sets only the fields its payload carries. Every other
                            // field keeps the 0 or "" default set above, and those defaults are
                            // still passed to the setters below. Types not listed keep only
                            // lastMsgText.
                            switch (msgType) {
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case RATING:
                                case NOTIFICATION:
                                    // For these types the whole lastMsg JSON replaces the
                                    // content/text value as the message text.
                                    lastMsgText = lastMsgJson.toString();
                                    break;
                                case CONTACT:
                                    JSONObject contactObj = lastMsgJson.optJSONObject("contact");
                                    if (contactObj != null) {
                                        contact = contactObj.optString("vcard");
                                    }
                                    break;
                                case LOCATION:
                                    JSONObject locationObj = lastMsgJson.optJSONObject("location");
                                    if (locationObj != null) {
                                        // org.json optDouble returns NaN for a missing lat or lon,
                                        // while an absent location object leaves both at 0.
                                        latitude = locationObj.optDouble("lat");
                                        longitude = locationObj.optDouble("lon");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject photoObj = lastMsgJson.optJSONObject("photo");
                                    if (photoObj != null) {
                                        // A missing ratio becomes 0.0, the same as the default.
                                        imageRatio = (float) photoObj.optDouble("ratio", 0.0);
                                        fileUrl = photoObj.optString("filePath");
                                        thumbnailUrl = photoObj.optString("thumbnail");
                                        fileId = photoObj.optString("file_id");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject videoObj = lastMsgJson.optJSONObject("video");
                                    if (videoObj != null) {
                                        imageRatio = (float) videoObj.optDouble("ratio", 0.0);
                                        fileUrl = videoObj.optString("filePath");
                                        duration = videoObj.optInt("duration");
                                        thumbnailUrl = videoObj.optString("thumbnail");
                                        fileId = videoObj.optString("file_id");
                                        fileName = videoObj.optString("filename");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audioObj = lastMsgJson.optJSONObject("audio");
                                    if (audioObj != null) {
                                        fileUrl = audioObj.optString("filePath");
                                        duration = audioObj.optInt("duration");
                                        fileId = audioObj.optString("file_id");
                                        fileName = audioObj.optString("filename");
                                    }
                                    break;
                                case FILE:
                                    JSONObject fileObj = lastMsgJson.optJSONObject("file");
                                    if (fileObj != null) {
                                        fileUrl = fileObj.optString("filePath");
                                        fileName = fileObj.optString("filename");
                                        // The file's "length" value becomes the message's file
                                        // size. Only FILE messages set it.
                                        fileSize = fileObj.optLong("length");
                                        fileId = fileObj.optString("file_id");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject stickerObj = lastMsgJson.optJSONObject("sticker");
                                    if (stickerObj != null) {
                                        stickerCategory = stickerObj.optString("category");
                                        stickerName = stickerObj.optString("name");
                                    }
                                    break;
                            }
                            lastMessage = new Message();
                            lastMessage.conversationId = convId;
                            lastMessage.conversationLocalId = localDbId;
                            lastMessage.id = lastMsgId;
                            // The creation time comes from the conversation's lastTimeNewMsg, and
                            // the sequence comes from convLastSeq, not from lastMsg itself.
                            lastMessage.setCreatedAt(lastTimeNewMsg);
                            lastMessage.sender = sender;
                            lastMessage.sequence = lastMsgSequence;
                            lastMessage.text = lastMsgText;
                            lastMessage.type = msgType;
                            lastMessage.setLatitude(latitude);
                            lastMessage.setLongitude(longitude);
                            lastMessage.setFileUrl(fileUrl);
                            lastMessage.setThumbnailUrl(thumbnailUrl);
                            lastMessage.setDuration(duration);
                            lastMessage.setImageRatio(imageRatio);
                            lastMessage.setContact(contact);
                            lastMessage.setFileName(fileName);
                            lastMessage.setFileLength(fileSize);
                            lastMessage.fileId = fileId;
                            lastMessage.clientId = client.getUserId();
                            lastMessage.setStickerCategory(stickerCategory);
                            lastMessage.setStickerName(stickerName);
                            lastMessage.setState(lastMsgState);
                            // Direction is decided only by whether the sender id matches the
                            // current user's id.
                            if (!lastMsgSender.equals(client.getUserId())) {
                                lastMessage.msgType = Message.MsgType.RECEIVE;
                            } else {
                                lastMessage.msgType = Message.MsgType.SEND;
                            }
                            // Custom data is set only when metadata is a JSON object, so other
                            // value types are ignored.
                            JSONObject customDataJson = lastMsgJson.optJSONObject("metadata");
                            if (customDataJson != null) {
                                lastMessage.setCustomData(customDataJson);
                            }
                        }
                        conversation.lastTimeNewMsg = lastTimeNewMsg;
                        conversation.text = lastMsgText;
                        // Keeps the raw lastMsg JSON as a string, or "" when there is none.
                        conversation.lastMsg = lastMsgJson != null ? lastMsgJson.toString() : "";
                        conversation.lastMessage = lastMessage;
                        convs.add(conversation);
                    }
                    // Newest update first
                    Collections.sort(convs, (conv1, conv2) -> Long.compare(conv2.getUpdateAt(), conv1.getUpdateAt()));
                    // Saves run later on the database executor, one saveConversation per entry in
                    // sorted order, keyed with the current user's id. The listener below may run
                    // before or during these saves.
                    client.getDatabaseExecutor().execute(() -> {
                        if (!MediaUtils.isEmpty(convs)) {
                            for (int k = 0; k < convs.size(); k++) {
                                Conversation entity = convs.get(k);
                                db.saveConversation(client.getUserId(), entity);
                            }
                        }
                    });
                }
                // Success is reported even when listConvs was empty, giving the listener an empty
                // list.
                if (listener != null) {
                    listener.onSuccess(convs);
                }
            } else {
                if (listener != null) {
                    // A nonzero r reaches the listener as an error with that same code.
                    listener.onError(new MilatroError(r, "Failed to load conversations"));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(XChatConversationListHandler.class.getName()).log(Level.SEVERE, null, ex);
            // The listener is looked up again because the try-block variable is out of scope here.
            // The error code is always -1, whatever r was.
            CallbackListener<List<Conversation>> listener = CallbackRegistry.callbackListeners.get(packet.getInt("requestId"));
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to load conversations"));
            }
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Returns at once, and all parsing and callbacks run on the client executor.
        client.getExecutor().execute(() -> processConversations(packet, client));
    }

}
