/*
 * Bridges a status reply to a callback. It keeps the conversation, client and listener given at
 * construction. onSuccess fetches conversation.conversationId from the server and forwards either
 * the result or its error; onError runs the base handling and then forwards the error. A null
 * listener is allowed throughout and simply drops the outcome.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Once the server confirms the request, reloads the conversation and passes the fresh copy on, or
 * the reload's error.
 */
public final class ConversationFetchListener extends StatusListener {
    private final Conversation conversation;
    private final MilatroClient client;
    private final CallbackListener listener;

    public ConversationFetchListener(Conversation conversation, MilatroClient client, CallbackListener listener) {
        this.conversation = conversation;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // The listener receives the freshly fetched object; the conversation passed to the
        // constructor is left unchanged.
        client.getConversationFromServer(conversation.conversationId, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                if (listener != null) {
                    listener.onSuccess(conversation);
                }
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
    }
}
