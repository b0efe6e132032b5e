/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * Live chat: a customer's chat (a conversation of the LIVECHAT channel, started by startChat as the web
 * widget would) is offered to one online agent at a time with CHAT_ROUTE_TO_AGENT. The agent accepts or
 * rejects it (CHAT_AGENT_RESPONSE, copied to the agent's other devices), or lets it time out
 * (TIMEOUT_ROUTE_TO_AGENT); a rejected or missed chat goes to the next agent, else waits in the queue until
 * an agent loads its requests (CHAT_REQUEST_LOAD) or the queue timeout ends it (TIMEOUT_ROUTE_TO_QUEUE to
 * the customer). The serving agent can transfer it to another agent (CHAT_TRANSFER_FROM_SERVER, answered
 * with CHAT_TRANSFER_RESPONSE); either side can end it, the customer rates it, and an agent can take up an
 * ended chat again (AGENT_CONTINUE_CHATTING).
 *
 * Agents are the users whose token has the claim chatAgent. Settings chatAnswerTimeoutMs (30000) and
 * chatQueueTimeoutMs (120000) give the two timeouts.
 */
public final class LiveChatService {

    /** The timeouts of every server; tasks take the server's lock. */
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "milatro-server-livechat");
        thread.setDaemon(true);
        return thread;
    });

    /** LIVECHAT in the conversation object's channelType. */
    static final int LIVECHAT = 1;

    /** One customer's chat and where its request stands. */
    static final class LiveChat {
        final ChatService.Conv conv;
        final String customerId;
        final String customerName;
        /** The agent serving the chat; null until one accepts, and while a transfer waits. */
        String agent;
        /** The agent whose answer the request waits for; null when none. */
        String offeredTo;
        boolean transfer;
        /** Agents that rejected, missed or transferred the chat: it is not offered to them again. */
        final Set<String> passed = new HashSet<>();
        ScheduledFuture<?> answerTimer;
        ScheduledFuture<?> queueTimer;
        /** 0 BAD, 1 GOOD; -1 until the customer rates. */
        int rating = -1;
        String comment = "";

        LiveChat(ChatService.Conv conv, String customerId, String customerName) {
            this.conv = conv;
            this.customerId = customerId;
            this.customerName = customerName;
        }
    }

    private interface Task {
        void run() throws JSONException;
    }

    private final MilatroServer server;
    /** Users that logged in with the chatAgent claim. */
    final Set<String> agents = new LinkedHashSet<>();
    public final Map<String, LiveChat> chats = new LinkedHashMap<>();

    LiveChatService(MilatroServer server) {
        this.server = server;
        server.on(EventType.CHAT_REQUEST_LOAD, this::loadRequests);
        server.on(EventType.CHAT_AGENT_RESPONSE, (conn, body) -> answer(conn, body, false));
        server.on(EventType.CHAT_TRANSFER_RESPONSE, (conn, body) -> answer(conn, body, true));
        server.on(EventType.CHAT_TRANSFER, this::transfer);
        server.on(EventType.AGENT_CONTINUE_CHATTING, this::continueChatting);
        server.on(EventType.END_CHAT, this::end);
        server.on(EventType.RATE_CHAT, this::rate);
        server.on(EventType.CHAT_SEND_TRANSCRIPT, this::transcript);
        server.on(EventType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST, (conn, body) -> list(conn, body, EventType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST,
                chat -> chat.customerId.equals(body.optString("customerId")) && (isAgent(conn.userId) || chat.customerId.equals(conn.userId))));
        server.on(EventType.XCHAT_LOAD_CONVERSATION, (conn, body) -> list(conn, body, EventType.XCHAT_LOAD_CONVERSATION,
                chat -> chat.conv.participants.containsKey(conn.userId)));
        server.on(EventType.XCHAT_GET_CONVERSATION_INFO, (conn, body) -> list(conn, body, EventType.XCHAT_GET_CONVERSATION_INFO,
                chat -> chat.conv.id.equals(body.optString("convId")) && mayRead(conn, chat)));
        server.on(EventType.XCHAT_LOAD_MESSAGE, this::loadMessages);
    }

    public boolean isAgent(String userId) {
        return agents.contains(userId);
    }

    /**
     * Starts a live chat of the customer, as the web widget does: a conversation of the LIVECHAT channel
     * with the customer in it, offered to the first free agent. Returns its convId.
     */
    public String startChat(String customerId, String customerName) {
        synchronized (server) {
            ChatService.Conv conv = server.chat.create(customerId, List.of(), false, false);
            // Not a 1:1 conversation that CHAT_CREATE_CONVERSATION could hand out again.
            conv.distinct = false;
            conv.channelType = LIVECHAT;
            conv.name = customerName;
            LiveChat chat = new LiveChat(conv, customerId, customerName);
            chats.put(conv.id, chat);
            chat.queueTimer = schedule("chatQueueTimeoutMs", 120000, () -> queueTimeout(chat));
            try {
                route(chat);
            } catch (JSONException ex) {
                Logger.getLogger(LiveChatService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return conv.id;
        }
    }

    private ScheduledFuture<?> schedule(String setting, long defaultMs, Task task) {
        return TIMERS.schedule(() -> {
            synchronized (server) {
                try {
                    task.run();
                } catch (JSONException ex) {
                    Logger.getLogger(LiveChatService.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, Long.parseLong(server.setting(setting, String.valueOf(defaultMs))), TimeUnit.MILLISECONDS);
    }

    private static void cancel(ScheduledFuture<?> timer) {
        if (timer != null) {
            timer.cancel(false);
        }
    }

    /** Offers the chat to the first online agent that has not passed it; with none it waits in the queue. */
    private void route(LiveChat chat) throws JSONException {
        for (String agent : agents) {
            if (!chat.passed.contains(agent) && !agent.equals(chat.customerId) && server.isOnline(agent)) {
                offer(chat, agent, false, true);
                return;
            }
        }
    }

    /** Makes the agent the one the request waits for, starts its answer timeout, and pushes it when push. */
    private void offer(LiveChat chat, String agent, boolean transfer, boolean push) throws JSONException {
        chat.offeredTo = agent;
        chat.transfer = transfer;
        cancel(chat.answerTimer);
        chat.answerTimer = schedule("chatAnswerTimeoutMs", 30000, () -> answerTimeout(chat, agent));
        if (push) {
            server.sendToUser(agent, transfer ? EventType.CHAT_TRANSFER_FROM_SERVER : EventType.CHAT_ROUTE_TO_AGENT, new JSONObject()
                    .put("convId", chat.conv.id).put("customerId", chat.customerId).put("customerName", chat.customerName)
                    .put("channelType", chat.conv.channelType));
        }
    }

    private void answerTimeout(LiveChat chat, String agent) throws JSONException {
        if (agent.equals(chat.offeredTo)) {
            chat.offeredTo = null;
            chat.passed.add(agent);
            server.sendToUser(agent, EventType.TIMEOUT_ROUTE_TO_AGENT, new JSONObject().put("convId", chat.conv.id));
            route(chat);
        }
    }

    /** No agent took the chat in time: it ends, and the customer hears of it. */
    private void queueTimeout(LiveChat chat) throws JSONException {
        if (chat.agent != null || chat.conv.ended) {
            return;
        }
        cancel(chat.answerTimer);
        if (chat.offeredTo != null) {
            server.sendToUser(chat.offeredTo, EventType.TIMEOUT_ROUTE_TO_AGENT, new JSONObject().put("convId", chat.conv.id));
            chat.offeredTo = null;
        }
        chat.conv.ended = true;
        chat.conv.chatStatus = 1;
        server.sendToUser(chat.customerId, EventType.TIMEOUT_ROUTE_TO_QUEUE, new JSONObject().put("convId", chat.conv.id));
    }

    private boolean mayRead(Connection conn, LiveChat chat) {
        return chat.conv.participants.containsKey(conn.userId) || isAgent(conn.userId);
    }

    /** Sends the reply with r and message when problem is not null. */
    private boolean refused(Connection conn, EventType type, JSONObject reply, int r, String problem) throws JSONException {
        if (problem != null) {
            server.send(conn, type, reply.put("r", r).put("message", problem));
        }
        return problem != null;
    }

    // ---- agent side ----

    /**
     * The requests waiting for this agent; an agent also takes the chats waiting in the queue.
     */
    private void loadRequests(Connection conn, JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        for (LiveChat chat : chats.values()) {
            if (chat.offeredTo == null && chat.agent == null && !chat.conv.ended && isAgent(conn.userId)
                    && !chat.passed.contains(conn.userId) && !conn.userId.equals(chat.customerId)) {
                offer(chat, conn.userId, false, false);
            }
            if (conn.userId.equals(chat.offeredTo)) {
                list.put(new JSONObject().put("convId", chat.conv.id).put("customerId", chat.customerId)
                        .put("customerName", chat.customerName).put("type", chat.transfer ? "transfer" : "normal"));
            }
        }
        server.send(conn, EventType.CHAT_REQUEST_LOAD, MilatroServer.answer(body, 0).put("chatRequests", list)
                .put("channelType", LIVECHAT));
    }

    /**
     * CHAT_AGENT_RESPONSE (a new chat) or CHAT_TRANSFER_RESPONSE (a transfer): on accept the agent joins
     * and serves the chat, on reject it goes to the next agent. The answer to a new chat also goes to the
     * agent's other devices, under a requestId they do not hold.
     */
    private void answer(Connection conn, JSONObject body, boolean transfer) throws JSONException {
        EventType type = transfer ? EventType.CHAT_TRANSFER_RESPONSE : EventType.CHAT_AGENT_RESPONSE;
        LiveChat chat = chats.get(body.optString("convId"));
        boolean accept = body.optBoolean("answer");
        JSONObject reply = MilatroServer.answer(body, 0, "").put("convId", body.optString("convId")).put("answer", accept);
        if (refused(conn, type, reply, 1, chat == null || !conn.userId.equals(chat.offeredTo) || chat.transfer != transfer
                ? "No chat request of yours waits in this conversation." : null)) {
            return;
        }
        cancel(chat.answerTimer);
        chat.offeredTo = null;
        if (accept) {
            cancel(chat.queueTimer);
            chat.agent = conn.userId;
            chat.conv.participants.putIfAbsent(conn.userId, new ChatService.Participant(conn.userId, "member"));
        } else {
            chat.passed.add(conn.userId);
        }
        server.send(conn, type, reply);
        if (!transfer) {
            server.sendToUserExcept(conn.userId, conn, type, new JSONObject(reply.toString()).put("requestId", 0));
        }
        if (!accept) {
            route(chat);
        }
    }

    /** The serving agent hands the chat to another agent and leaves it. */
    private void transfer(Connection conn, JSONObject body) throws JSONException {
        LiveChat chat = chats.get(body.optString("convId"));
        String toUserId = body.optString("toUserId");
        JSONObject reply = MilatroServer.answer(body, 0, "").put("convId", body.optString("convId"));
        if (refused(conn, EventType.CHAT_TRANSFER, reply, 1, chat == null || !conn.userId.equals(chat.agent)
                ? "You do not serve this chat." : null)
                || refused(conn, EventType.CHAT_TRANSFER, reply, 2, chat.conv.ended ? "The chat has ended."
                        : !isAgent(toUserId) || toUserId.equals(conn.userId) ? "The user is not another agent." : null)) {
            return;
        }
        chat.conv.participants.remove(conn.userId);
        chat.agent = null;
        chat.passed.add(conn.userId);
        server.send(conn, EventType.CHAT_TRANSFER, reply);
        offer(chat, toUserId, true, true);
    }

    /** An agent takes up a chat again (an ended one is opened again) and serves it. */
    private void continueChatting(Connection conn, JSONObject body) throws JSONException {
        LiveChat chat = chats.get(body.optString("convId"));
        JSONObject reply = MilatroServer.answer(body, 0, "");
        if (refused(conn, EventType.AGENT_CONTINUE_CHATTING, reply, 1, chat == null || !isAgent(conn.userId)
                ? "No live chat of yours here." : null)
                || refused(conn, EventType.AGENT_CONTINUE_CHATTING, reply, 2, !chat.conv.ended && chat.agent != null
                        && !chat.agent.equals(conn.userId) ? "Another agent serves this chat." : null)) {
            return;
        }
        cancel(chat.answerTimer);
        cancel(chat.queueTimer);
        chat.offeredTo = null;
        chat.agent = conn.userId;
        chat.conv.ended = false;
        chat.conv.chatStatus = 0;
        chat.conv.participants.putIfAbsent(conn.userId, new ChatService.Participant(conn.userId, "member"));
        server.send(conn, EventType.AGENT_CONTINUE_CHATTING, reply);
    }

    // ---- both sides ----

    /**
     * Ends the chat; CHAT_CONVERSATION_ENDED_NOTIFICATION {convId, endedby} goes to the other participants
     * and the user's other devices.
     */
    private void end(Connection conn, JSONObject body) throws JSONException {
        LiveChat chat = chats.get(body.optString("convId"));
        JSONObject reply = MilatroServer.answer(body, 0, "").put("convId", body.optString("convId")).put("endedby", conn.userId);
        if (refused(conn, EventType.END_CHAT, reply, 1, chat == null || !chat.conv.participants.containsKey(conn.userId)
                ? "You are not in this live chat." : null)
                || refused(conn, EventType.END_CHAT, reply, 2, chat.conv.ended ? "The chat has ended already." : null)) {
            return;
        }
        cancel(chat.answerTimer);
        cancel(chat.queueTimer);
        chat.offeredTo = null;
        chat.conv.ended = true;
        chat.conv.chatStatus = 1;
        server.send(conn, EventType.END_CHAT, reply);
        server.chat.push(chat.conv, null, conn, EventType.CHAT_CONVERSATION_ENDED_NOTIFICATION,
                new JSONObject().put("convId", chat.conv.id).put("endedby", conn.userId));
    }

    /** The customer rates the chat; the rating is kept as a RATING message {rating, comment} in it. */
    private void rate(Connection conn, JSONObject body) throws JSONException {
        LiveChat chat = chats.get(body.optString("convId"));
        JSONObject reply = MilatroServer.answer(body, 0, "");
        int rating = body.optInt("rating", -1);
        if (refused(conn, EventType.RATE_CHAT, reply, 1, chat == null || !conn.userId.equals(chat.customerId)
                ? "Only the customer of this chat can rate it." : null)
                || refused(conn, EventType.RATE_CHAT, reply, 2, rating != 0 && rating != 1 ? "The rating is 0 or 1." : null)) {
            return;
        }
        chat.rating = rating;
        chat.comment = body.optString("comment");
        server.chat.post(chat.conv, conn.userId, 14, new JSONObject().put("rating", rating).put("comment", chat.comment), "");
        server.send(conn, EventType.RATE_CHAT, reply);
    }

    /** Answers a transcript request for a chat the user may read, to a valid email address; no mail goes out. */
    private void transcript(Connection conn, JSONObject body) throws JSONException {
        LiveChat chat = chats.get(body.optString("convId"));
        String email = body.optString("email");
        JSONObject reply = MilatroServer.answer(body, 0, "");
        if (refused(conn, EventType.CHAT_SEND_TRANSCRIPT, reply, 1, chat == null || !mayRead(conn, chat) ? "No such live chat." : null)
                || refused(conn, EventType.CHAT_SEND_TRANSCRIPT, reply, 2, !email.contains("@") ? "Invalid email address." : null)) {
            return;
        }
        server.send(conn, EventType.CHAT_SEND_TRANSCRIPT, reply);
    }

    // ---- XCHAT loaders ----

    /**
     * listConvs: the chats that pass the test with lastUpdateGreater < lastUpdate < lastUpdateSmaller,
     * newest first, at most limit.
     */
    private void list(Connection conn, JSONObject body, EventType type, Predicate<LiveChat> test) throws JSONException {
        long greater = body.optLong("lastUpdateGreater", 0);
        long smaller = body.optLong("lastUpdateSmaller", Long.MAX_VALUE);
        List<ChatService.Conv> found = new ArrayList<>();
        for (LiveChat chat : chats.values()) {
            if (test.test(chat) && chat.conv.lastUpdate > greater && chat.conv.lastUpdate < smaller) {
                found.add(chat.conv);
            }
        }
        found.sort(Comparator.comparingLong((ChatService.Conv conv) -> conv.lastUpdate).reversed());
        JSONArray list = new JSONArray();
        for (ChatService.Conv conv : found.subList(0, Math.min(found.size(), body.optInt("limit", 20)))) {
            list.put(server.chat.toJson(conv, conn.userId));
        }
        server.send(conn, type, MilatroServer.answer(body, 0).put("listConvs", list));
    }

    /** As CHAT_MESSAGE_LOAD, for the chat's participants and the agents. */
    private void loadMessages(Connection conn, JSONObject body) throws JSONException {
        LiveChat chat = chats.get(body.optString("convId"));
        JSONObject reply = MilatroServer.answer(body, 0, "").put("convId", body.optString("convId")).put("msgs", new JSONArray());
        if (refused(conn, EventType.XCHAT_LOAD_MESSAGE, reply, 1, chat == null || !mayRead(conn, chat) ? "No such live chat." : null)) {
            return;
        }
        long greater = body.optLong("seqGreater", 0);
        long smaller = body.optLong("seqSmaller", Long.MAX_VALUE);
        List<ChatService.Msg> list = server.chat.select(chat.conv, conn.userId, msg -> msg.seq > greater && msg.seq < smaller && !msg.revoked);
        if (!"ASC".equalsIgnoreCase(body.optString("sort"))) {
            Collections.reverse(list);
        }
        list = list.subList(0, Math.min(list.size(), body.optInt("limit", 20)));
        server.send(conn, EventType.XCHAT_LOAD_MESSAGE, server.chat.messagesReply(body, chat.conv, list, "msgs", conn.userId, false));
    }
}
