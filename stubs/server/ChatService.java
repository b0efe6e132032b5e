/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * Chat kept in memory: conversations with participants and roles, messages with per-conversation
 * sequence numbers, delivered/read reports, pins, edits, revokes, per-user deletes, typing notices, user
 * profiles and blocks. Replies echo requestId (and the keys the client's handlers require); pushes go to
 * every other participant's links (and, for messages and reports, to the sender's other devices).
 * Live chat (LiveChatService) builds on the same conversations through create, post, toJson, push, select and messagesReply.
 */
public final class ChatService {

    /** One member of a conversation and how far it has received, seen and cleared the history. */
    static final class Participant {
        final String userId;
        String role;
        long received;
        long seen;
        long clearedSeq;

        Participant(String userId, String role) {
            this.userId = userId;
            this.role = role;
        }
    }

    static final class Msg {
        String id;
        String localDbId;
        String userId;
        long created;
        long seq;
        int type;
        /** The client's message object: content, text, messageType, a type sub-object, metadata. */
        JSONObject content;
        boolean revoked;
        final Set<String> deletedFor = new HashSet<>();
    }

    static final class Conv {
        String id;
        String localDbId = "";
        String creator;
        String name = "";
        String avatarUrl = "";
        String pinMsgId = "";
        String oaId = "";
        String customData = "";
        boolean group;
        boolean distinct = true;
        boolean ended;
        int channelType;
        int chatStatus;
        long created;
        long lastUpdate;
        long lastSeq;
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final List<Msg> messages = new ArrayList<>();
    }

    /** Message types of the changes posted into a conversation, as the client's Message.Type has them. */
    static final int RENAME_CONVERSATION = 8;
    static final int NOTIFICATION = 100;

    private final MilatroServer server;
    final Map<String, Conv> conversations = new LinkedHashMap<>();
    /** The users each user has blocked. */
    final Map<String, Set<String>> blocked = new HashMap<>();
    private int nextId;
    private long lastTime;

    ChatService(MilatroServer server) {
        this.server = server;
        server.on(EventType.CHAT_CREATE_CONVERSATION, this::createConversation);
        server.on(EventType.GET_CONVERSATION, this::getConversation);
        server.on(EventType.CHAT_CONVERSATION_LOAD, this::loadConversations);
        server.on(EventType.CHAT_CONVERSATION_FOR_USERS, this::conversationForUsers);
        server.on(EventType.CHAT_UNREAD_CONVERSATION_COUNT, this::unreadCount);
        server.on(EventType.UPDATE_CONVERSATION, this::updateConversation);
        server.on(EventType.CHAT_DELETE_CONVERSATION, this::deleteConversation);
        server.on(EventType.ADD_PARTICIPANTS, this::addParticipants);
        server.on(EventType.REMOVE_PARTICIPANTS, this::removeParticipants);
        server.on(EventType.CHAT_SET_ROLE, this::setRole);
        server.on(EventType.CHAT_JOIN_OA_CONVERSATION, this::join);
        server.on(EventType.CHAT_MESSAGE, this::message);
        server.on(EventType.CHAT_MESSAGE_LOAD, this::loadMessages);
        server.on(EventType.GET_MESSAGES_INFO, this::messagesInfo);
        server.on(EventType.CHAT_CONVERSATION_ATTACHMENT, this::attachments);
        server.on(EventType.CHAT_MESSAGE_REPORT, this::report);
        server.on(EventType.DELETE_MESSAGES, this::deleteMessages);
        server.on(EventType.CHAT_REVOKE_MESSAGE, this::revoke);
        server.on(EventType.CHAT_EDIT_MESSAGE, this::edit);
        server.on(EventType.CHAT_PIN_MESSAGE, this::pin);
        server.on(EventType.CHAT_USER_BEGIN_TYPING, (conn, body) -> typing(conn, body, true));
        server.on(EventType.CHAT_USER_END_TYPING, (conn, body) -> typing(conn, body, false));
        server.on(EventType.CHAT_USER_UPDATE_INFO, this::updateUserInfo);
        server.on(EventType.GET_USER_INFO, this::userInfo);
        server.on(EventType.CHAT_BLOCK_USER, this::block);
    }

    // ---- store ----

