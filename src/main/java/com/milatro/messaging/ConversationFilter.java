package com.milatro.messaging;

import java.util.List;

/**
 * Narrows a conversation list loaded from the server. A field left at its default is not sent,
 * so it does not filter.
 */
public class ConversationFilter {

    /**
     * Live-chat conversations that are still going on or that have ended. The value goes out
     * under the packet key "ended".
     */
    public enum ConversationFilterChatSupportStatus {
        NOT_ENDED(0),
        ENDED(1);

        private final int value;

        ConversationFilterChatSupportStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public boolean loadAllConversations;
    public boolean unread;
    /**
     * null lets conversations of any oaId through.
     */
    public String oaId;
    public List<ChannelType> channelTypes;
    /**
     * null, the default, does not filter by ended state; otherwise the enum's value is what is
     * sent.
     */
    public ConversationFilterChatSupportStatus chatSupportStatus;
}
