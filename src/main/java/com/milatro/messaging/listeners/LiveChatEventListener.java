package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/**
 * Live-chat events: chat requests for an agent, their timeouts, and the end of a chat.
 */
public interface LiveChatEventListener {

    void onReceiveChatRequest(ChatRequest request);

    void onReceiveTransferChatRequest(ChatRequest request);

    /**
     * state says how the request was settled on another device, so this one can drop it.
     */
    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);

    void onTimeoutAnswerChat(ChatRequest request);

    void onTimeoutInQueue(Conversation conversation);

    void onConversationEnded(Conversation conversation, User endedBy);
}