    /** A time in ms that never repeats, so created/lastUpdate order follows arrival. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /**
     * A new conversation: the creator is admin, the others members.
     */
    Conv create(String creator, List<String> users, boolean group, boolean distinct) {
        Conv conv = new Conv();
        conv.id = "conv-" + ++nextId;
        conv.creator = creator;
        conv.group = group;
        conv.distinct = distinct || !group;
        conv.created = now();
        conv.lastUpdate = conv.created;
        conv.participants.put(creator, new Participant(creator, "admin"));
        for (String user : users) {
            conv.participants.putIfAbsent(user, new Participant(user, "member"));
        }
        conversations.put(conv.id, conv);
        return conv;
    }

    /**
     * Stores a message with the next sequence number; the sender has received and seen it.
     */
    Msg post(Conv conv, String userId, int type, JSONObject content, String localDbId) {
        Msg msg = new Msg();
        msg.id = "msg-" + ++nextId;
        msg.localDbId = localDbId;
        msg.userId = userId;
        msg.created = now();
        msg.seq = ++conv.lastSeq;
        msg.type = type;
        msg.content = content;
        conv.messages.add(msg);
        conv.lastUpdate = msg.created;
        Participant sender = conv.participants.get(userId);
        if (sender != null) {
            sender.received = msg.seq;
            sender.seen = msg.seq;
        }
        return msg;
    }

    private Conv conv(JSONObject body) {
        return conversations.get(body.optString("convId"));
    }

    /** Whether the user may see the message: not deleted for them and not in a history they cleared. */
    private static boolean visible(Conv conv, Msg msg, String userId) {
        Participant p = conv.participants.get(userId);
        return !msg.deletedFor.contains(userId) && (p == null || msg.seq > p.clearedSeq);
    }

    private Msg find(Conv conv, String msgId) {
        for (Msg msg : conv.messages) {
            if (msg.id.equals(msgId)) {
                return msg;
            }
        }
        return null;
    }

    private int unread(Conv conv, String userId) {
        Participant me = conv.participants.get(userId);
        int count = 0;
        for (Msg msg : conv.messages) {
            if (me != null && msg.seq > me.seen && !msg.userId.equals(userId) && !msg.revoked && visible(conv, msg, userId)) {
                count++;
            }
        }
        return count;
    }

    // ---- JSON shapes the client's handlers read ----

    /**
     * The conversation object of listConvs[] and conversations[] as userId sees it. lastMsg is always there
     * (an empty object before the first message), as the client's database needs it.
     */
    JSONObject toJson(Conv conv, String userId) throws JSONException {
        Participant me = conv.participants.get(userId);
        JSONArray participants = new JSONArray();
        for (Participant p : conv.participants.values()) {
            JSONObject profile = server.profile(p.userId);
            participants.put(new JSONObject().put("user", p.userId).put("displayName", profile.optString("displayName"))
                    .put("avatarUrl", profile.optString("avatarUrl")).put("role", p.role)
                    .put("lastMsgSeqReceived", p.received).put("lastMsgSeqSeen", p.seen));
        }
        Msg last = null;
        for (Msg msg : conv.messages) {
            if (visible(conv, msg, userId)) {
                last = msg;
            }
        }
        JSONObject json = new JSONObject().put("convId", conv.id)
                .put("localDbId", userId.equals(conv.creator) ? conv.localDbId : "")
                .put("unread", unread(conv, userId)).put("lastUpdate", conv.lastUpdate).put("created", conv.created)
                .put("creator", conv.creator).put("isGroup", conv.group).put("isDistinct", conv.distinct)
                .put("convName", conv.name).put("participants", participants).put("convLastSeq", conv.lastSeq)
                .put("lastMsgSeqReceived", me == null ? 0 : me.received).put("pinMsgId", conv.pinMsgId)
                .put("channelType", conv.channelType).put("ended", conv.ended).put("oaId", conv.oaId)
                .put("customData", conv.customData).put("chatStatus", conv.chatStatus)
                .put("lastTimeNewMsg", last == null ? conv.created : last.created)
                .put("lastMsg", last == null || last.revoked ? new JSONObject() : last.content);
        if (last != null) {
            JSONObject sender = server.profile(last.userId);
            json.put("lastMsgType", last.type).put("lastMsgId", last.id).put("lastMsgSender", last.userId)
                    .put("lastMsgSenderInfo", new JSONObject().put("user", last.userId)
                            .put("display_name", sender.optString("displayName")).put("avatar_url", sender.optString("avatarUrl")));
        }
        return json;
    }

