/*
 * Represents one chat message and the agent actions on it. Public fields hold the message's data,
 * and the enums turn wire integers into types, directions and delivery states, falling back to a
 * default on unknown values. markAsRead, pinOrUnpin and edit check their input on the calling
 * thread, then run sendMarkAsRead, sendPinOrUnpin or sendEdit on the client's executor. Each send
 * method takes a new callback code under CallbackRegistry.lock and files the listener and this
 * message under that code, in CallbackRegistry.statusListeners and client.pendingMessages. It then
 * sends a request that carries the code.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CallbackRegistry;
import unnamed.ErrorNotifier;
import unnamed.EventType;
import unnamed.Packet;
import unnamed.PacketSendThread;
import unnamed.RequestSender;

/**
 * The class representing a message in a conversation.
 */

public class Message extends MilatroObject implements Serializable {

    /**
     * The type of the message:<lu>
     * <li>TEXT: a text message</li>
     * <li>PHOTO: a photo message</li>
     * <li>VIDEO: a video message</li>
     * <li>AUDIO: an audio message</li>
     * <li>FILE: a file message</li>
     * <li>CREATE_CONVERSATION: a creating-conversation message</li>
     * <li>RENAME_CONVERSATION: a renaming-conversation message</li>
     * </lu>.
     */
    public enum Type {
        TEXT(1),
        PHOTO(2),
        VIDEO(3),
        AUDIO(4),
        FILE(5),
        LINK(6),
        CREATE_CONVERSATION(7),
        RENAME_CONVERSATION(8),
        LOCATION(9),
        CONTACT(10),
        STICKER(11),
        RATING(14),
        NOTIFICATION(100),
        TEMP_DATE(1000);

        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Any value without its own case falls back to TEXT, so 1, 12, 13 and other unknown codes
         * all give TEXT, while 14 gives RATING.
         */
        public static Type getType(int value) {
            switch (value) {
                case 2:
                    return PHOTO;
                case 3:
                    return VIDEO;
                case 4:
                    return AUDIO;
                case 5:
                    return FILE;
                case 6:
                    return LINK;
                case 7:
                    return CREATE_CONVERSATION;
                case 8:
                    return RENAME_CONVERSATION;
                case 9:
                    return LOCATION;
                case 10:
                    return CONTACT;
                case 11:
                    return STICKER;
                case 14:
                    return RATING;
                case 100:
                    return NOTIFICATION;
                case 1000:
                    return TEMP_DATE;
                default:
                    return TEXT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum MsgType {
        SEND(0),
        RECEIVE(1);

        private final short value;

        MsgType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 gives RECEIVE; every other value, unknown ones included, gives SEND.
         */
        public static MsgType getType(int value) {
            switch (value) {
                case 1:
                    return RECEIVE;
                default:
                    return SEND;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The delivery state of the message.
     */
    public enum State {
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * Values outside 1 to 4, such as 0, 5 or -1, fall back to INITIALIZE.
         */
        public static State getState(int value) {
            switch (value) {
                case 1:
                    return SENDING;
                case 2:
                    return SENT;
                case 3:
                    return DELIVERED;
                case 4:
                    return READ;
                default:
                    return INITIALIZE;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public String id;
    public String localId;
    public String conversationId;
    public String conversationLocalId;
    public User sender;
    public long createdAt;
    public long updateAt;
    public State state;
    public long sequence;
    public Type type;
    public String text;
    public String thumbnail;
    public double latitude;
    public double longitude;
    public String address;
    /**
     * Defaults to SEND, so a message built locally counts as outgoing unless this field is
     * changed.
     */
    public MsgType msgType = MsgType.SEND;
    public String filePath;
    public String fileId;
    public String fileUrl;
    public String thumbnailUrl;
    public int duration;
    public float imageRatio;
    public String contact;
    public String fileName;
    public long fileLength;
    public String clientId;
    public String stickerName;
    public String stickerCategory;
    public boolean deleted;
    public String customDataJson;
    /**
     * Among the constructors, only the type-based ones set this, to the creation time in
     * milliseconds; the no-argument constructor leaves it 0.
     */
    public long localTimestamp;

    /**
     * Starts in INITIALIZE, with the type, timestamp and every other field unset, for code that
     * fills the fields in afterwards.
     */
    public Message() {
        this.state = State.INITIALIZE;
    }

    public Message(Type type) {
        this.state = State.INITIALIZE;
        this.localTimestamp = System.currentTimeMillis();
        this.type = type;
    }

    public Message(String text) {
        this(Pattern.compile("(?i)\\b(?:https?|ftp)://\\S+(?:/|\\b)").matcher(text).matches() ?
                Type.LINK :
                Type.TEXT);
        this.text = text;
    }

    public final void sendEdit(final String content, final StatusListener listener, final MilatroClient client) {
        // The local text changes before the server answers, so the message keeps the new content
        // even if the edit later fails.
        this.text = content;

        int callbackCode;
        synchronized (CallbackRegistry.lock) {
            callbackCode = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) {
            CallbackRegistry.statusListeners.put(callbackCode, listener);
        }

        // add message to map
        client.pendingMessages.put(callbackCode, this);

        // The packet identifies the message by its conversation id and server id, not by the local
        // ids, and nests the new text as newContent.content.
        Packet p = new Packet(EventType.CHAT_EDIT_MESSAGE);
        p.put("requestId", callbackCode);
        p.put("convId", getConversationId());
        p.put("msgId", getId());
        JSONObject newContent = new JSONObject();
        try {
            newContent.put("content", content);
        } catch (JSONException e) {
            Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, e);
        }
        p.put("newContent", newContent);

        PacketSendThread packetSendThread = client.packetSendThread;
        // With no sender, the method returns without queuing the packet and without calling the
        // listener.
        if (packetSendThread == null) {
            return;
        }
        packetSendThread.enqueue(p);
    }

    public final void sendPinOrUnpin(final StatusListener statusListener, final MilatroClient client, final boolean isPin) {
        int callbackCode;
        synchronized (CallbackRegistry.lock) {
            callbackCode = ++CallbackRegistry.requestCounter;
        }
        if (statusListener != null) {
            CallbackRegistry.statusListeners.put(callbackCode, statusListener);
        }

        // This message is filed as pending under the same code as the listener.
        client.pendingMessages.put(callbackCode, this);

        Packet p = new Packet(EventType.CHAT_PIN_MESSAGE);
        p.put("requestId", callbackCode);
        p.put("convId", getConversationId());
        p.put("msgId", getId());
        // One request type serves both actions: isPin true pins the message and false unpins it.
        p.put("isPin", isPin);
        PacketSendThread packetSendThread = client.packetSendThread;
        if (packetSendThread == null) {
            return;
        }
        packetSendThread.enqueue(p);
    }

    public final void sendMarkAsRead(final StatusListener listener, final MilatroClient client) {
        int callbackCode;
        synchronized (CallbackRegistry.lock) {
            callbackCode = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) {
            CallbackRegistry.statusListeners.put(callbackCode, listener);
        }

        client.pendingMessages.put(callbackCode, this);

        // Unlike edit and pin, the packet is built and sent by RequestSender.reportChatMessage,
        // which receives the code and this message.
        RequestSender.reportChatMessage(client, callbackCode, this, 2);
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    @Deprecated
    public String getSenderId() {
        // Each deprecated sender getter returns an empty string rather than null when no sender is
        // attached.
        return sender != null ? sender.getUserId() : "";
    }

    @Deprecated
    public String getSenderName() {
        return sender != null ? sender.getName() : "";
    }

    @Deprecated
    public String getSenderAvatar() {
        return sender != null ? sender.getAvatarUrl() : "";
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getSequence() {
        return sequence;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getClientId() {
        return clientId;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Parses customDataJson again on every call, so each call returns a new object, and changes to
     * it are not stored until passed to setCustomData. Invalid JSON is logged and gives null.
     */
    public JSONObject getCustomData() {
        if (customDataJson != null) {
            try {
                return new JSONObject(customDataJson);
            } catch (JSONException e) {
                Logger.getLogger(Message.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return null;
    }

    public void setCustomData(JSONObject customData) {
        // A null argument is ignored, so custom data, once set, cannot be cleared through this
        // method.
        if (customData != null) {
            this.customDataJson = customData.toString();
        }
    }

    public User getSender() {
        return sender;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * The agent can mark the message as read.
     *
     * @param client The instance of MilatroClient connected to Milatro server.
     */
    @Deprecated
    public void markAsRead(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // Both a conversation id and a non-zero sequence are required. A sequence of 0 counts as
        // undefined and yields error -1 without using the executor.
        if (this.conversationId == null || this.sequence == 0) {
            ErrorNotifier.notifyError(-1, "Conversation's id is null or message sequence is undefined.", listener);
            return;
        }
        client.getExecutor().execute(() -> this.sendMarkAsRead(listener, client));
    }

    /**
     * The agent can pin/unpin the message.
     *
     * @param client The instance of MilatroClient connected to Milatro server.
     */
    public void pinOrUnpin(final MilatroClient client, final boolean isPin, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // Only the client is checked; the pin flag and the listener go straight to the executor.
        client.getExecutor().execute(() -> sendPinOrUnpin(listener, client, isPin));
    }

    /**
     * The agent can edit the message.
     *
     * @param client The instance of MilatroClient connected to Milatro server.
     */
    public void edit(final MilatroClient client, final String content, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // A null content is reported as error -1 only when a listener is present; either way
        // nothing is sent.
        if (content == null) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "Content can not be null.", listener);
            }
            return;
        }
        // sendEdit runs on the executor, so the local text changes only when that task runs, not
        // when edit returns.
        client.getExecutor().execute(() -> sendEdit(content, listener, client));
    }
}
