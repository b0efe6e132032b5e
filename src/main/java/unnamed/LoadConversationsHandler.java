/*
 * Turns the server's conversation-list reply into Conversation objects. Each JSON entry's fields,
 * participants and last message are copied onto a new Conversation, and the participants' read
 * sequences decide the last message's delivery state. The list is sorted with the newest update
 * first, handed to the database executor for saving, and passed to the CallbackListener registered
 * under the reply's requestId. A non-zero result code r instead yields a MilatroError with a fixed
 * text.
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
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoadConversationsHandler extends RequestHandler {

    /**
     * Runs on the client's executor; a JSONException from a missing required field is
     * logged and the callback is never invoked, so the caller waits with no answer.
     */
    public static void loadConversations(Packet packet, MilatroClient client) {
        packet.parseData();

        try {
            // r selects the branch: 0 parses the list, and any other value goes to onError with r
            // as the code.
            final int r = packet.getRequiredInt("r");
            final int requestId = packet.getRequiredInt("requestId");
            final CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);

            // Stays empty when listConvs is absent or empty, and that empty list is still passed
            // to onSuccess.
            ArrayList<Conversation> conversations = new ArrayList<Conversation>();
            final ConversationDatabase database = ConversationDatabase.getInstance(client.context);

            if (r == 0) {
                JSONArray listConvs = packet.getJsonArray("listConvs");
                if (!MediaUtils.isEmpty(listConvs)) {
                    for (int i = 0; i < listConvs.length(); i++) {
                        // getJSONObject throws JSONException when an element is not an object,
                        // which ends the whole method in the catch with no callback.
                        JSONObject conv = listConvs.getJSONObject(i);
                        // Entry fields are read with org.json opt getters, so absent keys give
                        // defaults ("" for strings, 0 for numbers, false for booleans) instead of
                        // throwing.
                        final String convId = conv.optString("convId");
                        String localDbId = conv.optString("localDbId");
                        int unread = conv.optInt("unread");
                        long lastUpdate = conv.optLong("lastUpdate");
                        long created = conv.optLong("created");
                        String creator = conv.optString("creator");
                        boolean isGroup = conv.optBoolean("isGroup");
                        // One-to-one conversations are always distinct; a group is distinct unless
                        // isDistinct is sent as false, so isGroup true with no isDistinct key
                        // gives true.
                        boolean isDistinct = !isGroup || conv.optBoolean("isDistinct", true);
                        String senderId = conv.optString("lastMsgSender");
                        String senderName = "";
                        String senderAvatar = "";
                        // Sender name and avatar come first from lastMsgSenderInfo; its user field
                        // fills senderId only when lastMsgSender was empty.
                        final JSONObject senderObj = conv.optJSONObject("lastMsgSenderInfo");
                        if (senderObj != null) {
                            if (MediaUtils.isEmpty(senderId)) {
                                senderId = senderObj.optString("user");
                            }
                            senderName = senderObj.optString("display_name");
                            senderAvatar = senderObj.optString("avatar_url");
                        }
                        String convName = conv.optString("convName");
                        JSONArray participants = conv.optJSONArray("participants");
                        long convLastSeq = conv.optLong("convLastSeq");
                        long lastMsgSeqReceived = conv.optLong("lastMsgSeqReceived");
                        String pinMsgId = conv.optString("pinMsgId", "");
                        ChannelType channelType = ChannelType.getType(conv.optInt("channelType"));
                        boolean ended = conv.optBoolean("ended");
                        // Starts as LEFT and becomes DEFAULT only if the local user's id appears
                        // among the participants.
                        Conversation.State convState = Conversation.State.LEFT;
                        String oaId = conv.optString("oaId");
                        String customData = conv.optString("customData");
                        long lastTimeNewMsg = conv.optLong("lastTimeNewMsg");
                        // The message type comes from the entry's lastMsgType, not from the
                        // lastMsg object, and it drives the media switch below.
                        Message.Type type = Message.Type.getType(conv.optInt("lastMsgType"));
                        String lastMsgId = conv.optString("lastMsgId");
                        String lastMsgText = "";

                        final JSONObject lastMsg = conv.optJSONObject("lastMsg");

                        ChatStatus chatStatus = ChatStatus.getStatus(conv.optInt("chatStatus"));
                        final Conversation conversation = new Conversation();
                        conversation.conversationId = convId;
                        conversation.localId = localDbId;
                        conversation.totalUnread = unread;
                        conversation.updateAt = lastUpdate;
                        conversation.group = isGroup;
                        conversation.distinct = isDistinct;
                        conversation.setName(convName);
                        conversation.lastSequence = convLastSeq;
                        conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        conversation.pinnedMsgId = pinMsgId;
                        conversation.conversationChannel = channelType;
                        conversation.ended = ended;
                        conversation.oaId = oaId;
                        conversation.customData = customData;
                        conversation.creator = creator;
                        conversation.createAt = created;
                        conversation.chatStatus = chatStatus;
                        conversation.clientId = client.getUserId();
                        ArrayList<User> users = new ArrayList<User>();
                        // These hold the highest received and seen sequences among the other
                        // participants, and the local user's own seen sequence. All start at 0, so
                        // with no participants and convLastSeq 0 a received last message counts as
                        // READ.
                        long maxOtherReceived = 0, maxOtherSeen = 0, userSeen = 0;

                        if (!MediaUtils.isEmpty(participants)) {
                            for (int t = 0; t < participants.length(); t++) {
                                JSONObject participantObj = participants.getJSONObject(t);
                                String userId = participantObj.optString("user");
                                String userName = participantObj.optString("displayName", "");
                                String avatarUrl = participantObj.optString("avatarUrl", "");
                                String role = participantObj.optString("role");
                                long seqReceived = participantObj.optLong("lastMsgSeqReceived");
                                long seqSeen = participantObj.optLong("lastMsgSeqSeen");
                                User participant = new User(userId);
                                participant.setName(userName);
                                participant.setAvatarUrl(avatarUrl);
                                participant.setRole(User.Role.getRole(role));
                                participant.setLastMsgSeqReceived(seqReceived);
                                participant.setLastMsgSeqSeen(seqSeen);
                                users.add(participant);
                                // Participant data fills in the sender's name and avatar only
                                // where lastMsgSenderInfo left them empty.
                                if (userId.equals(senderId)) {
                                    if (MediaUtils.isEmpty(senderName)) {
                                        senderName = userName;
                                    }
                                    if (MediaUtils.isEmpty(senderAvatar)) {
                                        senderAvatar = avatarUrl;
                                    }
                                }

                                // The local user is still a participant
                                if (userId.equals(client.getUserId())) {
                                    convState = Conversation.State.DEFAULT;
                                    // The conversation's seen sequence comes from the local user's
                                    // participant entry; when that user is absent it is not set
                                    // here.
                                    conversation.lastMsgSeqSeen = seqSeen;
                                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                                }

                                // Other participants raise the highest received and seen values,
                                // while the local user only raises userSeen.
                                if (!userId.equals(client.getUserId())) {
                                    if (seqReceived > maxOtherReceived) {
                                        maxOtherReceived = seqReceived;
                                    }

                                    if (seqSeen > maxOtherSeen) {
                                        maxOtherSeen = seqSeen;
                                    }
                                } else {
                                    if (seqSeen > userSeen) {
                                        userSeen = seqSeen;
                                    }
                                }
                            }
                        }

                        // Worked example with convLastSeq 10: a message sent by the local user
                        // becomes DELIVERED once some other participant has received 10 or more,
                        // and READ once one has seen 10 or more. So maxOtherReceived 12 with
                        // maxOtherSeen 9 gives DELIVERED. A received message is DELIVERED, or READ
                        // once userSeen is at least 10.
                        Message.State lastMsgState = Message.State.SENT;
                        // senderId is not null here because optString returns "" for a missing
                        // key, so an empty sender counts as someone other than the local user.
                        if (!senderId.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            if (convLastSeq <= userSeen) {
                                lastMsgState = Message.State.READ;
                            }
                        } else {
                            if (convLastSeq <= maxOtherReceived) {
                                lastMsgState = Message.State.DELIVERED;
                            }

                            // READ is checked after DELIVERED so it wins when both conditions
                            // hold.
                            if (convLastSeq <= maxOtherSeen) {
                                lastMsgState = Message.State.READ;
                            }
                        }

                        conversation.participants = users;
                        conversation.state = convState;

                        // The sender User is built even without lastMsg, but it is attached only
                        // when lastMsg is present.
                        User lastMsgSender = new User(senderId);
                        lastMsgSender.setName(senderName);
                        lastMsgSender.setAvatarUrl(senderAvatar);
                        Message lastMessage = null;
                        if (lastMsg != null) {
                            // content is preferred; text is the fallback when content is empty or
                            // missing.
                            lastMsgText = lastMsg.optString("content", "");
                            if (MediaUtils.isEmpty(lastMsgText)) {
                                lastMsgText = lastMsg.optString("text");
                            }
                            // Media fields default to zero or empty and are set only by the switch
                            // case matching the type. Every one of them is copied onto the message
                            // whichever case ran.
                            double latitude = 0;
                            double longitude = 0;
                            String fileUrl = "";
                            String filename = "";
                            long fileLength = 0;
                            String fileId = "";
                            String thumbUrl = "";
                            int duration = 0;
                            float imageRatio = 0;
                            String stickerName = "";
                            String stickerCategory = "";
                            String contact = "";

                            // Types with no case here keep the content or text string and carry no
                            // media fields.
                            switch (type) {
                                case PHOTO: {
                                    final JSONObject photo = lastMsg.optJSONObject("photo");
                                    if (photo != null) {
                                        // ratio defaults to 0 when absent, and the double is
                                        // narrowed to float for setImageRatio.
                                        imageRatio = (float) photo.optDouble("ratio", 0);
                                        fileUrl = photo.optString("filePath");
                                        thumbUrl = photo.optString("thumbnail");
                                        fileId = photo.optString("file_id");
                                    }
                                    break;
                                }
                                case STICKER: {
                                    final JSONObject sticker = lastMsg.optJSONObject("sticker");
                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                                    break;
                                }
                                case AUDIO: {
                                    final JSONObject audio = lastMsg.optJSONObject("audio");
                                    if (audio != null) {
                                        fileUrl = audio.optString("filePath");
                                        duration = audio.optInt("duration");
                                        fileId = audio.optString("file_id");
                                        filename = audio.optString("filename");
                                    }
                                    break;
                                }
                                case FILE: {
                                    final JSONObject file = lastMsg.optJSONObject("file");
                                    if (file != null) {
                                        fileUrl = file.optString("filePath");
                                        filename = file.optString("filename");
                                        fileLength = file.optLong("length");
                                        fileId = file.optString("file_id");
                                    }
                                    break;
                                }
                                case VIDEO: {
                                    final JSONObject video = lastMsg.optJSONObject("video");
                                    if (video != null) {
                                        imageRatio = (float) video.optDouble("ratio", 0);
                                        fileUrl = video.optString("filePath");
                                        duration = video.optInt("duration");
                                        thumbUrl = video.optString("thumbnail");
                                        fileId = video.optString("file_id");
                                        filename = video.optString("filename");
                                    }
                                    break;
                                }
                                case CONTACT: {
                                    final JSONObject contactObj = lastMsg.optJSONObject("contact");
                                    if (contactObj != null) {
                                        contact = contactObj.optString("vcard");
                                    }
                                    break;
                                }
                                case LOCATION: {
                                    final JSONObject location = lastMsg.optJSONObject("location");
                                    if (location != null) {
                                        // optDouble without a default gives NaN for a missing key,
                                        // not 0.
                                        latitude = location.optDouble("lat");
                                        longitude = location.optDouble("lon");
                                    }
                                    break;
                                }
                                case RATING:
                                case NOTIFICATION:
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION: {
                                    // For these types the text becomes the whole lastMsg object
                                    // serialized as JSON, replacing the content or text value.
                                    lastMsgText = lastMsg.toString();
                                    break;
                                }
                            }
                            lastMessage = new Message();
                            lastMessage.conversationId = convId;
                            lastMessage.conversationLocalId = localDbId;
                            lastMessage.id = lastMsgId;
                            // The last message's time and sequence come from the conversation's
                            // lastTimeNewMsg and convLastSeq, not from fields inside lastMsg.
                            lastMessage.setCreatedAt(lastTimeNewMsg);
                            lastMessage.sender = lastMsgSender;
                            lastMessage.sequence = convLastSeq;
                            lastMessage.text = lastMsgText;
                            lastMessage.type = type;
                            lastMessage.setLatitude(latitude);
                            lastMessage.setLongitude(longitude);
                            lastMessage.setFileUrl(fileUrl);
                            lastMessage.setThumbnailUrl(thumbUrl);
                            lastMessage.setDuration(duration);
                            lastMessage.setImageRatio(imageRatio);
                            lastMessage.setContact(contact);
                            lastMessage.setFileName(filename);
                            lastMessage.setFileLength(fileLength);
                            lastMessage.fileId = fileId;
                            lastMessage.clientId = client.getUserId();
                            lastMessage.setStickerCategory(stickerCategory);
                            lastMessage.setStickerName(stickerName);
                            lastMessage.setState(lastMsgState);
                            // RECEIVE or SEND follows the same sender test used for the delivery
                            // state above.
                            if (!senderId.equals(client.getUserId())) {
                                lastMessage.msgType = Message.MsgType.RECEIVE;
                            } else {
                                lastMessage.msgType = Message.MsgType.SEND;
                            }

                            JSONObject metadata = lastMsg.optJSONObject("metadata");
                            // setCustomData is called only when metadata is a JSON object.
                            if (metadata != null) {
                                lastMessage.setCustomData(metadata);
                            }
                        }
                        // Without lastMsg, text stays "", lastMessage stays null and lastMsg is
                        // stored as ""; otherwise lastMsg keeps the raw JSON string.
                        conversation.lastTimeNewMsg = lastTimeNewMsg;
                        conversation.text = lastMsgText;
                        conversation.lastMsg = lastMsg != null ? lastMsg.toString() : "";
                        conversation.lastMessage = lastMessage;
                        conversations.add(conversation);
                    }
                    // Most recently updated conversations first
                    Collections.sort(conversations, new Comparator<Conversation>() {
                        @Override
                        public int compare(Conversation left, Conversation right) {
                            // The arguments are swapped to sort in descending order, so an
                            // updateAt of 500 sorts before 300.
                            return Long.compare(right.getUpdateAt(), left.getUpdateAt());
                        }
                    });
                    // Database writes go to the database executor, so the callback below may
                    // fire before any conversation is stored.
                    client.getDatabaseExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Conversations are saved one at a time in sorted order, each under
                            // the local user's id.
                            if (!MediaUtils.isEmpty(conversations)) {
                                for (int k = 0; k < conversations.size(); k++) {
                                    final Conversation conversation = conversations.get(k);
                                    database.saveConversation(client.getUserId(), conversation);
                                }
                            }
                        }
                    });
                }
                // Reached for r == 0 whether or not listConvs had any entries.
                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            } else {
                if (callback != null) {
                    // The reply's own error text is not read, so every failure carries this fixed
                    // message along with the code r.
                    callback.onError(new MilatroError(r, "Failed to load conversations"));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(LoadConversationsHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Response handling is moved onto the client's executor so that parsing and callbacks run off the
        // caller's thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadConversations(packet, client);
            }
        });
    }

}