    /**
     * A message of msgs[] / listMsgs[]: content is empty for a revoked message unless asked for;
     * deletedStatus is 1 for a revoked one.
     */
    private JSONObject toJson(Conv conv, Msg msg, String userId, boolean revokedContent) throws JSONException {
        JSONObject sender = server.profile(msg.userId);
        return new JSONObject().put("id", msg.id).put("convId", conv.id)
                .put("localDbId", msg.userId.equals(userId) ? msg.localDbId : "").put("created", msg.created)
                .put("user", msg.userId).put("seq", msg.seq).put("type", msg.type).put("deletedStatus", msg.revoked ? 1 : 0)
                .put("content", msg.revoked && !revokedContent ? new JSONObject() : msg.content)
                .put("senderInfo", new JSONObject().put("display_name", sender.optString("displayName"))
                        .put("avatar_url", sender.optString("avatarUrl")));
    }

    /**
     * A reply with the messages; the reply's deletedStatus is 1 only when every message in it is
     * revoked.
     */
    JSONObject messagesReply(JSONObject body, Conv conv, List<Msg> list, String key, String userId,
                                     boolean revokedContent) throws JSONException {
        JSONArray items = new JSONArray();
        boolean allRevoked = !list.isEmpty();
        for (Msg msg : list) {
            items.put(toJson(conv, msg, userId, revokedContent));
            allRevoked &= msg.revoked;
        }
        return reply(body).put(key, items).put("deletedStatus", allRevoked ? 1 : 0);
    }

    /** r 0, the requestId and the convId of the request. */
    private static JSONObject reply(JSONObject body) throws JSONException {
        return MilatroServer.answer(body, 0).put("convId", body.optString("convId"));
    }

    /**
     * Sends the reply with r 1 and a message when the conversation is unknown or the user is not in it.
     */
    private boolean refused(Connection conn, EventType type, Conv conv, JSONObject reply) throws JSONException {
        String problem = conv == null ? "Conversation not found."
                : !conv.participants.containsKey(conn.userId) ? "You are not a participant of this conversation." : null;
        if (problem != null) {
            server.send(conn, type, reply.put("r", 1).put("message", problem));
        }
        return problem != null;
    }

    /**
     * Pushes to the links of every participant but skipUser (may be null), leaving out the link except.
     */
    void push(Conv conv, String skipUser, Connection except, EventType type, JSONObject body) {
        for (String userId : conv.participants.keySet()) {
            if (!userId.equals(skipUser)) {
                server.sendToUserExcept(userId, except, type, body);
            }
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object item = array.opt(i);
            list.add(item instanceof JSONObject ? ((JSONObject) item).optString("userId", ((JSONObject) item).optString("user"))
                    : String.valueOf(item));
        }
        return list;
    }

    // ---- conversations ----

    /**
     * participants (user ids, or objects with userId), name, isGroup, isDistinct, customData, localDbId.
     * A distinct conversation that already has the same members answers r 2 with its convId.
     */
    private void createConversation(Connection conn, JSONObject body) throws JSONException {
        List<String> users = strings(body.has("participants") ? body.optJSONArray("participants") : body.optJSONArray("userIds"));
        users.remove(conn.userId);
        boolean group = body.optBoolean("isGroup", users.size() > 1);
        boolean distinct = body.optBoolean("isDistinct", true) || !group;
        if (distinct) {
            Set<String> members = new HashSet<>(users);
            members.add(conn.userId);
            for (Conv conv : conversations.values()) {
                if (conv.distinct && conv.group == group && conv.participants.keySet().equals(members)) {
                    server.send(conn, EventType.CHAT_CREATE_CONVERSATION, MilatroServer.answer(body, 2).put("convId", conv.id));
                    return;
                }
            }
        }
        Conv conv = create(conn.userId, users, group, distinct);
        conv.name = body.optString("name", body.optString("convName"));
        conv.customData = body.optString("customData");
        conv.localDbId = body.optString("localDbId");
        server.send(conn, EventType.CHAT_CREATE_CONVERSATION, MilatroServer.answer(body, 0).put("convId", conv.id));
    }

