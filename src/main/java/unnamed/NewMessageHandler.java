/*
 * Turns a new-message packet into a stored message and change events, working on the client's
 * executor. processMessage reads the sender and message fields and queues a database update of the
 * sender and participant rows. It then builds a Message whose content fields depend on the
 * packet's type and sends a delivered receipt for messages from other users. Finally it queues the
 * save, raises an INSERT change and asks the server for the latest conversation, which
 * ConversationCallback stores. A packet with no message object only updates the sender and
 * participants.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import org.json.JSONObject;

public final class NewMessageHandler extends RequestHandler {

    @Override
    public void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> processMessage(packet, client));
    }

    public void processMessage(final Packet packet, final MilatroClient client) {
        packet.parseData();

        final ConversationDatabase db = ConversationDatabase.getInstance(client.context);

        // In practice the sender id is required, since from.equals is called on it below.
        final String from = packet.getString("from");
        final String displayName = packet.getString("displayName");
        final String avatarUrl = packet.getString("avatarUrl");
        final String role = packet.getString("role");
        final User user = new User(from);
        user.setName(displayName);
        user.setAvatarUrl(avatarUrl);

        final String conversationId = packet.getString("convId");
        final String id = packet.getString("msgId");
        // Without JSON data, createdTime and seq default to 0. optLong also gives 0 when the key
        // is missing.
        final long createdTime = packet.jsonData != null ? packet.jsonData.optLong("createdTime") : 0;
        final long seq = packet.jsonData != null ? packet.jsonData.optLong("seq") : 0;

        final JSONObject messageObj = packet.getJsonObject("message");

        // A message is SEND when its sender is the current user and RECEIVE for anyone else. This
        // choice drives the receipt, the state and the participant update.
        final Message.MsgType msgType = from.equals(client.getUserId()) ? Message.MsgType.SEND : Message.MsgType.RECEIVE;

        // This task is queued before the message save below. If the database executor runs tasks
        // in order, the user and participant rows are written before the message.
        client.getDatabaseExecutor().execute(() -> updateConversationParticipants(db, user, from, client, conversationId, seq, role));

        // Without a message object, nothing is saved or announced; only the participant update
        // above takes effect.
        if (messageObj != null) {
            // These are the defaults for every field a type does not set. For example, a STICKER
            // message keeps latitude 0 and an empty fileUrl.
            double latitude = 0;
            double longitude = 0;
            String fileUrl = "";
            String fileName = "";
            String thumbnailUrl = "";
            long fileLength = 0;
            String fileId = "";
            int duration = 0;
            float ratio = 0;
            String stickerName = "";
            String stickerCategory = "";
            String contact = "";

            String text = messageObj.optString("content", "");
            // The type comes from the packet itself, not from the message object.
            // Message.Type.getType maps the int to a type.
            final Message.Type type = Message.Type.getType(packet.getInt("type"));
            switch (type) {
                case RENAME_CONVERSATION:
                case CREATE_CONVERSATION:
                case NOTIFICATION:
                case RATING:
                    // For these types, text holds the whole message object serialized as JSON
                    // instead of its content field.
                    text = messageObj.toString();
                    break;
                case LOCATION:
                    final JSONObject locationObj = messageObj.optJSONObject("location");
                    if (locationObj != null) {
                        // optDouble gives NaN, not 0, when lat or lon is missing. Once the
                        // location object exists, a missing key stores NaN.
                        latitude = locationObj.optDouble("lat");
                        longitude = locationObj.optDouble("lon");
                    }
                    break;
                case CONTACT:
                    final JSONObject contactObj = messageObj.optJSONObject("contact");
                    if (contactObj != null) {
                        contact = contactObj.optString("vcard");
                    }
                    break;
                case PHOTO:
                    final JSONObject photoObj = messageObj.optJSONObject("photo");
                    if (photoObj != null) {
                        // A missing ratio becomes NaN cast to float, while missing strings become
                        // empty strings through optString.
                        ratio = (float) photoObj.optDouble("ratio");
                        fileUrl = photoObj.optString("filePath");
                        thumbnailUrl = photoObj.optString("thumbnail");
                        fileId = photoObj.optString("file_id");
                    }
                    break;
                case VIDEO:
                    final JSONObject videoObj = messageObj.optJSONObject("video");
                    if (videoObj != null) {
                        ratio = (float) videoObj.optDouble("ratio");
                        fileUrl = videoObj.optString("filePath");
                        duration = videoObj.optInt("duration");
                        thumbnailUrl = videoObj.optString("thumbnail");
                        fileId = videoObj.optString("file_id");
                        fileName = videoObj.optString("filename");
                    }
                    break;
                case AUDIO:
                    final JSONObject audioObj = messageObj.optJSONObject("audio");
                    if (audioObj != null) {
                        fileUrl = audioObj.optString("filePath");
                        duration = audioObj.optInt("duration");
                        fileId = audioObj.optString("file_id");
                        fileName = audioObj.optString("filename");
                    }
                    break;
                case FILE:
                    final JSONObject fileObj = messageObj.optJSONObject("file");
                    if (fileObj != null) {
                        fileUrl = fileObj.optString("filePath");
                        fileName = fileObj.optString("filename");
                        fileLength = fileObj.optLong("length");
                        fileId = fileObj.optString("file_id");
                    }
                    break;
                case STICKER:
                    final JSONObject stickerObj = messageObj.optJSONObject("sticker");
                    if (stickerObj != null) {
                        stickerCategory = stickerObj.optString("category");
                        stickerName = stickerObj.optString("name");
                    }
                    break;
                // Any other type keeps the content text and the empty defaults.
                default:
                    break;
            }
            final Message message = new Message();
            message.conversationId = conversationId;
            message.id = id;
            message.setCreatedAt(createdTime);
            message.sender = user;
            message.sequence = seq;
            message.text = text;
            message.type = type;
            message.msgType = msgType;
            // Messages from others are stored as DELIVERED because they have reached this device.
            // The user's own messages arriving here are stored as SENT.
            if (msgType == Message.MsgType.RECEIVE) {
                message.setState(Message.State.DELIVERED);
            } else {
                message.setState(Message.State.SENT);
            }
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFileUrl(fileUrl);
            message.setThumbnailUrl(thumbnailUrl);
            message.setDuration(duration);
            message.setImageRatio(ratio);
            message.setContact(contact);
            message.setFileName(fileName);
            message.setFileLength(fileLength);
            message.fileId = fileId;
            message.clientId = client.getUserId();
            message.setStickerCategory(stickerCategory);
            message.setStickerName(stickerName);
            // Custom data is set only when metadata is a JSON object; any other value is ignored.
            final JSONObject metaDataObj = messageObj.optJSONObject("metadata");
            if (metaDataObj != null) {
                message.setCustomData(metaDataObj);
            }
            //delivered receipt
            if (msgType == Message.MsgType.RECEIVE) {
                // Request ids come from a counter shared with other requests such as
                // authentication. Incrementing it under CallbackRegistry.lock keeps ids unique
                // across threads.
                final int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                RequestSender.reportChatMessage(client, requestId, message, 1);
            }

            // The save is queued while the INSERT change is raised at once, so listeners may see
            // the message before it is stored.
            client.getDatabaseExecutor().execute(() -> db.saveMessage(message));
            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.INSERT, message));

            //get newest conversation from server
            client.getConversationFromServer(conversationId, new ConversationCallback(db, conversationId, client));
        }
    }

    /**
     * Runs on the database executor. It inserts or updates the sender's user row and adds the
     * sender as a participant if absent, passing seq for both sequence arguments and the packet's
     * role. It also makes sure the current user is a participant: a new row gets seq and 0 as
     * MEMBER, and an existing row gets last_msg_received_seq set to seq, but only for received
     * messages.
     */
    public static void updateConversationParticipants(final ConversationDatabase db, final User user, final String from, final MilatroClient client, final String conversationId, final long seq, final String role) {
        User sender = db.getUser(user.getUserId());
        if (sender == null) {
            db.insertUser(user);
        } else {
            db.updateUser(user);
        }

        // The type is recomputed here because this static method receives only from and the
        // client.
        final Message.MsgType msgType = from.equals(client.getUserId()) ? Message.MsgType.SEND : Message.MsgType.RECEIVE;
        // When the sender is the current user, this insert runs first. The next check then finds
        // that row, and since msgType is SEND, the row is left unchanged.
        if (!db.hasParticipant(conversationId, from)) {
            db.insertParticipant(conversationId, from, seq, seq, User.Role.getRole(role));
        }
        if (!db.hasParticipant(conversationId, client.getUserId())) {
            db.insertParticipant(conversationId, client.getUserId(), seq, 0, User.Role.MEMBER);
        } else {
            if (msgType == Message.MsgType.RECEIVE) {
                // The statement overwrites the stored value with this message's seq; for example,
                // seq 42 is bound as the string "42". All values go in through the argument array.
                db.writableDatabase.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ",
                        new String[]{String.valueOf(seq), conversationId, client.getUserId()});
            }
        }
    }
}
