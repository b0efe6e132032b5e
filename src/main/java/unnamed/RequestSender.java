package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds outgoing request packets for call state, push tokens, chat messages, conversation and
 * message loads, and user info. Each packet is only queued on the client's send thread, never sent
 * inline.
 */
public final class RequestSender {

	public static void sendCallState(MilatroClient client, int requestId, String callId, int code, String reason) {
		Packet packet = new Packet(EventType.CALL_STATE);

		PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
		PacketHelper.putRequestFields(code, packet, "code", "reason", reason);

		// When there is no send thread the packet is silently dropped. The caller gets no error
		// and the request id gets no reply.
		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}

	public static void sendVideoRoomCallState(MilatroClient client, int requestId, String callId, int code, String reason) {
		Packet packet = new Packet(EventType.VIDEO_ROOM_CALL_STATE);

		PacketHelper.putRequestFields(requestId, packet, "requestId", "callId", callId);
		PacketHelper.putRequestFields(code, packet, "code", "reason", reason);

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}

	/**
	 * The deviceType, production and voip values are fixed here, so every registration from this
	 * path carries the same flags.
	 */
	public static void registerPushToken(MilatroClient client, String deviceToken, String packageName, int requestId) {
		Packet packet = new Packet(EventType.PUSH_DEVICE_TOKEN_REGISTER);
		packet.put("requestId", requestId);
		packet.put("deviceType", 2);
		packet.put("production", true);
		packet.put("voip", true);
		packet.put("packageName", packageName);
		packet.put("deviceToken", deviceToken);

		PacketSendThread sendThread = client.packetSendThread;
		// An empty device token skips sending even though the packet is already built.
		if (sendThread != null && !MediaUtils.isEmpty(deviceToken)) {
			sendThread.enqueue(packet);
		}
	}