    private void getConversation(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONArray list = new JSONArray();
        if (conv != null) {
            list.put(toJson(conv, conn.userId));
        }
        server.send(conn, EventType.GET_CONVERSATION, reply(body).put("listConvs", list));
    }

    /**
     * The user's conversations with lastUpdateGreater < lastUpdate < lastUpdateSmaller, newest first, at
     * most limit, narrowed by unread, oaId, channelTypes and ended (0 going on, 1 ended). A conversation
     * whose history the user deleted stays out until a new message comes.
     */
    private void loadConversations(Connection conn, JSONObject body) throws JSONException {
        long greater = body.optLong("lastUpdateGreater", 0);
        long smaller = body.optLong("lastUpdateSmaller", Long.MAX_VALUE);
        List<String> channelTypes = strings(body.optJSONArray("channelTypes"));
        List<Conv> found = new ArrayList<>();
        for (Conv conv : conversations.values()) {
            Participant me = conv.participants.get(conn.userId);
            if (me == null || conv.lastUpdate <= greater || conv.lastUpdate >= smaller
                    || (me.clearedSeq > 0 && me.clearedSeq >= conv.lastSeq)
                    || (body.optBoolean("unread") && unread(conv, conn.userId) == 0)
                    || (body.has("oaId") && !body.optString("oaId").equals(conv.oaId))
                    || (body.has("channelTypes") && !channelTypes.contains(String.valueOf(conv.channelType)))
                    || (body.has("ended") && body.optInt("ended") != (conv.ended ? 1 : 0))) {
                continue;
            }
            found.add(conv);
        }
        found.sort(Comparator.comparingLong((Conv conv) -> conv.lastUpdate).reversed());
        JSONArray list = new JSONArray();
        for (Conv conv : found.subList(0, Math.min(found.size(), body.optInt("limit", 20)))) {
            list.put(toJson(conv, conn.userId));
        }
        server.send(conn, EventType.CHAT_CONVERSATION_LOAD, MilatroServer.answer(body, 0).put("listConvs", list));
    }

    /**
     * The distinct conversation whose members are exactly the user and userIds (none when there is none).
     */
    private void conversationForUsers(Connection conn, JSONObject body) throws JSONException {
        Set<String> members = new HashSet<>(strings(body.optJSONArray("userIds")));
        members.add(conn.userId);
        JSONArray list = new JSONArray();
        for (Conv conv : conversations.values()) {
            if (conv.distinct && conv.participants.keySet().equals(members)) {
                list.put(toJson(conv, conn.userId));
                break;
            }
        }
        server.send(conn, EventType.CHAT_CONVERSATION_FOR_USERS, MilatroServer.answer(body, 0).put("conversations", list));
    }

    /** How many of the user's conversations have unread messages. */
    private void unreadCount(Connection conn, JSONObject body) throws JSONException {
        int count = 0;
        for (Conv conv : conversations.values()) {
            if (conv.participants.containsKey(conn.userId) && unread(conv, conn.userId) > 0) {
                count++;
            }
        }
        server.send(conn, EventType.CHAT_UNREAD_CONVERSATION_COUNT, MilatroServer.answer(body, 0).put("count", count));
    }

