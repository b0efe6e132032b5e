package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.network.tcpclient.MilatroCertificate;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CallbackRegistry;
import unnamed.ConnectionManager;
import unnamed.ConnectionWatchdog;
import unnamed.ConversationDatabase;
import unnamed.EventType;
import unnamed.MediaUtils;
import unnamed.Packet;
import unnamed.PacketSendThread;
import unnamed.QueuedEvent;
import unnamed.RequestSender;
import unnamed.ServerConfig;
import unnamed.SessionPreferences;
import unnamed.SocketConnectionThread;

/**
 * The entry point of the SDK. The app creates one client, registers its listeners, points it at
 * its server with setServerAddresses and setBaseUrl, and calls connect with an access token.
 * Everything travels over one TCP connection; listener callbacks run on the client's executor.
 */
public class MilatroClient {

    //region connection state
    public Context context;
    public String accessToken;
    public PacketSendThread packetSendThread;
    public SocketConnectionThread connectionThread;
    public ConnectionWatchdog watchdog;
    /**
     * True while the client is logged in. PacketSendThread holds back every packet but AUTHEN
     * until it is set.
     */
    public volatile boolean connected = false;
    /**
     * True from connect until the attempt is given up (a failed login or disconnect).
     */
    public volatile boolean connecting = false;
    /**
     * Attempts on the current server; from 2 on, ConnectionManager moves to the next address.
     */
    public int reconnectAttempts = 0;
    /**
     * Index into ServerConfig.socketAddresses; -1 means ServerConfig.primaryAddress.
     */
    public int serverIndex = -1;
    /**
     * Logged in at least once since connect. The first login starts the watchdog and makes the
     * session id; later ones are reconnects.
     */
    public boolean loggedInOnce = false;
    public String sessionId;
    public String clientIp;
    public List<MilatroCertificate> certificates;
    public boolean trustAllCerts = false;
    public List<String> pinnedKeys;
    public boolean secure = false;
    /**
     * Tokens the server has refused; a successful login clears it.
     */
    public final List<String> invalidTokens = new CopyOnWriteArrayList<>();
    public String userId;
    public int projectId;
    /**
     * Empty until setServerAddresses is called, and connect needs at least one entry.
     */
    public List<SocketAddress> serverAddresses = new ArrayList<>();
    public String baseUrl;
    //endregion

    //region maps
    public final Map<String, MilatroCall> callMap = new ConcurrentHashMap<>();
    public final Map<String, MilatroCall2> call2Map = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall> outgoingCallRequests = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall2> pendingCalls = new ConcurrentHashMap<>();
    public final Map<String, Packet> incomingCallPackets = new ConcurrentHashMap<>();
    public final Map<Integer, Message> pendingMessages = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroRoom> roomRequestMap = new ConcurrentHashMap<>();
    public final Map<String, MilatroRoom> roomMap = new ConcurrentHashMap<>();
    public final Map<String, ChatRequest> chatRequestMap = new ConcurrentHashMap<>();
    /**
     * An SDP that came before its call was ready, by callId + the sender's deviceId.
     */
    public final Map<String, QueuedEvent> pendingSdps = new ConcurrentHashMap<>();
    /**
     * Candidates that came before their call was ready, in arrival order, by the same key.
     */
    public final Map<String, LinkedBlockingQueue<QueuedEvent>> pendingCandidates = new ConcurrentHashMap<>();
    public final Map<String, MilatroScreenCapture> screenCaptures = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroVideoTrack> pendingVideoTracks = new ConcurrentHashMap<>();
    //endregion

    //region listeners
    /**
     * Not final: EventManager replaces an empty list with a new one.
     */
    public List<ChangeEventListener> changeEventListeners = new CopyOnWriteArrayList<>();
    public List<UserTypingEventListener> userTypingEventListeners = new CopyOnWriteArrayList<>();
    public final List<MilatroConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    public final List<LiveChatEventListener> liveChatEventListeners = new CopyOnWriteArrayList<>();
    //endregion

    /**
     * One thread, so packets and listener callbacks keep their order.
     */
    public final ScheduledExecutorService executor;
    /**
     * One thread for the local database writes.
     */
    public final ExecutorService databaseExecutor;

