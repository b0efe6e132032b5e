/*
 * Holds one chat conversation as the current user sees it: server and local ids, a summary of the
 * last message, sequence counters and channel details, all in public mutable fields. Most
 * operations first throw when the client is null, then hand the real work to the client's
 * executor, so the caller returns at once and learns the outcome only through its listener. The
 * worker methods share one pattern. Each takes the next number from the shared request counter
 * under its lock, registers the listener under that number, and puts the number as requestId into
 * a Packet together with the conversation id. The packet is then enqueued on the client's send
 * thread if one exists. Local rows in the conversations and messages tables are matched by
 * conversation id plus a user id, and most writes are queued on the client's database executor.
 */
package com.milatro.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.CallbackRegistry;
import unnamed.ConversationDatabase;
import unnamed.ErrorNotifier;
import unnamed.EventType;
import unnamed.FileUploader;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketHelper;
import unnamed.RequestSender;

/**
 * The fields are public and nothing here locks them. Queued tasks capture this object and read
 * fields such as conversationId and lastSequence when the task runs, not when the operation was
 * called, so a change made in between is what gets sent.
 */
public class Conversation extends MilatroObject implements Serializable {

    /**
     * The row id in the local conversations table, set when the conversation is saved.
     */
    public int localDbId;
    /**
     * Server-side id, returned by getId(). The request packets built below send it as convId, and
     * local queries use it as the conversation_id filter.
     */
    public String conversationId;
    /**
     * Copied into each outgoing message as its conversationLocalId by prepareAndSend.
     */
    public String localId;
    /**
     * User id matched against the user_id column when reading messages and updating this
     * conversation's row. removeFromDatabase and sendMarkAsRead use client.getUserId() instead.
     */
    public String clientId;
    public String name;
    public String text;
    public int type;
    /**
     * May be null. getParticipants hides that from callers, and deleteConversation checks it
     * before scanning for the current user.
     */
    public List<User> participants;
    public boolean distinct;
    /**
     * Chooses between the local-only delete path and the server delete request in
     * deleteConversation.
     */
    public boolean group;
    public String creator;
    public long createAt;
    public long updateAt;
    /**
     * Set by prepareAndSend to the message just sent. The deprecated last-message getters read it,
     * and updateInDatabase requires it, and its sender, to be non-null.
     */
    public Message lastMessage;
    /**
     * Written to the last_message column by updateInDatabase. prepareAndSend computes its preview
     * in a local variable of the same name and leaves this field as it was.
     */
    public String lastMsg;
    public long lastTimeNewMsg;
    public int totalUnread;

    public State state;
    /**
     * Zero is treated as "undefined" by markAllAsRead, which then refuses to send.
     * deleteConversation uses it as the lower bound of the sequence it sends.
     */
    public long lastSequence;
    /**
     * Starts as NORMAL but can be assigned null. getConversationChannel maps null back to NORMAL,
     * so code should read it through that getter.
     */
    public com.milatro.messaging.ChannelType conversationChannel = com.milatro.messaging.ChannelType.NORMAL;
    public boolean ended;
    public String oaId;
    public String customData;
    /**
     * Starts as RINGING. getChatStatus substitutes RINGING when it has been set to null, which
     * keeps updateInDatabase from dereferencing null.
     */
    public ChatStatus chatStatus = ChatStatus.RINGING;

    public long lastMsgSeqReceived;
    /**
     * Has no getter. updateInDatabase writes it straight into the last_msg_seq_seen column.
     */
    public long lastMsgSeqSeen = 0;
    public String pinnedMsgId;

    public String getName() {
        return name;
    }

