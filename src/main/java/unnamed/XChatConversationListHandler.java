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

/**
 * Handles a conversation-list reply: builds Conversation objects with their participants and last
 * message, sorts them, hands them to the listener and stores them in the local database.
 */
public final class XChatConversationListHandler extends RequestHandler {

    public static void processConversations(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            CallbackListener<List<Conversation>> listener = CallbackRegistry.callbackListeners.get(requestId);
            List<Conversation> convs = new ArrayList<>();
            // A nonzero result skips all parsing and reports that code with a fixed message.
            if (r == 0) {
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
                        // One-to-one conversations always count as distinct; a group is distinct
                        // unless the server sends isDistinct=false.
                        boolean distinct = !group || conv.optBoolean("isDistinct", true);
                        String lastMsgSender = conv.optString("lastMsgSender");
                        String lastSenderName = "";
                        String lastSenderAvatar = "";
                        JSONObject lastMsgSenderInfo = conv.optJSONObject("lastMsgSenderInfo");
                        if (lastMsgSenderInfo != null) {
                            // The sender id from the top-level field wins; the id in
                            // lastMsgSenderInfo is used only when that field is empty.
                            lastMsgSender = MediaUtils.isEmpty(lastMsgSender) ? lastMsgSenderInfo.optString("user") : lastMsgSender;
                            lastSenderName = lastMsgSenderInfo.optString("display_name");
                            lastSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                        }
                        String name = conv.optString("convName");
                        JSONArray participantsArr = conv.optJSONArray("participants");
                        long lastMsgSequence = conv.optLong("convLastSeq");
                        long lastMsgSeqReceived = conv.optLong("lastMsgSeqReceived");
                        String pinnedMsgId = conv.optString("pinMsgId", "");
                        int channelInt = conv.optInt("channelType");
                        ChannelType channelType = ChannelType.getType(channelInt);
                        boolean hasEnded = conv.optBoolean("ended");
                        // Stays LEFT unless the current user turns up among the participants.
                        Conversation.State myState = Conversation.State.LEFT;
                        String oaId = conv.optString("oaId");
                        String customData = conv.optString("customData");
                        long lastTimeNewMsg = conv.optLong("lastTimeNewMsg");
                        int msgTypeInt = conv.optInt("lastMsgType");
                        Message.Type msgType = Message.Type.getType(msgTypeInt);
                        String lastMsgId = conv.optString("lastMsgId");
                        Message.State lastMsgState = Message.State.SENT;
                        String lastMsgText = "";
                        JSONObject lastMsg = conv.optJSONObject("lastMsg");
                        // Stays null when the reply has no lastMsg object, so the conversation
                        // carries no last message.
                        Message lastMsgObj = null;
                        int chatStatusInt = conv.optInt("chatStatus");
                        ChatStatus chatStatus = ChatStatus.getStatus(chatStatusInt);

                        Conversation conversation = new Conversation();
                        conversation.conversationId = convId;
                        conversation.localId = localDbId;
                        conversation.totalUnread = totalUnread;
                        conversation.updateAt = updatedAt;
                        conversation.group = group;
                        conversation.distinct = distinct;
                        conversation.setName(name);
                        conversation.lastSequence = lastMsgSequence;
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
                        // All three start at 0, so if there are no participants (or none qualify)
                        // every check below compares the last sequence with 0.
                        long minLastMsgSeqSeen = 0, minLastMsgSeqReceived = 0, lastMsgSeqReceivedByOthers = 0;
                        if (!MediaUtils.isEmpty(participantsArr)) {
                            for (int j = 0; j < participantsArr.length(); j++) {
                                JSONObject pt = participantsArr.getJSONObject(j);
                                String sender = pt.optString("user");
                                String displayName = pt.optString("displayName", "");
                                String avatarUrl = pt.optString("avatarUrl", "");
                                String role = pt.optString("role");
                                long lastMsgSeqSeen = pt.optLong("lastMsgSeqSeen");
                                long userLastMsgSeqReceived = pt.optLong("lastMsgSeqReceived");
                                User participant = new User(sender);
                                participant.setName(displayName);
                                participant.setAvatarUrl(avatarUrl);
                                participant.setRole(User.Role.getRole(role));
                                participant.setLastMsgSeqReceived(userLastMsgSeqReceived);
                                participant.setLastMsgSeqSeen(lastMsgSeqSeen);
                                participants.add(participant);
                                // Participant details fill in the last sender's name and avatar
                                // only when lastMsgSenderInfo left them empty.
                                if (sender.equals(lastMsgSender)) {
                                    lastSenderName = MediaUtils.isEmpty(lastSenderName) ? displayName : lastSenderName;
                                    lastSenderAvatar = MediaUtils.isEmpty(lastSenderAvatar) ? avatarUrl : lastSenderAvatar;
                                }
                                if (sender.equals(client.getUserId())) {
                                    myState = Conversation.State.DEFAULT;
                                    conversation.lastMsgSeqSeen = lastMsgSeqSeen;
                                    conversation.lastMsgSeqReceived = userLastMsgSeqReceived;
                                }
                                if (!sender.equals(client.getUserId())) {
                                    // Despite the "min" names, these keep the highest sequence
                                    // seen among the other participants.
                                    if (userLastMsgSeqReceived > minLastMsgSeqReceived) {
                                        minLastMsgSeqReceived = userLastMsgSeqReceived;
                                    }
                                    if (lastMsgSeqSeen > minLastMsgSeqSeen) {
                                        minLastMsgSeqSeen = lastMsgSeqSeen;
                                    }
                                } else {
                                    // Keeps the highest seen sequence among the current user's own
                                    // entries.
                                    if (lastMsgSeqSeen > lastMsgSeqReceivedByOthers) {
                                        lastMsgSeqReceivedByOthers = lastMsgSeqSeen;
                                    }
                                }
                            }
                        }
                        // The received last message turns READ once the current user's seen
                        // sequence reaches it; otherwise it is DELIVERED. Example: last sequence
                        // 12 and the user's seen sequence 12 gives READ, 11 gives DELIVERED.
                        if (!lastMsgSender.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            if (lastMsgSequence <= lastMsgSeqReceivedByOthers) {
                                lastMsgState = Message.State.READ;
                            }
                        } else {
                            if (lastMsgSequence <= minLastMsgSeqReceived) {
                                lastMsgState = Message.State.DELIVERED;
                            }
                            if (lastMsgSequence <= minLastMsgSeqSeen) {
                                lastMsgState = Message.State.READ;
                            }
                        }
                        conversation.participants = participants;
                        conversation.state = myState;
                        User sender = new User(lastMsgSender);
                        sender.setName(lastSenderName);
                        sender.setAvatarUrl(lastSenderAvatar);
                        if (lastMsg != null) {
                            // The text comes from "content", or from "text" when "content" is
                            // empty.
                            lastMsgText = MediaUtils.isEmpty(lastMsg.optString("content", "")) ? lastMsg.optString("text") : lastMsg.optString("content", "");
                            double latitude = 0, longitude = 0;
                            String fileUrl = "", fileName = "";
                            long fileSize = 0;
                            String fileId = "";
                            String thumbnailUrl = "";
                            int duration = 0;
                            float imageRatio = 0f;
                            String stickerName = "", stickerCategory = "";
                            String contact = "";
                            switch (msgType) {
                                // For these system types, the text is replaced by the whole
                                // lastMsg JSON.
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case RATING:
                                case NOTIFICATION:
                                    lastMsgText = lastMsg.toString();
                                    break;
                                case CONTACT:
                                    JSONObject obj = lastMsg.optJSONObject("contact");
                                    if (obj != null) {
                                        contact = obj.optString("vcard");
                                    }
                                    break;
                                case LOCATION:
                                    JSONObject obj2 = lastMsg.optJSONObject("location");
                                    if (obj2 != null) {
                                        latitude = obj2.optDouble("lat");
                                        longitude = obj2.optDouble("lon");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject obj3 = lastMsg.optJSONObject("photo");
                                    if (obj3 != null) {
                                        // optDouble without a default gives NaN for a missing key,
                                        // so the ratio default here is set to 0.0 explicitly.
                                        imageRatio = (float) obj3.optDouble("ratio", 0.0);
                                        fileUrl = obj3.optString("filePath");
                                        thumbnailUrl = obj3.optString("thumbnail");
                                        fileId = obj3.optString("file_id");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject obj4 = lastMsg.optJSONObject("video");
                                    if (obj4 != null) {
                                        imageRatio = (float) obj4.optDouble("ratio", 0.0);
                                        fileUrl = obj4.optString("filePath");
                                        duration = obj4.optInt("duration");
                                        thumbnailUrl = obj4.optString("thumbnail");
                                        fileId = obj4.optString("file_id");
                                        fileName = obj4.optString("filename");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject obj5 = lastMsg.optJSONObject("audio");
                                    if (obj5 != null) {
                                        fileUrl = obj5.optString("filePath");
                                        duration = obj5.optInt("duration");
                                        fileId = obj5.optString("file_id");
                                        fileName = obj5.optString("filename");
                                    }
                                    break;
                                case FILE:
                                    JSONObject obj6 = lastMsg.optJSONObject("file");
                                    if (obj6 != null) {
                                        fileUrl = obj6.optString("filePath");
                                        fileName = obj6.optString("filename");
                                        fileSize = obj6.optLong("length");
                                        fileId = obj6.optString("file_id");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject obj7 = lastMsg.optJSONObject("sticker");
                                    if (obj7 != null) {
                                        stickerCategory = obj7.optString("category");
                                        stickerName = obj7.optString("name");
                                    }
                                    break;
                            }
                            lastMsgObj = new Message();
                            lastMsgObj.conversationId = convId;
                            lastMsgObj.conversationLocalId = localDbId;
                            lastMsgObj.id = lastMsgId;
                            lastMsgObj.setCreatedAt(lastTimeNewMsg);
                            lastMsgObj.sender = sender;
                            lastMsgObj.sequence = lastMsgSequence;
                            lastMsgObj.text = lastMsgText;
                            lastMsgObj.type = msgType;
                            lastMsgObj.setLatitude(latitude);
                            lastMsgObj.setLongitude(longitude);
                            lastMsgObj.setFileUrl(fileUrl);
                            lastMsgObj.setThumbnailUrl(thumbnailUrl);
                            lastMsgObj.setDuration(duration);
                            lastMsgObj.setImageRatio(imageRatio);
                            lastMsgObj.setContact(contact);
                            lastMsgObj.setFileName(fileName);
                            lastMsgObj.setFileLength(fileSize);
                            lastMsgObj.fileId = fileId;
                            lastMsgObj.clientId = client.getUserId();
                            lastMsgObj.setStickerCategory(stickerCategory);
                            lastMsgObj.setStickerName(stickerName);
                            lastMsgObj.setState(lastMsgState);
                            // The direction depends only on whether the current user sent the last
                            // message.
                            if (!lastMsgSender.equals(client.getUserId())) {
                                lastMsgObj.msgType = Message.MsgType.RECEIVE;
                            } else {
                                lastMsgObj.msgType = Message.MsgType.SEND;
                            }
                            JSONObject customDataJson = lastMsg.optJSONObject("metadata");
                            if (customDataJson != null) {
                                lastMsgObj.setCustomData(customDataJson);
                            }
                        }
                        conversation.lastTimeNewMsg = lastTimeNewMsg;
                        conversation.text = lastMsgText;
                        // Holds the raw lastMsg JSON, or an empty string when there is none.
                        conversation.lastMsg = lastMsg != null ? lastMsg.toString() : "";
                        conversation.lastMessage = lastMsgObj;
                        convs.add(conversation);
                    }
                    // Newest update first
                    Collections.sort(convs, (conv1, conv2) -> Long.compare(conv2.getUpdateAt(), conv1.getUpdateAt()));
                    // Saving runs on a different executor, so it may finish after the listener
                    // below has already received the list.
                    client.getDatabaseExecutor().execute(() -> {
                        if (!MediaUtils.isEmpty(convs)) {
                            for (int k = 0; k < convs.size(); k++) {
                                Conversation entity = convs.get(k);
                                db.saveConversation(client.getUserId(), entity);
                            }
                        }
                    });
                }
                // Success is reported with an empty list when listConvs is missing or empty, and
                // nothing is saved in that case.
                if (listener != null) {
                    listener.onSuccess(convs);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load conversations"));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(XChatConversationListHandler.class.getName()).log(Level.SEVERE, null, ex);
            CallbackListener<List<Conversation>> listener = CallbackRegistry.callbackListeners.get(packet.getInt("requestId"));
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to load conversations"));
            }
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> processConversations(packet, client));
    }

}