    public MilatroClient(Context context) {
        this.context = context;
        // Daemon threads, so neither executor keeps the process alive after the app's own threads
        // end.
        executor = Executors.newSingleThreadScheduledExecutor(daemonThreads("milatro-client"));
        databaseExecutor = Executors.newSingleThreadExecutor(daemonThreads("milatro-database"));
    }

    /**
     * Every thread of one factory gets the same name; each executor here makes only one thread.
     */
    private static ThreadFactory daemonThreads(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    //region configuration
    /**
     * The servers to connect to. The first one is tried first; after two failed attempts the
     * client moves on through the list.
     */
    public void setServerAddresses(List<SocketAddress> serverAddresses) {
        // Copied, so later changes to the app's list do not reach the client. A null list throws
        // here.
        this.serverAddresses = new ArrayList<>(serverAddresses);
    }

    /**
     * The HTTP base URL for file upload and the call-trace log, e.g. "https://host:port".
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Connect over TLS. Takes effect at the next connect.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Over TLS, accepts any server certificate (pinned keys are then not checked either).
     */
    public void setTrustAllCertificates(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Certificates the TLS connection trusts, instead of the system ones.
     */
    public void setCertificates(List<MilatroCertificate> certificates) {
        this.certificates = certificates;
    }

    /**
     * Base64 public keys; when set, the server's certificate must carry one of them.
     */
    public void setPinnedPublicKeys(List<String> pinnedKeys) {
        this.pinnedKeys = pinnedKeys;
    }
    //endregion

    //region connect
    /**
     * Starts connecting with the access token. The result comes through
     * MilatroConnectionListener.onConnectionConnected or onConnectionError. A second call while a
     * connection is live is ignored.
     */
    public synchronized void connect(String accessToken) {
        // A second connect is ignored until the attempt is given up or disconnect runs, and its
        // token is not used either.
        if (connecting) {
            return;
        }
        // Each connect starts from the first server with a fresh login state.
        this.accessToken = accessToken;
        loggedInOnce = false;
        reconnectAttempts = 0;
        serverIndex = -1;
        connected = false;
        connecting = true;

        // ServerConfig's address fields are static, so the last client to connect sets them for
        // every client in the process.
        ServerConfig.socketAddresses.clear();
        ServerConfig.socketAddresses.addAll(serverAddresses);
        // At least one address is required. get(0) throws on an empty list, and connecting is
        // already true by then.
        ServerConfig.primaryAddress = serverAddresses.get(0);
        ServerConfig.currentAddress = ServerConfig.primaryAddress;
        ServerConfig.failedHosts.clear();
        ServerConfig.getInstance().baseUrl = baseUrl;

        // New threads on each connect; the ones from an earlier session are not reused.
        packetSendThread = new PacketSendThread(this);
        watchdog = new ConnectionWatchdog();
        ConnectionManager manager = new ConnectionManager(this);
        SocketAddress address = ServerConfig.primaryAddress;
        // The connection takes the TLS settings as they are now, so a later change needs a new
        // connect.
        connectionThread = new SocketConnectionThread(manager, address.getIp(), address.getPort(), secure, address.getSslAcceptedIP(), certificates, trustAllCerts, pinnedKeys);
        // Both must see the connection before it starts, or AUTHEN is held back until a login
        // that never comes.
        packetSendThread.connection = connectionThread;
        watchdog.connectionThread = connectionThread;
        packetSendThread.start();
        connectionThread.start();
    }

    /**
     * Closes the connection without reconnecting. onConnectionDisconnected follows.
     */
    public synchronized void disconnect() {
        // Cleared at the start because connect checks it and would otherwise be ignored.
        connecting = false;
        loggedInOnce = false;
        // Each thread field is read once into a local, so the null check and the calls act on the
        // same object.
        SocketConnectionThread currentConnection = connectionThread;
        if (currentConnection != null) {
            // The manager is stopped before the socket closes, so the close is not taken as a lost
            // connection to recover from.
            currentConnection.manager.running = false;
            currentConnection.close();
        }
        connected = false;
        PacketSendThread sendThread = packetSendThread;
        if (sendThread != null) {
            sendThread.running = false;
            sendThread.interrupt();
            // Packets still queued are dropped rather than sent.
            sendThread.pendingQueue.clear();
        }
        ConnectionWatchdog currentWatchdog = watchdog;
        if (currentWatchdog != null) {
            currentWatchdog.running = false;
            currentWatchdog.interrupt();
        }
        // Calls, rooms and held signaling of the session are dropped without telling their
        // listeners. The listeners in CallbackRegistry stay registered.
        callMap.clear();
        call2Map.clear();
        outgoingCallRequests.clear();
        pendingCalls.clear();
        incomingCallPackets.clear();
        pendingMessages.clear();
        roomRequestMap.clear();
        roomMap.clear();
        chatRequestMap.clear();
        pendingSdps.clear();
        pendingCandidates.clear();
        screenCaptures.clear();
        pendingVideoTracks.clear();
    }

    public boolean isConnected() {
        return connected;
    }
    //endregion

    //region getters
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public Executor getDatabaseExecutor() {
        return databaseExecutor;
    }

    public List<MilatroConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public List<LiveChatEventListener> getLiveChatEventListeners() {
        return liveChatEventListeners;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * The user as stored in the local database. Login stores the current user on the database
     * executor, so a message sent before that write (or before the database has opened) would
     * find no row: it then gets a User with only the id, as messages need a non-null sender.
     */
    public User getUser(String userId) {
        User user = ConversationDatabase.getInstance(context).getUser(userId);
        return user != null ? user : new User(userId);
    }
    //endregion

    //region listeners
    public void addConnectionListener(MilatroConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void addChangeEventListener(ChangeEventListener listener) {
        changeEventListeners.add(listener);
    }

    public void addUserTypingEventListener(UserTypingEventListener listener) {
        userTypingEventListeners.add(listener);
    }

    public void addLiveChatEventListener(LiveChatEventListener listener) {
        liveChatEventListeners.add(listener);
    }
    //endregion

    /**
     * Holds an SDP or a candidate that came before its call was ready. The key is callId + the
     * sender's deviceId; MilatroCall takes them back once the call is set up.
     */
    public void bufferSignaling(String key, QueuedEvent event) {
        // The type is compared ignoring case, and any type other than "sdp" is buffered as a
        // candidate.
        if ("sdp".equalsIgnoreCase(event.type)) {
            // A later SDP for the same key replaces the earlier one, so only the last is kept.
            pendingSdps.put(key, event);
        } else {
            // computeIfAbsent creates one queue per key atomically, so candidates arriving
            // together share it and keep their order.
            pendingCandidates.computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).add(event);
        }
    }

    /**
     * A fresh request id, with the listener (when there is one) registered under it in the given
     * registry.
     */
    private static <L> int register(Map<Integer, L> listeners, L listener) {
        int requestId;
        // The counter is shared by every client in the process, so request ids are unique across
        // them. After Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        // With no listener the id is still used, and a response to it finds no entry.
        if (listener != null) {
            // Stored before the caller sends the packet, so even a fast response finds its
            // listener.
            listeners.put(requestId, listener);
        }
        return requestId;
    }

    /**
     * Sends a JSON message to every device of another user; it arrives there through
     * MilatroConnectionListener.onCustomMessage.
     */
    public void sendCustomMessage(String toUserId, JSONObject msg, StatusListener listener) {
        Packet packet = new Packet(EventType.CUSTOM_MESSAGE);
        packet.put("toUser", toUserId);
        packet.put("message", msg);
        sendRequest(packet, CallbackRegistry.statusListeners, listener);
    }

    //region push and user info
    /**
     * Registers the device's push token for this app. The token is kept until the server confirms
     * it, and sent again after each login until then.
     */
    public void registerPushToken(String token, StatusListener listener) {
        String packageName = context.getPackageName();
        // Stored under one key per package before the request goes out, e.g.
        // "push_register_com.example.app".
        SessionPreferences.getInstance(context).saveTokenStatus("push_register_" + packageName, token, "registering");
        RequestSender.registerPushToken(this, token, packageName, register(CallbackRegistry.statusListeners, listener));
    }

    /**
     * Unregisters the device's push token for the current user. The request is kept until the
     * server confirms it, and sent again after each login until then.
     */
    public void unregisterPushToken(String token, StatusListener listener) {
        String packageName = context.getPackageName();
        SessionPreferences preferences = SessionPreferences.getInstance(context);
        // Before the first login there is no user, and so no entry that the login could send again.
        if (userId != null) {
            try {
                String saved = preferences.getPushUnregister();
                // Entries are appended, never merged, so the same token unregistered twice is
                // stored twice.
                JSONArray pending = saved != null ? new JSONArray(saved) : new JSONArray();
                JSONObject entry = new JSONObject();
                entry.put("token", token);
                entry.put("user_id", userId);
                entry.put("project_id", projectId);
                // For example, package "com.example.app", project 7 and user "bob" give
                // "com.example.app.7.bob".
                entry.put("user_name", packageName + "." + projectId + "." + userId);
                pending.put(entry);
                preferences.setPushUnregister(pending.toString());
            } catch (JSONException ex) {
                Logger.getLogger(MilatroClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Sent whether or not an entry was saved, and also with a null userId before the first
        // login.
        RequestSender.unregisterPushToken(this, token, packageName, userId, projectId, register(CallbackRegistry.statusListeners, listener));
    }

    /**
     * Updates the current user's profile on the server, and in the local database once the
     * server accepts it.
     */
    public void updateUserInfo(User user, StatusListener listener) {
        // The app's listener is wrapped so the local database is updated once the server accepts.
        // The wrapper is registered even when the app's listener is null.
        RequestSender.updateUserInfo(this, register(CallbackRegistry.statusListeners, new ClientLoginListener(new ClientAuthCallback(this, listener), user)), user);
    }
    //endregion

    //region messaging
    /**
     * Sends a request and registers its listener in the given registry under a fresh request id.
     * Packets need a request id in the field "requestId"; the other fields are put by the caller.
     */
    private <L> void sendRequest(Packet packet, Map<Integer, L> listeners, L listener) {
        // Registered before the packet is queued, so a fast response finds its listener.
        packet.put("requestId", register(listeners, listener));
        PacketSendThread sendThread = packetSendThread;
        // Before the first connect there is no send thread. The packet is then dropped, while its
        // listener stays registered with no response to come.
        if (sendThread != null) {
            sendThread.enqueue(packet);
        }
    }

    /**
     * Loads one conversation from the server. It is saved to the local database before the
     * callback hears of it; a conversation the server does not know gives error -3.
     */
    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        Packet packet = new Packet(EventType.GET_CONVERSATION);
        packet.put("convId", convId);
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * Loads the chat requests waiting for this agent; none waiting gives error -3.
     */
    public void getChatRequests(CallbackListener<List<ChatRequest>> callback) {
        sendRequest(new Packet(EventType.CHAT_REQUEST_LOAD), CallbackRegistry.callbackListeners, callback);
    }

    /**
     * Creates a conversation of the current user with the given users. A distinct conversation
     * that exists already is returned as it is. The callback gets the conversation, and change
     * listeners get an INSERT.
     */
    public void createConversation(List<User> participants, String name, boolean isGroup, boolean isDistinct, CallbackListener<Conversation> callback) {
        JSONArray userIds = new JSONArray();
        // Only the ids are sent; the rest of each User is not used.
        for (int i = 0; i < participants.size(); i++) {
            userIds.put(participants.get(i).getUserId());
        }
        Packet packet = new Packet(EventType.CHAT_CREATE_CONVERSATION);
        packet.put("participants", userIds);
        // A null name is left out of the packet rather than sent.
        if (name != null) {
            packet.put("name", name);
        }
        packet.put("isGroup", isGroup);
        packet.put("isDistinct", isDistinct);
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * Conversations with lastUpdateGreater &lt; update time &lt; lastUpdateSmaller, at most count,
     * newest first. A null filter loads them all. They are saved to the local database as well.
     */
    public void getConversations(long lastUpdateGreater, long lastUpdateSmaller, int count, ConversationFilter filter, CallbackListener<List<Conversation>> callback) {
        int requestId = register(CallbackRegistry.callbackListeners, callback);
        // Without a filter all flags are false, with no official account, channel types or support
        // status.
        if (filter != null) {
            RequestSender.loadConversations(requestId, this, lastUpdateGreater, lastUpdateSmaller, count, filter.loadAllConversations, filter.unread, filter.oaId, filter.channelTypes, filter.chatSupportStatus);
        } else {
            RequestSender.loadConversations(requestId, this, lastUpdateGreater, lastUpdateSmaller, count, false, false, null, null, null);
        }
    }

    /**
     * The conversations stored in the local database, newest first: those of the given official
     * account, or all of them when oaId is empty. Runs on the client's executor.
     */
    public void getLocalConversations(String oaId, CallbackListener<List<Conversation>> callback) {
        // Runs on the single client thread, so it is ordered with listener callbacks. With a null
        // callback the query still runs and its result is dropped.
        getExecutor().execute(() -> {
            ConversationDatabase db = ConversationDatabase.getInstance(context);
            List<Conversation> conversations = MediaUtils.isEmpty(oaId) ? db.getConversations(userId) : db.getOaConversations(userId, oaId);
            if (callback != null) {
                callback.onSuccess(conversations);
            }
        });
    }

    /**
     * The conversation of the current user with the given users, from the server; none gives
     * error -3.
     */
    public void getConversationWithUsers(List<String> userIds, CallbackListener<Conversation> callback) {
        Packet packet = new Packet(EventType.CHAT_CONVERSATION_FOR_USERS);
        // The ids are copied into the packet, so later changes to the list are not sent.
        packet.put("userIds", new JSONArray(userIds));
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * The profiles of the given users, from the server. They are saved to the local database.
     */
    public void getUsersInfo(List<String> userIds, CallbackListener<List<User>> callback) {
        Packet packet = new Packet(EventType.GET_USER_INFO);
        packet.put("userIds", new JSONArray(userIds));
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * Blocks messages from the given user to the current user.
     */
    public void blockUser(String blockedUserId, StatusListener listener) {
        Packet packet = new Packet(EventType.CHAT_BLOCK_USER);
        packet.put("userId", blockedUserId);
        sendRequest(packet, CallbackRegistry.statusListeners, listener);
    }

    /**
     * The number of conversations of the current user with unread messages.
     */
    public void getTotalUnread(CallbackListener<Integer> callback) {
        sendRequest(new Packet(EventType.CHAT_UNREAD_CONVERSATION_COUNT), CallbackRegistry.callbackListeners, callback);
    }

    /**
     * Joins the current user to a conversation of an official account.
     */
    public void joinOaConversation(String convId, StatusListener listener) {
        Packet packet = new Packet(EventType.CHAT_JOIN_OA_CONVERSATION);
        packet.put("convId", convId);
        sendRequest(packet, CallbackRegistry.statusListeners, listener);
    }

    /**
     * The live-chat conversations of a customer, updated before lastUpdateSmaller, at most count.
     */
    public void getCustomerConversations(String customerId, long lastUpdateSmaller, int count, CallbackListener<List<Conversation>> callback) {
        Packet packet = new Packet(EventType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST);
        packet.put("customerId", customerId);
        packet.put("lastUpdateSmaller", lastUpdateSmaller);
        packet.put("limit", count);
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * The live-chat conversations of the current user with lastUpdateGreater &lt; update time &lt;
     * lastUpdateSmaller, at most count.
     */
    public void getXChatConversations(long lastUpdateGreater, long lastUpdateSmaller, int count, CallbackListener<List<Conversation>> callback) {
        Packet packet = new Packet(EventType.XCHAT_LOAD_CONVERSATION);
        packet.put("lastUpdateGreater", lastUpdateGreater);
        packet.put("lastUpdateSmaller", lastUpdateSmaller);
        packet.put("limit", count);
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * One live-chat conversation, as a list of one.
     */
    public void getXChatConversationInfo(String convId, CallbackListener<List<Conversation>> callback) {
        Packet packet = new Packet(EventType.XCHAT_GET_CONVERSATION_INFO);
        packet.put("convId", convId);
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }

    /**
     * Messages of a live-chat conversation with seqGreater &lt; seq &lt; seqSmaller, at most
     * count, in sort order "ASC" or "DESC"; the callback gets them oldest first.
     */
    public void getXChatMessages(String convId, long seqGreater, long seqSmaller, int count, String sort, CallbackListener<List<Message>> callback) {
        Packet packet = new Packet(EventType.XCHAT_LOAD_MESSAGE);
        packet.put("convId", convId);
        packet.put("seqGreater", seqGreater);
        packet.put("seqSmaller", seqSmaller);
        packet.put("limit", count);
        packet.put("sort", sort);
        sendRequest(packet, CallbackRegistry.callbackListeners, callback);
    }
    //endregion
}
