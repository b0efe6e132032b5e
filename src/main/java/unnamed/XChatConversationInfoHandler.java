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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to a conversation-list request: turns each entry of "listConvs" into a
 * Conversation, hands the list to the caller's callback and saves it in the local database.
 */
public final class XChatConversationInfoHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Parsing runs on the client's executor, so JSON work and database setup
        // stay off the thread that delivered the packet.
        client.getExecutor().execute(() -> parseConversations(packet, client));
    }

    /**
     * A non-zero "r" is reported through onError with that code; only r == 0 builds conversations.
     * A missing "r" or "requestId" throws JSONException, which is logged, and then no callback is
     * called at all.
     */
    public static void parseConversations(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            // The callback may be absent for this requestId; every use below checks it for null.
            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);
            if (r == 0) {
                // OK
                final ConversationDatabase database = ConversationDatabase.getInstance(client.context);

                final JSONArray jsonArray = packet.getJsonArray("listConvs");
                final List<Conversation> conversations = new ArrayList<>();
                // An empty or missing "listConvs" still reaches onSuccess, with an empty list, and
                // nothing is saved.
                if (MediaUtils.isEmpty(jsonArray)) {
                    // Do nothing
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String convId = json.optString("convId");
                        String localDbId = json.optString("localDbId");
                        int unreadCount = json.optInt("unread");
                        long updateAt = json.optLong("lastUpdate");
                        long createdAt = json.optLong("created");
                        String creator = json.optString("creator");
                        boolean group = json.optBoolean("isGroup");
                        // One-to-one conversations are always distinct; only group conversations
                        // read "isDistinct", and it defaults to true when the field is absent.
                        boolean distinct = group ? json.optBoolean("isDistinct", true) : true;
                        String lastMsgSender = json.optString("lastMsgSender");
                        JSONObject lastMsgSenderInfo = json.optJSONObject("lastMsgSenderInfo");
                        String senderDisplayName = "";
                        String senderAvatarUrl = "";
                        if (lastMsgSenderInfo != null) {
                            // The top-level "lastMsgSender" wins. The "user" inside
                            // lastMsgSenderInfo is used only when that field is empty.
                            if (MediaUtils.isEmpty(lastMsgSender)) {
                                lastMsgSender = lastMsgSenderInfo.optString("user");
                            }
                            senderDisplayName = lastMsgSenderInfo.optString("display_name");
                            senderAvatarUrl = lastMsgSenderInfo.optString("avatar_url");
                        }
                        String name = json.optString("convName");
                        JSONArray participantsArray = json.optJSONArray("participants");
                        long convLastSeq = json.optLong("convLastSeq");
                        long lastMsgSeqReceived = json.optLong("lastMsgSeqReceived");
                        String pinMsgId = json.optString("pinMsgId", "");
                        ChannelType channelType = ChannelType.getType(json.optInt("channelType"));
                        boolean ended = json.optBoolean("ended");
                        // LEFT is the default; the participant loop switches it to DEFAULT only
                        // when the current user appears among the participants.
                        Conversation.State state = Conversation.State.LEFT;
                        String oaId = json.optString("oaId");
                        String customData = json.optString("customData");
                        long lastTimeNewMsg = json.optLong("lastTimeNewMsg");
                        Message.Type msgType = Message.Type.getType(json.optInt("lastMsgType"));
                        String lastMsgId = json.optString("lastMsgId");
                        Message.State messageState = Message.State.SENT;
                        String lastMsgText = "";
                        JSONObject lastMsgObject = json.optJSONObject("lastMsg");
                        Message lastMessage = null;
                        ChatStatus chatStatus = ChatStatus.getStatus(json.optInt("chatStatus"));

                        // Build Conversation
                        Conversation conversation = new Conversation();
                        // Basic info
                        conversation.conversationId = convId;
                        conversation.localId = localDbId;
                        conversation.totalUnread = unreadCount;
                        conversation.updateAt = updateAt;
                        conversation.group = group;
                        conversation.distinct = distinct;
                        // Info
                        conversation.setName(name);
                        conversation.lastSequence = convLastSeq;
                        conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        conversation.pinnedMsgId = pinMsgId;
                        conversation.conversationChannel = channelType;
                        conversation.ended = ended;
                        conversation.oaId = oaId;
                        conversation.customData = customData;
                        conversation.creator = creator;
                        conversation.createAt = createdAt;
                        conversation.chatStatus = chatStatus;
                        // Data Ids
                        conversation.clientId = client.getUserId();
                        // Create User Conversation info & Participants
                        List<User> participants = new ArrayList<>();
                        long othersMaxSeqReceived = 0;
                        long othersMaxSeqSeen = 0;
                        long ownMaxSeqSeen = 0;
                        if (!MediaUtils.isEmpty(participantsArray)) {
                            for (int j = 0; j < participantsArray.length(); j++) {
                                JSONObject participantJson = participantsArray.getJSONObject(j);
                                String userId = participantJson.optString("user");
                                String displayName = participantJson.optString("displayName", "");
                                String avatarUrl = participantJson.optString("avatarUrl", "");
                                String role = participantJson.optString("role");
                                long seqReceived = participantJson.optLong("lastMsgSeqReceived");
                                long seqSeen = participantJson.optLong("lastMsgSeqSeen");

                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(User.Role.getRole(role));
                                user.setLastMsgSeqReceived(seqReceived);
                                user.setLastMsgSeqSeen(seqSeen);

                                participants.add(user);

                                // Participant data is a fallback. It fills the sender's name or
                                // avatar only where lastMsgSenderInfo left them empty.
                                if (userId.equals(lastMsgSender)) {
                                    if (MediaUtils.isEmpty(senderDisplayName)) {
                                        senderDisplayName = displayName;
                                    }
                                    if (MediaUtils.isEmpty(senderAvatarUrl)) {
                                        senderAvatarUrl = avatarUrl;
                                    }
                                }

                                // For the current user's own entry, conversation.lastMsgSeqSeen
                                // takes that user's seen sequence. conversation.lastMsgSeqReceived
                                // is set again to the conversation-level lastMsgSeqReceived, the
                                // value it already had, not to the participant's own value.
                                if (userId.equals(client.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                    conversation.lastMsgSeqSeen = seqSeen;
                                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                                }

                                // Other participants feed the highest received
                                // (othersMaxSeqReceived) and seen (othersMaxSeqSeen) sequences. The
                                // current user's own entries feed ownMaxSeqSeen. These maxima drive
                                // the last message state below.
                                if (!userId.equals(client.getUserId())) {
                                    if (seqReceived > othersMaxSeqReceived) {
                                        othersMaxSeqReceived = seqReceived;
                                    }
                                    if (seqSeen > othersMaxSeqSeen) {
                                        othersMaxSeqSeen = seqSeen;
                                    }
                                } else {
                                    if (seqSeen > ownMaxSeqSeen) {
                                        ownMaxSeqSeen = seqSeen;
                                    }
                                }
                            }
                        }
                        // Update state of message
                        if (!lastMsgSender.equals(client.getUserId())) {
                            messageState = Message.State.DELIVERED;
                            // With no participants, ownMaxSeqSeen stays 0, so a received message
                            // counts as READ only when convLastSeq is 0 or less.
                            if (convLastSeq <= ownMaxSeqSeen) {
                                messageState = Message.State.READ;
                            }
                        } else {
                            if (convLastSeq <= othersMaxSeqReceived) {
                                messageState = Message.State.DELIVERED;
                            }
                            if (convLastSeq <= othersMaxSeqSeen) {
                                messageState = Message.State.READ;
                            }
                        }
                        conversation.participants = participants;
                        // Conversation info
                        conversation.state = state;
                        // Last Message
                        // Build sender of Last message
                        User sender = new User(lastMsgSender);
                        sender.setName(senderDisplayName);
                        sender.setAvatarUrl(senderAvatarUrl);
                        // Build Last Messages
                        if (lastMsgObject != null) {
                            // Info of Message:
                            String content = "";
                            double latitude = 0;
                            double longitude = 0;
                            float imageRatio = 0;
                            String fileUrl = "";
                            String fileName = "";
                            String thumbnailUrl = "";
                            long fileLength = 0;
                            String contact = "";
                            int duration = 0;
                            String stickerCategory = "";
                            String stickerName = "";
                            JSONObject subObject;
                            String fileId = "";

                            content = lastMsgObject.optString("content", "");
                            // If "content" is empty, "text" is tried instead.
                            if (MediaUtils.isEmpty(content)) {
                                // Neu content rong thi thu lay lan nua
                                content = lastMsgObject.optString("text");
                            }
                            // The type comes from the top-level "lastMsgType", not from lastMsg
                            // itself. Each case reads only its own sub-object, and a missing
                            // sub-object leaves the defaults of zero or empty.
                            switch (msgType) {
                                case LOCATION:
                                    subObject = lastMsgObject.optJSONObject("location");
                                    if (subObject != null) {
                                        latitude = subObject.optDouble("lat");
                                        longitude = subObject.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    subObject = lastMsgObject.optJSONObject("contact");
                                    if (subObject != null) {
                                        contact = subObject.optString("vcard");
                                    }
                                    break;
                                case PHOTO:
                                    subObject = lastMsgObject.optJSONObject("photo");
                                    if (subObject != null) {
                                        imageRatio = (float) subObject.optDouble("ratio", 0);
                                        fileUrl = subObject.optString("filePath");
                                        thumbnailUrl = subObject.optString("thumbnail");
                                        fileId = subObject.optString("file_id");
                                    }
                                    break;
                                case VIDEO:
                                    subObject = lastMsgObject.optJSONObject("video");
                                    if (subObject != null) {
                                        imageRatio = (float) subObject.optDouble("ratio", 0);
                                        fileUrl = subObject.optString("filePath");
                                        duration = subObject.optInt("duration");
                                        thumbnailUrl = subObject.optString("thumbnail");
                                        fileId = subObject.optString("file_id");
                                        fileName = subObject.optString("filename");
                                    }
                                    break;
                                case AUDIO:
                                    subObject = lastMsgObject.optJSONObject("audio");
                                    if (subObject != null) {
                                        fileUrl = subObject.optString("filePath");
                                        duration = subObject.optInt("duration");
                                        fileId = subObject.optString("file_id");
                                        fileName = subObject.optString("filename");
                                    }
                                    break;
                                case FILE:
                                    subObject = lastMsgObject.optJSONObject("file");
                                    if (subObject != null) {
                                        fileUrl = subObject.optString("filePath");
                                        fileName = subObject.optString("filename");
                                        fileLength = subObject.optLong("length");
                                        fileId = subObject.optString("file_id");
                                    }
                                    break;
                                case STICKER:
                                    subObject = lastMsgObject.optJSONObject("sticker");
                                    if (subObject != null) {
                                        stickerCategory = subObject.optString("category");
                                        stickerName = subObject.optString("name");
                                    }
                                    break;
                                // For system-style types, the whole lastMsg JSON becomes the
                                // content, and so also the conversation's preview text.
                                case NOTIFICATION:
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case RATING:
                                    content = lastMsgObject.toString();
                                    break;
                                default:
                                    break;
                            }
                            lastMsgText = content;
                            lastMessage = new Message();
                            lastMessage.conversationId = convId;
                            lastMessage.conversationLocalId = localDbId;
                            lastMessage.id = lastMsgId;
                            lastMessage.setCreatedAt(lastTimeNewMsg);
                            lastMessage.sender = sender;
                            lastMessage.sequence = convLastSeq;
                            lastMessage.text = lastMsgText;
                            lastMessage.type = msgType;
                            lastMessage.setLatitude(latitude);
                            lastMessage.setLongitude(longitude);
                            lastMessage.setFileUrl(fileUrl);
                            lastMessage.fileId = fileId;
                            lastMessage.setThumbnailUrl(thumbnailUrl);
                            lastMessage.setDuration(duration);
                            lastMessage.setImageRatio(imageRatio);
                            lastMessage.setContact(contact);
                            lastMessage.setFileName(fileName);
                            lastMessage.setFileLength(fileLength);
                            lastMessage.clientId = client.getUserId();
                            lastMessage.setStickerCategory(stickerCategory);
                            lastMessage.setStickerName(stickerName);
                            lastMessage.setState(messageState);
                            // The direction follows the same sender comparison used for the state
                            // above.
                            if (!lastMsgSender.equals(client.getUserId())) {
                                lastMessage.msgType = Message.MsgType.RECEIVE;
                            } else {
                                lastMessage.msgType = Message.MsgType.SEND;
                            }

                            JSONObject metaData = lastMsgObject.optJSONObject("metadata");
                            if (metaData != null) {
                                lastMessage.setCustomData(metaData);
                            }
                        }
                        // Conversation
                        // Insert into Conversation Database
                        conversation.lastTimeNewMsg = lastTimeNewMsg;
                        // Without a "lastMsg", the preview text stays empty, the raw JSON is
                        // stored as an empty string, and the last message is null. The time still
                        // comes from "lastTimeNewMsg".
                        conversation.text = lastMsgText;
                        conversation.lastMsg = lastMsgObject != null ? lastMsgObject.toString() : "";
                        conversation.lastMessage = lastMessage;

                        conversations.add(conversation);
                    }

                    // Saving runs later on the database executor, so onSuccess below may
                    // run before or while the rows are written. The list must not be changed after
                    // it is handed to the callback.
                    client.getDatabaseExecutor().execute(() -> {
                        if (!MediaUtils.isEmpty(conversations)) {
                            for (int i = 0; i < conversations.size(); i++) {
                                Conversation conversation = conversations.get(i);
                                database.saveConversation(client.getUserId(), conversation);
                            }
                        }
                    });
                }

                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            } else {
                // Error
                if (callback != null) {
                    // The server's code is passed on unchanged as the error code.
                    callback.onError(new MilatroError(r, "Fail to get the conversation info."));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(XChatConversationInfoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
