/*
 * Turns a server reply to a message-list request into Message objects and delivers them to the
 * callback registered under the reply's requestId. handle moves the work onto the client executor.
 * With result code r of zero and a non-empty listMsgs array, each entry that has a content object
 * becomes a Message whose type-specific fields are read from a nested object named after its type.
 * An empty list yields error -100, and a non-zero r yields an error carrying r and the server's
 * message. A JSONException while building ends with a log entry and no callback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageListHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient) {
        // Runs on the client executor, so the callback is invoked on that executor's thread.
        milatroClient.getExecutor().execute(() -> handleMessageList(packet, milatroClient));
    }

    public static void handleMessageList(Packet packet, MilatroClient milatroClient) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            // With no callback registered the reply is still parsed, but nothing is delivered.
            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);

            if (r == 0) {
                JSONArray listMsgs = packet.getJsonArray("listMsgs");
                // When isEmpty is true the caller gets error -100 rather than an empty list.
                if (!MediaUtils.isEmpty(listMsgs)) {
                    ArrayList<Message> messages = new ArrayList<>();
                    for (int i = 0; i < listMsgs.length(); i++) {
                        // getJSONObject throws if an entry is not an object, which aborts the
                        // whole list in the catch below with no callback.
                        JSONObject msgJson = listMsgs.getJSONObject(i);
                        String convId = msgJson.optString("convId");
                        String localDbId = msgJson.optString("localDbId");
                        String id = msgJson.optString("id");
                        long created = msgJson.optLong("created");
                        String user = msgJson.optString("user");
                        long seq = msgJson.optLong("seq");
                        // These defaults stay for fields a type does not set, e.g. a PHOTO keeps
                        // duration 0 and an empty filename.
                        String text = "";
                        double lat = 0d, lon = 0d;
                        String filePath = "", filename = "", thumbnail = "", fileId = "", contact = "";
                        long length = 0;
                        int duration = 0;
                        float ratio = 0;
                        String stickerCategory = "";
                        String stickerName = "";
                        JSONObject content = msgJson.optJSONObject("content");
                        // Entries without content are skipped, so the list passed to onSuccess can
                        // be shorter than listMsgs or even empty.
                        if (content != null) {
                            // text defaults to content.content; the four types below replace it
                            // with the whole content object as JSON text.
                            text = content.optString("content", "");
                            // A missing type field reads as 0 through optInt.
                            Message.Type type = Message.Type.getType(msgJson.optInt("type"));
                            switch (type) {
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case NOTIFICATION:
                                case RATING:
                                    text = content.toString();
                                    break;
                                case LOCATION:
                                    JSONObject location = content.optJSONObject("location");
                                    if (location != null) {
                                        // optDouble returns NaN for a missing key, so a location
                                        // lacking lat or lon carries NaN, not 0.
                                        lat = location.optDouble("lat");
                                        lon = location.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    JSONObject contactObj = content.optJSONObject("contact");
                                    if (contactObj != null) {
                                        contact = contactObj.optString("vcard");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject photo = content.optJSONObject("photo");
                                    if (photo != null) {
                                        filePath = photo.optString("filePath");
                                        thumbnail = photo.optString("thumbnail");
                                        // A missing ratio gives NaN, which stays NaN after the
                                        // cast to float.
                                        ratio = (float) photo.optDouble("ratio");
                                        fileId = photo.optString("file_id");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audio = content.optJSONObject("audio");
                                    if (audio != null) {
                                        filePath = audio.optString("filePath");
                                        // A missing duration reads as 0.
                                        duration = audio.optInt("duration");
                                        fileId = audio.optString("file_id");
                                        filename = audio.optString("filename");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject video = content.optJSONObject("video");
                                    if (video != null) {
                                        filePath = video.optString("filePath");
                                        thumbnail = video.optString("thumbnail");
                                        duration = video.optInt("duration");
                                        fileId = video.optString("file_id");
                                        filename = video.optString("filename");
                                        ratio = (float) video.optDouble("ratio");
                                    }
                                    break;
                                case FILE:
                                    JSONObject file = content.optJSONObject("file");
                                    if (file != null) {
                                        filePath = file.optString("filePath");
                                        filename = file.optString("filename");
                                        length = file.optLong("length");
                                        fileId = file.optString("file_id");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject sticker = content.optJSONObject("sticker");
                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                                    break;
                            }
                            // The message's own deletedStatus wins over the packet's.
                            int deletedStatus = msgJson.optInt("deletedStatus", packet.jsonData != null ? packet.jsonData.optInt("deletedStatus", 0) : 0);
                            boolean deleted = deletedStatus != 0;

                            Message item = new Message();
                            item.conversationId = convId;
                            item.localId = localDbId;
                            item.id = id;
                            item.setCreatedAt(created);
                            // user comes from optString, so a missing sender yields an empty id.
                            User sender = new User(user);
                            JSONObject senderInfo = msgJson.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name"))
                                    sender.setName(senderInfo.getString("display_name"));
                                if (senderInfo.has("avatar_url"))
                                    sender.setAvatarUrl(senderInfo.optString("avatar_url"));
                            }
                            item.sender = sender;
                            item.sequence = seq;
                            item.text = text;
                            item.type = type;
                            item.setLatitude(lat);
                            item.setLongitude(lon);
                            item.setFileUrl(filePath);
                            item.setThumbnailUrl(thumbnail);
                            item.setDuration(duration);
                            item.setImageRatio(ratio);
                            item.setContact(contact);
                            item.setFileName(filename);
                            item.setFileLength(length);
                            item.fileId = fileId;
                            // clientId is the current user for every message in the list.
                            item.clientId = milatroClient.getUserId();
                            item.setStickerCategory(stickerCategory);
                            item.setStickerName(stickerName);

                            // Own messages become SEND with state SENT and all others RECEIVE with
                            // state DELIVERED; read state is not derived from this reply.
                            if (user.equals(milatroClient.getUserId())) {
                                item.msgType = Message.MsgType.SEND;
                                item.setState(Message.State.SENT);
                            } else {
                                item.msgType = Message.MsgType.RECEIVE;
                                item.setState(Message.State.DELIVERED);
                            }

                            JSONObject customData = content.optJSONObject("metadata");
                            // Custom data is set only when metadata is a JSON object.
                            if (customData != null) {
                                item.setCustomData(customData);
                            }
                            item.deleted = deleted;

                            messages.add(item);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(messages);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new MilatroError(-100, "No message found."));
                    }
                }
            } else {
                if (callback != null) {
                    String message = "Error";
                    // The server's message is used when present, otherwise "Error".
                    if (packet.jsonData != null) {
                        message = packet.jsonData.optString("message", message);
                    }
                    callback.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            // Messages built before the exception are discarded and the callback is not invoked.
            Logger.getLogger(MessageListHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
