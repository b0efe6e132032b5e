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

/**
 * Handles the server reply to a load-conversations request: builds Conversation objects from the
 * JSON, hands them to the waiting callback and saves them to the local database in the background.
 */
public final class LoadConversationsHandler extends RequestHandler {

    /**
     * Runs on the client's executor; a JSONException from a missing required field is
     * logged and the callback is never invoked, so the caller waits with no answer.
     */
    public static void loadConversations(Packet j, MilatroClient client) {
        j.parseData();

        try {
            // A non-zero result code means failure and skips all parsing.
            final int r = j.getRequiredInt("r");
            final int reqId
                    = j.getRequiredInt("requestId");
            // May be null when no listener was registered for this request id; every callback call
            // below checks for that.
            final CallbackListener callback = CallbackRegistry.callbackListeners.get(reqId);

            ArrayList<Conversation> convTemp = new ArrayList<Conversation>();
            final ConversationDatabase cvDB = ConversationDatabase.getInstance(client.context);

            if (r == 0) {
                JSONArray listConvs = j.getJsonArray("listConvs");
                // An empty or absent list still reaches onSuccess below with an empty list, and
                // nothing is saved.
                if (!MediaUtils.isEmpty(listConvs)) {
                    for (int i = 0; i < listConvs.length(); i++) {
                        JSONObject conv = listConvs.getJSONObject(i);
                        final String convId = conv.optString("convId");
                        String localDbId = conv.optString("localDbId");
                        int unread = conv.optInt("unread");
                        long lastUpdate = conv.optLong("lastUpdate");
                        long created = conv.optLong("created");
                        String creator = conv.optString("creator");
                        boolean isGroup = conv.optBoolean("isGroup");
                        // One-to-one conversations are always distinct; a group is distinct unless
                        // the server sends isDistinct false.
                        boolean isDistinct = !isGroup || conv.optBoolean("isDistinct", true);
                        String senderId = conv.optString("lastMsgSender");
                        String senderName = "";
                        String senderAvatar = "";
                        final JSONObject senderObj = conv.optJSONObject("lastMsgSenderInfo");
                        if (senderObj != null) {
                            // The top-level lastMsgSender wins; the info object's user id is used
                            // only when that field is empty.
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
                        // Starts as LEFT and becomes DEFAULT only if the local user appears among
                        // the participants.
                        Conversation.State status = Conversation.State.LEFT;
                        String oaId = conv.optString("oaId");
                        String customData = conv.optString("customData");
                        long renew = conv.optLong("lastTimeNewMsg");
                        Message.Type type = Message.Type.getType(conv.optInt("lastMsgType"));
                        String lastMsgId = conv.optString("lastMsgId");
                        String lastMsgText = "";

                        final JSONObject lastMsg = conv.optJSONObject("lastMsg");

                        ChatStatus chatStatus = ChatStatus.getStatus(conv.optInt("chatStatus"));
                        final Conversation cv = new Conversation();
                        cv.conversationId = convId;
                        cv.localId = localDbId;
                        cv.totalUnread = unread;
                        cv.updateAt = lastUpdate;
                        cv.group = isGroup;
                        cv.distinct = isDistinct;
                        cv.setName(convName);
                        cv.lastSequence = convLastSeq;
                        cv.lastMsgSeqReceived = lastMsgSeqReceived;
                        cv.pinnedMsgId = pinMsgId;
                        cv.conversationChannel = channelType;
                        cv.ended = ended;
                        cv.oaId = oaId;
                        cv.customData = customData;
                        cv.creator = creator;
                        cv.createAt = created;
                        cv.chatStatus = chatStatus;
                        cv.clientId = client.getUserId();
                        ArrayList<User> users = new ArrayList<User>();
                        // Highest sequence numbers received and seen by other participants, and
                        // highest seen by the local user, used below to derive the last message
                        // state.
                        long maxOtherReceived = 0, maxOtherSeen = 0, userSeen = 0;

                        if (!MediaUtils.isEmpty(participants)) {
                            for (int t = 0; t < participants.length(); t++) {
                                JSONObject user = participants.getJSONObject(t);
                                String userId = user.optString("user");
                                String userName = user.optString("displayName", "");
                                String avt = user.optString("avatarUrl", "");
                                String role = user.optString("role");
                                long jLastMsgSeqReceived = user.optLong("lastMsgSeqReceived");
                                long jLastMsgSeqSeen = user.optLong("lastMsgSeqSeen");
                                User jUser = new User(userId);
                                jUser.setName(userName);
                                jUser.setAvatarUrl(avt);
                                jUser.setRole(User.Role.getRole(role));
                                jUser.setLastMsgSeqReceived(jLastMsgSeqReceived);
                                jUser.setLastMsgSeqSeen(jLastMsgSeqSeen);
                                users.add(jUser);
                                // Name and avatar from the sender info object take priority; the
                                // participant entry fills only the ones still empty.
                                if (userId.equals(senderId)) {
                                    if (MediaUtils.isEmpty(senderName)) {
                                        senderName = userName;
                                    }
                                    if (MediaUtils.isEmpty(senderAvatar)) {
                                        senderAvatar = avt;
                                    }
                                }

                                // The local user is still a participant
                                if (userId.equals(client.getUserId())) {
                                    status = Conversation.State.DEFAULT;
                                    cv.lastMsgSeqSeen = jLastMsgSeqSeen;
                                    cv.lastMsgSeqReceived = lastMsgSeqReceived;
                                }

                                // Only other participants count toward the delivered and read
                                // marks; the local user's own seen mark is tracked apart.
                                if (!userId.equals(client.getUserId())) {
                                    if (jLastMsgSeqReceived > maxOtherReceived) {
                                        maxOtherReceived = jLastMsgSeqReceived;
                                    }

                                    if (jLastMsgSeqSeen > maxOtherSeen) {
                                        maxOtherSeen = jLastMsgSeqSeen;
                                    }
                                } else {
                                    if (jLastMsgSeqSeen > userSeen) {
                                        userSeen = jLastMsgSeqSeen;
                                    }
                                }
                            }
                        }

                        // Example: the local user sent the last message with convLastSeq 10;
                        // another participant received up to 12 and saw up to 8, so the state is
                        // DELIVERED, not READ. A message from someone else is DELIVERED, or READ
                        // once the local user has seen up to convLastSeq.
                        Message.State state = Message.State.SENT;
                        // senderId comes from optString, so it is never null; an empty sender id
                        // counts as someone else.
                        if (!senderId.equals(client.getUserId())) {
                            state = Message.State.DELIVERED;
                            if (convLastSeq <= userSeen) {
                                state = Message.State.READ;
                            }
                        } else {
                            if (convLastSeq <= maxOtherReceived) {
                                state = Message.State.DELIVERED;
                            }

                            if (convLastSeq <= maxOtherSeen) {
                                state = Message.State.READ;
                            }
                        }

                        cv.participants = users;
                        cv.state = status;

                        User lastMsgSender = new User(senderId);
                        lastMsgSender.setName(senderName);
                        lastMsgSender.setAvatarUrl(senderAvatar);
                        Message msg = null;
                        if (lastMsg != null) {
                            lastMsgText = lastMsg.optString("content", "");
                            // The text is read from content first, falling back to the text field
                            // when that is empty.
                            if (MediaUtils.isEmpty(lastMsgText)) {
                                lastMsgText = lastMsg.optString("text");
                            }
                            double latitude = 0;
                            double longitude = 0;
                            String cvLocalPath = "";
                            String filename = "";
                            long fileLength = 0;
                            String fileId = "";
                            String thumbUrl = "";
                            int duration = 0;
                            float imageRatio = 0;
                            String stickerName = "";
                            String stickerCategory = "";
                            String contact = "";

                            // Each media type reads only its own sub-object; fields it lacks keep
                            // their zero or empty defaults.
                            switch (type) {
                                case PHOTO: {
                                    final JSONObject photo = lastMsg.optJSONObject("photo");
                                    if (photo != null) {
                                        imageRatio = (float) photo.optDouble("ratio", 0);
                                        cvLocalPath = photo.optString("filePath");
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
                                        cvLocalPath = audio.optString("filePath");
                                        duration = audio.optInt("duration");
                                        fileId = audio.optString("file_id");
                                        filename = audio.optString("filename");
                                    }
                                    break;
                                }
                                case FILE: {
                                    final JSONObject file = lastMsg.optJSONObject("file");
                                    if (file != null) {
                                        cvLocalPath = file.optString("filePath");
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
                                        cvLocalPath = video.optString("filePath");
                                        duration = video.optInt("duration");
                                        thumbUrl = video.optString("thumbnail");
                                        fileId = video.optString("file_id");
                                        filename = video.optString("filename");
                                    }
                                    break;
                                }
                                case CONTACT: {
                                    final JSONObject cont = lastMsg.optJSONObject("contact");
                                    if (cont != null) {
                                        contact = cont.optString("vcard");
                                    }
                                    break;
                                }
                                case LOCATION: {
                                    final JSONObject location = lastMsg.optJSONObject("location");
                                    if (location != null) {
                                        latitude = location.optDouble("lat");
                                        longitude = location.optDouble("lon");
                                    }
                                    break;
                                }
                                // For these system message types the whole lastMsg JSON becomes
                                // the text, so that parsing it is left to consumers.
                                case RATING:
                                case NOTIFICATION:
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION: {
                                    lastMsgText = lastMsg.toString();
                                    break;
                                }
                            }
                            msg = new Message();
                            msg.conversationId = convId;
                            msg.conversationLocalId = localDbId;
                            msg.id = lastMsgId;
                            msg.setCreatedAt(renew);
                            msg.sender = lastMsgSender;
                            msg.sequence = convLastSeq;
                            msg.text = lastMsgText;
                            msg.type = type;
                            msg.setLatitude(latitude);
                            msg.setLongitude(longitude);
                            msg.setFileUrl(cvLocalPath);
                            msg.setThumbnailUrl(thumbUrl);
                            msg.setDuration(duration);
                            msg.setImageRatio(imageRatio);
                            msg.setContact(contact);
                            msg.setFileName(filename);
                            msg.setFileLength(fileLength);
                            msg.fileId = fileId;
                            msg.clientId = client.getUserId();
                            msg.setStickerCategory(stickerCategory);
                            msg.setStickerName(stickerName);
                            msg.setState(state);
                            // Direction follows the sender: messages from anyone but the local
                            // user count as received.
                            if (!senderId.equals(client.getUserId())) {
                                msg.msgType = Message.MsgType.RECEIVE;
                            } else {
                                msg.msgType = Message.MsgType.SEND;
                            }

                            JSONObject data = lastMsg.optJSONObject("metadata");
                            if (data != null) {
                                msg.setCustomData(data);
                            }
                        }
                        cv.lastTimeNewMsg = renew;
                        cv.text = lastMsgText;
                        // The raw last-message JSON is kept as a string, empty when the server
                        // sent none.
                        cv.lastMsg = lastMsg != null ? lastMsg.toString() : "";
                        cv.lastMessage = msg;
                        convTemp.add(cv);
                    }
                    // Most recently updated conversations first
                    Collections.sort(convTemp, new Comparator<Conversation>() {
                        @Override
                        public int compare(Conversation left, Conversation right) {
                            return Long.compare(right.getUpdateAt(), left.getUpdateAt());
                        }
                    });
                    final ArrayList<Conversation> finalConvs = convTemp;
                    // Database writes go to the database executor, so the callback below may
                    // fire before any conversation is stored.
                    client.getDatabaseExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!MediaUtils.isEmpty(finalConvs)) {
                                for (int k = 0; k < finalConvs.size(); k++) {
                                    final Conversation cv = finalConvs.get(k);
                                    cvDB.saveConversation(client.getUserId(), cv);
                                }
                            }
                        }
                    });
                }
                if (callback != null) {
                    callback.onSuccess(convTemp);
                }
            } else {
                if (callback != null) {
                    final String message = "Failed to load conversations";
                    callback.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(LoadConversationsHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet j, final MilatroClient client) {
        // Response handling is moved onto the client's executor so that parsing and callbacks run off the
        // caller's thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadConversations(j, client);
            }
        });
    }

}
