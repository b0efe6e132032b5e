/*
 * Turns a server reply for one conversation into a Conversation object with its participants and
 * last Message, saves it locally and reports it to the listener registered under the reply's
 * requestId. handle moves the work onto the client's executor. There, handleConversationInfo
 * parses the packet and reads only the first entry of listConvs. It derives the current user's
 * membership state and the last message's delivery state from the participants' sequence counters.
 * Saving runs on a separate database executor, while the listener is called on the handler's
 * thread, and a JSONException raised while reading the packet is only logged.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own; it works through the shared CallbackRegistry, the
 * ConversationDatabase singleton and the client's two executors.
 */
public final class ConversationInfoHandler extends RequestHandler {
    public static void handleConversationInfo(Packet receivedPacket, MilatroClient client) {
        receivedPacket.parseData();
        try {
            // r is the server result code: 0 means the lookup succeeded, and any other value is
            // passed on as the error code in the final else branch.
            int r = receivedPacket.getRequiredInt("r");
            int requestId = receivedPacket.getRequiredInt("requestId");
            // A missing listener is tolerated: the conversation is still built and saved, only the
            // callback is skipped.
            CallbackListener callbackListener = CallbackRegistry.callbackListeners.get(requestId);

            ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(client.context);

            if (r == 0) {
                JSONArray listConvs = receivedPacket.getJsonArray("listConvs");
                // A zero r with no entries is still reported as an error, with the fixed code -3,
                // and nothing is saved.
                if (MediaUtils.isEmpty(listConvs)) {
                    if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(-3, "No conversation found."));
                    }
                    return;
                }
                // Only the first conversation in the list is used; any further entries are
                // ignored.
                JSONObject convObj = listConvs.getJSONObject(0);
                String convId = convObj.optString("convId");
                String localDbId = convObj.optString("localDbId");
                int unreadCount = convObj.optInt("unread");
                long updatedAt = convObj.optLong("lastUpdate");
                long createdAt = convObj.optLong("created");
                String creator = convObj.optString("creator");
                boolean isGroup = convObj.optBoolean("isGroup");
                // Non-group conversations are always marked distinct; for groups a missing
                // isDistinct key also defaults to true.
                boolean isDistinct = isGroup ? convObj.optBoolean("isDistinct", true) : true;
                String lastMsgSender = convObj.optString("lastMsgSender");
                // Sender name and avatar start empty, are filled from lastMsgSenderInfo first, and
                // fall back to the matching participant entry only while still empty.
                String lastMsgSenderName = "";
                String lastMsgSenderAvatar = "";
                JSONObject lastMsgSenderInfo = convObj.optJSONObject("lastMsgSenderInfo");
                if (lastMsgSenderInfo != null) {
                    // The user id inside lastMsgSenderInfo is used only when lastMsgSender is
                    // missing or empty; optString never returns null here, so the equals calls
                    // below cannot fail on it.
                    if (MediaUtils.isEmpty(lastMsgSender)) {
                        lastMsgSender = lastMsgSenderInfo.optString("user");
                    }
                    lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                    lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                }
                String convName = convObj.optString("convName");
                JSONArray participantsArray = convObj.optJSONArray("participants");
                long lastMsgSeq = convObj.optLong("convLastSeq");
                long lastMsgSeqReceived = convObj.optLong("lastMsgSeqReceived");
                String pinnedMessageId = convObj.optString("pinMsgId", "");

                ChannelType channelType = ChannelType.getType(convObj.optInt("channelType"));

                boolean isEnded = convObj.optBoolean("ended");
                // Starts as LEFT and becomes DEFAULT only when the current user appears among the
                // participants, so a conversation the user no longer belongs to is stored as LEFT.
                Conversation.State convState = Conversation.State.LEFT;
                String oaId = convObj.optString("oaId");
                String customData = convObj.optString("customData");
                long lastTimeNewMsg = convObj.optLong("lastTimeNewMsg");
                Message.Type lastMsgType = Message.Type.getType(convObj.optInt("lastMsgType"));
                String lastMsgId = convObj.optString("lastMsgId");
                // SENT survives only when the current user sent the last message and no other
                // participant's counters reach its sequence.
                Message.State lastMsgState = Message.State.SENT;
                String lastMsgText = "";
                Message lastMsg = null;
                JSONObject lastMsgObj = convObj.optJSONObject("lastMsg");
                ChatStatus status = ChatStatus.getStatus(convObj.optInt("chatStatus"));
                Conversation conv = new Conversation();
                conv.conversationId = convId;
                conv.localId = localDbId;
                conv.totalUnread = unreadCount;
                conv.updateAt = updatedAt;
                conv.group = isGroup;
                conv.distinct = isDistinct;
                conv.setName(convName);
                conv.lastSequence = lastMsgSeq;
                conv.lastMsgSeqReceived = lastMsgSeqReceived;
                conv.pinnedMsgId = pinnedMessageId;
                conv.conversationChannel = channelType;
                conv.ended = isEnded;
                conv.oaId = oaId;
                conv.customData = customData;
                conv.creator = creator;
                conv.createAt = createdAt;
                conv.chatStatus = status;
                conv.clientId = client.getUserId();

                List<User> participants = new ArrayList<>();
                long maxLastMsgSeqReceived = 0;
                long maxLastMsgSeqSeen = 0;
                long lastMsgSeqSeen = 0;
                // When participants is null or empty, all three counters stay 0, convState stays
                // LEFT and the participant list is saved empty.
                if (!MediaUtils.isEmpty(participantsArray)) {
                    for (int i = 0; i < participantsArray.length(); i++) {
                        JSONObject participantObj = participantsArray.getJSONObject(i);
                        String userId = participantObj.optString("user");
                        String displayName = participantObj.optString("displayName", "");
                        String avatarUrl = participantObj.optString("avatarUrl", "");
                        String role = participantObj.optString("role");
                        long seqReceived = participantObj.optLong("lastMsgSeqReceived");
                        long seqSeen = participantObj.optLong("lastMsgSeqSeen");
                        User user = new User(userId);
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        user.setRole(User.Role.getRole(role));
                        user.setLastMsgSeqReceived(seqReceived);
                        user.setLastMsgSeqSeen(seqSeen);
                        participants.add(user);

                        // Fallback only, so values from lastMsgSenderInfo take precedence over the
                        // participant entry.
                        if (userId.equals(lastMsgSender)) {
                            if (MediaUtils.isEmpty(lastMsgSenderName)) {
                                lastMsgSenderName = displayName;
                            }
                            if (MediaUtils.isEmpty(lastMsgSenderAvatar)) {
                                lastMsgSenderAvatar = avatarUrl;
                            }
                        }
                        // For the current user's own entry, the conversation's seen counter comes
                        // from that participant, while the received counter keeps the
                        // conversation-level value.
                        if (userId.equals(client.getUserId())) {
                            convState = Conversation.State.DEFAULT;
                            conv.lastMsgSeqSeen = seqSeen;
                            conv.lastMsgSeqReceived = lastMsgSeqReceived;
                        }
                        // Track the highest sequences reached by the other participants and by the current user
                        if (!userId.equals(client.getUserId())) {
                            if (seqReceived > maxLastMsgSeqReceived) {
                                maxLastMsgSeqReceived = seqReceived;
                            }
                            if (seqSeen > maxLastMsgSeqSeen) {
                                maxLastMsgSeqSeen = seqSeen;
                            }
                        } else {
                            // The current user's own seen sequence is kept apart because it alone
                            // decides whether an incoming last message counts as READ.
                            if (seqSeen > lastMsgSeqSeen) {
                                lastMsgSeqSeen = seqSeen;
                            }
                        }
                    }
                }
                // Example: last message seq 10 sent by the current user, other participants'
                // highest received 12 and highest seen 9, gives DELIVERED but not READ; a message
                // from someone else is READ once the current user's seen seq is 10 or more,
                // otherwise DELIVERED. An empty sender counts as someone else.
                if (!lastMsgSender.equals(client.getUserId())) {
                    lastMsgState = Message.State.DELIVERED;
                    if (lastMsgSeq <= lastMsgSeqSeen) {
                        lastMsgState = Message.State.READ;
                    }
                } else {
                    if (lastMsgSeq <= maxLastMsgSeqReceived) {
                        lastMsgState = Message.State.DELIVERED;
                    }
                    // Checked after the received test so READ overrides DELIVERED whenever both
                    // hold.
                    if (lastMsgSeq <= maxLastMsgSeqSeen) {
                        lastMsgState = Message.State.READ;
                    }
                }
                conv.participants = participants;
                conv.state = convState;
                // Built even when there is no lastMsg object, but it is only used inside that
                // branch.
                User lastMsgSenderObj = new User(lastMsgSender);
                lastMsgSenderObj.setName(lastMsgSenderName);
                lastMsgSenderObj.setAvatarUrl(lastMsgSenderAvatar);
                // Without a lastMsg object the conversation gets empty text, an empty raw lastMsg
                // string and a null lastMessage.
                if (lastMsgObj != null) {
                    // content is preferred; text is read only when content is missing or empty.
                    lastMsgText = lastMsgObj.optString("content", "");
                    if (MediaUtils.isEmpty(lastMsgText)) {
                        lastMsgText = lastMsgObj.optString("text");
                    }
                    // Media fields start at zero or empty and are filled only from the sub-object
                    // of the matching type, so text messages or a missing sub-object pass these
                    // defaults to every setter below.
                    double lat = 0, lon = 0;
                    String filePath = "", filename = "", fileId = "", thumbnail = "", contact = "", category = "", name = "";
                    float ratio = 0;
                    int duration = 0;
                    long length = 0;
                    JSONObject jsonObject;
                    switch (lastMsgType) {
                        case PHOTO:
                            jsonObject = lastMsgObj.optJSONObject("photo");
                            if (jsonObject != null) {
                                ratio = (float) jsonObject.optDouble("ratio", 0);
                                filePath = jsonObject.optString("filePath");
                                thumbnail = jsonObject.optString("thumbnail");
                                fileId = jsonObject.optString("file_id");
                            }
                            break;
                        case VIDEO:
                            jsonObject = lastMsgObj.optJSONObject("video");
                            if (jsonObject != null) {
                                ratio = (float) jsonObject.optDouble("ratio", 0);
                                filePath = jsonObject.optString("filePath");
                                duration = jsonObject.optInt("duration");
                                thumbnail = jsonObject.optString("thumbnail");
                                fileId = jsonObject.optString("file_id");
                                filename = jsonObject.optString("filename");
                            }
                            break;
                        case AUDIO:
                            jsonObject = lastMsgObj.optJSONObject("audio");
                            if (jsonObject != null) {
                                filePath = jsonObject.optString("filePath");
                                duration = jsonObject.optInt("duration");
                                fileId = jsonObject.optString("file_id");
                                filename = jsonObject.optString("filename");
                            }
                            break;
                        case FILE:
                            jsonObject = lastMsgObj.optJSONObject("file");
                            if (jsonObject != null) {
                                filePath = jsonObject.optString("filePath");
                                filename = jsonObject.optString("filename");
                                length = jsonObject.optLong("length");
                                fileId = jsonObject.optString("file_id");
                            }
                            break;
                        case LOCATION:
                            jsonObject = lastMsgObj.optJSONObject("location");
                            if (jsonObject != null) {
                                // org.json's optDouble without a fallback yields NaN for a missing
                                // key, so a location object lacking lat or lon gives NaN, not 0.
                                lat = jsonObject.optDouble("lat");
                                lon = jsonObject.optDouble("lon");
                            }
                            break;
                        case CONTACT:
                            jsonObject = lastMsgObj.optJSONObject("contact");
                            if (jsonObject != null) {
                                contact = jsonObject.optString("vcard");
                            }
                            break;
                        case STICKER:
                            jsonObject = lastMsgObj.optJSONObject("sticker");
                            if (jsonObject != null) {
                                category = jsonObject.optString("category");
                                name = jsonObject.optString("name");
                            }
                            break;
                        case NOTIFICATION:
                        case CREATE_CONVERSATION:
                        case RENAME_CONVERSATION:
                        case RATING:
                            // For these system types the text becomes the whole lastMsg JSON,
                            // replacing content or text, and the same string is later stored as
                            // conv.text.
                            lastMsgText = lastMsgObj.toString();
                            break;
                    }

                    lastMsg = new Message();
                    lastMsg.conversationId = convId;
                    lastMsg.conversationLocalId = localDbId;
                    lastMsg.id = lastMsgId;
                    lastMsg.setCreatedAt(lastTimeNewMsg);
                    lastMsg.sender = lastMsgSenderObj;
                    lastMsg.sequence = lastMsgSeq;
                    lastMsg.text = lastMsgText;
                    lastMsg.type = lastMsgType;
                    lastMsg.setLatitude(lat);
                    lastMsg.setLongitude(lon);
                    lastMsg.setFileUrl(filePath);
                    lastMsg.setThumbnailUrl(thumbnail);
                    lastMsg.setDuration(duration);
                    lastMsg.setImageRatio(ratio);
                    lastMsg.setContact(contact);
                    lastMsg.setFileName(filename);
                    lastMsg.setFileLength(length);
                    lastMsg.fileId = fileId;
                    lastMsg.clientId = client.getUserId();
                    lastMsg.setStickerCategory(category);
                    lastMsg.setStickerName(name);
                    lastMsg.setState(lastMsgState);
                    // Direction uses the same sender comparison as the delivery state, so an empty
                    // sender is treated as RECEIVE.
                    if (!lastMsgSender.equals(client.getUserId())) {
                        lastMsg.msgType = Message.MsgType.RECEIVE;
                    } else {
                        lastMsg.msgType = Message.MsgType.SEND;
                    }
                    // metadata is attached only when it is present as a JSON object.
                    JSONObject metaObj = lastMsgObj.optJSONObject("metadata");
                    if (metaObj != null) {
                        lastMsg.setCustomData(metaObj);
                    }
                }
                conv.lastTimeNewMsg = lastTimeNewMsg;
                conv.text = lastMsgText;
                // The raw JSON of the last message is kept next to the parsed lastMessage object.
                conv.lastMsg = lastMsgObj != null ? lastMsgObj.toString() : "";
                conv.lastMessage = lastMsg;
                // The save is only queued, so onSuccess below may run before the conversation is
                // written; the lambda captures the same conv reference the listener receives.
                client.getDatabaseExecutor().execute(() -> conversationDatabase.saveConversation(client.getUserId(), conv));
                if (callbackListener != null) {
                    callbackListener.onSuccess(conv);
                }
            } else {
                if (callbackListener != null) {
                    // The server's non-zero r is used directly as the error code.
                    callbackListener.onError(new MilatroError(r, "Fail to get the conversation info."));
                }
            }
        } catch (JSONException ex) {
            // A JSONException, for example from getJSONObject on a non-object entry, is logged,
            // and the listener gets neither success nor error.
            Logger.getLogger(ConversationInfoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(Packet receivedPacket, MilatroClient client) {
        // Returns at once; parsing, saving and callbacks all start from the client's executor
        // thread.
        client.getExecutor().execute(() -> handleConversationInfo(receivedPacket, client));
    }
}