    /**
     * When the field is null, a fresh empty list is returned and not stored. Anything a caller
     * adds to that list is therefore lost, while additions to a non-null result change the field's
     * list.
     */
    public List<User> getParticipants() {
        if (participants == null) {
            return new ArrayList<>();
        }
        return participants;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isGroup() {
        return group;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public String getId() {
        return conversationId;
    }

    public String getLocalId() {
        return localId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Returns an empty string, not null, when there is no last message or it has no sender. The
     * two getters below follow the same rule.
     */
    @Deprecated
    public String getLastMsgSender() {
        if (lastMessage != null && lastMessage.getSender() != null) {
            return lastMessage.getSender().getUserId();
        }
        return "";
    }

    @Deprecated
    public String getLastMsgSenderName() {
        if (lastMessage != null && lastMessage.getSender() != null) {
            return lastMessage.getSender().getName();
        }
        return "";
    }

    @Deprecated
    public String getLastMsgSenderAvatar() {
        if (lastMessage != null && lastMessage.getSender() != null) {
            return lastMessage.getSender().getAvatarUrl();
        }
        return "";
    }

    public String getText() {
        return text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    /**
     * Falls back to TEXT when no last message is held, so a missing message reads as a text
     * message.
     */
    @Deprecated
    public Message.Type getLastMsgType() {
        if (lastMessage != null) {
            return lastMessage.getType();
        }
        return Message.Type.TEXT;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public String getCreator() {
        if (creator == null) {
            return "";
        }
        return creator;
    }

    /**
     * Falls back to INITIALIZE when no last message is held.
     */
    @Deprecated
    public Message.State getLastMsgState() {
        if (lastMessage != null) {
            return lastMessage.getState();
        }
        return Message.State.INITIALIZE;
    }

    public State getState() {
        return state;
    }

    /**
     * Collapses the channel into two values: NORMAL gives DEFAULT, and LIVECHAT, FACEBOOK, ZALO or
     * any other channel gives SUPPORT.
     */
    @Deprecated
    public Type getType() {
        if (getConversationChannel() == com.milatro.messaging.ChannelType.NORMAL) {
            return Type.DEFAULT;
        } else {
            return Type.SUPPORT;
        }
    }

    public long getLastSequence() {
        return lastSequence;
    }

    @Deprecated
    public String getLastMsgId() {
        if (lastMessage != null) {
            return lastMessage.getId();
        }
        return "";
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    /**
     * Maps the package-level channel enum onto the nested deprecated one by name. Any value
     * without a case, including NORMAL, ends up as NORMAL.
     */
    public ChannelType getChannelType() {
        switch (getConversationChannel()) {
            case LIVECHAT:
                return ChannelType.LIVECHAT;
            case FACEBOOK:
                return ChannelType.FACEBOOK;
            case ZALO:
                return ChannelType.ZALO;
            default:
                return ChannelType.NORMAL;
        }
    }

    public com.milatro.messaging.ChannelType getConversationChannel() {
        return conversationChannel != null ? conversationChannel : com.milatro.messaging.ChannelType.NORMAL;
    }

    public boolean isEnded() {
        return ended;
    }

    public String getOaId() {
        return oaId;
    }

    public String getCustomData() {
        return customData;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    /**
     * Returns the string form of the last message's custom data, or null when either the message
     * or its data is missing.
     */
    @Deprecated
    public String getLastMsgCustomData() {
        if (lastMessage != null) {
            if (lastMessage.getCustomData() != null) {
                return lastMessage.getCustomData().toString();
            } else {
                return null;
            }
        }
        return null;
    }

    public ChatStatus getChatStatus() {
        return chatStatus != null ? chatStatus : ChatStatus.RINGING;
    }

    /**
     * Only the null-client check happens on the calling thread. Group and one-to-one conversations
     * take different paths inside deleteConversation.
     */
    public void delete(MilatroClient client, StatusListener statusListener) {
        if (client != null) {
            client.getExecutor().execute(() -> deleteConversation(client, statusListener));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * The message object is filled in, stored and sent later on the executor thread, so its ids,
     * sender and state are not yet set when this returns.
     */
    public void sendMessage(MilatroClient client, Message message, StatusListener statusListener) {
        if (client != null) {
            client.getExecutor().execute(() -> prepareAndSend(message, client, statusListener));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Reads only the local database, matching messages by conversationId and clientId, with no
     * server request.
     */
    public void getLocalMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> loadLocalMessages(client, count, callback));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void getLastMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        getLastMessages(client, count, false, false, false, callback);
    }

    /**
     * Asks the server for up to count messages over the whole sequence range from 0 to
     * Long.MAX_VALUE in descending order, which yields the newest ones first. The three flags are
     * sent as 1/0 or passed as given.
     */
    public void getLastMessages(MilatroClient client, int count, boolean extendConversation, boolean isOA, boolean isStarredRequired, CallbackListener<List<Message>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int counter;

                // The lock makes each increment-and-read a single step, so two concurrent requests
                // never get the same number. The map put after it runs outside the lock.
                synchronized (CallbackRegistry.lock) {
                    CallbackRegistry.requestCounter++;
                    counter = CallbackRegistry.requestCounter;
                }
                // Without a callback the request is still sent; only the listener registration is
                // skipped.
                if (callback != null) {
                    CallbackRegistry.callbackListeners.put(counter, callback);
                }
                RequestSender.loadChatMessages(counter, client, conversationId, 0L, Long.MAX_VALUE, count, "DESC", extendConversation ? 1 : 0, isOA ? 1 : 0, isStarredRequired);
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }

    }

    public void getMessagesAfter(MilatroClient client, long seq, int count, CallbackListener<List<Message>> callback) {
        getMessagesAfter(client, seq, count, false, false, false, callback);
    }

    /**
     * Pages forward from seq: the range runs from seq to Long.MAX_VALUE in ascending order, capped
     * at count.
     */
    public void getMessagesAfter(MilatroClient client, long seq, int count, boolean extendConversation, boolean isOA, boolean isStarredRequired, CallbackListener<List<Message>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int counter;
                synchronized (CallbackRegistry.lock) {
                    CallbackRegistry.requestCounter++;
                    counter = CallbackRegistry.requestCounter;
                }

                if (callback != null) {
                    CallbackRegistry.callbackListeners.put(counter, callback);
                }
                RequestSender.loadChatMessages(counter, client, conversationId, seq, Long.MAX_VALUE, count, "ASC", extendConversation ? 1 : 0, isOA ? 1 : 0, isStarredRequired);
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void getMessagesBefore(MilatroClient client, long seq, int count, CallbackListener<List<Message>> callback) {
        getMessagesBefore(client, seq, count, false, false, false, callback);
    }

    /**
     * Pages backward from seq: the range runs from 0 to seq in descending order, capped at count.
     * For example, seq 50 with count 20 asks for at most 20 messages in the range 0 to 50, newest
     * first.
     */
    public void getMessagesBefore(MilatroClient client, long seq, int count, boolean extendConversation, boolean isOA, boolean isStarredRequired, CallbackListener<List<Message>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> {
                int counter;
                synchronized (CallbackRegistry.lock) {
                    CallbackRegistry.requestCounter++;
                    counter = CallbackRegistry.requestCounter;
                }
                if (callback != null) {
                    CallbackRegistry.callbackListeners.put(counter, callback);
                }
                RequestSender.loadChatMessages(counter, client, conversationId, 0L, seq, count, "DESC", extendConversation ? 1 : 0, isOA ? 1 : 0, isStarredRequired);
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Runs the database lookup synchronously on the calling thread, keyed by conversationId and
     * clientId. Unlike the other lookups, it is not handed to an executor.
     */
    public Message getLastMessage(Context context) {
        ConversationDatabase db = ConversationDatabase.getInstance(context);
        return db.getLastMessage(conversationId, clientId);
    }

    /**
     * Only the users' ids are sent. The callback is registered in the data-carrying listener map,
     * under the same request number.
     */
    public void addParticipants(MilatroClient client, List<User> users, CallbackListener<List<User>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendAddParticipants(callback, client, users));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void removeParticipants(MilatroClient client, List<User> users, CallbackListener<List<User>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendRemoveParticipants(callback, client, users));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * An empty or null list is reported as error -3 before the client is examined. With an empty
     * list and a null client this returns without throwing.
     */
    @Deprecated
    public void deleteMessages(MilatroClient client, List<Message> messages, StatusListener callback) {
        if (MediaUtils.isEmpty(messages)) {
            if (callback != null) {
                ErrorNotifier.notifyError(-3, "Message list is empty", callback);
            }
            return;
        }

        // Converts the messages to their ids and then defers to the JSONArray overload, which does
        // the null-client check.
        JSONArray messageIds = new JSONArray();
        if (!MediaUtils.isEmpty(messages)) {
            for (int i = 0; i < messages.size(); i++) {
                messageIds.put(messages.get(i).getId());
            }
        }
        deleteMessages(client, messageIds, callback);
    }

    /**
     * The empty-list check runs on the calling thread, before the client is used, and reports
     * error -3 through the callback when one is given.
     */
    public void deleteMessages(MilatroClient client, JSONArray messageIds, StatusListener callback) {
        if (client != null) {
            if (MediaUtils.isEmpty(messageIds)) {
                if (callback != null) {
                    ErrorNotifier.notifyError(-3, "Message id list is empty", callback);
                }
                return;
            }
            client.getExecutor().execute(() -> sendDeleteMessages(callback, client, messageIds));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Either name or avatar may be null. sendUpdate then leaves that field out of the packet.
     */
    public void updateConversation(MilatroClient client, String name, String avatar, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendUpdate(callback, name, client, avatar));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void endChat(MilatroClient client, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendEndChat(callback, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void rateChat(MilatroClient client, String comment, Rating rating, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendRateChat(callback, client, comment, rating));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Thin wrapper over setRole, fixing the role. setAsMember below does the same.
     */
    @Deprecated
    public void setAsAdmin(MilatroClient client, String userId, StatusListener callback) {
        setRole(client, userId, User.Role.ADMIN, callback);
    }

    @Deprecated
    public void setAsMember(MilatroClient client, String userId, StatusListener callback) {
        setRole(client, userId, User.Role.MEMBER, callback);
    }

    /**
     * The role's numeric value is read on the executor thread, so role must not be null.
     */
    public void setRole(MilatroClient client, String userId, User.Role role, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendSetRole(callback, client, userId, role));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void getMessages(MilatroClient client, String[] messageIds, CallbackListener<List<Message>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendGetMessages(callback, client, messageIds));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * The channel check happens inside sendTransfer on the executor thread. A NORMAL conversation
     * is therefore rejected through the callback, not by an exception.
     */
    public void transferTo(MilatroClient client, String toUserId, String customerId, String customerName, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendTransfer(callback, client, toUserId, customerId, customerName));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void beginTyping(MilatroClient client, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendBeginTyping(callback, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void endTyping(MilatroClient client, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendEndTyping(callback, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void sendChatTranscriptTo(MilatroClient client, String email, String domain, StatusListener callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendTranscript(callback, client, email, domain));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void getAttachmentMessages(MilatroClient client, Message.Type messageType, long createdSmaller, int limit,
                                      CallbackListener<List<Message>> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendAttachmentRequest(callback, client, messageType, createdSmaller, limit));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void continueChatting(MilatroClient client, CallbackListener<Conversation> callback) {
        if (client != null) {
            client.getExecutor().execute(() -> sendContinueChatting(client, callback));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Validation runs on the calling thread: a null id or a zero lastSequence reports error -1
     * right away. The request itself is built later on the executor.
     */
    public void markAllAsRead(MilatroClient client, StatusListener callback) {
        if (client != null) {
            if (conversationId == null || lastSequence == 0) {
                ErrorNotifier.notifyError(-1, "Conversation's id is null or message sequence is undefined.", callback);
                return;
            }

            client.getExecutor().execute(() -> sendMarkAsRead(callback, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * An empty or null id list reports error -1 on the calling thread, and nothing is queued.
     */
    public void revokeMessages(MilatroClient client, List<String> messageIds, boolean deleteWhenRevoke, StatusListener callback) {
        if (client != null) {
            if (MediaUtils.isEmpty(messageIds)) {
                ErrorNotifier.notifyError(-1, "No message id found.", callback);
                return;
            }
            client.getExecutor().execute(() -> sendRevokeRequest(callback, messageIds, client, deleteWhenRevoke));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Ids are sent as one comma-joined string, not as a JSON array. The callback goes into the
     * data-carrying listener map.
     */
    public final void sendGetMessages(CallbackListener<List<Message>> callback, MilatroClient client,
                                      String[] messageIds) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.callbackListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.GET_MESSAGES_INFO);
        packet.put("requestId", counter);
        packet.put("convId", id);
        // Appends a comma after every id and then drops the last character. For example, {"a","b"}
        // becomes "a,b," and then "a,b". An empty array leaves the builder empty and sends "".
        StringBuilder msgIds = new StringBuilder();
        for (String messageId : messageIds) {
            msgIds.append(messageId).append(",");
        }
        if (msgIds.length() > 0) {
            msgIds = new StringBuilder(msgIds.substring(0, msgIds.length() - 1));
        }
        packet.put("msgIds", msgIds.toString());
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Status-only requests register in statusListeners, while requests that return data use
     * callbackListeners. The request number is the key in both.
     */
    public final void sendDeleteMessages(StatusListener callback, MilatroClient client, JSONArray messageIds) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String convId = getId();
        Packet packet = new Packet(EventType.DELETE_MESSAGES);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", convId);
        packet.put("messageIds", messageIds);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Sends the role's numeric value, not its name.
     */
    public final void sendSetRole(StatusListener callback, MilatroClient client, String userId, User.Role role) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.CHAT_SET_ROLE);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        packet.put("userId", userId);
        packet.put("role", role.getValue());
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Builds the id list by calling getUserId() on each user, so every element of userList must be
     * non-null.
     */
    public final void sendAddParticipants(CallbackListener<List<User>> callback, MilatroClient client, List<User> userList) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.callbackListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.ADD_PARTICIPANTS);
        packet.put("requestId", counter);
        packet.put("convId", id);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < userList.size(); i++) {
            userIds.put(userList.get(i).getUserId());
        }
        packet.put("userIds", userIds);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Mirrors sendAddParticipants but with the REMOVE_PARTICIPANTS event. The callback parameter
     * is a raw type here.
     */
    public final void sendRemoveParticipants(CallbackListener callback, MilatroClient client, List<User> userList) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.callbackListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.REMOVE_PARTICIPANTS);
        packet.put("requestId", counter);
        packet.put("convId", id);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < userList.size(); i++) {
            userIds.put(userList.get(i).getUserId());
        }
        packet.put("userIds", userIds);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Always registers a ConversationRenameListener, even when callback is null. That listener is
     * given this conversation, the new name and the client along with the caller's callback.
     */
    public final void sendUpdate(StatusListener callback, String groupName, MilatroClient client, String imageUrl) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(counter, new ConversationRenameListener(this, callback, groupName, client));

        String id = getId();
        Packet packet = new Packet(EventType.UPDATE_CONVERSATION);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        // Null values are left out of the packet, so passing null for name or image sends only the
        // request and conversation ids.
        if (groupName != null) {
            packet.put("groupName", groupName);
        }
        if (imageUrl != null) {
            packet.put("imageUrl", imageUrl);
        }
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Sends only the request and conversation ids.
     */
    public final void sendEndChat(StatusListener callback, MilatroClient client) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.END_CHAT);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * The comment is left out when it is null or empty. The rating always goes in as its int
     * value, 0 for BAD and 1 for GOOD.
     */
    public final void sendRateChat(StatusListener callback, MilatroClient client, String comment, Rating rating) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String id = getId();
        int value = rating.getValue();
        Packet packet = new Packet(EventType.RATE_CHAT);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        if (!MediaUtils.isEmpty(comment)) {
            packet.put("comment", comment);
        }
        packet.put("rating", value);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Registers a ConversationFetchListener in the status map, not the caller's callback directly.
     * The typed Conversation callback is handed to that listener together with this object and the
     * client.
     */
    public final void sendContinueChatting(MilatroClient client, CallbackListener<Conversation> callback) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(counter, new ConversationFetchListener(this, client, callback));

        String id = getId();
        Packet packet = new Packet(EventType.AGENT_CONTINUE_CHATTING);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Adds the current user's id to the packet. sendEndTyping below differs only in its event
     * type.
     */
    public final void sendBeginTyping(StatusListener callback, MilatroClient client) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.CHAT_USER_BEGIN_TYPING);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        packet.put("userId", client.getUserId());
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    public final void sendEndTyping(StatusListener callback, MilatroClient client) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String id = getId();
        Packet packet = new Packet(EventType.CHAT_USER_END_TYPING);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", id);
        packet.put("userId", client.getUserId());
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Only non-NORMAL channels (live chat, Facebook, Zalo) may be transferred. The target agent
     * and customer fields are sent as given, nulls included.
     */
    public final void sendTransfer(StatusListener callback, MilatroClient client, String toUserId,
                                   String customerId, String customerName) {
        if (getConversationChannel() != com.milatro.messaging.ChannelType.NORMAL) {
            int counter;
            synchronized (CallbackRegistry.lock) {
                CallbackRegistry.requestCounter++;
                counter = CallbackRegistry.requestCounter;
            }
            if (callback != null) {
                CallbackRegistry.statusListeners.put(counter, callback);
            }
            String convId = getId();
            Packet packet = new Packet(EventType.CHAT_TRANSFER);
            PacketHelper.putRequestFields(counter, packet, "requestId", "convId", convId);
            packet.put("toUserId", toUserId);
            packet.put("customerId", customerId);
            packet.put("customerName", customerName);
            if (client.packetSendThread != null) {
                client.packetSendThread.enqueue(packet);
            }
        } else {
            // The rejected case uses no request number and registers no listener.
            ErrorNotifier.notifyError(-1, "This conversation cannot transfer", callback);
        }
    }

    /**
     * Sends the type's numeric value along with createdSmaller and limit unchanged. The caller
     * supplies createdSmaller as the paging cursor for each page.
     */
    public final void sendAttachmentRequest(CallbackListener<List<Message>> callback, MilatroClient client, Message.Type messageType, long createdSmaller,
                                            int limit) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.callbackListeners.put(counter, callback);
        }
        String convId = getId();
        Packet packet = new Packet(EventType.CHAT_CONVERSATION_ATTACHMENT);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", convId);
        packet.put("msgType", messageType.getValue());
        packet.put("createdSmaller", createdSmaller);
        packet.put("limit", limit);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Email and domain are sent unchanged, with no validation here.
     */
    public final void sendTranscript(StatusListener callback, MilatroClient client, String email, String domain) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        String convId = getId();
        Packet packet = new Packet(EventType.CHAT_SEND_TRANSCRIPT);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", convId);
        packet.put("email", email);
        packet.put("domain", domain);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * The last stored message, when there is one, is parked in client.pendingMessages under the
     * same request number as the listener.
     */
    public final void sendMarkAsRead(StatusListener callback, MilatroClient client) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        // The lookup uses the client's user id, where the other queries use clientId. With no
        // stored message there is nothing to keep, as the map takes no null.
        Message lastMessage = db.getLastMessage(conversationId, client.getUserId());
        if (lastMessage != null) {
            client.pendingMessages.put(counter, lastMessage);
        }
        Packet packet = new Packet(EventType.CHAT_MESSAGE_REPORT);
        // The sequence and timestamp come from this conversation's fields at run time, not from
        // the message looked up above.
        packet.put("lastMsgSeq", getLastSequence());
        packet.put("lastMsgTimestamp", getLastTimeNewMsg());
        packet.put("status", 2);
        packet.put("convId", getId());
        packet.put("requestId", counter);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Ids are copied into a JSON array, and a null or empty list yields an empty array. The
     * delete-on-revoke flag is sent as 1/0.
     */
    public final void sendRevokeRequest(StatusListener callback, List<String> messageIds, MilatroClient client, boolean deleteWhenRevoke) {
        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }

        JSONArray messageIdsJSONArray = new JSONArray();
        if (!MediaUtils.isEmpty(messageIds)) {
            for (int i = 0; i < messageIds.size(); i++) {
                messageIdsJSONArray.put(messageIds.get(i));
            }
        }

        String convId = getId();
        Packet packet = new Packet(EventType.CHAT_REVOKE_MESSAGE);
        PacketHelper.putRequestFields(counter, packet, "requestId", "convId", convId);
        packet.put("msgIds", messageIdsJSONArray);
        packet.put("delete", deleteWhenRevoke ? 1 : 0);
        if (client.packetSendThread != null) {
            client.packetSendThread.enqueue(packet);
        }
    }

    /**
     * Group conversations are only removed on this device, while one-to-one conversations are
     * deleted by a server request.
     */
    public final void deleteConversation(MilatroClient client, StatusListener statusListener) {
        if (group) {
            ArrayList<String> ids = new ArrayList<>();
            if (!MediaUtils.isEmpty(participants)) {
                for (int i = 0; i < participants.size(); i++) {
                    ids.add(participants.get(i).getUserId());
                }
            }
            // The current user must no longer be a participant. For example, if participants hold
            // ids u1 and u2 and the user is u2, error -3 is reported and nothing is removed.
            if (ids.contains(client.getUserId())) {
                if (statusListener != null) {
                    ErrorNotifier.notifyError(-3, "Delete conversation failed. "
                            + "The conversation is group and User has not yet left the room.", statusListener);
                }
                return;
            }
            // The row removal is queued on the database executor, but the DELETE change and
            // onSuccess fire right away. Listeners may therefore run before the row is gone, and
            // no packet is sent for groups.
            client.getDatabaseExecutor().execute(() -> removeFromDatabase(client));
            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, this));
            if (statusListener != null) {
                statusListener.onSuccess();
            }
        } else {
            ConversationDatabase db = ConversationDatabase.getInstance(client.context);
            String convId = getId();
            long seq = 0;
            // Fetches the highest locally stored sequence for this conversation and clientId. When
            // there is no row, seq stays 0.
            Cursor cursor = db.readableDatabase.rawQuery("SELECT sequence FROM messages WHERE "
                    + "conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1", new String[]{convId, clientId});
            if (cursor.moveToFirst()) {
                seq = cursor.getLong(0);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // Use the newest sequence known either locally or from the conversation itself
            if (seq < lastSequence) {
                seq = lastSequence;
            }
            int counter;
            synchronized (CallbackRegistry.lock) {
                CallbackRegistry.requestCounter++;
                counter = CallbackRegistry.requestCounter;
            }
            if (statusListener != null) {
                CallbackRegistry.statusListeners.put(counter, statusListener);
            }
            String id = getId();
            Packet packet = new Packet(EventType.CHAT_DELETE_CONVERSATION);
            packet.put("requestId", counter);
            packet.put("seq", seq);
            packet.put("convId", id);
            if (client.packetSendThread != null) {
                client.packetSendThread.enqueue(packet);
            }
        }
    }

    /**
     * Runs on the client's executor. The message must carry a non-null type for the switch, and
     * its text may be replaced by a preview label.
     */
    public final void prepareAndSend(Message message, MilatroClient client, StatusListener callback) {
        message.clientId = clientId;
        message.conversationId = conversationId;
        message.conversationLocalId = localId;
        message.setState(Message.State.SENDING);
        // Builds the local id from the device id and the current milliseconds, for example
        // "<device>-message-1700000000000". Two sends in the same millisecond on one device get
        // the same id.
        message.localId = MediaUtils.getDeviceId(client.context) + "-message-" + System.currentTimeMillis();
        message.sender = client.getUser(client.getUserId());
        long now = System.currentTimeMillis();
        message.localTimestamp = now;
        message.setCreatedAt(now);
        // Plain text and any type without a case keep the message's own text as the preview. The
        // listed media types replace it with a fixed label.
        String lastMsg = message.getText();
        Message.Type messageType = message.getType();
        switch (messageType) {
            case STICKER:
                lastMsg = "Sticker";
                break;
            case PHOTO:
                lastMsg = "Photo";
                // The photo at the path is compressed before its ratio and thumbnail are computed,
                // so both reflect the compressed file.
                if (!MediaUtils.isEmpty(message.getFilePath())) {
                    MediaUtils.compressImage(message.getFilePath());
                    message.setImageRatio(MediaUtils.getAspectRatio(message.getFilePath()));
                    message.thumbnail = MediaUtils.createThumbnail(message.getFilePath(), Message.Type.PHOTO);
                }
                break;
            case VIDEO:
                lastMsg = "Video";
                if (!MediaUtils.isEmpty(message.getFilePath())) {
                    // The thumbnail is created first because the video's aspect ratio is measured
                    // from it, not from the video file.
                    message.thumbnail = MediaUtils.createThumbnail(message.getFilePath(), Message.Type.VIDEO);
                    message.setImageRatio(MediaUtils.getAspectRatio(message.getThumbnail()));
                }
                break;
            case AUDIO:
                lastMsg = "Audio";
                break;
            case CONTACT:
                lastMsg = "Contact";
                break;
            case LOCATION:
                lastMsg = "Location";
                break;
            // A FILE message with no local path keeps its text and gets no name or length.
            case FILE:
                if (!MediaUtils.isEmpty(message.getFilePath())) {
                    // Takes the last path segment as both preview and file name. For example,
                    // "/sdcard/docs/report.pdf" gives "report.pdf", and its byte length is read
                    // from disk.
                    String[] splitArray = message.getFilePath().split("/");
                    lastMsg = splitArray[splitArray.length - 1];
                    message.setFileName(lastMsg);
                    File file = new File(message.getFilePath());
                    message.setFileLength(file.length());
                }
                break;
            default:
        }
        // From here the label, for example "Photo", becomes the message text that is saved and
        // sent.
        message.text = lastMsg;
        // The save runs on the database executor, while the INSERT change is announced at once on
        // this thread.
        client.getDatabaseExecutor().execute(() -> saveMessage(client, message));
        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.INSERT, message));
        // The conversation's fields must be updated before updateInDatabase is queued, because
        // that task reads updateAt, lastTimeNewMsg and lastMessage when it runs.
        this.updateAt = message.getCreatedAt();
        this.lastTimeNewMsg = this.updateAt;
        this.lastMessage = message;
        client.getDatabaseExecutor().execute(() -> updateInDatabase(client));

        int counter;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            counter = CallbackRegistry.requestCounter;
        }
        if (callback != null) {
            CallbackRegistry.statusListeners.put(counter, callback);
        }
        // The message is parked in pendingMessages under the same number as the status listener.
        // The same number is passed to the uploader or sender.
        client.pendingMessages.put(counter, message);
        // Media messages without an uploaded file are uploaded first
        if (messageType == Message.Type.PHOTO || messageType == Message.Type.AUDIO || messageType == Message.Type.VIDEO || messageType == Message.Type.FILE) {
            // A media message that already has a file URL skips the upload and goes straight to
            // sending.
            if (MediaUtils.isEmpty(message.getFileUrl())) {
                FileUploader.getInstance().uploadFile(client, counter, message);
            } else {
                RequestSender.sendChatMessage(client, counter, message);
            }
        } else {
            RequestSender.sendChatMessage(client, counter, message);
        }
    }

    /**
     * Writes the last-message summary into this conversation's row, matched by conversation id and
     * clientId. lastMessage and its sender must be non-null, or this throws on the database
     * executor.
     */
    public final void updateInDatabase(MilatroClient client) {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        ContentValues values = new ContentValues();
        values.put("last_update_time", getUpdateAt());
        Message message = getLastMessage();
        User sender = message.getSender();
        values.put("last_message_text", message.getText());
        values.put("last_sender_id", sender.getUserId());
        values.put("last_sender_name", sender.getName());
        values.put("last_sender_avatar", sender.getAvatarUrl());
        values.put("last_message_type", message.getType().getValue());
        values.put("last_message_state", message.getState().getValue());
        values.put("last_time_new_message", getLastTimeNewMsg());
        values.put("last_message", getLastMsg());
        values.put("last_msg_seq_received", getLastMsgSeqReceived());
        values.put("last_msg_seq_seen", lastMsgSeqSeen);
        values.put("pinned_msg_id", getPinnedMsgId());
        values.put("last_update_time", getUpdateAt());
        values.put("chat_status", getChatStatus().getValue());
        // Only updates an existing row. If none matches, nothing is written and no error is
        // raised.
        db.writableDatabase.update("conversations", values, "conversation_id = ? AND user_id = ?",
                new String[]{String.valueOf(getId()), clientId});
    }

    /**
     * Static helper so the database task in prepareAndSend needs only the client and the message.
     */
    public static void saveMessage(MilatroClient client, Message message) {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        db.saveMessage(message);
    }

    /**
     * Deletes by the client's current user id, not by clientId, so the two must agree for the row
     * to be found.
     */
    public final void removeFromDatabase(MilatroClient client) {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        db.writableDatabase.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{getId(), client.getUserId()});
    }

    /**
     * Runs on the executor. An empty result is reported as error -3 ("No message found."), never
     * as a success with an empty list.
     */
    public final void loadLocalMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        List<Message> messages = db.getMessages(conversationId, count, clientId);
        if (!messages.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(messages);
            }
        } else {
            if (callback != null) {
                callback.onError(new MilatroError(-3, "No message found."));
            }
        }
    }

    /**
     * Two-value view of the channel used by getType. Values are stored as short.
     */
    @Deprecated
    public enum Type {
        DEFAULT(0),
        SUPPORT(1);
        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to SUPPORT, and every other int, including unknown ones, gives DEFAULT.
         */
        public static Type getType(int value) {
            if (value == 1) {
                return SUPPORT;
            }
            return DEFAULT;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Nested channel enum returned by getChannelType. It has the same four values as the
     * package-level channel type it is mapped from.
     */
    @Deprecated
    public enum ChannelType {
        NORMAL(0),
        LIVECHAT(1),
        FACEBOOK(2),
        ZALO(3);
        private final short value;

        ChannelType(int value) {
            this.value = (short) value;
        }

        /**
         * Maps 1, 2 and 3 to LIVECHAT, FACEBOOK and ZALO. Any other int, including 0 and
         * negatives, falls through to NORMAL.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 1:
                    return LIVECHAT;
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
            }
            return NORMAL;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Membership state of the current user in the conversation. LEFT is 1.
     */
    public enum State {
        DEFAULT(0),
        LEFT(1);
        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to LEFT, and every other int gives DEFAULT.
         */
        public static State getState(int value) {
            if (value == 1) {
                return LEFT;
            }
            return DEFAULT;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Chat rating sent by sendRateChat as its int value. There is no reverse lookup from an int.
     */
    public enum Rating {
        BAD(0),
        GOOD(1);
        private final int value;

        Rating(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
