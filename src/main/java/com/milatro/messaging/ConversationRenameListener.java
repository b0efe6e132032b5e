package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import unnamed.ConversationDatabase;

/**
 * Applies a confirmed rename locally: tells the caller, renames the object in memory, saves it on
 * the database executor, then announces the update.
 */
public final class ConversationRenameListener extends StatusListener {
    private final StatusListener listener;
    private final Conversation conversation;
    private final MilatroClient client;
    private final String name;

    public ConversationRenameListener(Conversation conversation, StatusListener listener, String name, MilatroClient client) {
        this.conversation = conversation;
        this.listener = listener;
        this.name = name;
        this.client = client;
    }

    @Override
    public void onSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
        // Renamed only after the server confirms, so a failed rename leaves the local name as it
        // was. A null name was left out of the packet, so the local name stays too.
        if (name != null) {
            conversation.setName(name);
        }
        client.getDatabaseExecutor().execute(() -> {
            saveConversation(client);
        });
        // The change is announced without waiting for the database save to finish.
        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
    }

    @Override
    public void onError(MilatroError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public final void saveConversation(MilatroClient client) {
        ConversationDatabase.getInstance(client.context).updateConversation(conversation);
    }
}
