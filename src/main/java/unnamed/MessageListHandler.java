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
        milatroClient.getExecutor().execute(() -> handleMessageList(packet, milatroClient));
    }

    /**
     * Completes the callback stored under the request id: r of 0 means success, and any other r
     * becomes the error code.
     */
    public static void handleMessageList(Packet packet, MilatroClient milatroClient) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");

            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);

            if (r == 0) {
                JSONArray listMsgs = packet.getJsonArray("listMsgs");
                // An empty or missing list is reported as error -100 rather than as an empty
                // success.
                if (!MediaUtils.isEmpty(listMsgs)) {
                    ArrayList<Message> messages = new ArrayList<>();
                    for (int i = 0; i < listMsgs.length(); i++) {
                        JSONObject msgModel = listMsgs.getJSONObject(i);
                        String convId = msgModel.optString("convId");
                        String localDbId = msgModel.optString("localDbId");
                        String id = msgModel.optString("id");
                        long created = msgModel.optLong("created");
                        String user = msgModel.optString("user");
                        long seq = msgModel.optLong("seq");
                        String text = "";
                        double lat = 0d, lon = 0d;
                        String filePath = "", filename = "", thumbnail = "", fileId = "", contact = "";
                        long length = 0;
                        int duration = 0;
                        float ratio = 0;
                        String stickerCategory = "";
                        String stickerName = "";
                        JSONObject c = msgModel.optJSONObject("content");
                        // Entries with no content object are skipped and left out of the result.
                        if (c != null) {
                            text = c.optString("content", "");
                            Message.Type type = Message.Type.getType(msgModel.optInt("type"));
                            switch (type) {
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case NOTIFICATION:
                                case RATING:
                                    // For these types the whole content JSON is kept as the text.
                                    text = c.toString();
                                    break;
                                case LOCATION:
                                    JSONObject l = c.optJSONObject("location");
                                    if (l != null) {
                                        lat = l.optDouble("lat");
                                        lon = l.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    JSONObject con = c.optJSONObject("contact");
                                    if (con != null) {
                                        contact = con.optString("vcard");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject p = c.optJSONObject("photo");
                                    if (p != null) {
                                        filePath = p.optString("filePath");
                                        thumbnail = p.optString("thumbnail");
                                        ratio = (float) p.optDouble("ratio");
                                        fileId = p.optString("file_id");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject a = c.optJSONObject("audio");
                                    if (a != null) {
                                        filePath = a.optString("filePath");
                                        duration = a.optInt("duration");
                                        fileId = a.optString("file_id");
                                        filename = a.optString("filename");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject v = c.optJSONObject("video");
                                    if (v != null) {
                                        filePath = v.optString("filePath");
                                        thumbnail = v.optString("thumbnail");
                                        duration = v.optInt("duration");
                                        fileId = v.optString("file_id");
                                        filename = v.optString("filename");
                                        ratio = (float) v.optDouble("ratio");
                                    }
                                    break;
                                case FILE:
                                    JSONObject f = c.optJSONObject("file");
                                    if (f != null) {
                                        filePath = f.optString("filePath");
                                        filename = f.optString("filename");
                                        length = f.optLong("length");
                                        fileId = f.optString("file_id");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject sticker = c.optJSONObject("sticker");
                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                                    break;
                            }
                            // The message's own deletedStatus wins over the packet's.
                            Integer deletedStatus = msgModel.optInt("deletedStatus", packet.jsonData != null ? packet.jsonData.optInt("deletedStatus", 0) : 0);
                            boolean deleted = deletedStatus != 0;

                            Message item = new Message();
                            item.conversationId = convId;
                            item.localId = localDbId;
                            item.id = id;
                            item.setCreatedAt(created);
                            User sender = new User(user);
                            JSONObject senderInfo = msgModel.optJSONObject("senderInfo");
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
                            item.clientId = milatroClient.getUserId();
                            item.setStickerCategory(stickerCategory);
                            item.setStickerName(stickerName);

                            // A message from the current user counts as sent, while all other
                            // messages are taken as already delivered.
                            if (user.equals(milatroClient.getUserId())) {
                                item.msgType = Message.MsgType.SEND;
                                item.setState(Message.State.SENT);
                            } else {
                                item.msgType = Message.MsgType.RECEIVE;
                                item.setState(Message.State.DELIVERED);
                            }

                            JSONObject customData = c.optJSONObject("metadata");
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
                    if (packet.jsonData != null) {
                        message = packet.jsonData.optString("message", message);
                    }
                    // The server's message is used when present, otherwise the text is "Error".
                    callback.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            // On a parse failure the callback is never invoked.
            Logger.getLogger(MessageListHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
