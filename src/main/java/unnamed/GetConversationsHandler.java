/*
 * Turns the server's reply to a get-conversations request into a Conversation, stores it and hands
 * it to the caller. handle moves the work onto the client's executor. handleConversations finds
 * the CallbackListener registered under the reply's requestId and reads only the first entry of
 * the "conversations" array. It builds the participant list while tracking their delivery and read
 * sequences, and derives the last message's state and payload. It then saves the conversation on
 * the database executor and reports it through onSuccess, while a nonzero result code or an empty
 * array reaches the listener through onError.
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
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetConversationsHandler extends RequestHandler {

    public static void handleConversations(Packet packet, MilatroClient milatroClient) {
        packet.parseData();
        try {
            // requestId is the key into CallbackRegistry.callbackListeners; requireNonNull rejects
            // a null boxed value before the lookup.
            Integer requestId = packet.getRequiredInt("requestId");
            Objects.requireNonNull(requestId);
            int r = packet.getRequiredInt("r");
            // A missing listener is tolerated everywhere below: the conversation is still parsed
            // and saved, and only the callbacks are skipped.
            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);
            ConversationDatabase conversationsDB = ConversationDatabase.getInstance(milatroClient.context);
            if (r == 0) {
                JSONArray conversationsArray = packet.getJsonArray("conversations");
                // An empty or absent array ends handling with error code -3, and nothing is saved.
                if (MediaUtils.isEmpty(conversationsArray)) {
                    if (callback != null) {
                        callback.onError(new MilatroError(-3, "No conversation found."));
                        return;
                    }
                    return;
                }
                // Only the first conversation is read; any further entries in the array are
                // ignored.
                JSONObject conversationObj = conversationsArray.getJSONObject(0);
                // Missing optional fields fall back to the org.json defaults: empty strings, zero
                // numbers and false.
                String convId = conversationObj.optString("convId");
                String localDbId = conversationObj.optString("localDbId");
                int unreadCount = conversationObj.optInt("unread");
                long lastUpdate = conversationObj.optLong("lastUpdate");
                long createdAt = conversationObj.optLong("created");
                String creator = conversationObj.optString("creator");
                boolean isGroup = conversationObj.optBoolean("isGroup");
                // A one-to-one conversation is always distinct, and a group is distinct unless the
                // reply sends isDistinct false. For example, isGroup false gives true, isGroup
                // true without the key gives true, and isGroup true with isDistinct false gives
                // false.
                boolean isDistinct = !isGroup || conversationObj.optBoolean("isDistinct", true);
                String lastMsgSender = conversationObj.optString("lastMsgSender");
                String lastMsgSenderName = "";
                String lastMsgSenderAvatar = "";
                JSONObject lastMsgSenderInfo = conversationObj.optJSONObject("lastMsgSenderInfo");
                if (lastMsgSenderInfo != null) {
                    // The sender id from lastMsgSenderInfo is only a fallback for an empty
                    // top-level lastMsgSender, whereas name and avatar always come from this
                    // object when it exists.
                    if (MediaUtils.isEmpty(lastMsgSender)) {
                        lastMsgSender = lastMsgSenderInfo.optString("user");
                    }
                    lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                    lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                }
                String convName = conversationObj.optString("convName");
                JSONArray usersArray = conversationObj.optJSONArray("participants");
                long lastSeq = conversationObj.optLong("convLastSeq");
                long lastMsgSeqReceived = conversationObj.optLong("lastMsgSeqReceived");
                String pinMsgId = conversationObj.optString("pinMsgId", "");

                ChannelType channelType = ChannelType.getType(conversationObj.optInt("channelType"));
                boolean ended = conversationObj.optBoolean("ended");
                // LEFT is the default state; it becomes DEFAULT only if the current user appears
                // among the participants.
                Conversation.State state = Conversation.State.LEFT;
                String oaId = conversationObj.optString("oaId");
                String customData = conversationObj.optString("customData");
                long lastTimeNewMsg = conversationObj.optLong("lastTimeNewMsg");
                Message.Type msgType = Message.Type.getType(conversationObj.optInt("lastMsgType"));
                String lastMsgId = conversationObj.optString("lastMsgId");
                // SENT is the starting state, upgraded below from the participants' sequence
                // numbers.
                Message.State msgState = Message.State.SENT;
                JSONObject lastMsgObj = conversationObj.optJSONObject("lastMsg");
                ChatStatus status = ChatStatus.getStatus(conversationObj.optInt("chatStatus"));

                Conversation conversation = new Conversation();
                conversation.conversationId = convId;
                conversation.localId = localDbId;
                conversation.totalUnread = unreadCount;
                conversation.updateAt = lastUpdate;
                conversation.group = isGroup;
                conversation.distinct = isDistinct;
                conversation.setName(convName);
                conversation.lastSequence = lastSeq;
                conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                conversation.pinnedMsgId = pinMsgId;
                conversation.conversationChannel = channelType;
                conversation.ended = ended;
                conversation.oaId = oaId;
                conversation.customData = customData;
                conversation.creator = creator;
                conversation.createAt = createdAt;
                conversation.chatStatus = status;
                // clientId ties the conversation to the signed-in user, the same id passed when it
                // is saved.
                conversation.clientId = milatroClient.getUserId();
                String lastMsgText = "";
                ArrayList<User> users = new ArrayList<>();
                // These maxima start at zero, so with no participants every comparison below is
                // made against zero.
                long othersMaxSeqReceived = 0L;
                long othersMaxSeqSeen = 0L;
                long ownMaxSeqSeen = 0L;
                Message lastMsg = null;
                if (!MediaUtils.isEmpty(usersArray)) {
                    for (int j = 0; j < usersArray.length(); j++) {
                        JSONObject userObj = usersArray.getJSONObject(j);
                        String userId = userObj.optString("user");
                        String name = userObj.optString("displayName", "");
                        String avatarUrl = userObj.optString("avatarUrl", "");
                        String role = userObj.optString("role");
                        long seqReceived = userObj.optLong("lastMsgSeqReceived");
                        long seqSeen = userObj.optLong("lastMsgSeqSeen");
                        // Each participant becomes a User carrying its role and both sequence
                        // numbers, kept in the array's order.
                        User user = new User(userId);
                        user.setName(name);
                        user.setAvatarUrl(avatarUrl);
                        user.setRole(User.Role.getRole(role));
                        user.setLastMsgSeqReceived(seqReceived);
                        user.setLastMsgSeqSeen(seqSeen);
                        users.add(user);
                        // Participant data only fills in a name and avatar left empty by
                        // lastMsgSenderInfo; it never overrides them.
                        if (userId.equals(lastMsgSender)) {
                            if (MediaUtils.isEmpty(lastMsgSenderName)) {
                                lastMsgSenderName = name;
                            }
                            if (MediaUtils.isEmpty(lastMsgSenderAvatar)) {
                                lastMsgSenderAvatar = avatarUrl;
                            }
                        }
                        if (userId.equals(milatroClient.getUserId())) {
                            state = Conversation.State.DEFAULT;
                            // Only the current user's own seen sequence becomes the conversation's
                            // lastMsgSeqSeen; if the user is not a participant, it is not set
                            // here.
                            conversation.lastMsgSeqSeen = seqSeen;
                            conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        }
                        // Sequences of other participants feed the delivered and read maxima for
                        // outgoing messages, while the current user's own seen sequence feeds the
                        // read check for incoming ones.
                        if (!userId.equals(milatroClient.getUserId())) {
                            if (seqReceived > othersMaxSeqReceived) {
                                othersMaxSeqReceived = seqReceived;
                            }
                            if (seqSeen > othersMaxSeqSeen) {
                                othersMaxSeqSeen = seqSeen;
                            }
                        } else if (seqSeen > ownMaxSeqSeen) {
                            ownMaxSeqSeen = seqSeen;
                        }
                    }
                }
                // Own messages: delivered/read by the others' sequences; incoming: read by own seen sequence
                boolean isIncoming = !lastMsgSender.equals(milatroClient.getUserId());
                // Example for an own message with lastSeq 10: others' highest received 12 and
                // highest seen 8 give DELIVERED, since 10 <= 12 but 10 > 8, and a seen value of 10
                // would give READ. With no participants and lastSeq 0, both checks pass and the
                // state is READ.
                if (!isIncoming) {
                    if (lastSeq <= othersMaxSeqReceived) {
                        msgState = Message.State.DELIVERED;
                    }
                    if (lastSeq <= othersMaxSeqSeen) {
                        msgState = Message.State.READ;
                    }
                } else {
                    // An incoming message starts at DELIVERED rather than SENT and becomes READ
                    // once the user's own seen sequence reaches lastSeq. For example, lastSeq 7
                    // with own seen 7 gives READ, while own seen 6 stays DELIVERED.
                    msgState = Message.State.DELIVERED;
                    if (lastSeq <= ownMaxSeqSeen) {
                        msgState = Message.State.READ;
                    }
                }
                conversation.participants = users;
                conversation.state = state;
                // The sender object is built even without a lastMsg object, but it is only
                // attached to a Message inside the branch below.
                User sender = new User(lastMsgSender);
                sender.setName(lastMsgSenderName);
                sender.setAvatarUrl(lastMsgSenderAvatar);
                // Without a lastMsg object no Message is built: lastMessage stays null and the
                // conversation text stays empty.
                if (lastMsgObj != null) {
                    lastMsgText = lastMsgObj.optString("content", "");
                    // The "content" field wins; "text" is read only when content is missing or
                    // empty.
                    if (MediaUtils.isEmpty(lastMsgText)) {
                        lastMsgText = lastMsgObj.optString("text");
                    }
                    // These defaults remain for message types without a payload block, and also
                    // when the expected block is absent.
                    double latitude = 0.0D;
                    double longitude = 0.0D;
                    float ratio = 0.0F;
                    String thumbnailUrl = "";
                    int duration = 0;
                    String fileUrl = "";
                    long length = 0L;
                    String stickerName = "";
                    String fileName = "";
                    String fileId = "";
                    String stickerCategory = "";
                    String contact = "";
                    // The payload kind comes from lastMsgType on the conversation object, not from
                    // the lastMsg object itself, and each case reads only the block named after
                    // its type.
                    switch (msgType) {
                        case CONTACT: {
                            JSONObject contactObj = lastMsgObj.optJSONObject("contact");
                            if (contactObj != null) {
                                contact = contactObj.optString("vcard");
                                break;
                            } else {
                                break;
                            }
                        }
                        case STICKER: {
                            JSONObject stickerObj = lastMsgObj.optJSONObject("sticker");
                            if (stickerObj != null) {
                                stickerCategory = stickerObj.optString("category");
                                stickerName = stickerObj.optString("name");
                                break;
                            } else {
                                break;
                            }
                        }
                        case AUDIO: {
                            JSONObject audioObj = lastMsgObj.optJSONObject("audio");
                            if (audioObj != null) {
                                fileUrl = audioObj.optString("filePath");
                                duration = audioObj.optInt("duration");
                                fileId = audioObj.optString("file_id");
                                fileName = audioObj.optString("filename");
                                break;
                            } else {
                                break;
                            }
                        }
                        case VIDEO: {
                            JSONObject videoObj = lastMsgObj.optJSONObject("video");
                            if (videoObj != null) {
                                // The ratio is read as a double and narrowed to float; an absent
                                // key gives 0.
                                ratio = (float) videoObj.optDouble("ratio", 0.0D);
                                fileUrl = videoObj.optString("filePath");
                                duration = videoObj.optInt("duration");
                                thumbnailUrl = videoObj.optString("thumbnail");
                                fileId = videoObj.optString("file_id");
                                fileName = videoObj.optString("filename");
                                break;
                            } else {
                                break;
                            }
                        }
                        case PHOTO: {
                            JSONObject photoObj = lastMsgObj.optJSONObject("photo");
                            if (photoObj != null) {
                                ratio = (float) photoObj.optDouble("ratio", 0.0D);
                                fileUrl = photoObj.optString("filePath");
                                thumbnailUrl = photoObj.optString("thumbnail");
                                fileId = photoObj.optString("file_id");
                                break;
                            } else {
                                break;
                            }
                        }
                        case LOCATION: {
                            JSONObject locationObj = lastMsgObj.optJSONObject("location");
                            if (locationObj != null) {
                                latitude = locationObj.optDouble("lat");
                                longitude = locationObj.optDouble("lon");
                                break;
                            } else {
                                break;
                            }
                        }
                        case FILE: {
                            JSONObject fileObj = lastMsgObj.optJSONObject("file");
                            if (fileObj != null) {
                                fileUrl = fileObj.optString("filePath");
                                fileName = fileObj.optString("filename");
                                length = fileObj.optLong("length");
                                fileId = fileObj.optString("file_id");
                                break;
                            } else {
                                break;
                            }
                        }
                        // For these system message types the whole lastMsg JSON becomes the text,
                        // replacing any content or text value read above.
                        case CREATE_CONVERSATION:
                        case RENAME_CONVERSATION:
                        case RATING:
                        case NOTIFICATION: {
                            lastMsgText = lastMsgObj.toString();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every payload field is copied whatever the type, so a photo message still
                    // carries zero latitude and an empty contact.
                    lastMsg = new Message();
                    lastMsg.conversationId = convId;
                    lastMsg.conversationLocalId = localDbId;
                    lastMsg.id = lastMsgId;
                    // The last message's time and sequence come from the conversation-level
                    // lastTimeNewMsg and convLastSeq.
                    lastMsg.setCreatedAt(lastTimeNewMsg);
                    lastMsg.sender = sender;
                    lastMsg.sequence = lastSeq;
                    lastMsg.text = lastMsgText;
                    lastMsg.type = msgType;
                    lastMsg.setLatitude(latitude);
                    lastMsg.setLongitude(longitude);
                    lastMsg.setFileUrl(fileUrl);
                    lastMsg.setThumbnailUrl(thumbnailUrl);
                    lastMsg.setDuration(duration);
                    lastMsg.setImageRatio(ratio);
                    lastMsg.setContact(contact);
                    lastMsg.setFileName(fileName);
                    lastMsg.setFileLength(length);
                    lastMsg.fileId = fileId;
                    lastMsg.clientId = milatroClient.getUserId();
                    lastMsg.setStickerCategory(stickerCategory);
                    lastMsg.setStickerName(stickerName);
                    lastMsg.setState(msgState);
                    // Direction comes from comparing the sender with the current user, the same
                    // test that chose the incoming or outgoing state rules above.
                    if (!lastMsgSender.equals(milatroClient.getUserId())) {
                        lastMsg.msgType = Message.MsgType.RECEIVE;
                    } else {
                        lastMsg.msgType = Message.MsgType.SEND;
                    }
                    // setCustomData is called only when a metadata object exists.
                    JSONObject metadataObj = lastMsgObj.optJSONObject("metadata");
                    if (metadataObj != null) {
                        lastMsg.setCustomData(metadataObj);
                    }
                }
                conversation.lastTimeNewMsg = lastTimeNewMsg;
                conversation.text = lastMsgText;
                // lastMsg keeps the raw JSON string of the last message, or an empty string when
                // none was sent.
                conversation.lastMsg = (lastMsgObj != null ? lastMsgObj.toString() : "");
                conversation.lastMessage = lastMsg;
                // Saving runs asynchronously on the database executor, so onSuccess can fire
                // before the row is written.
                milatroClient.getDatabaseExecutor().execute(() -> conversationsDB.saveConversation(milatroClient.getUserId(), conversation));
                if (callback != null) {
                    callback.onSuccess(conversation);
                }
            } else if (callback != null) {
                // Any nonzero result code is passed through as the error code, together with a
                // fixed message.
                callback.onError(new MilatroError(r, "Failed to get conversations."));
            }
        } catch (JSONException ex) {
            // Parse errors are only logged; the listener, if any, gets neither onSuccess nor
            // onError.
            Logger.getLogger(GetConversationsHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient milatroClient) {
        // The packet is handled on the client's executor rather than on the calling thread.
        milatroClient.getExecutor().execute(() -> GetConversationsHandler.handleConversations(packet, milatroClient));
    }
}
