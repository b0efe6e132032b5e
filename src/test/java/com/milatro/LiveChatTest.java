package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import server.Tokens;

/**
 * Drives live-chat flows, with the server starting chats for customer "cust" and agents reacting
 * through recorded events.
 */
public class LiveChatTest extends ServerTestBase {

    /** Records live-chat events as "request convId", "transfer convId", "timeoutAnswer convId", "ended convId by". */
    private static LiveChatEventListener events(Recorder recorder) {
        return new LiveChatEventListener() {
            @Override
            public void onReceiveChatRequest(ChatRequest request) {
                recorder.add("request " + request.getConvId(), request);
            }

            @Override
            public void onReceiveTransferChatRequest(ChatRequest request) {
                recorder.add("transfer " + request.getConvId(), request);
            }

            @Override
            public void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state) {
                // Keyed by state rather than convId, so another device of the same agent awaits
                // e.g. "another ACCEPTED".
                recorder.add("another " + state, request);
            }

            @Override
            public void onTimeoutAnswerChat(ChatRequest request) {
                recorder.add("timeoutAnswer " + request.getConvId(), null);
            }

            @Override
            public void onTimeoutInQueue(Conversation conversation) {
                // The ended flag is part of the key; a queue timeout is expected to arrive with
                // the conversation already ended.
                recorder.add("timeoutQueue " + conversation.getId() + " " + conversation.isEnded(), null);
            }

            @Override
            public void onConversationEnded(Conversation conversation, User endedBy) {
                // A null endedBy is recorded as the word "null".
                recorder.add("ended " + conversation.getId() + " " + (endedBy == null ? null : endedBy.getUserId()), null);
            }
        };
    }

    private MilatroClient agent(String userId, Recorder recorder) throws Exception {
        MilatroClient client = newClient(recorder);
        client.addLiveChatEventListener(events(recorder));
        // The chatAgent claim is what makes this user an agent; customers connect with a plain
        // token.
        client.connect(Tokens.make(SECRET, userId, 3600, new JSONObject().put("chatAgent", true)));
        recorder.await("connected false");
        // The requests loaded at login are answered before this one (none wait yet).
        client.getChatRequests(callback(recorder, "requests"));
        recorder.await("requests error -3");
        return client;
    }

    private MilatroClient customer(String userId, Recorder recorder) throws Exception {
        MilatroClient client = connect(userId, recorder);
        client.addLiveChatEventListener(events(recorder));
        return client;
    }

    /** The agent accepts a request that reached it, and serves the chat. */
    private Conversation acceptChat(MilatroClient agent, Recorder recorder, String convId) throws Exception {
        recorder.await("request " + convId);
        ChatRequest request = recorder.awaitValue(ChatRequest.class);
        // Every chat in these tests is started for "cust", so this helper only fits that customer.
        assertEquals("cust", request.getCustomerId());
        request.accept(agent, callback(recorder, "accept"));
        recorder.await("accept ok");
        // On "accept ok" the recorder also holds the accepted Conversation.
        return recorder.awaitValue(Conversation.class);
    }

    @Test
    public void agentAcceptsAChatRequest() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient agent = agent("agent1", recorder);
        // The server starts the chat as customer "cust" named "Customer" and returns the
        // conversation id that events are keyed by.
        String convId = server.liveChat.startChat("cust", "Customer");
        Conversation conv = acceptChat(agent, recorder, convId);
        assertEquals(convId, conv.getId());
        assertEquals(com.milatro.messaging.ChannelType.LIVECHAT, conv.getConversationChannel());
        assertEquals(Conversation.State.DEFAULT, conv.getState());
        // the stored copy reads back as a support conversation
        agent.getLocalConversations(null, callback(recorder, "local"));
        recorder.await("local ok");
        // The stored type field holds the raw value of Type.SUPPORT.
        assertEquals(Conversation.Type.SUPPORT.getValue(), ((Conversation) recorder.awaitValue(List.class).get(0)).type);
    }

    @Test
    public void rejectedRequestGoesToTheNextAgent() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        MilatroClient agent1 = agent("agent1", first);
        agent("agent2", second);
        String convId = server.liveChat.startChat("cust", "Customer");
        first.await("request " + convId);
        ChatRequest request = first.awaitValue(ChatRequest.class);
        // a client that never connected has no sender, and says so
        request.reject(newClient(new Recorder()), status(first, "unsent"));
        first.await("unsent error -1");
        // Only a reject from the agent that got the request passes it on, here to agent2.
        request.reject(agent1, status(first, "reject"));
        first.await("reject ok");
        second.await("request " + convId);
    }

    @Test
    public void transferReachesTheSecondAgentAsATransferRequest() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        MilatroClient agent1 = agent("agent1", first);
        MilatroClient agent2 = agent("agent2", second);
        String convId = server.liveChat.startChat("cust", "Customer");
        Conversation conv = acceptChat(agent1, first, convId);
        // Transfers to agent2, naming the customer id and name again for the new request.
        conv.transferTo(agent1, "agent2", "cust", "Customer", status(first, "transfer"));
        first.await("transfer ok");
        // A transfer arrives on its own event, not as a plain "request".
        second.await("transfer " + convId);
        ChatRequest request = second.awaitValue(ChatRequest.class);
        assertEquals(ChatRequest.RequestType.TRANSFER, request.getRequestType());
        request.accept(agent2, callback(second, "accept"));
        second.await("accept ok");
        assertEquals(convId, second.awaitValue(Conversation.class).getId());
    }

    @Test
    public void endingReachesTheCustomer() throws Exception {
        Recorder agentEvents = new Recorder();
        Recorder customerEvents = new Recorder();
        MilatroClient agent = agent("agent1", agentEvents);
        MilatroClient customer = customer("cust", customerEvents);
        String convId = server.liveChat.startChat("cust", "Customer");
        Conversation conv = acceptChat(agent, agentEvents, convId);
        customer.getConversationFromServer(convId, callback(customerEvents, "conv"));
        customerEvents.await("conv ok");
        conv.endChat(agent, status(agentEvents, "end"));
        agentEvents.await("end ok");
        agentEvents.await("ended " + convId + " agent1");
        customerEvents.await("ended " + convId + " agent1");
    }

    @Test
    public void customerRatesTheChat() throws Exception {
        Recorder agentEvents = new Recorder();
        Recorder customerEvents = new Recorder();
        MilatroClient agent = agent("agent1", agentEvents);
        MilatroClient customer = customer("cust", customerEvents);
        String convId = server.liveChat.startChat("cust", "Customer");
        Conversation agentConv = acceptChat(agent, agentEvents, convId);
        customer.getConversationFromServer(convId, callback(customerEvents, "conv"));
        customerEvents.await("conv ok");
        Conversation conv = customerEvents.awaitValue(Conversation.class);
        conv.rateChat(customer, "quick help", Conversation.Rating.GOOD, status(customerEvents, "rate"));
        customerEvents.await("rate ok");
        // The full time range read ascending, so the last of up to 10 messages is the newest, the
        // rating.
        agent.getXChatMessages(convId, 0, Long.MAX_VALUE, 10, "ASC", callback(agentEvents, "messages"));
        agentEvents.await("messages ok");
        @SuppressWarnings("unchecked")
        List<Message> messages = agentEvents.awaitValue(List.class);
        Message rating = messages.get(messages.size() - 1);
        assertEquals(Message.Type.RATING, rating.getType());
        JSONObject text = new JSONObject(rating.getText());
        // A GOOD rating is stored as 1 in the message text.
        assertEquals(1, text.getInt("rating"));
        assertEquals("quick help", text.getString("comment"));
        // Only the customer rates.
        agentConv.rateChat(agent, null, Conversation.Rating.BAD, status(agentEvents, "rate"));
        // The agent's attempt is refused with error 1.
        agentEvents.await("rate error 1");
    }

    @Test
    public void unansweredRequestTimesOutAndCannotBeAccepted() throws Exception {
        // Set before the chat starts so the 300 ms answer limit applies to this request.
        server.settings.setProperty("chatAnswerTimeoutMs", "300");
        Recorder recorder = new Recorder();
        MilatroClient agent = agent("agent1", recorder);
        String convId = server.liveChat.startChat("cust", "Customer");
        recorder.await("request " + convId);
        ChatRequest request = recorder.awaitValue(ChatRequest.class);
        recorder.await("timeoutAnswer " + convId);
        request.accept(agent, callback(recorder, "accept"));
        // A request that timed out can no longer be accepted and gives -3.
        recorder.await("accept error -3");
    }

    @Test
    public void queueTimeoutReachesTheCustomer() throws Exception {
        // No agent is connected, so the chat waits in the queue until the 300 ms limit ends it.
        server.settings.setProperty("chatQueueTimeoutMs", "300");
        Recorder recorder = new Recorder();
        customer("cust", recorder);
        String convId = server.liveChat.startChat("cust", "Customer");
        recorder.await("timeoutQueue " + convId + " true");
    }

    @Test
    public void requestAcceptedOnOneDeviceIsReportedOnTheOther() throws Exception {
        Recorder phone = new Recorder();
        Recorder desk = new Recorder();
        MilatroClient agent = agent("agent1", phone);
        // A second client with the same user id acts as another device; both get the request.
        agent("agent1", desk);
        String convId = server.liveChat.startChat("cust", "Customer");
        desk.await("request " + convId);
        acceptChat(agent, phone, convId);
        desk.await("another ACCEPTED");
    }

    @Test
    public void agentContinuesAnEndedChatAndListsIt() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient agent = agent("agent1", recorder);
        String convId = server.liveChat.startChat("cust", "Customer");
        Conversation conv = acceptChat(agent, recorder, convId);
        conv.endChat(agent, status(recorder, "end"));
        recorder.await("end ok");
        // An ended chat can be continued; the result must no longer be ended.
        conv.continueChatting(agent, callback(recorder, "continue"));
        recorder.await("continue ok");
        assertFalse(recorder.awaitValue(Conversation.class).isEnded());

        // A valid address succeeds; "nobody" below is refused with error 2.
        conv.sendChatTranscriptTo(agent, "cust@example.com", "example.com", status(recorder, "transcript"));
        recorder.await("transcript ok");
        conv.sendChatTranscriptTo(agent, "nobody", "example.com", status(recorder, "transcript"));
        recorder.await("transcript error 2");

        agent.getCustomerConversations("cust", Long.MAX_VALUE, 10, callback(recorder, "customer"));
        recorder.await("customer ok");
        agent.getXChatConversations(0, Long.MAX_VALUE, 10, callback(recorder, "mine"));
        recorder.await("mine ok");
        agent.getXChatConversationInfo(convId, callback(recorder, "info"));
        recorder.await("info ok");
        // Each of the three list results above must start with this conversation, read in the
        // order they were requested.
        for (int i = 0; i < 3; i++) {
            assertEquals(convId, ((Conversation) recorder.awaitValue(List.class).get(0)).getId());
        }
    }
}