    private void updateConversation(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body);
        if (refused(conn, EventType.UPDATE_CONVERSATION, conv, reply)) {
            return;
        }
        conv.name = body.optString("groupName", conv.name);
        conv.avatarUrl = body.optString("imageUrl", conv.avatarUrl);
        server.send(conn, EventType.UPDATE_CONVERSATION, reply);
        notice(conn, conv, RENAME_CONVERSATION, new JSONObject().put("convName", conv.name).put("imageUrl", conv.avatarUrl));
    }

    /** Clears the user's history up to seq; the others keep theirs. */
    private void deleteConversation(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body);
        if (refused(conn, EventType.CHAT_DELETE_CONVERSATION, conv, reply)) {
            return;
        }
        conv.participants.get(conn.userId).clearedSeq = body.optLong("seq", conv.lastSeq);
        server.send(conn, EventType.CHAT_DELETE_CONVERSATION, reply);
    }

    private static JSONArray users(MilatroServer server, List<String> userIds) throws JSONException {
        JSONArray list = new JSONArray();
        for (String userId : userIds) {
            JSONObject profile = server.profile(userId);
            list.put(new JSONObject().put("user", userId).put("displayName", profile.optString("displayName"))
                    .put("avatarUrl", profile.optString("avatarUrl")));
        }
        return list;
    }

    /** Adds members; answers with added:[{user, displayName, avatarUrl}]. */
    private void addParticipants(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body);
        if (refused(conn, EventType.ADD_PARTICIPANTS, conv, reply)) {
            return;
        }
        List<String> added = new ArrayList<>();
        for (String userId : strings(body.optJSONArray("userIds"))) {
            if (conv.participants.putIfAbsent(userId, new Participant(userId, "member")) == null) {
                added.add(userId);
            }
        }
        server.send(conn, EventType.ADD_PARTICIPANTS, reply.put("added", users(server, added)));
        notice(conn, conv, NOTIFICATION, new JSONObject().put("added", new JSONArray(added)));
    }

    /**
     * Removes members (anyone may remove themselves; others only an admin) and pushes
     * CHAT_REMOVE_PARTICIPANT_FROM_SERVER {convId, removed} to those left and those removed.
     */
    private void removeParticipants(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body).put("removed", new JSONArray());
        List<String> userIds = strings(body.optJSONArray("userIds"));
        if (refused(conn, EventType.REMOVE_PARTICIPANTS, conv, reply)
                || (!userIds.equals(List.of(conn.userId)) && notAdmin(conn, EventType.REMOVE_PARTICIPANTS, conv, reply))) {
            return;
        }
        List<String> removed = new ArrayList<>();
        for (String userId : userIds) {
            if (conv.participants.remove(userId) != null) {
                removed.add(userId);
            }
        }
        conv.lastUpdate = now();
        JSONArray removedJson = users(server, removed);
        server.send(conn, EventType.REMOVE_PARTICIPANTS, reply.put("removed", removedJson));
        JSONObject push = new JSONObject().put("convId", conv.id).put("removed", removedJson);
        push(conv, null, conn, EventType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER, push);
        for (String userId : removed) {
            server.sendToUserExcept(userId, conn, EventType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER, push);
        }
    }

    /** Joins the user to a conversation as a member (an official account's conversation). */
    private void join(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        if (conv == null) {
            server.send(conn, EventType.CHAT_JOIN_OA_CONVERSATION, reply(body).put("r", 1).put("message", "Conversation not found."));
            return;
        }
        conv.participants.putIfAbsent(conn.userId, new Participant(conn.userId, "member"));
        conv.lastUpdate = now();
        server.send(conn, EventType.CHAT_JOIN_OA_CONVERSATION, reply(body));
    }

    private boolean notAdmin(Connection conn, EventType type, Conv conv, JSONObject reply) throws JSONException {
        boolean admin = "admin".equals(conv.participants.get(conn.userId).role);
        if (!admin) {
            server.send(conn, type, reply.put("r", 3).put("message", "Only an admin can do this."));
        }
        return !admin;
    }

    private void setRole(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body);
        if (refused(conn, EventType.CHAT_SET_ROLE, conv, reply) || notAdmin(conn, EventType.CHAT_SET_ROLE, conv, reply)) {
            return;
        }
        Participant p = conv.participants.get(body.optString("userId"));
        if (p == null) {
            server.send(conn, EventType.CHAT_SET_ROLE, reply.put("r", 2).put("message", "The user is not a participant."));
            return;
        }
        p.role = body.optString("role", p.role);
        server.send(conn, EventType.CHAT_SET_ROLE, reply);
        notice(conn, conv, NOTIFICATION, new JSONObject().put("userId", p.userId).put("role", p.role));
    }

    // ---- messages ----

    /**
     * Stores the message, answers {msgId, seq, created} with convId and localDbId echoed, and pushes
     * CHAT_MESSAGE_FROM_SERVER to the other participants and the sender's other devices. In a 1:1
     * conversation a user who blocked the sender refuses it (r 3).
     */
    private void message(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body).put("localDbId", body.optString("localDbId"));
        if (refused(conn, EventType.CHAT_MESSAGE, conv, reply)) {
            return;
        }
        for (String userId : conv.participants.keySet()) {
            if (!conv.group && blocked.getOrDefault(userId, Set.of()).contains(conn.userId)) {
                server.send(conn, EventType.CHAT_MESSAGE, reply.put("r", 3).put("message", "You are blocked."));
                return;
            }
        }
        JSONObject content = body.optJSONObject("message") != null ? body.getJSONObject("message") : new JSONObject();
        Msg msg = post(conv, conn.userId, body.optInt("type", content.optInt("messageType", 1)), content, body.optString("localDbId"));
        server.send(conn, EventType.CHAT_MESSAGE, reply.put("msgId", msg.id).put("seq", msg.seq).put("created", msg.created));
        pushMessage(conn, conv, msg);
    }

    /**
     * A change of the conversation, posted into it as a message of the given type (RENAME_CONVERSATION,
     * NOTIFICATION) and pushed like any message, so the other members, added ones too, hear of it.
     */
    private void notice(Connection conn, Conv conv, int type, JSONObject content) throws JSONException {
        pushMessage(conn, conv, post(conv, conn.userId, type, content, ""));
    }

    /** Pushes CHAT_MESSAGE_FROM_SERVER to the other participants and the sender's other devices. */
    private void pushMessage(Connection conn, Conv conv, Msg msg) throws JSONException {
        JSONObject sender = server.profile(conn.userId);
        push(conv, null, conn, EventType.CHAT_MESSAGE_FROM_SERVER, new JSONObject().put("from", conn.userId)
                .put("displayName", sender.optString("displayName")).put("avatarUrl", sender.optString("avatarUrl"))
                .put("role", conv.participants.get(conn.userId).role).put("convId", conv.id).put("msgId", msg.id)
                .put("createdTime", msg.created).put("seq", msg.seq).put("type", msg.type).put("message", msg.content));
    }

    /**
     * Messages with seqGreater < seq < seqSmaller in sort order (ASC/DESC), at most limit. Revoked ones
     * only with loadDeletedMessage 1, with their content only with loadDeletedMessageContent 1.
     */
    private void loadMessages(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body).put("msgs", new JSONArray());
        if (refused(conn, EventType.CHAT_MESSAGE_LOAD, conv, reply)) {
            return;
        }
        long greater = body.optLong("seqGreater", 0);
        long smaller = body.optLong("seqSmaller", Long.MAX_VALUE);
        boolean withRevoked = body.optInt("loadDeletedMessage") == 1;
        List<Msg> list = select(conv, conn.userId, msg -> msg.seq > greater && msg.seq < smaller && (withRevoked || !msg.revoked));
        if (!"ASC".equalsIgnoreCase(body.optString("sort"))) {
            Collections.reverse(list);
        }
        list = list.subList(0, Math.min(list.size(), body.optInt("limit", 20)));
        server.send(conn, EventType.CHAT_MESSAGE_LOAD, messagesReply(body, conv, list, "msgs", conn.userId,
                body.optInt("loadDeletedMessageContent") == 1));
    }

    /** The messages the user can see that pass the test, in sequence order. */
    List<Msg> select(Conv conv, String userId, Predicate<Msg> test) {
        List<Msg> list = new ArrayList<>();
        for (Msg msg : conv.messages) {
            if (visible(conv, msg, userId) && test.test(msg)) {
                list.add(msg);
            }
        }
        return list;
    }

    /** msgIds is a comma-separated string. */
    private void messagesInfo(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body).put("listMsgs", new JSONArray());
        if (refused(conn, EventType.GET_MESSAGES_INFO, conv, reply)) {
            return;
        }
        List<String> ids = Arrays.asList(body.optString("msgIds").split("\\s*,\\s*"));
        List<Msg> list = select(conv, conn.userId, msg -> ids.contains(msg.id));
        server.send(conn, EventType.GET_MESSAGES_INFO, messagesReply(body, conv, list, "listMsgs", conn.userId, false));
    }

    /** Messages of msgType created before createdSmaller, newest first, at most limit. */
    private void attachments(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body).put("msgs", new JSONArray()).put("deletedStatus", 0);
        if (refused(conn, EventType.CHAT_CONVERSATION_ATTACHMENT, conv, reply)) {
            return;
        }
        long before = body.optLong("createdSmaller", Long.MAX_VALUE);
        List<Msg> list = select(conv, conn.userId, msg -> !msg.revoked && msg.type == body.optInt("msgType") && msg.created < before);
        Collections.reverse(list);
        list = list.subList(0, Math.min(list.size(), body.optInt("limit", 20)));
        server.send(conn, EventType.CHAT_CONVERSATION_ATTACHMENT, messagesReply(body, conv, list, "msgs", conn.userId, false));
    }

    /**
     * status 1 delivered / 2 read up to lastMsgSeq; pushes CHAT_MESSAGE_REPORT_FROM_SERVER
     * {convId, status, lastMsgSeq, from} to the others and the user's other devices.
     */
    private void report(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body);
        if (refused(conn, EventType.CHAT_MESSAGE_REPORT, conv, reply)) {
            return;
        }
        Participant me = conv.participants.get(conn.userId);
        long seq = Math.min(body.optLong("lastMsgSeq"), conv.lastSeq);
        int status = body.optInt("status");
        me.received = Math.max(me.received, seq);
        if (status == 2) {
            me.seen = Math.max(me.seen, seq);
        }
        server.send(conn, EventType.CHAT_MESSAGE_REPORT, reply);
        push(conv, null, conn, EventType.CHAT_MESSAGE_REPORT_FROM_SERVER, new JSONObject().put("convId", conv.id)
                .put("status", status).put("lastMsgSeq", seq).put("from", conn.userId));
    }

    /** Deletes messages for this user only; messageIds is echoed. */
    private void deleteMessages(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONArray ids = body.optJSONArray("messageIds") != null ? body.getJSONArray("messageIds") : new JSONArray();
        JSONObject reply = reply(body).put("messageIds", ids).put("message", "");
        if (refused(conn, EventType.DELETE_MESSAGES, conv, reply)) {
            return;
        }
        for (String id : strings(ids)) {
            Msg msg = find(conv, id);
            if (msg != null) {
                msg.deletedFor.add(conn.userId);
            }
        }
        server.send(conn, EventType.DELETE_MESSAGES, reply);
    }

    /**
     * Revokes the user's own messages for everyone (delete 1 also drops their content) and pushes
     * CHAT_REVOKE_MESSAGE_FROM_SERVER {convId, msgIds} to the others and the user's other devices.
     */
    private void revoke(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONArray ids = body.optJSONArray("msgIds") != null ? body.getJSONArray("msgIds") : new JSONArray();
        JSONObject reply = reply(body).put("msgIds", ids).put("message", "");
        if (refused(conn, EventType.CHAT_REVOKE_MESSAGE, conv, reply)) {
            return;
        }
        JSONArray revoked = new JSONArray();
        for (String id : strings(ids)) {
            Msg msg = find(conv, id);
            if (msg != null && msg.userId.equals(conn.userId)) {
                msg.revoked = true;
                if (body.optInt("delete") == 1) {
                    msg.content = new JSONObject();
                }
                revoked.put(id);
            }
        }
        if (revoked.length() < ids.length()) {
            server.send(conn, EventType.CHAT_REVOKE_MESSAGE, reply.put("r", 2).put("msgIds", revoked)
                    .put("message", "Only your own messages can be revoked."));
        } else {
            server.send(conn, EventType.CHAT_REVOKE_MESSAGE, reply);
        }
        if (revoked.length() > 0) {
            push(conv, null, conn, EventType.CHAT_REVOKE_MESSAGE_FROM_SERVER, new JSONObject().put("convId", conv.id).put("msgIds", revoked));
        }
    }

    /**
     * Replaces the text of the user's own message with newContent.content and pushes
     * CHAT_EDIT_MESSAGE_FROM_SERVER {convId, msgId, newContent}.
     */
    private void edit(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        JSONObject reply = reply(body).put("message", "");
        if (refused(conn, EventType.CHAT_EDIT_MESSAGE, conv, reply)) {
            return;
        }
        Msg msg = find(conv, body.optString("msgId"));
        JSONObject newContent = body.optJSONObject("newContent");
        if (msg == null || msg.revoked || !msg.userId.equals(conn.userId) || newContent == null) {
            server.send(conn, EventType.CHAT_EDIT_MESSAGE, reply.put("r", 2).put("message", "Only your own message can be edited."));
            return;
        }
        msg.content.put("content", newContent.optString("content")).put("text", newContent.optString("content"));
        server.send(conn, EventType.CHAT_EDIT_MESSAGE, reply);
        push(conv, null, conn, EventType.CHAT_EDIT_MESSAGE_FROM_SERVER, new JSONObject().put("convId", conv.id)
                .put("msgId", msg.id).put("newContent", newContent));
    }

    /** Pins or unpins; isPin is echoed and pushed as CHAT_PIN_MESSAGE_FROM_SERVER {convId, msgId, isPin}. */
    private void pin(Connection conn, JSONObject body) throws JSONException {
        Conv conv = conv(body);
        boolean isPin = body.optBoolean("isPin");
        JSONObject reply = reply(body).put("isPin", isPin).put("message", "");
        if (refused(conn, EventType.CHAT_PIN_MESSAGE, conv, reply)) {
            return;
        }
        Msg msg = find(conv, body.optString("msgId"));
        if (msg == null) {
            server.send(conn, EventType.CHAT_PIN_MESSAGE, reply.put("r", 2).put("message", "Message not found."));
            return;
        }
        conv.pinMsgId = isPin ? msg.id : "";
        server.send(conn, EventType.CHAT_PIN_MESSAGE, reply);
        push(conv, null, conn, EventType.CHAT_PIN_MESSAGE_FROM_SERVER, new JSONObject().put("convId", conv.id)
                .put("msgId", msg.id).put("isPin", isPin));
    }

    /** Pushes CHAT_USER_BEGIN/END_TYPING_NOTIFICATION {convId, userId, displayName} to the other participants. */
    private void typing(Connection conn, JSONObject body, boolean begin) throws JSONException {
        EventType type = begin ? EventType.CHAT_USER_BEGIN_TYPING : EventType.CHAT_USER_END_TYPING;
        Conv conv = conv(body);
        JSONObject reply = reply(body);
        if (refused(conn, type, conv, reply)) {
            return;
        }
        server.send(conn, type, reply);
        push(conv, conn.userId, null, begin ? EventType.CHAT_USER_BEGIN_TYPING_NOTIFICATION : EventType.CHAT_USER_END_TYPING_NOTIFICATION,
                new JSONObject().put("convId", conv.id).put("userId", conn.userId)
                        .put("displayName", server.profile(conn.userId).optString("displayName")));
    }

    // ---- users ----

    private static final String[] PROFILE_KEYS = {"email", "phone", "location", "browser", "platform", "device",
        "ipaddress", "hostname", "useragent"};

    private void updateUserInfo(Connection conn, JSONObject body) throws JSONException {
        JSONObject profile = server.profile(conn.userId);
        profile.put("displayName", body.optString("display_name", profile.optString("displayName")));
        profile.put("avatarUrl", body.optString("avatar_url", profile.optString("avatarUrl")));
        for (String key : PROFILE_KEYS) {
            if (body.has(key)) {
                profile.put(key, body.optString(key));
            }
        }
        server.send(conn, EventType.CHAT_USER_UPDATE_INFO, MilatroServer.answer(body, 0));
    }

    /** users:[profile] for userIds (an array or a comma-separated string). */
    private void userInfo(Connection conn, JSONObject body) throws JSONException {
        List<String> ids = body.optJSONArray("userIds") != null ? strings(body.optJSONArray("userIds"))
                : Arrays.asList(body.optString("userIds").split("\\s*,\\s*"));
        JSONArray users = new JSONArray();
        for (String id : ids) {
            if (!id.isEmpty()) {
                users.put(server.profile(id));
            }
        }
        server.send(conn, EventType.GET_USER_INFO, MilatroServer.answer(body, 0).put("users", users));
    }

    /** Blocks userId: their messages in 1:1 conversations with this user are refused. */
    private void block(Connection conn, JSONObject body) throws JSONException {
        blocked.computeIfAbsent(conn.userId, k -> new HashSet<>()).add(body.optString("userId"));
        server.send(conn, EventType.CHAT_BLOCK_USER, MilatroServer.answer(body, 0));
    }
}