	/**
	 * The projectId and userId sent here matter. The response handler only notifies the listener
	 * when the projectId and userId it reads back match the client's current ones.
	 */
	public static void unregisterPushToken(MilatroClient client, String deviceToken, String packageName, String userId, int projectId, int requestId) {
		Packet packet = new Packet(EventType.PUSH_DEVICE_TOKEN_UNREGISTER);

		packet.put("requestId", requestId);
		packet.put("deviceType", 2);
		packet.put("packageName", packageName);
		packet.put("deviceToken", deviceToken);
		packet.put("projectId", projectId);
		packet.put("userId", userId);

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null && !MediaUtils.isEmpty(deviceToken)) {
			sendThread.enqueue(packet);
		}
	}

	public static void sendChatMessage(MilatroClient client, int requestId, Message sendingMessage) {
		Packet packet = new Packet(EventType.CHAT_MESSAGE);
		packet.put("requestId", requestId);

		JSONObject messageJson = new JSONObject();
		try {
			// The same text is written under both "content" and "text".
			messageJson.put("content", sendingMessage.getText());
			messageJson.put("text", sendingMessage.getText());
			messageJson.put("messageType", sendingMessage.getType().getValue());

			// Types not listed here, such as plain text, carry only content, text and messageType.
			switch (sendingMessage.getType()) {
				case LOCATION:
					JSONObject locationJson = new JSONObject();
					locationJson.put("lat", sendingMessage.getLatitude());
					locationJson.put("lon", sendingMessage.getLongitude());
					messageJson.put("location", locationJson);
					break;
				case CONTACT:
					JSONObject contactJson = new JSONObject();
					contactJson.put("vcard", sendingMessage.getContact());
					messageJson.put("contact", contactJson);
					break;
				case PHOTO:
					JSONObject photoJson = new JSONObject();
					// The "filePath" key holds the remote file URL, not the local path.
					photoJson.put("filePath", sendingMessage.getFileUrl());
					photoJson.put("thumbnail", sendingMessage.getThumbnailUrl());
					// The ratio is measured from the local file when one exists, and otherwise
					// falls back to the ratio stored on the message.
					if (!MediaUtils.isEmpty(sendingMessage.getFilePath())) {
						photoJson.put("ratio", MediaUtils.getAspectRatio(sendingMessage.getFilePath()));
					} else {
						photoJson.put("ratio", sendingMessage.getImageRatio());
					}

					messageJson.put("photo", photoJson);
					break;
				case AUDIO:
					JSONObject audioJson = new JSONObject();
					audioJson.put("filePath", sendingMessage.getFileUrl());
					audioJson.put("duration", sendingMessage.getDuration());
					messageJson.put("audio", audioJson);
					break;
				case VIDEO:
					JSONObject videoJson = new JSONObject();
					videoJson.put("filePath", sendingMessage.getFileUrl());
					videoJson.put("thumbnail", sendingMessage.getThumbnailUrl());
					// For video the ratio is measured from the local thumbnail, not from the video
					// file.
					if (!MediaUtils.isEmpty(sendingMessage.getThumbnail())) {
						videoJson.put("ratio", MediaUtils.getAspectRatio(sendingMessage.getThumbnail()));
					} else {
						videoJson.put("ratio", sendingMessage.getImageRatio());
					}

					videoJson.put("duration", sendingMessage.getDuration());
					messageJson.put("video", videoJson);
					break;
				case FILE:
					JSONObject fileJson = new JSONObject();
					fileJson.put("filePath", sendingMessage.getFileUrl());
					fileJson.put("filename", sendingMessage.getFileName());
					fileJson.put("length", sendingMessage.getFileLength());
					messageJson.put("file", fileJson);
					break;
				case STICKER:
					JSONObject stickerJson = new JSONObject();
					stickerJson.put("category", sendingMessage.getStickerCategory());
					stickerJson.put("name", sendingMessage.getStickerName());
					messageJson.put("sticker", stickerJson);
					break;
				default:
					break;
			}

			JSONObject metadata = sendingMessage.getCustomData();
			if (metadata != null) {
				messageJson.put("metadata", metadata);
			}
		} catch (JSONException ex) {
			Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, ex);
		}

		packet.put("message", messageJson);
		// The message type is sent twice: inside the message object and at packet level.
		packet.put("type", sendingMessage.getType().getValue());
		packet.put("convId", sendingMessage.getConversationId());
		packet.put("localDbId", sendingMessage.getLocalId());

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}

	public static void reportChatMessage(MilatroClient client, int requestId, Message message, int status) {
		Packet packet = new Packet(EventType.CHAT_MESSAGE_REPORT);
		// The report marks a read position in the conversation using this message's sequence and
		// creation time.
		packet.put("lastMsgSeq", message.getSequence());
		packet.put("lastMsgTimestamp", message.getCreatedAt());
		packet.put("status", status);
		packet.put("convId", message.getConversationId());
		packet.put("requestId", requestId);

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}

	public static void loadConversations(int requestId, MilatroClient client, long lastUpdateGreater, long lastUpdateSmaller, int limit, boolean loadAllConversations, boolean unread, String oaId, List<ChannelType> channelTypes, ConversationFilter.ConversationFilterChatSupportStatus status) {
		Packet packet = new Packet(EventType.CHAT_CONVERSATION_LOAD);
		packet.put("lastUpdateGreater", lastUpdateGreater);
		packet.put("lastUpdateSmaller", lastUpdateSmaller);
		packet.put("limit", limit);
		packet.put("requestId", requestId);
		// Optional filters are written only when set. A false flag, empty oaId, empty channel list
		// or null status never appears in the packet.
		if (loadAllConversations) {
			packet.put("loadAllConversations", true);
		}
		if (unread) {
			packet.put("unread", true);
		}
		if (!MediaUtils.isEmpty(oaId)) {
			packet.put("oaId", oaId);
		}
		if (!MediaUtils.isEmpty(channelTypes)) {
			JSONArray channelTypesJson = new JSONArray();
			for (int i = 0; i < channelTypes.size(); i++) {
				channelTypesJson.put(channelTypes.get(i).getValue());
			}
			packet.put("channelTypes", channelTypesJson);
		}
		if (status != null) {
			// The support status is sent under the key "ended".
			packet.put("ended", status.getValue());
		}

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}

	public static void loadChatMessages(int requestId, MilatroClient client, String convId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowToLoadHistory) {
		Packet packet = new Packet(EventType.CHAT_MESSAGE_LOAD);
		packet.put("requestId", requestId);
		packet.put("seqGreater", seqGreater);
		packet.put("seqSmaller", seqSmaller);
		packet.put("convId", convId);
		packet.put("sort", sort);
		packet.put("limit", limit);
		packet.put("loadDeletedMessage", loadDeletedMessage);
		packet.put("loadDeletedMessageContent", loadDeletedMessageContent);
		// The flag is omitted rather than sent as false.
		if (allowToLoadHistory) {
			packet.put("allowToLoadHistory", allowToLoadHistory);
		}

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}

	public static void updateUserInfo(MilatroClient client, int requestId, User user) {
		Packet packet = new Packet(EventType.CHAT_USER_UPDATE_INFO);
		packet.put("requestId", requestId);
		packet.put("display_name", user.getName());
		packet.put("email", user.getEmail());
		packet.put("avatar_url", user.getAvatarUrl());
		packet.put("phone", user.getPhone());
		packet.put("location", user.getLocation());
		packet.put("browser", user.getBrowser());
		packet.put("platform", user.getPlatform());
		packet.put("device", user.getDevice());
		packet.put("ipaddress", user.getIpAddress());
		packet.put("hostname", user.getHostName());
		packet.put("useragent", user.getUserAgent());

		PacketSendThread sendThread = client.packetSendThread;
		if (sendThread != null) {
			sendThread.enqueue(packet);
		}
	}
}
